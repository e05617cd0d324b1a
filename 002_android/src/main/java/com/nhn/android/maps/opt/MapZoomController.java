/*
 * Drives map zooming from pinch gestures and from on-screen zoom buttons. The scale detector feeds
 * ScaleListener, which multiplies the gesture's scale factors, clamps the product to limits
 * derived from the current zoom level and previews it through the zoom animator. When the touch
 * ends, endGesture turns the last applied scale into a whole zoom-level step through
 * applyScaleZoom and resets the gesture state. The buttons are created lazily, auto-hide after the
 * system timeout unless focused, and are enabled from the controller's zoom-in and zoom-out
 * limits. A two-finger tap without movement zooms out one step at the center.
 */
package com.nhn.android.maps.opt;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

import com.nhn.android.maps.MultiTouchHelper;
import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapScaleGestureDetector;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

public final class MapZoomController {
	private final NMapController mapController;
	private final NMapView mapView;

	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
	private ZoomControls zoomControls;
	private Runnable hideZoomControlsTask;
	private final Handler handler;
	
	private NMapScaleGestureDetector scaleGestureDetector = null;
	/**
	 * Product of all scale factors in the current gesture; previousScale is the last clamped value
	 * sent to the animator and the one applyScaleZoom converts.
	 */
	private float scale = 1;
	private float previousScale = 1;
	/**
	 * Clamp bounds, recomputed by updateZoomLimits at gesture start and after onScaleEnd.
	 */
	private float minScale = 0.25f;
	private float maxScale = 4.0f;
	private boolean zooming = false;
	private boolean scaleChanged = false;
	private boolean pendingZoom = false;

	private final int zoomStepLimit = 3;
	
	private boolean multiTouch = false;
	
	public MapZoomController(final NMapView mapView, final NMapController controller) {
		this.mapView = mapView;
		this.mapController = controller;
		
		handler = new Handler();

		// The detector can be null, in which case onTouchEvent consumes nothing and pinch zoom is
		// off.
		this.scaleGestureDetector = MultiTouchHelper.getInstance().createScaleDetector(mapView.getContext(), this.mapController.getViewFrameVisible());
        if (scaleGestureDetector != null) {
        	this.scaleGestureDetector.setScaleListener(new ScaleListener());
        }
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Does nothing until getZoomControls has created the controls; each call restarts the hide
	 * timer.
	 */
	public void showZoomControls(final boolean focus) {
		if (zoomControls != null) {
			if (zoomControls.getVisibility() == View.GONE) {
				zoomControls.show();
			}

			if (focus) {
				zoomControls.requestFocus();
			}

			// Removing first keeps a single pending hide task.
			handler.removeCallbacks(hideZoomControlsTask);
			handler.postDelayed(hideZoomControlsTask, zoomControlsTimeout);
		}
	}

	public View getZoomControls(NMapView.LayoutParams params) {
		if (zoomControls == null) {
			zoomControls = createZoomControls(params);
			zoomControls.setVisibility(View.GONE);

			hideZoomControlsTask = new Runnable() {
				public void run() {
					// A focused control is not hidden; the check is rescheduled for another
					// timeout.
					if (!zoomControls.hasFocus()) {
						zoomControls.hide();
					} else { // try again
						handler.removeCallbacks(hideZoomControlsTask);
						handler.postDelayed(hideZoomControlsTask, zoomControlsTimeout);
					}
				}
			};
		}

		return zoomControls;
	}

	public boolean zoomAt(boolean zoomIn, int x, int y) {
		boolean ret = false;

		// No zoom starts while the controller reports an animation in progress.
		if (mapController.isAnimationSatate()) {
			return ret;
		}

		ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
		if (zoomAnimation != null) {
			if (zoomIn ? mapController.canZoomIn() : mapController.canZoomOut()) {
				ret = zoomAnimation.startZoom(zoomIn, true, x, y);
			}
		} else {
			// Without an animator the tap point is panned to the center before a plain step zoom,
			// e.g. in a 480×800 view a tap at (100, 200) pans by (140, 200).
			if (!mapView.isViewCenter(x, y)) {
				int dx = mapView.getWidth() / 2 - x;
				int dy = mapView.getHeight() / 2 - y;
				mapController.panByPixels(dx, dy, false);
			}

			ret = mapController.zoomByStep(zoomIn);
		}

		// Button states and the hide timer are refreshed even when no zoom happened.
		updateZoomButtons();
		showZoomControls(false);

	    return ret;
	}

	public boolean zoomAtCenter(boolean zoomIn) {
		int x = 0;
		int y = 0;

		// When the map can pan, the center of the visible bounds is used instead of the view
		// center.
		if (mapController.canPanMap()) {
			Rect bounds = mapController.getBoundsVisible();
			x = bounds.centerX();
			y = bounds.centerY();
		} else {
			x = mapView.getWidth() / 2;
			y = mapView.getHeight() / 2;
		}

		return zoomAt(zoomIn, x, y);
	}
	
	protected void applyZoomAnimation(final ZoomAnimation zoomAnimation) {
		if (!ValidationUtils.isNotNull(zoomAnimation)) {
			return;
		}
		
		int x = 0;
		int y = 0;
		if (mapController.canPanMap()) {
			float scaleFocusX = 0;
			float scaleFocusY = 0;
			
			if (scaleGestureDetector != null) {
				scaleFocusX = scaleGestureDetector.getFocusX();
				scaleFocusY = scaleGestureDetector.getFocusY();
			}
			
			// A focus of exactly (0, 0) counts as no focus, so the visible-bounds center is used
			// instead.
			if (mapController.isZoomToFixingPoint() && (scaleFocusX != 0 || scaleFocusY != 0)) {
				x = Math.round(scaleFocusX);
				y = Math.round(scaleFocusY);
			} else {
				Rect bounds = mapController.getBoundsVisible();
				x = bounds.centerX();
				y = bounds.centerY();
			}
		} else {
			x = mapView.getWidth() / 2;
			y = mapView.getHeight() / 2;
		}

		// Animates from the last applied scale to the current one, so successive onScale calls
		// chain smoothly.
		zoomAnimation.startScaleZoom(previousScale, scale, x, y);
	}
	
	public void zoomToScale(final float newScale, final Point pivot) {
		if (mapController.isAnimationSatate()) {
			return;
		}
		
		int x = 0;
		int y = 0;
		if (mapController.canPanMap()) {
			float fixedX = 0;
			float fixedY = 0;
			if (pivot != null) {
				fixedX = pivot.x;
				fixedY = pivot.y;
			}
			
			// A null pivot or one at (0, 0) falls back to the visible center, as in
			// applyZoomAnimation.
			if (mapController.isZoomToFixingPoint() && (fixedX != 0 || fixedY != 0)) {
				x = Math.round(fixedX);
				y = Math.round(fixedY);
			} else {
				Rect bounds = mapController.getBoundsVisible();
				x = bounds.centerX();
				y = bounds.centerY();
			}
		} else {
			x = mapView.getWidth() / 2;
			y = mapView.getHeight() / 2;
		}
		
		final ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
		if (zoomAnimation != null) {
			scale = newScale;
			// The preview always starts from 1.0; newScale is then left in previousScale, which
			// onScaleEnd reads to choose the new zoom level.
			previousScale = 1.0f;
			zoomAnimation.startScaleZoom(previousScale, scale, x, y);
			previousScale = newScale;	
		}
	}
	
    public boolean onTouchEvent(final MotionEvent event) {
    	boolean gestureUsed = false;

    	if (scaleGestureDetector == null) {
    		return gestureUsed;
    	}
    	
		// The detector sees the event first, so ScaleListener has already updated zooming and the
		// scale before the switch below.
		scaleGestureDetector.onTouchEvent(event);
		
		NGeoPoint centerSnapshot = null;
		Point pointSnapshot = null;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				multiTouch = false;
				break;

			case MotionEvent.ACTION_UP:
				if (zooming) {
					gestureUsed = true;
					
					final ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
					if (zoomAnimation != null) {
						// Snapshots are read from the animator before it is stopped and passed to
						// endGesture to anchor the committed zoom.
						centerSnapshot = zoomAnimation.getSnapshotCenter();
						pointSnapshot = zoomAnimation.getSnapshotPoint();
					}
					
					stopAnimation();
					
					mapController.onTouchUp(event);
					mapView.getEventDispatcher().notifyTouchUp(event);
				} else if (multiTouch) {
					gestureUsed = true;
					if (!mapView.getTouchHandler().isTouchMoved()) {
						zoomAtCenter(false);
					}
					multiTouch = false;
				}
				// Runs on every up, committing a scale change if one happened and resetting the
				// gesture state.
				endGesture(centerSnapshot, pointSnapshot);
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (zooming) {
					gestureUsed = true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (zooming) {
					gestureUsed = true;
					
					final ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
					if (zoomAnimation != null) {
						centerSnapshot = zoomAnimation.getSnapshotCenter();
						pointSnapshot = zoomAnimation.getSnapshotPoint();
					}
					
					stopAnimation();
					
					mapController.onTouchUp(event);
					mapView.getEventDispatcher().notifyTouchUp(event);
				}
				endGesture(centerSnapshot, pointSnapshot);
				break;
				
			case MotionEvent.ACTION_POINTER_2_DOWN:
				// A second finger that is not already scaling marks a possible two-finger tap.
				if (!zooming && MultiTouchHelper.getInstance().getPointerCount(event) == 2) {
					gestureUsed = true;
					
					multiTouch = true;
					mapView.getTouchHandler().onZoomStart();
				}
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				if (!zooming && MultiTouchHelper.getInstance().getPointerCount(event) == 2) {
					gestureUsed = true;
					
					if (!mapView.getTouchHandler().isTouchMoved()) {
						zoomAtCenter(false);
					}
					multiTouch = false;
					
					mapView.getTouchHandler().onZoomStart();
				}
				break;	
		}

		// scaleGestureDetector에서 이벤트 처리가 안되었다면
		if (!gestureUsed) {
			// Any remaining two-pointer event is still reported as consumed.
			if (MultiTouchHelper.getInstance().getPointerCount(event) == 2) {
				gestureUsed = true;
			}
		}
		
		return gestureUsed;
    }

	private void endGesture(final NGeoPoint centerSnapshot, final Point pointSnapshot) {
		// The zoom level changes only if onScale actually applied a scale; the reset below always
		// runs so the next gesture starts at 1.0.
		if (scaleChanged) {
			applyScaleZoom(centerSnapshot, pointSnapshot);
			showZoomControls(false);
		}

		pendingZoom = false;
		scaleChanged = false;
		zooming = false;

		scale = 1.0f;
		previousScale = 1.0f;
	}

	private void stopAnimation() {
		final ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
		if (zoomAnimation == null) {
			return;
		}
		
		zoomAnimation.stopAnimation();
	}
	
	private void updateZoomLimits() {
		int currZoom = mapController.getZoomLevel();
		
		// Limits follow the room left on each side: two or more levels allow 4.0 or 0.25, one
		// level 2.0 or 0.5, none 1.2 or 0.9. With applyScaleZoom's thresholds these clamps give at
		// most +2/−2, +1/−1 and 0 steps.
		if (mapController.canZoomIn()) {
			if (currZoom < mapController.getMaxZoomLevel() - 1) {
				maxScale = 4.0f;
			} else if (currZoom < mapController.getMaxZoomLevel()) {
				maxScale = 2.0f;
			} else {
				maxScale = 1.2f;
			}
		} else {
			maxScale = 1.2f;
		}
		
		if (mapController.canZoomOut()) {
			if (currZoom > mapController.getMinZoomLevel() + 1) {
				minScale = 0.25f;
			} else if (currZoom > mapController.getMinZoomLevel()) {
				minScale = 0.5f;
			} else {
				minScale = 0.9f;
			}
		} else {
			minScale = 0.9f;
		}
	}

	private void applyScaleZoom(final NGeoPoint centerSnapshot, final Point pointSnapshot) {
		// A scale near 1.0 leaves the zoom level unchanged.
		if (!MathUtils.isNearlyEqual(previousScale, 1.0f)) {
			int newZoom = mapController.getZoomLevel();

			// Cut points lie between the powers of two, e.g. 1.8 gives +1, 3.2 gives +2 and 0.6
			// gives −1; the result is then clamped to the controller's min and max levels.
			if (previousScale >= 3f) {
				newZoom += 2;
			} else if (previousScale >= 1.5f) {
				newZoom += 1;
			} else if (previousScale >= 0.75f) {
				newZoom += 0;
			} else if (previousScale >= 0.375f) {
				newZoom -= 1;
			} else if (previousScale >= 0.25f) {
				newZoom -= 2;
			}
			
			if (newZoom > mapController.getMaxZoomLevel()) {
				newZoom = mapController.getMaxZoomLevel();
			}
			
			if (newZoom < mapController.getMinZoomLevel()) {
				newZoom = mapController.getMinZoomLevel();
			}

			// Buttons and redraw update only when the controller accepts the new level.
			if (mapController.setZoomLevelAt(newZoom, centerSnapshot, pointSnapshot)) {
				updateZoomButtons();
				mapView.postInvalidate();
			}
		}
	}

	/**
	 * Unlike endGesture this commits without checking scaleChanged, then refreshes the clamp
	 * limits for the new level.
	 */
	public void onScaleEnd(final NGeoPoint centerSnapshot, final Point pointSnapshot) {
		applyScaleZoom(centerSnapshot, pointSnapshot);
		
		updateZoomLimits();
		
        scale = 1.0f;
        previousScale = 1.0f;
	}
	
	private ZoomControls createZoomControls(NMapView.LayoutParams params) {
		final ZoomControls controls = new ZoomControls(mapView.getContext());
		// Without caller params the controls sit at the bottom, horizontally centered.
		params = (params == null) ? new NMapView.LayoutParams(
				NMapView.LayoutParams.WRAP_CONTENT, NMapView.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) : params;

		controls.setLayoutParams(params);
		controls.setZoomSpeed(2000);

		controls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomAtCenter(true);
			}
		});

		controls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomAtCenter(false);
			}
		});

		return controls;
	}
	
	private void updateZoomButtons() {
		if (zoomControls != null) {
			final boolean canZoomIn = mapController.canZoomIn();
			final boolean canZoomOut = mapController.canZoomOut();
			zoomControls.setIsZoomInEnabled(canZoomIn);
			zoomControls.setIsZoomOutEnabled(canZoomOut);
		}
	}
	
	private class ScaleListener implements NMapScaleGestureDetector.OnScaleGestureListener {
		
		public boolean onScale(float scaleFactor) {
			// The product keeps growing even inside the dead zone, so small steps still add up.
			scale *= scaleFactor;
			
			if (!zooming) {
				// A 5% dead zone keeps a jittery touch from starting a zoom, e.g. a product of
				// 1.03 is ignored while 1.06 starts one.
				if (Math.abs(scale - 1) < 0.05f) {
					return true;
				}
				
				mapView.getTouchHandler().onZoomStart();
				updateZoomLimits();
				
				zooming = true;
			}

            scale = Math.max(minScale, Math.min(scale, maxScale));
            
			if (!scaleChanged) {
				scaleChanged = true;
			}
			
			final ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
			if (zoomAnimation != null) {
				applyZoomAnimation(zoomAnimation);
			}
			
			// Recorded after the preview so the next preview starts from this value.
			previousScale = scale;

            return true;
        }
    }
}
