package com.nhn.android.maps.opt;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapView;

/**
 * Turns touch gestures into controller pans and zooms and reports them to MapStateDispatcher.
 * Per-gesture flags reset on each touch down.
 */
public class MapGestureHandler {

	private final NMapView mapView;
	private final Scroller scroller;

	private final NMapController controller;
	private final OverlayList overlays;
	private final MapStateDispatcher eventHandler;

	private int lastScrollX;
	private int lastScrollY;

	private boolean longPressed;
	private boolean dragging;
	private final GestureDetector gestureDetector;
	private boolean zooming;
	/**
	 * Set by a scroll of the current touch and cleared on down. Unlike dragging, a zoom start does
	 * not set it, so a two-finger tap still reads as unmoved.
	 */
	private boolean touchMoved;

	public MapGestureHandler(NMapView mapView, NMapController controller,
			MapStateDispatcher eventHandler, OverlayList overlays) {
		super();

		this.mapView = mapView;
		this.controller = controller;
		this.overlays = overlays;
		this.eventHandler = eventHandler;

		this.scroller = new Scroller(mapView.getContext());

		this.gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					public boolean onDown(MotionEvent e) {
						if (!scroller.isFinished()) {
							scroller.abortAnimation();
							// computeScroll will not reach its finish step after an abort, so the
							// zoom state is updated here.
							controller.updateZoomState(true);
						}
						mapView.displayZoomControls(false);

						controller.onTouchDown(e);
						longPressed = false;
						dragging = false;
						zooming = false;
						touchMoved = false;

						eventHandler.notifyTouchDown(e);
						return true;
					}

					// GestureDetector distances are the old position minus the new one. They are
					// truncated to int, so 0.8 px pans 0.
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						mapView.displayZoomControls(false);

						controller.panByPixels((int) distanceX,
								(int) distanceY, true);
						// Any scroll ends a pending long press and sets dragging, so a later
						// onLongPress in the same gesture is ignored.
						finishLongPress();
						touchMoved = true;

						eventHandler.notifyScroll(e1, e2);
						return true;
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Starts no fling animation. The map stops where the finger lifts.
						scroller.abortAnimation();
						return true;
					}

					public boolean onSingleTapConfirmed(MotionEvent e) {
						// A tap that ends a zoom is swallowed. zooming clears on the next onDown.
						if (zooming) {
							return true;
						}

						eventHandler.notifySingleTapUp(e);
						return overlays.onTap((int) e.getX(), (int) e.getY(),
								mapView);
					}

					public boolean onDoubleTap(MotionEvent e) {
						// Zooms around the tapped point only when fixed-point zoom is on and
						// panning is allowed. Otherwise it calls plain zoomIn.
						if (controller.isZoomToFixingPoint()
								&& controller.canPanMap()) {
							controller.zoomInFixing((int) e.getX(),
									(int) e.getY());
						} else {
							controller.zoomIn();
						}
						return true;
					}

					public void onLongPress(MotionEvent e) {
						if (mapView.isAutoRotateEnabled()) {
							return;
						}

						if (dragging) {
							return;
						}

						eventHandler.notifyLongPress(e);
						longPressed = true;
					}
				});

	}

	public boolean isAnimating() {
		return !scroller.isFinished();
	}

	/**
	 * Pans by the scroller's change since the last frame, e.g. 120 then 150 pans 30. Returns true
	 * while the scroller runs.
	 */
	public boolean computeScroll() {
		if (scroller.computeScrollOffset()) {
			int dX = scroller.getCurrX() - lastScrollX;
			int dY = scroller.getCurrY() - lastScrollY;
			lastScrollX = scroller.getCurrX();
			lastScrollY = scroller.getCurrY();
			controller.panByPixels(dX, dY, true);

			if (scroller.isFinished()) {
				controller.updateZoomState(true);
			}

			return true;
		}

		return false;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);

		// Always consumes the event, whatever the detector did with it.
		return true;
	}

	public void finishLongPress() {
		if (longPressed) {
			eventHandler.notifyLongPressCanceled();
			longPressed = false;
		}
		// Also marks dragging, so a zoom start blocks a later long press too.
		dragging = true;
	}

	protected boolean isLongPressed() {
		return longPressed;
	}

	public void onZoomStart() {
		finishLongPress();
		controller.stopPanning();
		zooming = true;
	}

	/**
	 * True once the current touch has scrolled the map.
	 */
	public boolean isTouchMoved() {
		return touchMoved;
	}

	/**
	 * Called when the touch ends: its long press is over. dragging and zooming are kept until the
	 * next down, so a long-press timer the detector did not see end (after a pinch) stays blocked,
	 * and a confirmed single tap arriving after the end of a zoom is still swallowed.
	 */
	public void endTouch() {
		longPressed = false;
	}

}
