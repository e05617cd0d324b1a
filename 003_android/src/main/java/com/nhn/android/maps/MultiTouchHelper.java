/*
 * Chooses, once, the implementation of touch and canvas capability queries that fits the running
 * Android API level, and hides the differences behind four abstract methods. Level 4 and below get
 * BasicTouchHelper: one pointer and no scale detector. Levels 5 to 10 get LegacyTouchHelper: real
 * pointer counts and a scale detector, but never hardware acceleration. Later levels get
 * ModernTouchHelper, which also asks the Canvas. Callers go through getInstance because every
 * constructor is private.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

/**
 * 멀티터치 헬퍼
 * 
 */
public abstract class MultiTouchHelper {
    
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static MultiTouchHelper instance = null;
    
    
    
    /**
     * 인스턴스 획득
     */
    public static MultiTouchHelper getInstance() {
        
        if (instance == null) {
            
            // MotionEvent.getPointerCount exists from API 5 and Canvas.isHardwareAccelerated from
            // API 11, so each branch calls only methods its level provides.
            if (Build.VERSION.SDK_INT <= 4) {
                instance = new BasicTouchHelper();
            } else if (Build.VERSION.SDK_INT <= 10) {
                instance = new LegacyTouchHelper();
            } else {
                instance = new ModernTouchHelper();
            }
            
        }
        
        return instance;
        
    }
    
    
    
    /**
     * 포인트 카운팅
     */
    public abstract int getPointerCount(MotionEvent event);
    
    
    
    /**
     * 스케일 디텍터 생성
     */
    public abstract NMapScaleGestureDetector createScaleDetector(Context context,
            Rect touches);
    
    
    
    /**
     * 하드웨어 가속되었는지 반환
     */
    public abstract boolean isHardwareAccelerated(Canvas canvas);
    
    
    
    /**
     * 하드웨어 가속 캔버스 가능 여부
     */
    public abstract boolean canUseHardwareCanvas(Canvas canvas);
    
    
    
    /**
     * 최신 헬퍼
     * 
     */
    static class ModernTouchHelper extends MultiTouchHelper {

        // 생성자
        private ModernTouchHelper() {
            
            super();
            
        }
        
        
        
        @Override
        public int getPointerCount(MotionEvent event) {
            // Reports every pointer currently down.
            return event.getPointerCount();
        }

        
        
        @Override
        public NMapScaleGestureDetector createScaleDetector(Context context,
                Rect touches) {
            // Passes the touch rectangle straight to the map's own scale detector.
            return new NMapScaleGestureDetector(context, touches);
        }
        
        

        @Override
        public boolean isHardwareAccelerated(Canvas canvas) {
            return canvas.isHardwareAccelerated();
        }

        
        
        @Override
        public boolean canUseHardwareCanvas(Canvas canvas) {
            // Gives the same answer as isHardwareAccelerated.
            return isHardwareAccelerated(canvas);
        }

        
    }
    
    
    
    /**
     * 기존 헬퍼
     * 
     */
    static class LegacyTouchHelper extends MultiTouchHelper {

        // 생성자
        private LegacyTouchHelper() {
            
        }
        
        
        
        @Override
        public int getPointerCount(MotionEvent event) {
            return event.getPointerCount();
        }

        
        
        @Override
        public NMapScaleGestureDetector createScaleDetector(Context context,
                Rect touches) {
            return new NMapScaleGestureDetector(context, touches);
        }

        
        
        @Override
        public boolean isHardwareAccelerated(Canvas canvas) {
            // Treats every canvas as software-rendered.
            return false;
        }

        
        
        @Override
        public boolean canUseHardwareCanvas(Canvas canvas) {
            return false;
        }

        
    }
    
    
    
    /**
     * 베이직 헬퍼
     * 
     */
    static class BasicTouchHelper extends MultiTouchHelper {

        // 생성자
        private BasicTouchHelper() {
            
        }
        
        
        
        @Override
        public int getPointerCount(MotionEvent event) {
            // Always 1, so the rotation animator remaps every event at these levels.
            return 1;
        }

        
        
        @Override
        public NMapScaleGestureDetector createScaleDetector(Context context,
                Rect touches) {
            // Returns null, so callers at these levels must handle having no scale detector.
            return null;
        }

        
        
        @Override
        public boolean isHardwareAccelerated(Canvas canvas) {
            return false;
        }

        
        
        @Override
        public boolean canUseHardwareCanvas(Canvas canvas) {
            // Hardware canvases are never used at these levels.
            return false;
        }

        
    }
    
    
}
