/*
 * Draws a translucent filled circle with an outline around a geographic center, sized in meters
 * and converted to screen pixels on every draw, plus a small cross at the center and a distance
 * label. The center comes from the constructor or, when that is null, from the map's current
 * center; the radius comes from setRadius and starts at 0, which hides the overlay. Paints are
 * created lazily on first use and then reused across frames.
 */
package com.nhn.android.maps.opt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.mapviewer.overlay.NMapResourceProvider;

public class RadiusOverlay extends NMapOverlay {

	private final NGeoPoint center;

	private float radiusMeters;

	private final NMapView mapView;

	private final Point screenPoint = new Point();

	private Paint fillPaint;

	private Paint strokePaint;

	private final float density;

	private Paint labelPaint;

	private final Rect labelBounds = new Rect();

	public RadiusOverlay(NMapView mapView, NGeoPoint center) {
		this.mapView = mapView;
		this.center = center;
		this.radiusMeters = 0f;
		// density is twice the resource scale factor and sets the stroke width, the minimum circle
		// size and the cross gaps.
		density = NMapResourceProvider.getScaleFactor() * 2;
		mHasPathData = true;
	}

	public NGeoPoint getCenter() {
		if (center != null) {
			return center;
		}
		return mapView.getMapController().getMapCenter();
	}

	/**
	 * The app sets the radius here; a radius of 0 or less draws nothing.
	 */
	public void setRadius(float radiusMeters) {
		this.radiusMeters = radiusMeters;
	}

	@Override
	public boolean draw(Canvas canvas, NMapView mapView, boolean shadow,
			long when) {
		// Nothing is drawn in the shadow pass or while the radius is not positive; draw returns
		// false on every path.
		if (shadow || radiusMeters <= 0f) {
			return false;
		}

		NMapProjection projection = mapView.getMapProjection();

		NGeoPoint center = getCenter();
		projection.toPixels(center, screenPoint);

		float pixelRadius = projection.metersToPixels(center, radiusMeters);
		// A radius that projects too small is raised to a floor, e.g. density 3 gives a 15 px
		// minimum so the circle stays visible when zoomed far out.
		if (pixelRadius < 5 * density) {
			pixelRadius = 5 * density;
		}

		canvas.drawCircle(screenPoint.x, screenPoint.y, pixelRadius,
				getFillPaint());
		canvas.drawCircle(screenPoint.x, screenPoint.y, pixelRadius,
				getStrokePaint());

		float crossCircleNearGapSize = 2 * density;
		float crossCircleFarGapSize = 2 * density;

		// The horizontal stroke runs from the circle's left edge to just past the center, while
		// the vertical stroke spans only the gap above and below, forming the center mark.
		canvas.drawLine(screenPoint.x - pixelRadius, screenPoint.y,
				screenPoint.x + crossCircleNearGapSize, screenPoint.y,
				getStrokePaint());
		canvas.drawLine(screenPoint.x, screenPoint.y - crossCircleNearGapSize,
				screenPoint.x, screenPoint.y + crossCircleFarGapSize,
				getStrokePaint());

		// The label is drawn only when the circle was not clamped to the minimum size, since a
		// clamped circle's pixel size no longer matches the stated distance.
		if (pixelRadius > 5 * density) {
			if (labelPaint == null) {
				labelPaint = new Paint();
				labelPaint.setAntiAlias(true);
				labelPaint.setTypeface(Typeface.DEFAULT);
				labelPaint.setTextSize(NMapResourceProvider.getScaleFactor()
						* 11.33f);
				labelPaint.setColor(0xff1b8efb);
			}
			String radiusText = formatRadius();
			labelPaint.getTextBounds(radiusText, 0, radiusText.length(),
					labelBounds);
			// The text starts right of the center, its baseline lowered by the measured text
			// height so the glyphs sit below the cross.
			canvas.drawText(formatRadius(), screenPoint.x
					+ crossCircleNearGapSize, screenPoint.y
					+ crossCircleNearGapSize + labelBounds.height(), labelPaint);
		}

		return false;
	}

	private String formatRadius() {
		// Values are truncated, not rounded: 1500 gives "1km" and 999.9 gives "999m".
		if (radiusMeters >= 1000) {
			return String.valueOf((int) (radiusMeters / 1000)) + "km";
		}
		return String.valueOf((int) radiusMeters) + "m";
	}

	private Paint getFillPaint() {
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setColor(0xff85c2ff);
			// Alpha 38 of 255 overrides the opaque alpha in the color, leaving the fill about 15%
			// opaque.
			fillPaint.setAlpha(38);
			fillPaint.setStyle(Paint.Style.FILL);
		}
		return fillPaint;
	}

	private Paint getStrokePaint() {
		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setColor(0xff1b8efb);
			strokePaint.setStrokeWidth(density);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
		}
		return strokePaint;
	}
	
	

}
