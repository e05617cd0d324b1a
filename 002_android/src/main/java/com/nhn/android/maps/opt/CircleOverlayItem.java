package com.nhn.android.maps.opt;

import android.graphics.Point;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.overlay.NMapCircleStyle;

public class CircleOverlayItem {

	private NGPoint point; // 지도 좌표
	private NGeoPoint geoPoint; // 위경도 좌표
	private Point pixelPoint; // 화면 좌표

	private float radius; // 반경 (미터)
	private float cachedRadius; // 캐시 값
	private int cachedZoom; // 캐시 레벨 지정값

	private NMapCircleStyle style;

	public CircleOverlayItem(double longitude, double latitude, float radius) {
		this.geoPoint = new NGeoPoint(longitude, latitude);
		// The lat/lon form keeps both coordinates. The x/y form defers geo conversion to
		// getGeoPoint.
		init(MapProjection.latLonToPoint(longitude, latitude), radius);
	}

	public CircleOverlayItem(int x, int y, float radius) {
		this.geoPoint = null;
		init(new NGPoint(x, y), radius);
	}

	/**
	 * 공통 초기화
	 */
	private void init(NGPoint point, float radius) {
		this.point = point;
		this.radius = radius;
		// A negative value marks the pixel radius as not computed.
		this.cachedRadius = -1; // invalid radius
		this.style = null;
		this.pixelPoint = new Point();
		this.cachedZoom = 0;
	}

	/**
	 * 위경도 좌표를 반환하고, 캐시에 저장한다.
	 */
	public NGeoPoint getGeoPoint() {
		if (geoPoint == null) {
			geoPoint = MapProjection.pointToGeo(point);
		}
		return geoPoint;
	}

	/**
	 * 지도 좌표를 반환
	 */
	public NGPoint getPoint() {
		return point;
	}

	/** 반경(미터) 값을 반환 */
	public float getRadius() {
		return radius;
	}

	public NMapCircleStyle getStyle() {
		return style;
	}

	/**
	 * 반경을 픽셀 단위로 변환하고, 확대 레벨이 바뀌기 전까지 캐시한다.
	 */
	public float getPixelRadius(NMapView mapView) {
		// The pixel radius depends on zoom but is invalidated only by getPixelPoint on a zoom
		// change or by reset. Call getPixelPoint first after zooming.
		if (cachedRadius < 0) {
			NGeoPoint geo = getGeoPoint();
			NMapProjection projection = mapView.getMapProjection();
			cachedRadius = projection.metersToPixels(geo, radius);
		}

		return cachedRadius;
	}

	/**
	 * 지도 좌표를 화면 픽셀좌표로 변환할 때, 지도 확대 레벨이 바뀌기 전까지는 재변환을 방지하여 성능을 높인다.
	 */
	public Point getPixelPoint(NMapView mapView, boolean useCache) {
		int zoomLevel = mapView.getMapController().getZoomLevel();
		// Same caching rule as ProjectedPoint. Any recompute also drops the cached pixel radius.
		if (cachedZoom != zoomLevel || !useCache) {
			cachedZoom = zoomLevel;
			cachedRadius = -1;

			NMapProjection projection = mapView.getMapProjection();
			projection.toPixels(point, pixelPoint);
		}

		return pixelPoint;
	}

	public void reset(int zoomLevel, int reserved) {
		// Forces both caches to recompute, unless the zoom level is also 0.
		this.cachedZoom = 0;
		this.cachedRadius = -1;
	}

}
