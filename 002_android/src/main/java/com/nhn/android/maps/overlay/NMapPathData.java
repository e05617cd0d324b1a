/*
 * Collects a path as a list of segments in UTMK map coordinates and keeps the path's bounding box
 * up to date. A new segment starts when the line type changes or a move is requested. The lat/lon
 * overloads convert through MapProjection and then use the integer overload. initPathData should
 * run before points are added so the bounds start out ready for min/max tracking. getBoundsOffset
 * and onSizeChanged share a saved viewport origin and zoom level, so a drawn path can be shifted
 * by a pixel offset.
 */
package com.nhn.android.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.opt.ScreenRect;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.PathSegment;
import com.nhn.android.maps.opt.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class NMapPathData {
	private final List<PathSegment> segments;
	private int segmentType;
	private PathSegment currentSegment;
	/**
	 * Each new segment receives the current value, and the value drops by one per stored point
	 * while positive; a limit of 10 with 4 points stored gives the next segment 6.
	 */
	private int pointLimit;

	private final Rect bounds = new Rect();

	private final NGPoint origin = new NGPoint();
	private final NGPoint offset = new NGPoint();
	private int zoomLevel;
	private final Point boundsOffset = new Point();

	private Object object;
	private boolean hidden;
	private boolean rendered;

	private NMapPathLineStyle pathLineStyle;

	public NMapPathData(int pointLimit) {

		this.pointLimit = pointLimit;
		this.segments = new ArrayList<PathSegment>();

		reset();
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isRendered() {
		return rendered;
	}

	public void setRendered(boolean rendered) {
		this.rendered = rendered;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	private void reset() {
		segments.clear();

		bounds.setEmpty();

		segmentType = 0;
		currentSegment = null;
		origin.set(0, 0);
		zoomLevel = 0;
		boundsOffset.set(0, 0);
	}

	public int countOfPathSegments() {
		return segments.size();
	}

	public PathSegment getPathSegment(int index) {
		return segments.get(index);
	}

	public int countOfPathPoints() {
		int count = 0;

		int lengthSegments = segments.size();
		for (int i = 0; i < lengthSegments; i++) {
			count += segments.get(i).getPointCount();
		}

		return count;
	}

	public void initPathData() {
		reset();

		// Start with inverted bounds so that the first added point defines them
		NGPoint minPoint = MapProjection.MIN_POINT;
		NGPoint maxPoint = MapProjection.MAX_POINT;
		bounds.set(maxPoint.px, minPoint.py, minPoint.px, maxPoint.py);
	}

	public void addPathPoint(int utmkX, int utmkY, int type, boolean move) {
		// Zero in either coordinate means no position, and the point is dropped entirely.
		if (utmkX == 0 || utmkY == 0) {
			Log.w("NMapPathData", "addPathPoint: invalid UTMK position=" + utmkX + ", " + utmkY);
			return;
		}

		// With no segment and no type, the first point opens a solid segment.
		if (currentSegment == null && type == 0) {
			type = NMapPathLineStyle.TYPE_SOLID;
		}

		if ((segmentType != type && type > 0) || move) {
			if (type > 0) {
				// The switching point is also appended to the old segment so both share it and the
				// line stays continuous; a move with type 0 or below opens no segment.
				if(currentSegment != null)
					currentSegment.addPoint(utmkX, utmkY);
				
				segmentType = type;
				currentSegment = new PathSegment(segmentType, pointLimit);
				segments.add(currentSegment);
			}
		}

		// Out-of-range points are only logged; they are still stored and counted in the bounds.
		if (!MapProjection.isInPointBounds(utmkX, utmkY)) {
			Log.w("NMapPathData", "addPathPoint: invalid UTMK position=" + utmkX + ", " + utmkY);
		}

		if (!ValidationUtils.isNotNull(currentSegment)) {

			return;
		}

		currentSegment.addPoint(utmkX, utmkY);

		if (pointLimit > 0) {
			pointLimit--;
		}

		
		// Bottom tracks the smallest y and top the largest, which is the reverse of the screen
		// convention. Without initPathData the zeroed bounds keep left and bottom at 0 for
		// positive coordinates.
		bounds.bottom = Math.min(bounds.bottom, utmkY);
		bounds.top = Math.max(bounds.top, utmkY);
		bounds.left = Math.min(bounds.left, utmkX);
		bounds.right = Math.max(bounds.right, utmkX);
	}

	public void addPathPoint(int utmkX, int utmkY, int type) {
		addPathPoint(utmkX, utmkY, type, false);
	}

	public void addPathPoint(double latitude, double longitude, int type, boolean move) {
		NGPoint point = MapProjection.latLonToPoint(latitude, longitude);

		addPathPoint(point.px, point.py, type, move);
	}

	public void addPathPoint(double latitude, double longitude, int type) {
		NGPoint point = MapProjection.latLonToPoint(latitude, longitude);

		addPathPoint(point.px, point.py, type, false);
	}

	public void endPathData() {
	}

	public void setBounds(int left, int bottom, int right, int top) {
		bounds.set(left, bottom, right, top);
	}

	public Rect getBounds() {
		return bounds;
	}

	public boolean isValidBounds() {
		// A single point or a purely horizontal or vertical path has equal edges and is rejected.
		if (bounds.left >= bounds.right) {
			return false;
		}

		if (bounds.bottom >= bounds.top) {
			return false;
		}

		if (bounds.left <= 0) {
			return false;
		}

		if (bounds.bottom <= 0) {
			return false;
		}

		return true;
	}

	public Point getBoundsOffset(NMapView mapView, boolean fromOverlay) {
		NMapProjection projection = mapView.getMapProjection();
		ScreenRect viewPort = projection.getViewPort();

		int zoomLevel = mapView.getMapController().getZoomLevel();

		// At an unchanged zoom, overlay calls keep the saved origin, so the offset measures
		// panning since it was captured.
		if (this.zoomLevel != zoomLevel || !fromOverlay) {

			this.origin.px = viewPort.origin.px;
			this.origin.py = viewPort.origin.py;
			this.zoomLevel = zoomLevel;
		}

		// The y difference is flipped because map y grows upward; origin (1000, 2000) and viewport
		// (1100, 2050) give (-100, 50) map units before scaling to pixels.
		this.offset.px = -(viewPort.origin.px - origin.px);
		this.offset.py = viewPort.origin.py - origin.py;

		projection.toSizeInScreen(offset);

		this.boundsOffset.x = offset.px;
		this.boundsOffset.y = offset.py;

		// The same Point is overwritten and returned on every call.
		return this.boundsOffset;
	}

	public void onSizeChanged(int w, int h) {
		// A zero zoom level forces the next getBoundsOffset to capture the viewport origin again.
		this.zoomLevel = 0;

		int countOfPathSegments = countOfPathSegments();
		for (int i = 0; i < countOfPathSegments; i++) {
			PathSegment segment = getPathSegment(i);
			segment.resetPixelCache(w, h);
		}
	}

	public void setPathLineStyle(NMapPathLineStyle pathLineStyle) {
		this.pathLineStyle = pathLineStyle;
	}

	public NMapPathLineStyle getPathLineStyle() {
		return pathLineStyle;
	}

}
