/*
 * Draws each circle of a NMapCircleData onto a canvas at its pixel point shifted by the data's
 * bounds offset. A static check tells whether the data's bounds meet a rectangle.
 */
package com.nhn.android.maps.opt;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.overlay.NMapCircleData;
import com.nhn.android.maps.overlay.NMapCircleStyle;

public class CircleOverlayRenderer {

	private final Point screenPoint = new Point();

	public static boolean isInBounds(NMapCircleData circleData, Rect rect) {
		if (circleData.isHidden()) {
			return false;
		}
		if (circleData.isValidBounds()) {
			Rect bounds = circleData.getBounds();
			// These tests treat top as the larger y: with rect left 0, right 100, bottom 0 and top
			// 100, bounds with right -5 or top -1 fall outside. Data without valid bounds counts
			// as in bounds.
			if (bounds.right < rect.left || bounds.top < rect.bottom) {
				return false;
			} else if (bounds.left > rect.right || bounds.bottom > rect.top) {
				return false;
			}
		}
		return true;
	}

	public void drawCircles(NMapCircleData circleData,
			NMapCircleStyle circleStyle, Canvas canvas, NMapView mapView,
			boolean useCache, boolean hidden) {
		if (hidden) {
			return;
		}
		if (circleData.getCircleStyle() != null) {
			circleStyle = circleData.getCircleStyle();
		}

		Point boundsOffset = circleData.getBoundsOffset(mapView,
				useCache);

		int count = circleData.count();
		for (int i = 0; i < count; ++i) {
			CircleOverlayItem mapPoint = circleData.getCirclePoint(i);
			NMapCircleStyle pointStyle = mapPoint.getStyle();
			// The item's own style comes first, then the data's, then the argument. If none
			// resolves, drawing stops and the later circles are skipped too.
			if (pointStyle == null) {
				pointStyle = circleStyle;
			}
			if (!ValidationUtils.isNotNull(pointStyle)) {
				return;
			}
			Point pixelPoint = mapPoint
					.getPixelPoint(mapView, useCache);
			screenPoint.set(pixelPoint.x + boundsOffset.x, pixelPoint.y
					+ boundsOffset.y);
			float radius = mapPoint.getRadius();
			// Without a circle image the radius is recomputed in pixels from the map view; with
			// one, the item's raw radius is used.
			if (!pointStyle.hasCircleImage()) {
				radius = mapPoint.getPixelRadius(mapView);
			}
			pointStyle.drawCircle(canvas, screenPoint.x, screenPoint.y, radius);
		}

	}
}
