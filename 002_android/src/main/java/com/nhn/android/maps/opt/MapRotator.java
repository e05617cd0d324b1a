/*
 * Holds the map's rotation angle and keeps two rotation matrices in step with it, one about the
 * origin and one about the view center, each with its inverse. setRotation rebuilds all four
 * matrices, and the point and event helpers map coordinates between screen and unrotated map space
 * through them. Animation runs by startRotation setting a range, then each draw call advancing the
 * angle through updateAnimation until the animator expires. The point helpers reuse the scratch
 * fields pointBuffer and tmpPoint, so their calls must not overlap.
 */
package com.nhn.android.maps.opt;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.nhn.android.maps.MultiTouchHelper;
import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;

public class MapRotator {

	private final NMapController mapController;
	private final NMapView mapView;

	private final Matrix centerRotation = new Matrix();
	private final Matrix centerRotationInverse = new Matrix();
	private final float[] pointBuffer = new float[2];
	private final Matrix originRotation = new Matrix();
	private final Matrix originRotationInverse = new Matrix();
	private final Point tmpPoint = new Point();
	private float rotation;
	private boolean clockwise;

	private final ZoomInterpolator animator;
	private boolean animating;
	
	public MapRotator(final NMapView mapView, final NMapController controller) {
		this.mapView = mapView;
		this.mapController = controller;
		this.animating = false;
		this.clockwise = false;
		this.animator = new ZoomInterpolator(new LinearInterpolator(), 250);
	}
	
	public boolean isClockwise() {
		return this.clockwise;
	}
	
	/**
	 * Returns true only while a rotation animation produced a new angle, which tells the caller to
	 * keep redrawing.
	 */
	public boolean draw(Canvas canvas, final NMapView mapView, long now) {
		if (!animating) {
			return false;
		}
		
		return updateAnimation(now);
	}

	public void applyCanvasRotation(Canvas canvas) {
		canvas.concat(centerRotation);
	}
	
	public float getRotation() {
		return rotation;
	}
	
	public void rotatePoints(float[] pts) {
		originRotation.mapPoints(pts);
	}
	
	public void rotatePoint(final Point pt) {
		pointBuffer[0] = pt.x;
		pointBuffer[1] = pt.y;
		// Rotation about the origin, with no translation; the int casts below truncate toward
		// zero.
		originRotation.mapPoints(pointBuffer);
		pt.x = (int) pointBuffer[0];
		pt.y = (int) pointBuffer[1];
	}
	
	public void rotateEvent(final MotionEvent event) {
		// Only single-pointer events are remapped; multi-pointer events pass through unrotated.
		if (MultiTouchHelper.getInstance().getPointerCount(event) == 1) {
			pointBuffer[0] = event.getX();
			pointBuffer[1] = event.getY();
			// The inverse center rotation turns a screen touch into the position it has on the
			// unrotated map.
			centerRotationInverse.mapPoints(pointBuffer);
			event.setLocation(pointBuffer[0], pointBuffer[1]);
		}
	}

	public void unrotatePoint(final Point pt) {
		pointBuffer[0] = pt.x;
		pointBuffer[1] = pt.y;
		centerRotationInverse.mapPoints(pointBuffer);
		pt.x = (int) pointBuffer[0];
		pt.y = (int) pointBuffer[1];
	}

	/**
	 * Treats the point as an offset, not a position: the center inverse maps v to R⁻¹(v − c) + c
	 * and the origin to R⁻¹(−c) + c, so their difference leaves R⁻¹(v), a pure rotation. With
	 * reverseY the Y sign is flipped before and restored after, for coordinates whose Y axis
	 * points the other way.
	 */
	public void unrotateGeoPoint(final NGPoint geoPt, boolean reverseY) {
		if (reverseY) {
			geoPt.py = -geoPt.py;
		}
		
		tmpPoint.x = geoPt.px;
		tmpPoint.y = geoPt.py;
		
		unrotatePoint(tmpPoint);
		int ux = tmpPoint.x;
		int uy = tmpPoint.y;
		
		tmpPoint.x = 0;
		tmpPoint.y = 0;
		unrotatePoint(tmpPoint);
		
		geoPt.px = (ux - tmpPoint.x);
		geoPt.py = (uy - tmpPoint.y);

		if (reverseY) {
			geoPt.py = -geoPt.py;
		}
	}

	/**
	 * Same offset unrotation as unrotateGeoPoint, applied in place to the first two array
	 * elements.
	 */
	public void unrotateInts(int[] ns, boolean reverseY) {
		if (reverseY) {
			ns[1] = -ns[1];
		}
		
		tmpPoint.x = ns[0];
		tmpPoint.y = ns[1];
		
		unrotatePoint(tmpPoint);
		int ux = tmpPoint.x;
		int uy = tmpPoint.y;
		
		tmpPoint.x = 0;
		tmpPoint.y = 0;
		unrotatePoint(tmpPoint);
		
		ns[0] = (ux - tmpPoint.x);
		ns[1] = (uy - tmpPoint.y);

		if (reverseY) {
			ns[1] = -ns[1];
		}
	}

	public void forwardCenterPoint(Point pt) {
		pointBuffer[0] = pt.x;
		pointBuffer[1] = pt.y;
		centerRotation.mapPoints(pointBuffer);
		pt.x = ((int) pointBuffer[0]);
		pt.y = ((int) pointBuffer[1]);
	}

	private boolean updateAnimation(long now) {
		// While the map is busy the angle is held; in clockwise mode the animator is restarted so
		// the full duration runs once the map is idle.
		if (mapController.isMapBusy()) {
			if (clockwise) {
				animator.start(true);
			}
			return false;
		}
		
		if (animator.isExpired(now)) {
			// On expiry the angle is snapped to the end value once and animating is cleared,
			// returning true so that final frame is drawn.
			if (animating) {
				animating = false;
				
				if (clockwise) {
					clockwise = false;
					mapView.resetRotationAndLayout();
				}
				
				this.setRotation(animator.getEndValue());
				
				return true;
			}
			
			return false;
		} 
		
		this.setRotation(animator.getValue(now));
		
		return true;
	}
	
	public void startRotation(final float to, boolean clockwise) {
		// A pending clockwise-mode rotation blocks new requests until it finishes.
		if (this.clockwise) {
			return;
		}
		
		final boolean preferCCW = true;
		float angleFrom = rotation;
		float angleTo = to;
		
		// preferCCW is a constant true, so this branch always runs.
		if (preferCCW) {
			if (clockwise) {
				if (angleFrom > 180) {
					// Clockwise mode from past 180 animates up to 360, e.g. 270 → 360 instead of
					// 270 → 0.
					angleTo = 360;
				}
				
			} else {
				if (angleTo > 180) {
					// Otherwise angles above 180 move into the negative range so the animation
					// crosses 0, e.g. 350 → 10 becomes −10 → 10, 20 degrees instead of 340.
					angleTo = angleTo - 360;
				}
				if (angleFrom > 180) {
					angleFrom = angleFrom - 360;
				}
			}
		}
		
		animator.setRange(angleFrom, angleTo);
		animator.start(preferCCW);
		animating = true;
		this.clockwise = clockwise;
		mapView.postInvalidate();
	}
	
	public void setRotation(final float r) {
		this.rotation = r;
		
		// Both matrix pairs are rebuilt; the center pivot uses the current view size with integer
		// halving, so a size change needs reapplyRotation.
		this.originRotation.setRotate(rotation);
		// Android leaves the inverse untouched when inversion fails, so the previous inverse stays
		// in use and only a log entry is made.
		if (!originRotation.invert(originRotationInverse)) {
			Log.e("NMapRotateAnimation", "Singular matrix " + originRotation);
		}
		
		this.centerRotation.setRotate(rotation, mapView.getWidth() / 2, mapView.getHeight() / 2);
		if (!centerRotation.invert(centerRotationInverse)) {
			Log.e("NMapRotateAnimation", "Singular matrix " + centerRotation);
		}
		
		mapView.postInvalidate();
	}
	
	/**
	 * Rebuilds the matrices with the current angle, picking up a new view center.
	 */
	public void reapplyRotation() {
		setRotation(rotation);
	}
}
