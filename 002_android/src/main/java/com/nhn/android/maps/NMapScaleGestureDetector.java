/*
 * Wraps Android's ScaleGestureDetector and forwards its scale factor to one
 * OnScaleGestureListener, but only while the current touch event has more than one pointer.
 * onTouchEvent must receive every event so the multi-touch flag stays current. The focus point of
 * the last forwarded scale step is kept for getFocusX and getFocusY.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Detects scale gestures.
 */
public class NMapScaleGestureDetector {
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            
            // Falls back to the base listener, which returns false, so ScaleGestureDetector treats
            // the step as not consumed.
            if (scaleListener == null || !isMultiTouch) {
                return super.onScale(detector);
            }
            
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            
            return scaleListener.onScale(detector.getScaleFactor());
        }
    }
    
    public interface OnScaleGestureListener {
        public boolean onScale(float s);
    }
    
    private OnScaleGestureListener scaleListener = null;
    private ScaleGestureDetector scaleDetector = null;
    
    private boolean isMultiTouch = false;
    
    private float focusX = 0;
    private float focusY = 0;
    
    
    /**
     * Scaling Detector 생성자. 
     * 
     * @param context
     * @param rect screen bounds
     */
    public NMapScaleGestureDetector(Context context, Rect rect) {
    	scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }
            
    
    public void setScaleListener(OnScaleGestureListener scaleListener) {        
        this.scaleListener = scaleListener;
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        // Set before the detector sees the event, so onScale checks the pointer count of this same
        // event.
        isMultiTouch = MultiTouchHelper.getInstance().getPointerCount(event) > 1;
        
        if (scaleDetector != null)
        	return scaleDetector.onTouchEvent(event);
        
        return false;
    }
    
    /**
     * Stays 0 until a scale step has been forwarded.
     */
    public float getFocusX() {
        return focusX;
    }
    
    public float getFocusY() {
        return focusY;
    }
    
}
