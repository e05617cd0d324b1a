/*
 * Helpers shared by the overlay tests. They start the overlay example screen against the test
 * server, wait for its map to finish initializing, and project geo points to screen pixels through
 * the map's projection. They also deliver a synthetic tap: a down and an up at the same place and
 * time, then enough main-looper time for the tap to be confirmed.
 */
package com.nhn.android.mapviewer.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nhn.android.example.OverlayExampleActivity;
import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Starts the overlay example screen and touches it. */
public final class OverlayTestSupport {

	private OverlayTestSupport() {
	}

	/** The overlay example screen at the given centre and zoom, its map initialised. */
	public static OverlayExampleActivity startOverlayMap(double longitude, double latitude, int zoom) throws Exception {
		MapTestSupport.server();
		final OverlayExampleActivity activity = Robolectric.buildActivity(OverlayExampleActivity.class).setup().get();
		// The centre and zoom are set only after initDone, once the map is initialized.
		MapTestSupport.waitFor(() -> activity.initDone);
		activity.mapView.getMapController().setMapCenter(longitude, latitude, zoom);
		return activity;
	}

	public static Point pixelOf(NMapView mapView, NGeoPoint point) {
		return mapView.getMapProjection().toPixels(point, null);
	}

	/** A finger down and up at (x, y), then the time a single tap needs to be confirmed. */
	public static void tap(NMapView mapView, int x, int y) throws Exception {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up share the same down time and event time, so the press has zero duration.
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			mapView.dispatchTouchEvent(event);
			event.recycle();
		}
		// 400 ms is longer than Android's default double-tap timeout of 300 ms, so the gesture
		// detector confirms a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		MapTestSupport.setDrawingTime(mapView);
	}
}
