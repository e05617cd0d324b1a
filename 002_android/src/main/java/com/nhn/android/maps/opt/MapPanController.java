/*
 * Pans the map in two ways: an animated move of the center to a geographic point, and steady
 * scrolling while direction keys are held. animateTo builds a TranslateAnimation whose x and y run
 * over longitude and latitude. Each call to advanceAnimation with a time first applies any key
 * scrolling. With no key scrolling, it samples the animation and writes the new center into the
 * tile controller. When the pan ends, or the target is already within 2 px, it sends the stored
 * Message, posts the stored Runnable, updates the zoom state and reports the pan as finished.
 * zoomToBounds calls made before markReady are stored and replayed by markReady.
 */
package com.nhn.android.maps.opt;

import android.graphics.Rect;
import android.os.Message;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

public class MapPanController
{
  /**
   * Static Transformation shared by every instance and reused each frame; advanceAnimation clears
   * it before getTransformation fills it.
   */
  private static final Transformation sharedTransform = new Transformation();
  private final NMapView mapView;
  private final NMapController mapController;
  /**
   * Also serves as the lock while stopAnimation jumps the center to the target.
   */
  private final MapTileController mapStateStore;
  /**
   * Source point for the animation matrix, reset to the origin each frame so the mapped point is
   * the translation alone, that is, the current longitude and latitude.
   */
  private final float[] mapPointBuffer = { 0.0F, 0.0F };
  /**
   * Shared result array of computeKeyOffset; its contents are overwritten on the next call.
   */
  private final int[] scrollDelta = new int[2];
  /**
   * Per-axis key state set by onKeyDown: 0 none, 1 up or left, 2 down or right.
   */
  private int horizontalKeyState;
  private int verticalKeyState;
  private float horizontalOffset;
  private float verticalOffset;
  /**
   * Pixels scrolled per frame while a key is held.
   */
  private final float keyStepSize;
  private Animation panAnimation;
  private NGeoPoint panTarget;
  private Message completionMessage;
  private Runnable completionRunnable;
  /**
   * Decides whether updateZoomState runs before the completion callbacks (true) or after them
   * (false).
   */
  private boolean notifyOnFinish;
  private boolean mapReady;
  /**
   * -1 means no deferred zoomToBounds is pending.
   */
  private int pendingHeight;
  private int pendingWidth;

  public MapPanController(NMapView mapView, MapTileController mapStateStore, NMapController mapController, NMapProjection projection)
  {
    this.mapView = mapView;
    this.mapController = mapController;
    this.mapStateStore = mapStateStore;
    this.horizontalKeyState = 0;
    this.verticalKeyState = 0;
    this.horizontalOffset = 0.0F;
    this.verticalOffset = 0.0F;
    // 6 dp plus 0.5; density 2.0 gives 12.5, which computeKeyOffset truncates to 12 px per frame.
    this.keyStepSize = (6.0F * mapView.getContext().getResources().getDisplayMetrics().density + 0.5F);
    this.panAnimation = null;
    this.panTarget = null;
    this.completionMessage = null;
    this.completionRunnable = null;
    this.notifyOnFinish = false;
    this.mapReady = false;
    this.pendingHeight = -1;
    this.pendingWidth = -1;
  }

  /**
   * Only the first call replays a deferred zoomToBounds, and only when both stored sizes are
   * positive.
   */
  public void markReady() {
    if (!this.mapReady) {
      this.mapReady = true;
      if ((this.pendingWidth > 0) && (this.pendingHeight > 0))
        zoomToBounds(this.pendingWidth, this.pendingHeight);
    }
  }

  protected void redraw()
  {
    this.mapView.postInvalidate();
  }

  /**
   * True during an animated pan or while any direction key is held.
   */
  public boolean isMoving()
  {
    if (this.panAnimation != null) {
      return true;
    }

    return (this.horizontalKeyState != 0) || (this.verticalKeyState != 0);
  }

  public void animateTo(NGeoPoint target, Runnable endAction, Message completionMsg, boolean visibleAnimation)
  {
    // Drops any running pan where it stands and discards its message and runnable without sending
    // them.
    stopAnimation(false);
    this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_STARTED);
    this.completionRunnable = endAction;
    this.completionMessage = completionMsg;
    this.notifyOnFinish = visibleAnimation;
    NGeoPoint currentCenter = this.mapController.getMapCenter();
    // Already within 2 px of the target: finish at once with the same sequence advanceAnimation
    // uses at the end of a pan, and build no animation.
    if (isNear(currentCenter, target)) {
      if (this.notifyOnFinish) {
        this.mapController.updateZoomState(true);
      }
      sendCompletionMessage();
      runCompletionAction();
      if (!this.notifyOnFinish) {
        this.mapController.updateZoomState(true);
      }
      this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_FINISHED);
      return;
    }
    this.panTarget = target;
    // The animation's x axis carries longitude and y carries latitude; the float casts limit the
    // precision of the path.
    this.panAnimation = new TranslateAnimation((float)currentCenter.longitude, (float)target.longitude, (float)currentCenter.latitude, (float)target.latitude);
    this.panAnimation.setDuration(250L);
    this.panAnimation.startNow();
    this.panAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    // Zero sizes are enough because the from and to values are absolute and not relative to a view
    // size.
    this.panAnimation.initialize(0, 0, 0, 0);
    this.mapController.resetMotion();
    redraw();
  }

  /**
   * Converts the ground distance into pixels at a's location; 2 px or less counts as arrived.
   */
  private boolean isNear(NGeoPoint a, NGeoPoint b)
  {
    double distanceMeters = MapProjection.distanceBetween(a, b);
    if (this.mapView.getMapProjection().metersToPixels(a, (float)distanceMeters) <= 2.0F) {
      return true;
    }
    return false;
  }

  /**
   * Returns true while more frames are needed. While a key is held, key scrolling wins and the pan
   * animation is not sampled that frame.
   */
  public boolean advanceAnimation(long elapsedTime)
  {
    int[] keyDelta = computeKeyOffset();
    if ((keyDelta[0] != 0) || (keyDelta[1] != 0)) {
      this.mapController.scrollByDelta(keyDelta[0], keyDelta[1]);
      return true;
    }
    if (this.panAnimation != null) {
      Transformation xform = sharedTransform;
      xform.clear();
      // getTransformation returns false once the 250 ms duration has passed.
      if (this.panAnimation.getTransformation(elapsedTime, xform)) {
        this.mapPointBuffer[0] = 0.0F;
        this.mapPointBuffer[1] = 0.0F;
        xform.getMatrix().mapPoints(this.mapPointBuffer);
        moveMapCenter(new NGeoPoint(this.mapPointBuffer[0], this.mapPointBuffer[1]));
        return true;
      }

      // Snaps to the exact stored target, since the last sampled frame can stop short of it.
      moveMapCenter(this.panTarget);
      if (this.notifyOnFinish) {
        this.mapController.updateZoomState(true);
      }
      // The pan is cleared before the callbacks are queued, so isMoving already reports false when
      // they are handled.
      this.panTarget = null;
      this.panAnimation = null;
      sendCompletionMessage();
      runCompletionAction();
      if (!this.notifyOnFinish) {
        this.mapController.updateZoomState(true);
      }
      this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_FINISHED);
    }
    return false;
  }

  /**
   * The runnable is posted to the view's queue, not run inline, and cleared so it fires at most
   * once.
   */
  private void runCompletionAction()
  {
    if (this.completionRunnable != null) {
      this.mapView.post(this.completionRunnable);
      this.completionRunnable = null;
    }
  }

  /**
   * The message is sent once and the reference dropped.
   */
  private void sendCompletionMessage()
  {
    if (this.completionMessage != null) {
      this.completionMessage.sendToTarget();
      this.completionMessage = null;
    }
  }

  public void resetKeyState()
  {
    this.horizontalKeyState = 0;
    this.verticalKeyState = 0;
  }

  /**
   * No-op when no pan is running. With true, it jumps to the target, updates the zoom state and
   * reports the pan finished. With false, the center stays at the last frame and nothing is
   * reported.
   */
  public void stopAnimation(boolean alignFinalCenter)
  {
    if (this.panAnimation == null) {
      return;
    }

    if (alignFinalCenter) {
      synchronized (this.mapStateStore) {
        this.mapController.setMapCenter(this.panTarget);
      }
    }
    this.panAnimation = null;
    this.panTarget = null;
    this.completionMessage = null;
    this.completionRunnable = null;

    if (alignFinalCenter) {
      this.mapController.updateZoomState(true);
      this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_FINISHED);
    }
  }

  /**
   * Scrolls by the given delta unless a pan started less than 250 ms ago.
   */
  public void scrollIfIdle(int dx, int dy)
  {
    if (this.panAnimation != null) {
      long now = AnimationUtils.currentAnimationTimeMillis();
      long animStart = this.panAnimation.getStartTime();
      long elapsed = now - animStart;
      if (elapsed < 250L)
        return;
    }
    this.mapController.scrollByDelta(dx, dy);
  }

  /**
   * Builds a box of the given E6 spans centred on the map center. For example, center longitude E6
   * 127000000 and width 2000 give left 126999000 and right 127001000. top lies half the height
   * above the center latitude and bottom a full height below top. Before markReady, only the sizes
   * are stored.
   */
  protected void zoomToBounds(int width, int height) {
    if (this.mapReady) {
      NGeoPoint mapCenter = this.mapController.getMapCenter();
      Rect bounds = new Rect();
      bounds.left = (mapCenter.getLongitudeE6() - width / 2);
      bounds.right = (bounds.left + width);
      bounds.top = (mapCenter.getLatitudeE6() + height / 2);
      bounds.bottom = (bounds.top - height);
      this.mapController.zoomToBoundsE6(bounds);
    } else {
      this.pendingHeight = height;
      this.pendingWidth = width;
    }
  }

  // Key codes 19-22: D-pad up, down, left, right.
  public boolean onKeyDown(int keyCode)
  {
    // A later press on the same axis replaces the earlier one, so pressing left then right pans
    // right.
    switch (keyCode) {
    case 19:
      this.verticalKeyState = 1;
      return true;
    case 21:
      this.horizontalKeyState = 1;
      return true;
    case 22:
      this.horizontalKeyState = 2;
      return true;
    case 20:
      this.verticalKeyState = 2;
      return true;
    }

    return false;
  }

  /**
   * A release clears an axis only if that direction is the one held, so releasing left while right
   * is held keeps the pan going right. Returns whether the key was consumed.
   */
  public boolean onKeyUp(int keyCode)
  {
    switch (keyCode) {
    case 21:
      if (this.horizontalKeyState == 1) {
        this.horizontalKeyState = 0;
        return true;
      }
      return false;
    case 22:
      if (this.horizontalKeyState == 2) {
        this.horizontalKeyState = 0;
        return true;
      }
      return false;
    case 19:
      if (this.verticalKeyState == 1) {
        this.verticalKeyState = 0;
        return true;
      }
      return false;
    case 20:
      if (this.verticalKeyState == 2) {
        this.verticalKeyState = 0;
        return true;
      }
      return false;
    }

    return false;
  }

  /**
   * Writes the center into the tile controller at the current zoom, then has the controller sync
   * its bounds, then requests a redraw from any thread.
   */
  private void moveMapCenter(NGeoPoint point)
  {
    this.mapStateStore.setCenterGeo(point.longitude, point.latitude, this.mapStateStore.getZoomLevel());
    this.mapController.syncCenterToBounds();
    redraw();
  }

  /**
   * Per-frame pixel delta per axis: 0 when idle, +keyStepSize for down or right, -keyStepSize for
   * up or left, truncated to int. With a step of 12.5 and left held, the x delta is -12.
   */
  private int[] computeKeyOffset() {
    switch (this.horizontalKeyState) {
    case 0:
      this.horizontalOffset = 0.0F;
      break;
    case 2:
      this.horizontalOffset = selectStep(this.horizontalOffset, this.keyStepSize);
      break;
    case 1:
      this.horizontalOffset = selectStep(this.horizontalOffset, -this.keyStepSize);
    }

    switch (this.verticalKeyState) {
    case 0:
      this.verticalOffset = 0.0F;
      break;
    case 2:
      this.verticalOffset = selectStep(this.verticalOffset, this.keyStepSize);
      break;
    case 1:
      this.verticalOffset = selectStep(this.verticalOffset, -this.keyStepSize);
    }

    this.scrollDelta[0] = (int)this.horizontalOffset;
    this.scrollDelta[1] = (int)this.verticalOffset;
    return this.scrollDelta;
  }

  private float selectStep(float curr, float target)
  {
    return target;
  }
}
