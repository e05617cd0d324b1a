/*
 * Keeps the map's overlays in order and passes drawing and input to each visible one, skipping
 * hidden ones. Drawing runs first to last, so later overlays paint over earlier ones. Input runs
 * last to first and stops at the first overlay that returns true, so the topmost visible overlay
 * gets the first claim. getOverlays returns the live list, so changes made through it affect what
 * is drawn and dispatched.
 */
package com.nhn.android.maps.opt;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapView;

import java.util.ArrayList;
import java.util.List;

public final class OverlayList {

	private final ArrayList<NMapOverlay> mOverlays = new ArrayList<NMapOverlay>();

	public List<NMapOverlay> getOverlays() {
		return mOverlays;
	}

	public void onSizeChanged(int w, int h) {
		for (NMapOverlay overlay : mOverlays) {
			overlay.onSizeChanged(w, h);
		}
	}

	/**
	 * Returns true as soon as one visible overlay has path data.
	 */
	public boolean hasVisiblePath() {
		for (NMapOverlay item : mOverlays) {
			if (item.isHidden()) {
				continue;
			}
			if (item.hasPathData()) {
				return true;
			}
		}
		return false;
	}

	public boolean drawOverlays(Canvas canvas, NMapView mapView, long drawingTime) {
		boolean hasMovedIcons = false;
		for (NMapOverlay overlay : mOverlays) {
			if (overlay.isHidden()) {
				continue;
			}
			boolean moved = overlay.draw(canvas, mapView, false, drawingTime);
			// The non-short-circuit OR means every visible overlay is still drawn after one
			// reports moved icons.
			hasMovedIcons = hasMovedIcons | moved;
		}

		// draw Focused Item(s)
		drawFocusedItems(canvas, mapView, drawingTime);

		return hasMovedIcons;
	}

	/**
	 * This second pass runs after all overlays have drawn, so each focused item appears above
	 * every overlay's normal drawing.
	 */
	void drawFocusedItems(Canvas canvas, NMapView mapView, long drawingTime) {
		for (NMapOverlay overlay : mOverlays) {
			if (overlay.isHidden()) {
				continue;
			}
			overlay.drawFocusedItem(canvas, mapView, false);
		}
	}

	public boolean onTouchEvent(MotionEvent ev, NMapView mapView) {
		// Walks by index from the end. Returns false when no visible overlay accepts the event,
		// which includes an empty list. The key and trackball methods below follow the same
		// pattern.
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = mOverlays.get(i);
			if (overlay.isHidden()) {
				continue;
			}
			if (overlay.onTouchEvent(ev, mapView)) {
				return true;
			}
		}

		return false;
	}

	public boolean onTap(int screenX, int screenY, NMapView mapView) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = mOverlays.get(i);
			if (overlay.isHidden()) {
				continue;
			}
			if (overlay.onTap(screenX, screenY, mapView)) {
				return true;
			}
		}

		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, NMapView mapView) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = mOverlays.get(i);
			if (overlay.isHidden()) {
				continue;
			}
			if (overlay.onKeyDown(keyCode, event, mapView)) {
				return true;
			}
		}

		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, NMapView mapView) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = mOverlays.get(i);
			if (overlay.isHidden()) {
				continue;
			}
			if (overlay.onKeyUp(keyCode, event, mapView)) {
				return true;
			}
		}

		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, NMapView mapView) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = mOverlays.get(i);
			if (overlay.isHidden()) {
				continue;
			}
			if (overlay.onTrackballEvent(event, mapView)) {
				return true;
			}
		}

		return false;
	}

}
