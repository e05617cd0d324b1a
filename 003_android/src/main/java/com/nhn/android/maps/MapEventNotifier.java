/*
 * Sends map events to up to four optional receivers: a detailed state listener, a simple state
 * listener, a touch listener and a delegate. Each notify method forwards with the view as the
 * source only when its receiver is set; otherwise the event is dropped. Center changes are
 * throttled. A coarse report goes out only after the center has moved farther than a
 * zoom-dependent distance since the last coarse report; smaller moves produce fine reports.
 * Between beginCenterBatch and endCenterBatch only fine reports are sent, and endCenterBatch then
 * runs one full check.
 */
package com.nhn.android.maps;

import android.view.MotionEvent;

import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.nmapmodel.NMapError;

/**
 * 맵 이벤트 통지 (핸들러)
 * 
 */
final class MapEventNotifier {

    // 이벤트 리스너
    private NMapView.OnMapStateChangeListener stateListener;
    private NMapView.OnMapStateChangeSimpleListener simpleStateListener;
    private NMapView.OnMapViewTouchEventListener touchListener;
    private NMapView.OnMapViewDelegate delegate;

    // 멤버 변수
    private final MapTileController core;
    private final NMapView mapView;
    
    // 센터
    private final NGeoPoint lastCenter;
    /**
     * lastCenter holds the center at the last coarse report; currentCenter holds the last reported
     * center of either kind and is used to suppress repeats.
     */
    private final NGeoPoint currentCenter;
    /**
     * While true, center changes go to the detailed listener only as fine reports.
     */
    private boolean centerBatch;

    
    
    /**
     * 생성자
     */
    protected MapEventNotifier(NMapView mapview, MapTileController core) {
        
        super();
        
        this.mapView = mapview;
        this.core = core;
        
        lastCenter = new NGeoPoint();
        currentCenter = new NGeoPoint();
        centerBatch = false;
        
        stateListener = null;
        touchListener = null;
        delegate = null;
        
    }
    
    
    
    /**
     * 리스너 설정
     */
    protected void setStateListener(NMapView.OnMapStateChangeListener listener) {
        stateListener = listener;
    }
    
    
    
    /**
     * 리스너 설정 (SIMPLE)
     */
    protected void setSimpleStateListener(NMapView.OnMapStateChangeSimpleListener listener) {
        simpleStateListener = listener;
    }

    
    
    /**
     * 터치 리스너
     */
    protected void setTouchListener(NMapView.OnMapViewTouchEventListener listener) {
        touchListener = listener;
    }

    
    
    /**
     * 딜리게이트
     */
    protected void setDelegate(NMapView.OnMapViewDelegate delegate) {
        this.delegate = delegate;
    }

    
    
    /**
     * 센터 배치
     */
    protected void beginCenterBatch() {

        centerBatch = true;

    }

    
    
    /**
     * 진행중인 센터 배치 완료
     */
    protected void endCenterBatch() {

        // Acts only if a batch is open, so repeated end calls send nothing.
        if (centerBatch) {
            centerBatch = false;
            notifyCenterChange();
        }

    }

    
    
    /**
     * 센터 설정 초기화
     */
    protected void resetCenters() {
        // After a reset, the next check measures its distance from (0,0).
        lastCenter.set(0.0, 0.0);
        currentCenter.set(0.0, 0.0);
    }

    
    
    /**
     * 줌 임계점
     */
    private float zoomThreshold(int zoom) {
        // Distance in meters a move must exceed to count as coarse. It halves with each level:
        // 102400 at level 1, 50 at level 12, and 25 for any other level, including 13 and above or
        // values below 1.
        switch (zoom) {
            case 1:
                return 102400f;
            case 2:
                return 51200f;
            case 3:
                return 25600f;
            case 4:
                return 12800f;
            case 5:
                return 6400f;
            case 6:
                return 3200f;
            case 7:
                return 1600f;
            case 8:
                return 800f;
            case 9:
                return 400f;
            case 10:
                return 200f;
            case 11:
                return 100f;
            case 12:
                return 50f;
            default:
                return 25f;
        }
    }

    
    
    /**
     * 동일한 포인트인지 판별
     */
    private boolean samePoint(NGeoPoint p0, NGeoPoint p1) {

        // A null on either side counts as different. Comparing E6 integers treats differences
        // under one millionth of a degree as equal.
        if (p0 != null && p1 != null) {
            if (p0.getLongitudeE6() != p1.getLongitudeE6())
                return false;
            if (p0.getLatitudeE6() != p1.getLatitudeE6())
                return false;
            return true;
        }
        return false;

    }

    
    
    /**
     * 센터 변경 통지
     */
    protected void notifyCenterChange() {
        
        // Inside a batch, only the detailed listener hears about the change, and neither stored
        // center moves. If that listener is null, nothing is sent.
        if (centerBatch && stateListener != null) {
            
            stateListener.onMapCenterChangeFine(mapView);
            
        } else if (!centerBatch && (stateListener != null || simpleStateListener != null)) {
            
            int zoom = core.getZoomLevel();
            NGeoPoint currentPoint = core.getCenterGeo();

            // For example, at zoom 10 the threshold is 200 m: a 250 m move since the last coarse
            // report is coarse, while a 150 m move is fine.
            if (MapProjection.distanceMeters(lastCenter.longitude,
                    lastCenter.latitude, currentPoint.longitude,
                    currentPoint.latitude) > this.zoomThreshold(zoom)) {
                // lastCenter changes only on coarse reports, so small moves add up until their
                // total distance passes the threshold.
                lastCenter.longitude = currentPoint.longitude;
                lastCenter.latitude = currentPoint.latitude;
                currentCenter.set(currentPoint);
                if (stateListener != null) {
                    stateListener.onMapCenterChange(mapView, currentPoint);
                }
                if (simpleStateListener != null) {
                    simpleStateListener.didChangeMapCenter(mapView);
                }
            } else {
                // A fine change whose E6 values match the last reported center is suppressed, so
                // repeated identical centers send nothing.
                if (this.samePoint(currentCenter, currentPoint)) {
                    return;
                }
                currentCenter.set(currentPoint);
                if (stateListener != null) {
                    stateListener.onMapCenterChangeFine(mapView);
                }
                
            }
            
        }
        
    }

    
    
    /**
     * 줌 변경 통지
     */
    protected void notifyZoomLevelChange(int level) {
        
        if (stateListener != null) {
            stateListener.onZoomLevelChange(mapView, level);
        }

        if (simpleStateListener != null) {
            simpleStateListener.didChangeMapLevel(mapView);
        }
    }

    
    
    /**
     * 줌 레벨 제약 변경 통지
     */
    protected void notifyZoomConstraint() {

        if (simpleStateListener != null) {
            simpleStateListener.didChangeZoomLevelConstraint(mapView);
        }

    }

    
    
    /**
     * 애니메이션 상태 변경 통지
     */
    protected void notifyAnimationState(int animType, int animState) {
        
        if (stateListener != null) {
            stateListener.onAnimationStateChange(mapView, animType, animState);
        }

        // The simple listener hears only about finished animations, never about started ones.
        if (simpleStateListener != null && animState == NMapView.ANIMATION_STATE_FINISHED) {
            simpleStateListener.didFinishAnimation(mapView);
        }
        
    }

    
    
    // ============================================================ 이벤트 통지 핸들러

    /**
     * 롱프레스
     */
    protected void notifyLongPress(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onLongPress(mapView, event);
        }
    }

    
    
    /**
     * 롱프레스 취소
     */
    protected void notifyLongPressCanceled() {
        if (touchListener != null) {
            touchListener.onLongPressCanceled(mapView);
        }
    }

    
    
    /**
     * 터치 다운
     */
    protected void notifyTouchDown(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouchDown(mapView, event);
        }
    }

    
    
    /**
     * 터치 업
     */
    protected void notifyTouchUp(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouchUp(mapView, event);
        }
    }

    
    
    /**
     * 스크롤
     */
    protected void notifyScroll(MotionEvent event1, MotionEvent event2) {
        if (touchListener != null) {
            touchListener.onScroll(mapView, event1, event2);
        }
    }

    
    
    /**
     * Single Tap Up
     */
    protected void notifySingleTapUp(MotionEvent event) {
        
        if (touchListener != null) {
            touchListener.onSingleTapUp(mapView, event);
        }
        
    }

    
    
    //======================================================================= 다른 모듈로 부터의 이벤트 요청

    /**
     * 위치 추적 상태를 가져오기 위해 위임 이벤트 호출
     */
    protected boolean isTrackingLocation() {
        
        // Reports false when no delegate is set.
        if (delegate != null) {
            return delegate.isLocationTracking();
        }
        
        return false;
        
    }

    
    
    //======================================================================= Error handler

    /**
     * 에러 통지
     */
    protected void notifyMapInitError(NMapError error) {
        
        // Initialization errors go only to the detailed listener; the simple listener is not told.
        if (stateListener != null) {
            stateListener.onMapInitHandler(mapView, error);
        }
        
    }
    
}
