/*
 * Turns zoom-button taps, two-finger taps and pinch gestures into map zoom changes. Button taps
 * and two-finger taps go through zoomByStep and zoomAt, which either start a ZoomAnimation or pan
 * the chosen point to the view center and step the level directly. Pinch ratios from ScaleListener
 * accumulate into scaleFactor, clamped to bounds set by updateZoomLimits, and drive the
 * animation's preview scale. When the touch ends, finishScaling converts the last factor into a
 * whole zoom-level change and resets the gesture state. The flags scaling, zoomChanged and
 * multiTouch are shared between onTouchEvent and the listener, so they must be cleared at the end
 * of each gesture.
 */
package com.nhn.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.nhn.android.maps.opt.MathUtils;
import com.nhn.android.maps.opt.ZoomAnimation;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.util.Assertion;

/**
 * The Handler created in the constructor binds to the constructing thread's Looper, so the hide
 * task for the controls runs on that thread.
 */
final class NMapZoomHandler {

	private static final long ZOOM_CONTROLS_TIMEOUT =
			ViewConfiguration.getZoomControlsTimeout();
	private final NMapView mapView;
	private final NMapController mapController;
	private NMapScaleGestureDetector scaleGestureDetector = null;
	private final Handler handler;
	private ZoomControls zoomControls; // 화면 확대/축소 버튼
	private Runnable hideZoomControlsTask; // 확대/축소 버튼을 감추기 위한 태스크

	/**
	 * Accumulated pinch scale for the current gesture, where 1.0 means no change; each onScale
	 * call multiplies into it and the result is clamped to [minScaleFactor, maxScaleFactor].
	 */
	private float scaleFactor = 1.0f;
	/**
	 * Scale last handed to the animation. applyZoomScale reads it to choose the level change, so
	 * it must hold the final clamped value when the gesture ends.
	 */
	private float lastScaleFactor = 1.0f;
	/**
	 * Recomputed by updateZoomLimits from the current level, so a pinch preview never exceeds the
	 * levels available; 4.0 allows two levels in and 0.25 two levels out.
	 */
	private float minScaleFactor = 0.25f;
	private float maxScaleFactor = 4.0f;
	/**
	 * Set once a pinch passes the 5% threshold; while it is set, moves are consumed and ACTION_UP
	 * or ACTION_CANCEL commit the scale.
	 */
	private boolean scaling = false;
	private boolean zoomChanged = false;
	private boolean scaleStarted = false;
	private final int zoomSteps = 3;
	/**
	 * Set when a second finger lands before any pinch; an ACTION_UP that still sees it counts as a
	 * two-finger tap.
	 */
	private boolean multiTouch = false;

	protected NMapZoomHandler(NMapView mapView, NMapController mapController) {
		this.mapView = mapView;
		this.mapController = mapController;
		this.handler = new Handler();

		// pinch gesture 지원을 위한 설정
		scaleGestureDetector = MultiTouchHelper.getInstance().createScaleDetector(
				this.mapView.getContext(), this.mapController.getViewFrameVisible());
		// When no detector is created, onTouchEvent consumes nothing and pinch zoom is
		// unavailable.
		if (scaleGestureDetector != null) {
			scaleGestureDetector.setScaleListener(new ScaleListener());
		}
	}

	protected Handler getHandler() {
		return handler;
	}

	/**
	 * 확대/축소 버튼을 화면에 표시한다.
	 */
	protected void showZoomControls(boolean resetTimeout) {
		// The controls exist only after getZoomControls has been called; before that, this method
		// does nothing.
		if (zoomControls == null)
			return;

		// show() runs only from GONE, so calls made while the bar is visible just restart the hide
		// timer.
		if (zoomControls.getVisibility() == View.GONE) {
			zoomControls.show();
		}

		if (resetTimeout) {
			// Focus keeps the bar on screen, because the hide task postpones itself while
			// zoomControls has focus.
			zoomControls.requestFocus();
		}

		// 일정 시간 후에 확대/축소 버튼이 감추어지도록 한다.
		handler.removeCallbacks(hideZoomControlsTask);
		// The removal above leaves a single pending hide, so each call restarts the full timeout
		// instead of stacking hides.
		handler.postDelayed(hideZoomControlsTask, ZOOM_CONTROLS_TIMEOUT);
	}

	/**
	 * 확대/축소 버튼 뷰를 반환한다.
	 *
	 * @return 확대/축소 버튼 뷰
	 */
	protected View getZoomControls(NMapView.LayoutParams layoutParams) {
		// Created lazily and only once; later calls return the same view and ignore layoutParams.
		if (zoomControls == null) {
			zoomControls = createZoomControls(layoutParams);
			zoomControls.setVisibility(View.GONE);

			// The hide task is created together with the controls, so showZoomControls has a task
			// to post whenever zoomControls exists.
			hideZoomControlsTask = new Runnable() {
				public void run() {
					if (!zoomControls.hasFocus()) {
						zoomControls.hide();
					} else {
						// 확대/축소 버튼이 focus를 가지고 있는 상태이면 좀 더 기다린다.
						handler.removeCallbacks(hideZoomControlsTask);
						handler.postDelayed(hideZoomControlsTask,
								ZOOM_CONTROLS_TIMEOUT);
					}
				}
			};
		}

		return zoomControls;
	}

	/**
	 * 지정한 위치를 기준으로 한 단계 확대/축소한다.
	 *
	 * @param zoom 확대 여부(true이면 확대, false이면 축소)
	 * @param centerX 확대/축소 기준점의 x 좌표(단말 화면 기준)
	 * @param centerY 확대/축소 기준점의 y 좌표(단말 화면 기준)
	 * @return 확대/축소 처리 여부
	 */
	protected boolean zoomAt(boolean zoom, int centerX, int centerY) {
		// While the controller reports an animation, the call returns false without touching the
		// buttons, so rapid taps cannot start overlapping zooms.
		if (mapController.isAnimationSatate()) {
			return false;
		}
		boolean result = false;

		ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
		if (zoomAnimation != null) {
			// At a zoom limit no animation starts and result stays false, but the buttons are
			// still refreshed and shown below.
			if (zoom /* zoom in */ ? mapController.canZoomIn() : mapController.canZoomOut()) {
				result = zoomAnimation.startZoom(zoom, true, centerX, centerY);
			}
		} else {
			// Without an animator, the point is first panned to the view center; a tap at (100,
			// 300) on a 480x800 view pans by (140, 100). result is then overwritten by zoomByStep.
			if (!(result = mapView.isViewCenter(centerX, centerY))) {
				mapController.panByPixels(mapView.getWidth() / 2 - centerX, mapView.getHeight() / 2 - centerY, false);
			}
			result = mapController.zoomByStep(zoom);
		}

		// Enabled state is refreshed after every attempt, because the level may now sit at a
		// limit.
		updateZoomControlsState();
		showZoomControls(false);

		return result;
	}

	/**
	 * 현재 뷰를 기준으로 한 단계 확대/축소한다.
	 *
	 * @param zoomIn 확대 여부(true이면 확대, false이면 축소)
	 * @return 확대/축소 처리 여부
	 */
	protected boolean zoomByStep(boolean zoomIn) {
		int centerX = 0;
		int centerY = 0;

		// 보이는 영역의 중심점 또는 뷰의 중심점을 기준으로 한다.
		if (mapController.canPanMap()) {
			// When panning is allowed, the center of the visible bounds is used; it may differ
			// from the view center.
			Rect bounds = mapController.getBoundsVisible();
			centerX = bounds.centerX();
			centerY = bounds.centerY();
			
		} else {
			centerX = mapView.getWidth() / 2;
			centerY = mapView.getHeight() / 2;
		}

		return zoomAt(zoomIn, centerX, centerY);
	}

	/**
	 * 핀치 제스쳐에 따른 ZoomAnimation 위치 및 크기 변경
	 */
	protected void updateZoomAnimation(ZoomAnimation zoomAnimation) {
		if (!Assertion.checkNotNull(zoomAnimation)) {
			return;
		}

		int centerX = 0;
		int centerY = 0;
		// 보이는 영역의 중심점 또는 뷰의 중심점을 기준으로 한다.
		if (mapController.canPanMap()) {
			float fx = 0;
			float fy = 0;
			if (scaleGestureDetector != null) {
				fx = scaleGestureDetector.getFocusX();
				fy = scaleGestureDetector.getFocusY();
			}
			// The finger focus is used only in fixed-point mode and only when nonzero; a focus of
			// exactly (0, 0) falls back to the visible center.
			if (mapController.isZoomToFixingPoint() && (fx != 0.0f || fy != 0.0f)) {
				centerX = Math.round(fx); // Pinch 핑거 포인트
				centerY = Math.round(fy);
			} else {
				Rect bounds = mapController.getBoundsVisible();
				centerX = bounds.centerX();
				centerY = bounds.centerY();
			}
		} else {
			centerX = mapView.getWidth() / 2;
			centerY = mapView.getHeight() / 2;
		}
		// Passing both the previous and the new scale lets the animation step from the last
		// frame's scale to the current one.
		zoomAnimation.startScaleZoom(lastScaleFactor, scaleFactor,
				centerX, centerY);
	}

	/**
	 * 스케일만큼 확대/축소한다
	 */
	protected void setScaleAt(float scale, Point centerPixel) {
		
		// Unlike a pinch, this scale is not clamped, and each call animates from 1.0 to the given
		// value.
		if (mapController.isAnimationSatate()) {
			return;
		}

		int centerX = 0;
		int centerY = 0;

		// 보이는 영역의 중심점 또는 지정한 위치를 기준으로 한다.
		if (mapController.canPanMap()) {
			float fx = 0;
			float fy = 0;
			if (centerPixel != null) {
				fx = centerPixel.x;
				fy = centerPixel.y;
			}
			// A null centerPixel leaves fx and fy at 0, which selects the visible center.
			if (mapController.isZoomToFixingPoint() && (fx != 0.0f || fy != 0.0f)) {
				centerX = Math.round(fx); // Pinch 핑거 포인트
				centerY = Math.round(fy);
			} else {
				Rect bounds = mapController.getBoundsVisible();
				centerX = bounds.centerX();
				centerY = bounds.centerY();
			}
		} else {
			centerX = mapView.getWidth() / 2;
			centerY = mapView.getHeight() / 2;
		}

		ZoomAnimation zoomAnimation = mapController.getZoomAnimator();

		if (zoomAnimation != null) {
			scaleFactor = scale;
			lastScaleFactor = 1.0f;
			zoomAnimation.startScaleZoom(lastScaleFactor, scaleFactor,
					centerX, centerY);
			// Recording the scale lets a later endScaling turn it into a level change; without an
			// animator, nothing is recorded.
			lastScaleFactor = scale;
		}
	}

	/**
	 * 확대/축소 버튼을 생성한다.
	 */
	private ZoomControls createZoomControls(NMapView.LayoutParams layoutParams) {
		final ZoomControls zoomControls = new ZoomControls(mapView.getContext());
		if (layoutParams == null) {
			// With no layout supplied, the bar is placed at bottom center.
			layoutParams = new NMapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL);
		}
		zoomControls.setLayoutParams(layoutParams);
		zoomControls.setZoomSpeed(2000);

		// Both buttons zoom around the visible center through zoomByStep, which also refreshes and
		// re-shows the controls.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomByStep(true);
			}
		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomByStep(false);
			}
		});

		return zoomControls;
	}

	/**
	 * 확대/축소 버튼의 활성화 상태를 갱신한다.
	 */
	private void updateZoomControlsState() {
		if (zoomControls != null) {
			// 확대/축소 가능 상태에 따라 확대/축소 버튼 활성화를 조정한다.

			boolean isZoomInEnabled = mapController.canZoomIn();
			boolean isZoomOutEnabled = mapController.canZoomOut();

			zoomControls.setIsZoomInEnabled(isZoomInEnabled);
			zoomControls.setIsZoomOutEnabled(isZoomOutEnabled);
		}
	}

	/**
	 * Every event reaches the scale detector first, so onScale can update the scaling state before
	 * the action is examined; the return value tells whether this handler consumed the event.
	 */
	protected boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		boolean handled = false;
		
		if(scaleGestureDetector == null) {
			return false;
		}

		scaleGestureDetector.onTouchEvent(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture clears any leftover two-finger tap flag.
			multiTouch = false;
			break;
		case MotionEvent.ACTION_UP:
			NGeoPoint newCenter = null;
			Point newCenterPixel = null;
			if (scaling) {
				ZoomAnimation zoomAnimation = mapController
						.getZoomAnimator();
				if (zoomAnimation != null) {
					// The snapshot center and point are captured before the animation stops, and
					// are then passed through finishScaling to setZoomLevelAt as the zoom anchor.
					newCenter = zoomAnimation.getSnapshotCenter();
					newCenterPixel = zoomAnimation.getSnapshotPoint();
				}

				cancelZoomAnimation();

				mapController.onTouchUp(event);
				mapView.getEventDispatcher().notifyTouchUp(event);
				handled = true;
			} else if (multiTouch) {
				// A two-finger tap without a pinch zooms out one step, unless the fingers moved.
				if (mapView.getTouchHandler().isTouchMoved() == false) {
					zoomByStep(false);
				}
				multiTouch = false;
				handled = true;
			}
			// finishScaling always resets the gesture state; it commits a zoom only if onScale set
			// zoomChanged.
			finishScaling(newCenter, newCenterPixel);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel commits a pinch in progress just as ACTION_UP does, but never counts as a
			// two-finger tap.
			NGeoPoint tempGeopointNow = null;
			Point tempPixelPointNow = null;
			if (scaling) {
				ZoomAnimation zoomAnimation = mapController
						.getZoomAnimator();
				if (zoomAnimation != null) {
					tempGeopointNow = zoomAnimation.getSnapshotCenter();
					tempPixelPointNow = zoomAnimation.getSnapshotPoint();
				}

				cancelZoomAnimation();

				mapController.onTouchUp(event);
				mapView.getEventDispatcher().notifyTouchUp(event);
				handled = true;
			}

			finishScaling(tempGeopointNow, tempPixelPointNow);
			break;
		case MotionEvent.ACTION_MOVE:
			if (scaling) {
				handled = true;
			}
			break;
		// If the second finger lifts while two pointers are down and no pinch has started, this is
		// a two-finger tap, which zooms out one step. multiTouch is cleared, so the ACTION_UP
		// branch does not zoom out a second time.
		case MotionEvent.ACTION_POINTER_2_UP:
			if (!scaling) {
				int pointerCount = MultiTouchHelper
						.getInstance().getPointerCount(event);
				if (pointerCount == 2) {
					if (mapView.getTouchHandler().isTouchMoved() == false) {
						zoomByStep(false);
					}
					multiTouch = false;
					mapView.getTouchHandler()
							.onZoomStart();
					handled = true;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			if (!scaling) {
				int pointerCount = MultiTouchHelper
						.getInstance().getPointerCount(event);
				if (pointerCount == 2) {
					// A second finger landing before any pinch marks a possible two-finger tap and
					// tells the touch handler that a zoom is starting.
					multiTouch = true;
					mapView.getTouchHandler()
							.onZoomStart();
					handled = true;
				}
			}
			break;
		}

		if (handled == false) {
			int pointerCount = MultiTouchHelper.getInstance().getPointerCount(
					event);
			// Any other event with exactly two pointers is still consumed.
			if (pointerCount == 2) {
				handled = true;
			}
		}

		return handled;
	}
	/**
	 * Commits a pinch if one changed the scale, then returns every gesture field to idle, so the
	 * next gesture starts at 1.0.
	 */
	private void finishScaling(NGeoPoint newCenter, Point newCenterPixel) {
		if (zoomChanged) {
			applyZoomScale(newCenter, newCenterPixel);
			showZoomControls(false);
		}
		scaleStarted = false;
		zoomChanged = false;
		scaling = false;
		scaleFactor = 1.f;
		lastScaleFactor = 1.f;
	}
	
	private void cancelZoomAnimation() {        
        ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
        if (zoomAnimation != null) {
            zoomAnimation.stopAnimation();
        }
    }
	
	/**
	 * Receives incremental scale ratios, each multiplied into scaleFactor; two calls of 1.1 give
	 * 1.21.
	 */
	class ScaleListener implements NMapScaleGestureDetector.OnScaleGestureListener {
		private ScaleListener() {
		}

		public boolean onScale(float scale) {
			scaleFactor *= scale;
			// Until the accumulated scale moves 5% away from 1.0 it keeps accumulating without
			// starting a pinch; 1.03 is ignored, while 1.06 starts scaling.
			if (!scaling) {
				// Ignore micro level scaling.
				if (Math.abs(scaleFactor - 1.f) < 0.05f) {
					return true;
				}
				mapView.getTouchHandler().onZoomStart();
				// Limits are computed once per pinch, from the level at its start.
				updateZoomLimits();
				scaling = true;
			}
			// A value of 5.0 against a maxScaleFactor of 4.0 becomes 4.0.
			scaleFactor = Math.max(minScaleFactor, Math.min(scaleFactor, maxScaleFactor));

			if (!zoomChanged) {
				zoomChanged = true;
			}

			ZoomAnimation zoomAnimation = mapController.getZoomAnimator();
			if (zoomAnimation != null) {
				updateZoomAnimation(zoomAnimation);
			}

			lastScaleFactor = scaleFactor;

			return true;
		}
	}

	/**
	 * With two or more levels left, the bounds are 4x in and 0.25x out; with one level left, 2x
	 * and 0.5x; with none, or when the controller refuses, 1.2x and 0.9x.
	 */
	private void updateZoomLimits() {
		int currentZoomLevel = mapController.getZoomLevel(); 

		// zoom in limits
		if (mapController.canZoomIn()) {
			if (currentZoomLevel < mapController.getMaxZoomLevel() - 1) {
				maxScaleFactor = 4.f;
			}
			else if (currentZoomLevel < mapController.getMaxZoomLevel()) {
				maxScaleFactor = 2.f;
			}
			else {
				maxScaleFactor = 1.2f;
			}
		} else {
			maxScaleFactor = 1.2f;
		}

		// zoom out limits
		if (mapController.canZoomOut()) {
			if (currentZoomLevel > mapController.getMinZoomLevel() + 1) {
				minScaleFactor = 0.25f;
			} else if (currentZoomLevel > mapController.getMinZoomLevel()) {
				minScaleFactor = 0.5f;
			} else {
				minScaleFactor = 0.9f;
			}
		} else {
			minScaleFactor = 0.9f;
		}
	}

	/**
	 * Rounds the final scale to whole levels: at least 3 gives +2, at least 1.5 gives +1, at least
	 * 0.75 gives 0, at least 0.375 gives -1, and at least 0.25 gives -2. For example, 1.8 gives +1
	 * and 0.5 gives -1; below 0.25 the level is unchanged.
	 */
	private void applyZoomScale(NGeoPoint position, Point px) {
		if (!MathUtils.isNearlyEqual(lastScaleFactor, 1.f)) {
			int newZoomLevel = mapController.getZoomLevel();
			if (lastScaleFactor >= 3.f) {
				newZoomLevel += 2;
			} else if (lastScaleFactor >= 1.5f) {
				newZoomLevel += 1;
			} else if (lastScaleFactor >= 0.75f) {
				newZoomLevel += 0;
			} else if (lastScaleFactor >= 0.375f) {
				newZoomLevel += -1;
			} else if (lastScaleFactor >= 0.25f) {
				newZoomLevel += -2;
			}

			// The result is clamped to the controller's range, so +2 at one level below the
			// maximum lands on the maximum.
			if (newZoomLevel > mapController.getMaxZoomLevel()) {
				newZoomLevel = mapController.getMaxZoomLevel();
			}
			if (newZoomLevel < mapController.getMinZoomLevel()) {
				newZoomLevel = mapController.getMinZoomLevel();
			}

			// The buttons and the redraw are updated only when the controller accepts the new
			// level.
			if (mapController.setZoomLevelAt(newZoomLevel, position, px)) {
				updateZoomControlsState();
				mapView.postInvalidate();
			}
		}
	}

	/**
	 * Commits lastScaleFactor, refreshes the limits for the new level and resets both factors;
	 * unlike finishScaling, it leaves scaling, zoomChanged and scaleStarted unchanged.
	 */
	protected void endScaling(NGeoPoint newCenter, Point newCenterPixel) {
		applyZoomScale(newCenter, newCenterPixel);
		updateZoomLimits();
		scaleFactor = 1.f;
		lastScaleFactor = 1.f;
	}
}
