package com.nhn.android.maps.opt;

import android.graphics.Point;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;

public class ProjectedPoint {

	private final NGPoint point;
	private final Point cachedPixel;
	private boolean selected;
	private int cachedZoom;

	public ProjectedPoint(NGPoint point) {
		this.point = point;
		this.cachedPixel = new Point();
		this.selected = false;
		this.cachedZoom = 0;
	}

	public ProjectedPoint(int x, int y) {
		this(new NGPoint(x, y));
	}

	/**
	 * 지도 좌표를 화면 픽셀좌표로 변환할 때, 지도 확대 레벨이 바뀌기 전까지는 재변환을 방지하여 성능을 높인다.
	 */
	public Point getPixelPoint(NMapView mapView, boolean useCache) {
		int zoomLevel = mapView.getMapController().getZoomLevel();
		// The pixel is recomputed on a zoom change or when useCache is false. With useCache true at
		// the same zoom, the cached pixel is reused. The returned Point is shared and overwritten.
		if (cachedZoom != zoomLevel || !useCache) {
			cachedZoom = zoomLevel;

			NMapProjection projection = mapView.getMapProjection();
			projection.toPixels(point, cachedPixel);
		}

		return cachedPixel;
	}

	public void reset(int zoomLevel, int reserved) {
		// Zeroing cachedZoom forces a recompute on the next call, unless the current zoom level is
		// also 0.
		cachedZoom = 0;
		selected = false;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

}
