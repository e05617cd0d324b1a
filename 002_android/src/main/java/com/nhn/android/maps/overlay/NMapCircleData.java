package com.nhn.android.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.opt.CircleOverlayItem;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.ScreenRect;

import java.util.ArrayList;
import java.util.List;

/**
 * 원형 오버레이 데이터
 * 
 */
public class NMapCircleData {

	/** circle data bounds */
	private final Rect bounds;

	private final Point boundsOffset;

	private final List<CircleOverlayItem> circlePoints;

	private NMapCircleStyle circleStyle;

	/** 캐시된 줌 레벨 */
	private int cachedZoomLevel;

	private final NGPoint lastViewOrigin;

	private NGPoint screenOffset;

	private boolean hidden;

	private Object object;

	private boolean rendered;

	/**
	 * 생성자
	 * 
	 * @param size
	 *            초기 용량
	 */
	public NMapCircleData(int size) {
		bounds = new Rect();
		lastViewOrigin = new NGPoint();
		screenOffset = new NGPoint();
		boundsOffset = new Point();

		circlePoints = new ArrayList<CircleOverlayItem>(size);

		// Bounds stay empty until initCircleData inverts them, and that must happen before points
		// are added.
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

	/**
	 * 초기화
	 */
	private void reset() {
		bounds.setEmpty();
		lastViewOrigin.set(0, 0);
		cachedZoomLevel = 0;
		boundsOffset.set(0, 0);
	}

	/**
	 * 원형 오버레이 아이템 갯수
	 * 
	 * @return 원형 오버레이 아이템 갯수
	 */
	public int count() {
		return circlePoints.size();
	}

	/**
	 * 원형 오버레이 아이템을 반환한다.
	 * 
	 * @param index
	 *            인덱스
	 * @return 원형 오버레이 아이템
	 */
	public CircleOverlayItem getCirclePoint(int index) {
		return circlePoints.get(index);
	}

	/**
	 * 데이터 초기화를 시작한다.
	 * 
	 */
	public void initCircleData() {
		reset();

		NGPoint min = MapProjection.MIN_POINT;
		NGPoint max = MapProjection.MAX_POINT;

		// inverted bounds, so that the points added afterwards define them
		bounds.set(max.px, min.py, min.px, max.py);
	}

	/**
	 * Points 원형 오버레이 아이템을 추가한다.
	 * 
	 * @param item
	 *            원형 오버레이 아이템
	 */
	private CircleOverlayItem addPoint(CircleOverlayItem item) {
		circlePoints.add(item);

		NGPoint point = item.getPoint();
		// Map y grows upward here, so top holds the largest py and bottom the smallest. Points
		// (10,20) and (30,5) give left 10, right 30, bottom 5, top 20.
		bounds.bottom = Math.min(bounds.bottom, point.py);
		bounds.top = Math.max(bounds.top, point.py);
		bounds.left = Math.min(bounds.left, point.px);
		bounds.right = Math.max(bounds.right, point.px);

		return item;
	}

	/**
	 * 원형 데이터의 범위를 반환한다.
	 * 
	 * @return Rect 원형 데이터 범위
	 */
	public Rect getBounds() {
		return bounds;
	}

	/**
	 * 데이터 범위의 적합성을 반환한다.
	 * 
	 * @return true=Bounds 정보가 정상, false=비정상
	 */
	public boolean isValidBounds() {
		// False with no points, because the bounds are still inverted, and false with a single
		// point, because left equals right. Coordinates must also be positive.
		if (bounds.left >= bounds.right) {
			return false;
		} else if (bounds.bottom >= bounds.top) {
			return false;
		} else if (bounds.left <= 0) {
			return false;
		} else if (bounds.bottom <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * 스크린의 변경(이동 또는 줌 레벨)에 따른 Point 데이터의 이동된 offset을 얻어올 수 있다.
	 * 
	 * @param mapView
	 *            지도 뷰
	 * @param useCache
	 *            줌 레벨의 변화가 없을 경우 전단계 position을 캐시하여 offset 계산에 사용한다면 true, 아니면 false
	 * @return 스크린 상의 offset
	 */
	public Point getBoundsOffset(NMapView mapView, boolean useCache) {

		NMapProjection mapProjection = mapView.getMapProjection();
		ScreenRect rect = mapProjection.getViewPort();
		int zoomLevel = mapView.getMapController().getZoomLevel();

		// Recapturing the origin makes the offset zero. With the cache on, the offset then
		// measures how far the viewport moved at the same zoom.
		if (cachedZoomLevel != zoomLevel || !useCache) {
			lastViewOrigin.px = rect.origin.px;
			lastViewOrigin.py = rect.origin.py;
			cachedZoomLevel = zoomLevel;
		}
		// x is negated and y is not, so a viewport that moved (+30, +20) map units since the
		// capture gives (-30, +20) before scaling.
		screenOffset.px = -(rect.origin.px - lastViewOrigin.px);
		screenOffset.py = rect.origin.py - lastViewOrigin.py;

		// Converts the map-unit distance to screen pixels in place.
		mapProjection.toSizeInScreen(screenOffset);

		boundsOffset.x = screenOffset.px;
		boundsOffset.y = screenOffset.py;

		// The same Point is returned on every call, so copy it to keep a value.
		return boundsOffset;
	}

	/**
	 * 지도의 크기가 변경되었을 경우 호출된다.
	 * 
	 */
	public void onSizeChanged(int w, int h) {
		// Zero forces the next getBoundsOffset to recapture the origin, unless the current zoom
		// level is itself 0.
		cachedZoomLevel = 0;

		for (CircleOverlayItem item : circlePoints) {
			item.reset(w, h);
		}
	}

	/**
	 * 원형 아이템을 추가한다.
	 * 
	 * @param geoPointX
	 *            아이템 x 좌표
	 * @param geoPointY
	 *            아이템 y 좌표
	 * @param radius
	 *            아이템 반경
	 * @return 원형 오버레이 아이템
	 */
	public CircleOverlayItem addCirclePoint(int geoPointX, int geoPointY, float radius) {
		return addPoint(new CircleOverlayItem(geoPointX, geoPointY, radius));
	}

	public CircleOverlayItem addCirclePoint(double longitude, double latitude, float radius) {
		return addPoint(new CircleOverlayItem(longitude, latitude, radius));
	}

	/**
	 * 원형 오버레이 그리기를 끝낸다.
	 * 
	 */
	public void endCircleData() {
	}

	public void setCircleStyle(NMapCircleStyle circleStyle) {
		this.circleStyle = circleStyle;
	}

	public NMapCircleStyle getCircleStyle() {
		return circleStyle;
	}
}
