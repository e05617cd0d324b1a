/*
 * Holds the Paint objects used to draw a path: a stroke paint set up at construction and a fill
 * paint created on the first setFillColor, so getFillPaint returns null until then. Line widths
 * and dash lengths are multiplied by the display density, and setLineStyle switches the stroke
 * between dashed and solid.
 */
package com.nhn.android.maps.overlay;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.util.DisplayMetrics;

public class NMapPathLineStyle {
	public static final int TYPE_SOLID = 1;
	public static final int TYPE_DASH = 2;
	
	public static final int DATA_TYPE_POLYLINE = 0;
	public static final int DATA_TYPE_POLYGON = 1;

	/**
	 * Dash on and off lengths in a 2:1 ratio, before density scaling.
	 */
	private static final float[] dashIntervals = {6.67f, 3.33f};

	private final Paint strokePaint = new Paint();
	private Paint fillPaint = null;
	private final float density;
	private float lineWidth;
	private DashPathEffect dashPathEffect;
	
	private int dataType;
	
	public static boolean isValidLineType(int type) {
		switch (type) {
		case TYPE_SOLID:
		case TYPE_DASH:
			return true;
		}

		return false;
	}

	public NMapPathLineStyle(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("NMapPathLineStyle cannot be created without instances of context.");
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		// This call must follow the density assignment because setLineWidth scales by it. Alpha
		// 204 is about 80% opaque.
		this.setLineWidth(6);
		setLineColor(0xFF0F88FD, 204);

		dashPathEffect = new DashPathEffect(new float[] { dashIntervals[0] * density,
				dashIntervals[1] * density }, 1.0f);

		dataType = DATA_TYPE_POLYLINE;
		
	}
	
	public void setPataDataType(int dataType) {
		this.dataType = dataType;
	}
	
	public int getPataDataType() {
		return dataType;
	}

	/**
	 * The new effect applies only at the next setLineStyle(TYPE_DASH) call.
	 */
	public void setDashPathEffect(DashPathEffect dashPathEffect) {
		this.dashPathEffect = dashPathEffect;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth * density;
		strokePaint.setStrokeWidth(this.lineWidth);
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineColor(int color, int alpha) {
		// setColor also takes the alpha from the color, so setAlpha must come after it to override
		// that alpha.
		strokePaint.setColor(color);
		strokePaint.setAlpha(alpha);
	}
	
	public void setFillColor(int color, int alpha) {
		if(fillPaint == null) {
			 fillPaint = new Paint();
			 fillPaint.setStyle(Paint.Style.FILL);
		}
			
		fillPaint.setColor(color);
		fillPaint.setAlpha(alpha);
	}

	public void setLineStyle(int type) {
		// Any other type, or a dash with a null effect, gives a solid line. Butt caps keep dashes
		// from growing by half the stroke width at each end.
		if (type == TYPE_DASH && dashPathEffect != null) {
			strokePaint.setPathEffect(dashPathEffect);
			strokePaint.setStrokeCap(Cap.BUTT);
		} else {
			strokePaint.setPathEffect(null);
			strokePaint.setStrokeCap(Cap.ROUND);
		}
	}

	public Paint getPaint() {
		return strokePaint;
	}
	
	public Paint getFillPaint() {
		return fillPaint;
	}
}
