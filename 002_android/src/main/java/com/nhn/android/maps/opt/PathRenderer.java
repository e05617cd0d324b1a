/*
 * Turns path data into Android Path strokes on a canvas: isPathVisible culls a path against the
 * view bounds, and drawPath builds one Path per segment from each point's cached pixel position,
 * shifted by the data's bounds offset, then strokes it and optionally fills it. The Path and
 * PointF fields are reset and reused on every segment and call rather than allocated per draw.
 */
package com.nhn.android.maps.opt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;

public class PathRenderer {

	private final Path path;
	private final PointF tempPoint;

	public PathRenderer() {
		path = new Path();
		tempPoint = new PointF();
	}

	public static boolean isPathVisible(NMapPathData pathData, Rect viewRect) {
		if (pathData.isHidden()) {
			return false;
		}

		if (!pathData.isValidBounds()) {
			return true;
		}

		// These comparisons treat top as the larger y value, so a path is culled when its bounds
		// lie wholly left of, below, right of or above the view.
		Rect boundsRect = pathData.getBounds();
		if ((boundsRect.right < viewRect.left)
				|| (boundsRect.top < viewRect.bottom)) {
			return false;
		}
		if ((boundsRect.left > viewRect.right)
				|| (boundsRect.bottom > viewRect.top)) {
			return false;
		}

		return true;
	}

	public void drawPath(NMapPathData pathData, NMapPathLineStyle defaultLineStyle,
			Canvas canvas, NMapView mapView, boolean reuse, boolean notPoly) {
		NMapPathLineStyle lineStyle = pathData.getPathLineStyle();
		if (lineStyle == null) {
			// The path's own style wins, and defaultLineStyle is the fallback.
			lineStyle = defaultLineStyle;
		}

		if (!ValidationUtils.isNotNull(lineStyle)) {
			return;
		}

		Paint paint = lineStyle.getPaint();
		float lineWidth = lineStyle.getLineWidth();
		Point boundsOffset = pathData.getBoundsOffset(mapView, reuse);

		int numSegs = pathData.countOfPathSegments();
		for (int segId = 0; segId < numSegs; segId++) {
			PathSegment pathSegment = pathData.getPathSegment(segId);

			// The chosen style object itself is updated for each segment, so a shared default
			// style keeps the last segment's line type after the call.
			lineStyle.setLineStyle(pathSegment.getLineType());

			int numPoints = pathSegment.getPointCount();
			if (numPoints <= 1) {
				continue;
			}

			// Simplification runs before any point is read; points flagged selected are left out
			// of the loop below, but point 0 always starts the path.
			pathSegment.simplifyPath(lineWidth, mapView, reuse);

			ProjectedPoint fpoint = pathSegment.getPoint(0);
			Point pp = fpoint.getPixelPoint(mapView, reuse);

			path.reset();
			tempPoint.set(pp.x + boundsOffset.x, pp.y + boundsOffset.y);
			path.moveTo(tempPoint.x, tempPoint.y);

			for (int i = 1; i < numPoints; i++) {
				ProjectedPoint point = pathSegment.getPoint(i);
				if (point.isSelected()) {
					continue;
				}

				pp = point.getPixelPoint(mapView, reuse);
				tempPoint.set(pp.x + boundsOffset.x, pp.y + boundsOffset.y);
				path.lineTo(tempPoint.x, tempPoint.y);
			}

			// path data type 1 is closed and filled
			if (lineStyle.getPataDataType() == 1 && !notPoly) {
				path.close();

				Paint fillPaint = lineStyle.getFillPaint();
				if (fillPaint != null) {
					canvas.drawPath(path, fillPaint);
				}
			}
			canvas.drawPath(path, paint);
		}
	}

}
