/*
 * Sorts a touch sequence into a move, a short tap, a double tap or a long press, and uses a
 * Handler to schedule a long-press timeout 1500 ms after each press. onTouchEvent clears the
 * per-event flags and then updates the shared press state for DOWN, MOVE and UP. Callers must read
 * hasMoved and isShortTap right after each event, because the next event clears them. A press
 * stays valid only while the finger stays within 5 pixels of where it went down; moving farther
 * cancels the pending timeout.
 */
package com.nhn.android.maps;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * 더블 탭 디텍터 (더블 탭, 싱글 탭, 롱 프레스)
 * 
 */
public class LongTapDetector {

    // 제스처 관련 입력 인자
    private final Runnable longPressTask;

    // Handler
    private final Handler handler;
    /**
     * Optional action run when the long-press timeout fires; while it is null, the timeout only
     * sets longPressFired.
     */
    private Runnable pendingAction;

    // 내부 변수
    private boolean moved;
    private boolean shortTap;
    private boolean doubleTap;
    private boolean downValid;
    private boolean longPressFired;

    // 상태 변수
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private float deltaX;
    private float deltaY;
    private float prevDownX;
    private float prevDownY;
    private long downTime;
    private long prevDownTime;

    
    
    /**
     * 생성자
     */
    protected LongTapDetector(Handler handler) {
        
        super();
        
        this.handler = handler;
        
        // Built once so that removeCallbacks can find the same instance that postAtTime queued; a
        // new Runnable per press could not be cancelled this way.
        longPressTask = new Runnable() {
            public void run() {
                onLongPressTimeout();
            }
        };
        
    }

    
    
    /**
     * 롱 프레스 타임아웃
     */
    private void onLongPressTimeout() {

        longPressFired = true;

        if (pendingAction != null) {
            pendingAction.run();
        }

    }

    
    
    /**
     * 터치 이벤트
     */
    public void onTouchEvent(MotionEvent event) {
        
        int action = event.getAction();
        float currX = event.getX();
        float currY = event.getY();

        // These flags describe only the current event, so a MOVE after an UP reports shortTap as
        // false again.
        moved = false;
        shortTap = false;
        doubleTap = false;

        switch (action) {
        
            case MotionEvent.ACTION_DOWN:

                lastX = currX;
                lastY = currY;
                // The previous press's position and time are kept so that the next UP can measure
                // a double tap from the earlier press.
                prevDownX = downX;
                prevDownY = downY;
                downX = currX;
                downY = currY;
                prevDownTime = downTime;
                downTime = event.getDownTime();
                downValid = true;
                longPressFired = false;

                // The old timeout is removed so that at most one is pending. The down time uses
                // the uptimeMillis base that postAtTime expects.
                handler.removeCallbacks(longPressTask);
                // 1.5초 후 롱 프레스 처리
                handler.postAtTime(longPressTask, downTime + 1500L);

                break;
                
            case MotionEvent.ACTION_MOVE:
                
                // Once a long press has fired, moves are ignored until the finger lifts.
                if (longPressFired) {
                    return;
                }

                deltaX = lastX - currX;
                deltaY = lastY - currY;
                lastX = currX;
                lastY = currY;

                // Sum of the x and y distances from the down point, truncated to int. For example,
                // 3 px in x and 3 px in y gives 6, which is over 5, so the press is invalidated.
                // Any move still sets moved.
                int totalDist = (int) (Math.abs(currX - downX) + Math
                        .abs(currY - downY));

                if (totalDist > 5) {
                    downValid = false;
                    handler.removeCallbacks(longPressTask);
                }

                moved = true;
                
                break;
                
            case MotionEvent.ACTION_UP:

                // The UP that ends a long press only clears the flag. It gives no tap and needs no
                // removeCallbacks, because the timeout has already run.
                if (longPressFired) {
                    longPressFired = false;
                } else {

                    if (downValid) {

                        long upTime = event.getEventTime();

                        // The double tap is measured from the previous press's down to this
                        // release. For example, a previous down at 1000 and this up at 1500 gives
                        // 500, which is under 600. This test comes first, so a fast second tap
                        // reports doubleTap and not shortTap.
                        if (upTime - prevDownTime < 600L) {
                            doubleTap = true;
                        } else if (upTime - downTime < 300L) {
                            // A short tap needs a release within 300 ms of its own down.
                            shortTap = true;
                        }

                    }

                    // The timeout is cancelled on every release that does not end a long press,
                    // including releases of invalidated presses.
                    handler.removeCallbacks(longPressTask);
                    
                }
                
                break;
        
        }

    }

    
    
    /**
     * 이동했는지 판별
     */
    public boolean hasMoved() {
        return moved;
    }

    
    
    /**
     * 짧게 클릭했는지 반환
     */
    public boolean isShortTap() {
        return shortTap;
    }
    
}
