/*
 * Holds an ordered list of projected points sharing one line type and marks, once per zoom level,
 * which interior points lie too close to the last point left unmarked. simplifyPath reads each
 * point's pixel position through the map view. resetPixelCache clears both the per-point state and
 * the remembered zoom so the next simplification runs again.
 */
package com.nhn.android.maps.opt;

import android.graphics.Point;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.overlay.NMapPathLineStyle;

import java.util.ArrayList;
import java.util.List;

/** path segment는 항상 하나의 line type을 가진다. */
public class PathSegment {

	/**
	 * Points in insertion order; appendPoint stores the given reference and accepts duplicates.
	 */
	private final List<ProjectedPoint> points;
	private final int lineType;
	/**
	 * Zoom of the last simplifyPath run; 0 after construction and after resetPixelCache.
	 */
	private int lastZoom;

	public PathSegment(int lineType, int initialValue) {
		if (!NMapPathLineStyle.isValidLineType(lineType)) {
			throw new IllegalArgumentException("NMapPathSegment cannot be created with invalid lineType: " + lineType);
		}

		// Capacity is one above initialValue; zero or a negative value uses the default capacity.
		if (initialValue > 0) {
			this.points = new ArrayList<ProjectedPoint>(initialValue + 1);
		} else {
			this.points = new ArrayList<ProjectedPoint>();
		}

		this.lineType = lineType;
		this.lastZoom = 0;
	}

	public int getLineType() {
		return this.lineType;
	}

	public int getPointCount() {
		return this.points.size();
	}

	public ProjectedPoint getPoint(int index) {
		return this.points.get(index);
	}

	public void addPoint(int px, int py) {
		appendPoint(new ProjectedPoint(px, py));
	}

	public void appendPoint(ProjectedPoint point) {
		this.points.add(point);
	}

	public void resetPixelCache(int width, int height) {
		this.lastZoom = 0;
		int count = this.points.size();
		for (int i = 0; i < count; i++) {
			this.points.get(i).reset(width, height);
		}
	}

	public void simplifyPath(float threshold, NMapView mapView, boolean useExternalPixelCache) {
		int zoom = mapView.getMapController().getZoomLevel();
		// The work is skipped only when the zoom is unchanged and the external pixel cache is
		// used; lastZoom is updated even if the count check below returns early.
		if (this.lastZoom == zoom && useExternalPixelCache) {
			return;
		} else {
			this.lastZoom = zoom;
		}

		int count = this.points.size();
		if (count <= 2 || !(threshold > 0)) {
			return;
		}

		Point prev;
		int dx, dy;
		ProjectedPoint tp;
		tp = this.points.get(0);
		prev = tp.getPixelPoint(mapView, useExternalPixelCache);
		// The first and last points are never marked. Each point is compared with the last
		// unmarked point rather than its neighbour, so a run of close points stays marked until
		// the gap from that point reaches threshold.
		for (int i = 1; i < count - 1; i++) {
			tp = this.points.get(i);
			Point curr = tp.getPixelPoint(mapView, useExternalPixelCache);
			dx = Math.abs(prev.x - curr.x);
			dy = Math.abs(prev.y - curr.y);

			if (MathUtils.maxPlusHalfMin(dx, dy) < threshold) {
				tp.setSelected(true);
			} else {
				tp.setSelected(false);
				prev = curr;
			}
		}

	}
}
