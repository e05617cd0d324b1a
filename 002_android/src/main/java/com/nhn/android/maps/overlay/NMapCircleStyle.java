/*
 * Holds how a circle overlay is drawn: either a fixed image placed at the circle's center, or a
 * fill paint and a stroke paint. The constructor picks the mode. Only the Context constructor
 * builds paints and scales stroke width and dash lengths by display density. The image
 * constructors set density to 1 and leave both paints null, so the color setters do nothing for
 * them. drawCircle uses the image when there is one and otherwise draws fill then stroke, choosing
 * dashed or solid each call from lineType.
 */
package com.nhn.android.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;

/**
 * 원형 오버레이 스타일
 * 
 */
public class NMapCircleStyle {

	/**
	 * Dash on/off lengths in dp, scaled by density in the Context constructor; at density 2.0 they
	 * become 13.34 px drawn and 6.66 px skipped.
	 */
	private static final float[] dashIntervals = { 6.67f, 3.33f };

	/** CircleImage */
	private final Drawable circleImage;

	/** 스트로크 라인 두께 */
	private float strokeWidth;
	/** 스트로크 컬러 값 */
	private final Paint strokePaint;
	/** 면을 채울 컬러 값 */
	private final Paint fillPaint;
	/**
	 * Display density in the Context constructor and 1.0 otherwise, so setStrokeWidth turns dp
	 * into pixels only when paints exist.
	 */
	private final float density;

	/**
	 * A value of 2 makes drawCircle use the dash effect; any other value draws a solid stroke.
	 */
	private int lineType;

	private DashPathEffect dashPathEffect;

	public NMapCircleStyle(Drawable d) {
		if (d == null) {
			throw new IllegalArgumentException(
					"NMapCircleStyle cannot be created without instances of marker.");
		}
		this.density = 1.0f;
		fillPaint = null;
		strokePaint = null;

		circleImage = d;
		// Bounds are set only when empty, so bounds the caller already gave the drawable are kept.
		if (circleImage.getBounds().isEmpty()) {
			NMapOverlayItem.boundCenter(circleImage);
		}
		return;
	}

	public NMapCircleStyle(Context context) {
		if (context == null) {
			throw new IllegalArgumentException(
					"NMapCircleStyle cannot be created without instances of context.");
		}
		this.density = context.getResources().getDisplayMetrics().density;

		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL);
		// White at alpha 127 of 255, about half transparent, lets the map show through the circle.
		setFillColor(Color.WHITE, 127);

		strokePaint = new Paint();
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setAntiAlias(true);
		// 6 dp; at density 3.0 the paint stroke is 18 px.
		setStrokeWidth(6.0f);
		setStrokeColor(0xff0f88fd, 0xff);

		this.lineType = 1;
		dashPathEffect = new DashPathEffect(new float[] { density * dashIntervals[0], density * dashIntervals[1] }, 1);

		circleImage = null;

		return;
	}

	public NMapCircleStyle(Context context, int resId) {
		if (context == null) {
			throw new IllegalArgumentException(
					"NMapCircleStyle cannot be created without instances of context.");
		}
		this.density = 1.0f;
		fillPaint = null;
		strokePaint = null;

		Drawable d = context.getResources().getDrawable(resId);
		circleImage = d;
		// The resource lookup result is checked here, after the lookup, because there is no
		// drawable argument to check up front.
		if (circleImage == null) {
			throw new IllegalArgumentException(
					"NMapCircleStyle cannot be created without instances of marker.");
		}
		if (circleImage.getBounds().isEmpty()) {
			NMapOverlayItem.boundCenter(circleImage);
		}
		return;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public void setDashPathEffect(DashPathEffect dashPathEffect) {
		this.dashPathEffect = dashPathEffect;
	}

	/**
	 * 선 두께 설정(dp)
	 */
	public void setStrokeWidth(float width) {
		// The scaled width is stored even when there is no stroke paint.
		strokeWidth = width * density;
		if (strokePaint != null) {
			strokePaint.setStrokeWidth(strokeWidth);
		}
		return;
	}

	/**
	 * 선 색깔 설정
	 */
	public void setStrokeColor(int color, int alpha) {
		if (strokePaint != null) {
			strokePaint.setColor(color);
			strokePaint.setAlpha(alpha);
		}
		return;
	}

	/**
	 * 채울 면 색깔 설정
	 */
	public void setFillColor(int color, int alpha) {
		if (fillPaint != null) {
			fillPaint.setColor(color);
			fillPaint.setAlpha(alpha);
		}
		return;
	}

	public boolean hasCircleImage() {
		if (circleImage != null) {
			return true;
		}
		return false;
	}

	/**
	 * circle 을 그린다.
	 */
	public void drawCircle(Canvas canvas, float cx, float cy, float radius) {
		// The image takes precedence and the radius is ignored; the center is rounded to whole
		// pixels, so cx 10.5 draws at 11.
		if (circleImage != null) {
			NMapOverlay.drawAt(canvas, circleImage, Math.round(cx), Math.round(cy), false);

		} else {
			// The path effect is set on every draw because the paint keeps its last effect, so a
			// change to lineType shows on the next draw.
			if (lineType == 2) {
				strokePaint.setPathEffect(dashPathEffect);
			} else {
				strokePaint.setPathEffect(null);
			}
			// Fill is drawn before the stroke so the outline stays on top of the filled area.
			canvas.drawCircle(cx, cy, radius, fillPaint);
			canvas.drawCircle(cx, cy, radius, strokePaint);
		}

		return;
	}

}
