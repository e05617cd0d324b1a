/*
 * Holds the map's rotation angle and the matrices built from it, and animates the angle over 250
 * ms. setAngle rebuilds a rotation about the origin and a rotation about the view center, each
 * with its inverse. Drawing and rotatePoint use the centered rotation; the transform helpers map
 * screen points, offsets and touch events back through its inverse. animateRotateTo starts an
 * animation, and onDraw advances it from each frame's drawing time until it expires and snaps to
 * the end value. While a full turn runs, other rotation requests are ignored; at its end
 * resetRotationAndLayout is called.
 */
package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.opt.ZoomInterpolator;

/**
 * 회전 애니메이션
 * 
 */
public class MapRotateAnimator {
    
    // 멤버 변수
    private final NMapView mapView;
    private final NMapController mapController;
    
    // 매트릭스 값
    private final Matrix rotateMatrix;
    /**
     * Inverse of the centered rotation; it maps rotated screen positions back to unrotated ones.
     */
    private final Matrix inverseRotateMatrix;
    /**
     * Scratch buffers reused by every transform; each call overwrites them.
     */
    private final float[] tmpPoint;
    /**
     * Rotation about (0,0), so it turns vectors without adding the view-center translation.
     */
    private final Matrix rotationMatrix;
    private final Matrix inverseMatrix;
    private final Point tmpPointInt;
    
    // 각도
    private float angle;
    
    // 회전 관련
    private final ZoomInterpolator rotateAnimator;
    private boolean fullTurn;
    private boolean animating;
    
    
    
    /**
     * 생성자
     */
    protected MapRotateAnimator(NMapView mapView, NMapController mapController) {
        
        super();
        
        // Rotate parameters
        this.rotateMatrix = new Matrix();
        this.inverseRotateMatrix = new Matrix();
        this.tmpPoint = new float[2];
        this.rotationMatrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.tmpPointInt = new Point();
        
        // Rotate related
        this.mapView = mapView;
        this.mapController = mapController;
        this.animating = false;
        this.fullTurn = false;
        // Configured with a linear curve and 250 ms; animateRotateTo gives it its start and end
        // angles.
        this.rotateAnimator = new ZoomInterpolator(new LinearInterpolator(),
                250L);
        
    }
    
    
    
    /**
     * 전체 회전
     */
    protected boolean isFullTurn() {
        return this.fullTurn;
    }
    
    
    
    /**
     * 드로잉 처리
     */
    protected boolean onDraw(Canvas canvas, NMapView mapView, long drawingTime) {
        
        // When idle, no work is done. Otherwise true means the angle changed this frame.
        if(!this.animating) {
            return false;
        }
        
        return this.stepRotation(drawingTime);
        
    }

    
    
    /**
     * 캔버스에 매트릭스 적용
     */
    protected void applyToCanvas(Canvas canvas) {
        // concat combines the rotation with the canvas's current transform, so the map content
        // drawn afterwards is rotated about the view center.
        canvas.concat(this.rotateMatrix);
    }
    
    
    
    /**
     * 각도 반환
     */
    protected float getAngle() {
        return this.angle;
    }
    
    
    
    /**
     * 포인트 변환
     */
    protected void transformPoints(float[] pts) {
        // Uses the origin rotation, so points are turned about (0,0) and not about the view
        // center.
        rotationMatrix.mapPoints(pts);
    }
    
    
    
    /**
     * 포인트 변환
     */
    protected void transformPoint(Point pt) {
        
        tmpPoint[0] = pt.x;
        tmpPoint[1] = pt.y;
        
        this.transformPoints(tmpPoint);
        
        // The casts truncate toward zero, so 10.9 becomes 10.
        pt.x = (int)tmpPoint[0];
        pt.y = (int)tmpPoint[1];
        
    }
    
    
    
    /**
     * 이벤트 변환
     */
    protected void transformEvent(MotionEvent event) {
        
        // Only single-pointer events are remapped; multi-pointer events keep their screen
        // coordinates.
        if (MultiTouchHelper.getInstance().getPointerCount(event) == 1) {
            
            tmpPoint[0] = event.getX();
            tmpPoint[1] = event.getY();
            
            // setLocation changes the caller's event in place, so later handlers see unrotated
            // coordinates.
            this.inverseRotateMatrix.mapPoints(tmpPoint);
            event.setLocation(tmpPoint[0], tmpPoint[1]);
        }
        
    }
    
    
    
    /**
     * 역 변환
     */
    protected void inverseTransformPoint(Point pt) {
        
        tmpPoint[0] = pt.x;
        tmpPoint[1] = pt.y;
        
        this.inverseRotateMatrix.mapPoints(tmpPoint);
        
        pt.x = (int) tmpPoint[0];
        pt.y = (int) tmpPoint[1];
        
    }
    
    
    
    /**
     * 포인트 변환
     */
    protected void transformNGPoint(NGPoint pt, boolean fillCanvas) {
        
        if (fillCanvas) {
            // With fillCanvas, y is negated before and after, so the rotation is applied with the
            // y axis flipped.
            pt.py = -pt.py;
        }
        
        tmpPointInt.x = pt.px;
        tmpPointInt.y = pt.py;
        
        // Subtracting the image of the origin cancels the center translation and leaves only the
        // rotation. For example, at 90 degrees with center (100,100), (10,0) maps to (0,190) and
        // the origin to (0,200), giving (0,-10).
        this.inverseTransformPoint(tmpPointInt);
        
        final int px = tmpPointInt.x;
        final int py = tmpPointInt.y;
        
        tmpPointInt.x = 0;
        tmpPointInt.y = 0;
        
        this.inverseTransformPoint(tmpPointInt);
        
        pt.px = px - tmpPointInt.x;
        pt.py = py - tmpPointInt.y;
        
        if (fillCanvas) {
            pt.py = -pt.py;
        }
        
    }
    
    
    
    /**
     * 오프셋 변환
     */
    protected void transformOffset(int[] pt, boolean fillCanvas) {
        
        // Same rotation as transformNGPoint, applied to an int[2] offset in place.
        if (fillCanvas) {
            pt[1] = -pt[1];
        }
        
        tmpPointInt.x = pt[0];
        tmpPointInt.y = pt[1];
        
        this.inverseTransformPoint(tmpPointInt);
        
        final int px = tmpPointInt.x;
        final int py = tmpPointInt.y;
        
        tmpPointInt.x = 0;
        tmpPointInt.y = 0;
        
        this.inverseTransformPoint(tmpPointInt);
        
        pt[0] = px - tmpPointInt.x;
        pt[1] = py - tmpPointInt.y;
        
        if (fillCanvas) {
            pt[1] = -pt[1];
        }
        
    }
    
    
    
    /**
     * 포인트 회전
     */
    protected void rotatePoint(Point pt) {
        
        tmpPoint[0] = pt.x;
        tmpPoint[1] = pt.y;
        
        // Forward rotation about the view center; apart from int truncation, it undoes
        // inverseTransformPoint.
        rotateMatrix.mapPoints(tmpPoint);
        
        pt.x = (int) tmpPoint[0];
        pt.y = (int) tmpPoint[1];
        
    }
    
    

    /**
     * 회전 처리
     */
    private boolean stepRotation(long drawingTime) {
        
        // While the map is busy the angle is frozen. For a full turn, the interpolator is
        // restarted on each busy frame.
        if (this.mapController.isMapBusy()) {
            if (fullTurn) {
                rotateAnimator.start(true);
            }
            return false;
        }
        
        if(rotateAnimator.isExpired(drawingTime)) {
            // The final frame snaps to the end value and calls resetRotationAndLayout once.
            if(animating) {
                animating = false;
                if (fullTurn) {
                    fullTurn = false;
                    this.mapView.resetRotationAndLayout();
                }
                this.setAngle(rotateAnimator.getEndValue());
                return true;
            }
            // After the final snap, expired frames return false, so no further redraw is requested
            // for the rotation.
            return false;
        }
        
        this.setAngle(rotateAnimator.getValue(drawingTime));
        
        return true;
    }
    
    

    /**
     * 애니메이션 회전
     */
    protected void animateRotateTo(float toAngle, boolean fullTurn) {
        
        // During a full turn, every new request is ignored, including another full turn.
        if (this.fullTurn) {
            return;
        }
        
        final boolean adjustToPosAngle = true;
        
        float curAngle = this.angle;
        float destAngle = toAngle;
        
        if (adjustToPosAngle) {
            // For a full turn from above 180, the target becomes 360, so from 270 the map turns
            // forward 90 degrees.
            if (fullTurn) {
                if (curAngle > 180f) {
                    destAngle = 360f;
                }
            } else {
                // Otherwise, angles above 180 are lowered by 360 to take the short way. For
                // example, from 350 to 10 becomes -10 to 10, a 20-degree turn. Only one
                // subtraction is applied.
                if (destAngle > 180f) {
                    destAngle -= 360f;
                }
                if (curAngle > 180f) {
                    curAngle -= 360f;
                }
            }
        }
        
        rotateAnimator.setRange(curAngle, destAngle);
        rotateAnimator.start(adjustToPosAngle);
        animating = true;
        this.fullTurn = fullTurn;
        // The redraw makes onDraw run, which advances the animation.
        mapView.postInvalidate();
        
    }
    
    
    
    /**
     * 각도 설정
     */
    protected void setAngle(float angle) {
        
        // The angle is stored as given and can be negative after animateRotateTo.
        this.angle = angle;
        
        // Rotate matrix
        this.rotationMatrix.setRotate(angle);
        
        // A pure rotation always has an inverse; the log branch only records the matrix if
        // inversion reports failure.
        if (!this.rotationMatrix.invert(this.inverseMatrix)) {
            Log.e("NMapRotateAnimation", "Singular matrix " + rotationMatrix);
        }
        
        // Rotate matrix with center
        this.rotateMatrix.setRotate(this.angle, mapView.getWidth() / 2,
                mapView.getHeight() / 2);
        
        // The centered matrix uses the view size at call time, so it has to be rebuilt after the
        // size changes.
        if (!this.rotateMatrix.invert(this.inverseRotateMatrix)) {
            Log.e("NMapRotateAnimation", "Singular matrix " + rotateMatrix);
        }
        
        mapView.postInvalidate();
        
    }
    
    
    
    /**
     * 각도 다시 적용
     */
    protected void reapplyAngle() {
        // Rebuilds every matrix for the current angle using the current view width and height.
        this.setAngle(this.angle);
    }
    
    
}
