/*
 * Drives timed map motion: a 250 ms eased pan to a geographic point, and continuous scrolling
 * while a D-pad key is held. animateTo records a target and builds a TranslateAnimation whose
 * coordinates are longitude and latitude. The draw loop calls stepAnimation each frame with the
 * drawing time. Key scrolling is applied first; otherwise the center moves along the pan. When the
 * pan ends, the center snaps to the target, the completion Message and Runnable are delivered
 * once, and FINISHED is reported. zoomToSize requests made before onMapReady are stored and
 * replayed when the map becomes ready.
 */
package com.nhn.android.maps;

import android.graphics.Rect;
import android.os.Message;
import android.view.KeyEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapTileController;

/**
 * 인터랙션 (일정한 시간동안) 담당
 *
 */
public class MapAnimator {

    // 멤버 변수
    private final NMapView mapView;
    private final NMapController mapController;
    private final MapTileController mapCore;

    // 애니메이션 중간데이터 저장
    private final float[] animOffset = new float[] { 0f, 0f };
    /**
     * Reused buffer returned by computeKeyOffset; the next call overwrites it, so read it
     * immediately.
     */
    private final int[] scrollOffset = new int[] { 0, 0 };

    // 키보드 스크롤
    private int keyScrollX;
    /**
     * Both key directions use the same code: 0 is idle, 1 scrolls toward negative (left or up) and
     * 2 toward positive (right or down).
     */
    private int keyScrollY;
    private float keyOffsetX;
    private float keyOffsetY;
    /**
     * Pixels scrolled per frame while a key is held. It is 6 dp plus 0.5 and is truncated later:
     * at density 2.0 it is 12.5, which scrolls 12 px per frame.
     */
    private final float keyStep;

    // 값 애니메이션
    private Animation panAnimation;
    /**
     * Destination of the current pan; animateTo, stepAnimation and stopAnimation set or clear it
     * together with panAnimation.
     */
    private NGeoPoint targetPoint;
    /**
     * The Message and the Runnable are each delivered at most once and cleared afterwards;
     * stopAnimation discards them without delivering them.
     */
    private Message callbackMessage;
    private Runnable endRunnable;
    /**
     * Decides whether updateZoomState runs before the completion callbacks (true) or after them
     * (false).
     */
    private boolean instant;

    /**
     * One static instance shared by every animator; it is cleared before each use to avoid
     * allocating per frame.
     */
    private static final Transformation transformation = new Transformation();
    private boolean mapReady;
    /**
     * -1 means nothing is pending; only a positive width and height are replayed by onMapReady.
     */
    private int pendingHeight;
    private int pendingWidth;
    
    
    
    /**
     * 생성자
     */
    protected MapAnimator(NMapView mapView, MapTileController mapCore,
            NMapController controller, NMapProjection projection) {
        
        super();

        this.mapView = mapView;
        this.mapController = controller;
        this.mapCore = mapCore;

        keyScrollX = 0;
        keyScrollY = 0;
        keyOffsetX = 0f;
        keyOffsetY = 0f;

        // Converts 6 dp to pixels for the current screen density; the 0.5 rounds the value when it
        // is later cast to int.
        keyStep = 6f * mapView.getContext().getResources().getDisplayMetrics().density + 0.5f;

        panAnimation = null;
        targetPoint = null;
        callbackMessage = null;
        endRunnable = null;
        instant = false;

        mapReady = false;
        pendingHeight = -1;
        pendingWidth = -1;

    }

    
    
    /**
     * 맵 준비
     */
    protected void onMapReady() {

        // Only the first call replays a pending zoomToSize; later calls do nothing.
        if (!mapReady) {
            mapReady = true;
            if(pendingWidth > 0 && pendingHeight > 0) {
                zoomToSize(pendingWidth, pendingHeight);
            }
        }
        
    }

    
    
    /**
     * 맵 무효화
     */
    protected void invalidateMap() {
        mapView.postInvalidate();
    }

    
    
    /**
     * 애니메이션이 진행중
     */
    protected boolean isAnimating() {

        // Counts as busy while a pan exists or while any D-pad direction is held.
        if (panAnimation != null)
            return true;
        else
            return keyScrollX != 0 || keyScrollY != 0;

    }

    
    
    /**
     * 지정 좌표로 이동
     */
    protected void animateTo(NGeoPoint dest, Runnable endAction, Message endMessage,
            boolean instant) {
        
        // A new request replaces any pan in progress without jumping to its target, and drops that
        // pan's callbacks.
        stopAnimation(false);

        mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_STARTED);

        endRunnable = endAction;
        callbackMessage = endMessage;
        this.instant = instant;

        NGeoPoint mapCenter = this.mapController.getMapCenter();

        // When the destination is within 2 pixels, no animation is built: the callbacks fire at
        // once, and FINISHED follows STARTED within this call.
        if (this.isNear(mapCenter, dest)) {

            // The instant flag moves the zoom-state update ahead of the callbacks; otherwise it
            // runs after them.
            if (this.instant) {
                this.mapController.updateZoomState(true);
            }
            this.sendCallback();
            this.postEndAction();

            if (!this.instant) {
                this.mapController.updateZoomState(true);
            }

            mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_FINISHED);
            
        } else {

            targetPoint = dest;

            // 현재 중심(경도, 위도)에서 dest까지 이동하는 애니메이션
            panAnimation = new TranslateAnimation((float) mapCenter.longitude,
                    (float) dest.longitude, (float) mapCenter.latitude,
                    (float) dest.latitude);

            panAnimation.setDuration(250); // 0.25 초간 애니메이션
            panAnimation.startNow(); // 현재 시간을 애니메이션 시작 시간으로 셋팅
            panAnimation.setInterpolator(new AccelerateDecelerateInterpolator()); // speed slow-fast-slow
            // Initialized with zero sizes because the values are absolute degrees; translating the
            // origin (0,0) then yields the current longitude and latitude directly.
            panAnimation.initialize(0, 0, 0, 0);

            mapController.resetMotion();
            
            // 맵 무효화 및 다시 그리기
            invalidateMap();

        }
        
    }

    
    
    /**
     * 위치가 근접 값 이내인지 판별
     */
    private boolean isNear(NGeoPoint p1, NGeoPoint p2) {
        
        // The distance in meters is converted to on-screen pixels at p1, so "near" depends on the
        // current zoom.
        double r = MapProjection.distanceBetween(p1, p2);

        float distInPixels = mapView.getMapProjection().metersToPixels(p1, (float) r);

        return distInPixels <= 2; // 뷰 내 반경 2픽셀안에 들어오면 true 반환

    }

    
    
    /**
     * 지정 시간 내에서 애니메이션 처리
     */
    protected boolean stepAnimation(long drawingTime) {
        
        // 애니메이션 처리
        int[] delta = this.computeKeyOffset();
        
        // animation 조작
        if (delta[0] != 0 || delta[1] != 0) {
            // Key scrolling takes priority and returns early, so a pan is not drawn that frame.
            // Its time-based progress still advances, so it can jump forward once the key is
            // released.
            this.mapController.scrollByDelta(delta[0], delta[1]);
            
            return true;
        } else if (panAnimation != null) {
            
            // 파라미터 재설정
            Transformation t = transformation;
            t.clear();
            // getTransformation returns true while frames remain, and fills the matrix for this
            // drawing time.
            if (panAnimation.getTransformation(drawingTime, t)) {
                
                // The origin is mapped through the translation to get the interpolated point. For
                // example, from longitude 127.0 to 127.2, halfway through the time the ease-in-out
                // value is 0.5, giving 127.1.
                animOffset[0] = animOffset[1] = 0f;
                t.getMatrix().mapPoints(animOffset);
                this.moveCenter(new NGeoPoint(animOffset[0], animOffset[1]));
                
                return true;
            } 
            else {
                
                // 이동
                this.moveCenter(targetPoint);

                if (instant) {
                    this.mapController.updateZoomState(true);
                }

                // The pan is cleared before notifying, so the animator already reports idle when
                // FINISHED is dispatched.
                targetPoint = null;
                panAnimation = null;

                // 핸들러
                this.sendCallback();
                this.postEndAction();

                if (!instant) {
                    this.mapController.updateZoomState(true);
                }
                
                mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_FINISHED);
                
            }
            
        }
        
        // False when neither key scrolling nor a pan advanced. The last frame of a pan also
        // returns false, although moveCenter already requested a redraw.
        return false;
        
    }

    
    
    /**
     * Callback Runnable 실행
     */
    private void postEndAction() {
        // post runs the Runnable later on the view's thread; the field is cleared so the Runnable
        // runs only once.
        if (endRunnable != null) {
            mapView.post(endRunnable);
            endRunnable = null;
        }
    }

    
    
    /**
     * Callback message 발송
     */
    private void sendCallback() {
        // The Message is sent to its own target Handler, then dropped so it is never sent twice.
        if (callbackMessage != null) {
            callbackMessage.sendToTarget();
            callbackMessage = null;
        }
    }

    
    
    /**
     * x, y 스크롤 초기화
     */
    protected void resetKeyScroll() {

        keyScrollX = 0;
        keyScrollY = 0;

    }

    
    
    /**
     * 애니메이션 중단
     */
    protected void stopAnimation(boolean finalize) {

        // Does nothing when no pan is running, even with finalize. With finalize, the map jumps to
        // the target under the mapCore lock and FINISHED is reported. Without it, the map stays
        // where it is. In both cases the callbacks are discarded.
        if (panAnimation != null) {

            if (finalize) {
                synchronized (mapCore) {
                    mapController.setMapCenter(targetPoint);
                }
            }

            panAnimation = null;
            targetPoint = null;
            callbackMessage = null;
            endRunnable = null;

            if (finalize) {
                mapController.updateZoomState(true);
                mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_PAN, NMapView.ANIMATION_STATE_FINISHED);
            }
            
        }

    }

    

    /**
     * 이동 애니메이션 시작 직후가 아니면 스크롤
     */
    protected void scrollWhenIdle(int dx, int dy) {

        // Drag scrolls are ignored during the pan's 250 ms. For example, with a start at 1000, a
        // scroll at 1100 is dropped and one at 1250 is applied.
        if (panAnimation == null
                || AnimationUtils.currentAnimationTimeMillis()
                        - panAnimation.getStartTime() >= 250) {
            // 스크롤
            mapController.scrollByDelta(dx, dy);
        }

    }

    
    
    /**
     * 현재 중심 기준 지정 크기 영역으로 줌
     */
    protected void zoomToSize(int width, int height) {
        
        if(mapReady) {
            
            NGeoPoint mapcenter = mapController.getMapCenter();
            Rect rect = new Rect();
            
            // e6 기준
            rect.left = mapcenter.getLongitudeE6() - (width / 2);
            rect.right = rect.left + width;
            rect.top = mapcenter.getLatitudeE6() + (height / 2);
            rect.bottom = rect.top - height;
            
            mapController.zoomToBoundsE6(rect);
            
        } else {
            // Saved for onMapReady to replay; only the last request before the map is ready is
            // kept.
            pendingHeight = height;
            pendingWidth = width;
        }
        
    }

    
    
    /**
     * 키 다운 이벤트
     */
    protected boolean onKeyDown(int keyCode) {
        
        boolean handled = true;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:

                // Pressing the opposite key overwrites the direction, so the most recent key wins.
                keyScrollX = 1;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:

                keyScrollX = 2;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                keyScrollY = 2;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:

                keyScrollY = 1;
                break;

            default:
                handled = false;
        }

        return handled;
        
    }

    
    
    /**
     * 키 업 이벤트
     */
    protected boolean onKeyUp(int keyCode) {

        boolean handled = true;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:

                // A release clears the direction only if it matches the current one. Releasing
                // LEFT while RIGHT is active keeps scrolling right and returns false.
                if (keyScrollX == 1) {
                    keyScrollX = 0;
                } else {
                    handled = false;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (keyScrollX == 2) {
                    keyScrollX = 0;
                } else {
                    handled = false;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                if (keyScrollY == 2) {
                    keyScrollY = 0;
                } else {
                    handled = false;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:

                if (keyScrollY == 1) {
                    keyScrollY = 0;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled;

    }

    
    
    /**
     * 중심이동
     */
    private void moveCenter(NGeoPoint point) {
        // Keeps the current zoom level, then syncs the controller and requests a redraw.
        mapCore.setCenterGeo(point.longitude, point.latitude, mapCore.getZoomLevel());
        mapController.syncCenterToBounds();
        invalidateMap();
    }

    
    
    /**
     * 키보드 움직임 오프셋 참조
     */
    private int[] computeKeyOffset() {

        // Recomputed every frame. Code 0 resets the offset; any other unlisted value leaves the
        // offset unchanged.
        switch (keyScrollX) {

            case 0: {
                keyOffsetX = 0;
                break;
            }

            case 1: {
                keyOffsetX = pickStep(keyOffsetX, -keyStep);
                break;
            }

            case 2: {
                keyOffsetX = pickStep(keyOffsetX, keyStep);
                break;
            }

        }

        switch (keyScrollY) {

            case 0: {
                keyOffsetY = 0;
                break;
            }

            case 1: {
                keyOffsetY = pickStep(keyOffsetY, -keyStep);
                break;
            }

            case 2: {
                keyOffsetY = pickStep(keyOffsetY, keyStep);
                break;
            }

        }

        // The cast truncates toward zero, so -12.5 becomes -12.
        scrollOffset[0] = (int) keyOffsetX;
        scrollOffset[1] = (int) keyOffsetY;

        return scrollOffset;

    }

    
    
    /**
     * 스텝 설정
     */
    private float pickStep(float current, float value) {
        // Returns the step as given and ignores current, so every frame moves by the same fixed
        // amount.
        return value;
    }
    
}
