package com.nhn.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.maps.maplib.MapLibConfig;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.mapcore.MapEngine;
import com.nhn.android.maps.mapcore.PanoramaSettings;
import com.nhn.android.util.Assertion;

/**
 * 지도를 조작하기 위한 컨트롤 셋으로 이동, 확대/축소, 애니메이션 등의 기능을 제공한다.
 */
public class NMapController {

	/**
	 * 교통정보 데이터 버전 변경 콜백을 등록하기 위한 메서드. 현재 구현에서는 아무 동작도 하지 않는다.
	 *
	 * @param listener 콜백 함수
	 */
	public void setOnTrafficVersionListener(OnTrafficVersionListener listener) {
	}

	/**
	 * 교통정보 데이터 버전이 변화된 경우의 통지를 위한 콜백 인터페이스
	 *
	 */
	public interface OnTrafficVersionListener {
		void onTrafficVersionChanged();
	}

	private final NMapView mapView;

	private final MapEngine mapEngine;
	private final MapRenderer renderer;
	private final NMapProjection projection;
	private final LocationTracker locationTracker;
	private ZoomController zoomController;
	private final MapAnimator mapAnimator;
	private final ZoomAnimator zoomAnimator;

	private boolean zoomEnabled = true;
	private boolean panEnabled = true;

	private MotionEvent lastTouchEvent;

	private final NGPoint downPoint = new NGPoint();
	private final NGPoint touchPoint = new NGPoint();

	private final int[] scrollDelta = { 0, 0 };
	private final Rect clipBounds = new Rect();

	private final Rect boundsVisible = new Rect();
	private final Rect viewFrameVisible = new Rect();
	private final Point tempPoint = new Point();

	private boolean zoomToFixingPoint = true;

	private OnTrafficVersionListener trafficListener;

	private NMapTrafficVersion.OnTrafficVersionListener trafficVersionListener = new NMapTrafficVersion.OnTrafficVersionListener() {
		@Override
		public void onTrafficVersionChanged() {
			if (trafficListener != null && getMapViewTrafficMode()) {
				// 지도의 갱신이 필요합니다.
				mapView.invalidate();
				return;
			}
		}
	};

	protected NMapController(NMapView mapView, MapEngine mapLib, MapRenderer renderer, NMapProjection projection,
			LocationTracker locationTracker) {
		this.mapView = mapView;
		this.mapEngine = mapLib;
		this.renderer = renderer;
		this.projection = projection;
		this.locationTracker = locationTracker;
		this.mapAnimator = new MapAnimator(mapView, mapLib, this, projection);
		this.zoomAnimator = new ZoomAnimator(mapView, mapLib, this, projection);
	}

	/**
	 * 지도의 부모인 {@link NMapView}를 리턴
	 *
	 * @return NMapView
	 */
	public NMapView getMapView() {
		return this.mapView;
	}

	protected void setZoomController(ZoomController zoomController) {
		this.zoomController = zoomController;
	}

	protected MapAnimator getMapAnimator() {
		return mapAnimator;
	}

	protected ZoomAnimator getZoomAnimator() {
		return zoomAnimator;
	}

	/**
	 * 현재 지도의 이동과 관련된 애니메이션이 진행 중인지 여부
	 *
	 * @return 애니메이션 진행여부
	 * @see #isZoomingAnimation()
	 * @see #isAnimationSatate()
	 */
	public boolean isPanningAnimation() {
		// A scrolling gesture counts as a panning animation as well as a running animator.
		if (mapView.getMapGestureDetector().isScrolling()) {
			return true;
		}

		if (mapAnimator != null && mapAnimator.isAnimating()) {
			return true;
		}

		return false;
	}

	protected boolean isInteracting() {
		if (isTouching()) {
			return true;
		}

		return isPanningAnimation();
	}

	/**
	 * 현재 지도의 확대/축소와 관련된 애니메이션이 진행 중인지 여부
	 *
	 * @return 확대/축소 중 여부
	 * @see #isPanningAnimation()
	 * @see #isAnimationSatate()
	 */
	public boolean isZoomingAnimation() {
		if (zoomAnimator != null) {
			return zoomAnimator.isAnimating();
		}
		return false;
	}

	/**
	 * 현재 지도의 이동 또는 확대/축소와 관련된 애니메이션이 진행 중인지 여부
	 *
	 * @return 이동/확대축소 애니메이션 진행 여부
	 * @see #isPanningAnimation()
	 * @see #isZoomingAnimation()
	 */
	public boolean isAnimationSatate() {
		return (isPanningAnimation() || isZoomingAnimation());
	}

	/**
	 * 확대/축소(Zoom)의 기준점 설정 여부를 설정한다.
	 * <p>
	 * FALSE일 경우 지도 중심을 기준으로 확대/축소가 적용됩니다<br>
	 * TRUE일 경우 지정된 기준점을 고정한 채 확대/축소가 적용됩니다
	 * <p>
	 * 본 설정은 기본적으로 활성화 상태입니다
	 *
	 * @param enabled 기준점 사용 여부
	 */
	public void setZoomToFixingPoint(boolean enabled) {
		this.zoomToFixingPoint = enabled;
	}

	/**
	 * 확대/축소(Zoom)시의 기준점 설정 여부을 얻음
	 *
	 * @return FALSE면 지도 중심 기준, TRUE면 지정된 기준점 기준
	 * @see #setZoomToFixingPoint(boolean)
	 */
	public boolean isZoomToFixingPoint() {
		return zoomToFixingPoint;
	}

	/**
	 * 맵뷰를 비동기식으로 무효화시킨다. (invalidate)
	 */
	protected void invalidateAsync() {
		mapView.postInvalidate();
	}

	protected void invalidateMap() {
		mapView.invalidate();
	}

	protected void cancelAnimation() {
		if (mapAnimator != null) {
			mapAnimator.cancel();
		}
	}

	/**
	 * 지도의 유효한 렌더링 영역(좌표계: mapViewFrame)을 지정한다
	 *
	 * @param left  사각 영역의 좌측 지점 x 좌표
	 * @param top   사각 영역의 상단 지점 y 좌표
	 * @param right  사각 영역의 우측 지점 x 좌표
	 * @param bottom 사각 영역의 하단 지점 y 좌표
	 */
	protected void setClipBounds(int left, int top, int right, int bottom) {
		if (left < 0) {
			left = 0;
		}

		if (top < 0) {
			top = 0;
		}

		// The size check uses the clamped left/top. An oversized request is logged and ignored,
		// and the previous clip rectangle is kept.
		if (((right - left) > viewFrameVisible.width()) || ((bottom - top) > viewFrameVisible.height())) {
			Log.w("NMapController", "setClipBounds: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
			return;
		}
		// Under auto-rotate the arguments are frame-local and are shifted by the frame origin.
		// Example: left 10 with a frame left of 50 is stored as 60.
		if (mapView.isAutoRotateEnabled()) {

			int w = right - left;
			int h = bottom - top;

			left += viewFrameVisible.left;
			top += viewFrameVisible.top;
			right = left + w;
			bottom = top + h;
		}

		clipBounds.set(left, top, right, bottom);
	}

	protected Rect getClipBounds() {
		return clipBounds;
	}

	protected void onSizeChanged(int w, int h) {
		// A resize resets the clip, frame and visible bounds to the full view, so any custom
		// visible area is discarded.
		clipBounds.set(0, 0, w, h);
		viewFrameVisible.set(0, 0, w, h);
		boundsVisible.set(0, 0, w, h);

		projection.setViewSize(w, h);

		onBoundsChanged();
	}

	protected void updateViewFrame(int left, int top, int w, int h) {
		if (mapView.isAutoRotateEnabled()) {
			// The frame is stored first, because the setters below check sizes against it.
			viewFrameVisible.set(left, top, left + w, top + h);

			// If the visible bounds no longer sit strictly right of and below the new frame
			// origin, both rectangles reset to the whole frame.
			if ((boundsVisible.left <= viewFrameVisible.left) || (boundsVisible.top <= viewFrameVisible.top)) {
				boundsVisible.set(left, top, left + w, top + h);
				clipBounds.set(left, top, left + w, top + h);
				return;
			}

			// The current bounds are converted back to frame-local offsets. The setters then
			// re-add the new frame origin.
			int l = boundsVisible.left - viewFrameVisible.left;
			int t = boundsVisible.top - viewFrameVisible.top;
			int r = l + boundsVisible.width();
			int b = t + boundsVisible.height();

			setBoundsVisible(l, t, r, b);
			setClipBounds(l, t, r, b);
		}
	}

	/**
	 * 지도의 가시 렌더링 영역(좌표계: mapViewFrame)을 지정한다<br>
	 *
	 * 가시영역이 프레임과 다르면 지도 중심과 확대/축소 시의 고정 지점이 프레임 중앙에서 가시영역 중앙으로 변경된다.
	 * <p>
	 * 본 값과 {@link #setClipBounds(int, int, int, int)}에서 지정된 값과 관련해서는 다음과 같다<br>
	 * 1) {@link #setBoundsVisible(int, int, int, int)}<br>
	 * 가시영역의 지정(프레임의 로컬 좌표계 기준)으로 지도 중심 계산, 지도 이동 등에 관여한다<br>
	 * 2) {@link #setClipBounds(int, int, int, int)}<br>
	 * 지도 뷰의 크기 안에 지도를 렌더링 하기 위한 클립 영역을 지정한다.
	 * <p>
	 *
	 * @param left  사각 영역의 좌측 지점 x 좌표
	 * @param top   사각 영역의 상단 지점 y 좌표
	 * @param right  사각 영역의 우측 지점 x 좌표
	 * @param bottom 사각 영역의 하단 지점 y 좌표
	 */
	public void setBoundsVisible(int left, int top, int right, int bottom) {
		if (left < 0) {
			left = 0;
		}

		if (top < 0) {
			top = 0;
		}

		if (((right - left) > viewFrameVisible.width()) || ((bottom - top) > viewFrameVisible.height())) {
			Log.w("NMapController", "setBoundsVisible: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
			return;
		}
		if (mapView.isAutoRotateEnabled()) {

			int w = right - left;
			int h = bottom - top;

			left += viewFrameVisible.left;
			top += viewFrameVisible.top;
			right = left + w;
			bottom = top + h;
		}

		boundsVisible.set(left, top, right, bottom);
	}

	/**
	 * 실제 가용한 화면 드로잉 영역을 얻음
	 *
	 * @return 실제 가용한 화면 드로잉 영역
	 */
	public Rect getBoundsVisible() {
		return boundsVisible;
	}

	/**
	 * 실제 가용한 화면 드로잉 영역의 중심 Y좌표
	 *
	 * @return 실제 가용한 화면 드로잉 영역 중심의 Y좌표
	 */
	public int getVisibleCenterY() {
		return boundsVisible.centerY();
	}

	/**
	 * 실제 가용한 화면 드로잉 영역의 중심 X좌표
	 *
	 * @return 실제 가용한 화면 드로잉 영역 중심의 X 좌표
	 */
	public int getVisibleCenterX() {
		return boundsVisible.centerX();
	}

	/**
	 * 지도 뷰의 프레임 영역을 얻음
	 *
	 * @return 프레임 영역
	 * @see #isVisibleAreaClipped()
	 */
	public Rect getViewFrameVisible() {
		return viewFrameVisible;
	}

	/**
	 * 지도 뷰의 프레임 영역의 가로 너비를 얻음
	 *
	 * @return 가로 너비
	 * @see #isVisibleAreaClipped()
	 */
	public int getViewFrameVisibleWidth() {
		return viewFrameVisible.width();
	}

	/**
	 * 지도 뷰의 프레임 영역의 세로 높이를 얻음
	 *
	 * @return 세로 높이
	 * @see #isVisibleAreaClipped()
	 */
	public int getViewFrameVisibleHeight() {
		return viewFrameVisible.height();
	}

	/**
	 * 지도 뷰의 프레임 영역의 중심 Y좌표를 얻음
	 *
	 * @return 중심 Y좌표
	 * @see #isVisibleAreaClipped()
	 */
	public int getViewFrameVisibleCenterY() {
		return viewFrameVisible.centerY();
	}

	/**
	 * 현재 지도의 위치 추적이 활성화 되었는지 여부
	 *
	 * @return 위치 추적 활성시 true
	 */
	public boolean isLocationTracking() {
		return locationTracker.isTracking();
	}

	/**
	 * 지도 데이터(타일)를 다시 읽어오도록 강제한다
	 */
	public void reload() {
		mapEngine.resetTiles();
		renderer.requestRender(true);
	}

	/**
	 * 지도 데이터를 다시 읽어온다.
	 */
	public void resetLazyLoading() {
		reloadLazy(true);
	}

	/**
	 * 지도 버전 URL
	 *
	 * @param bin        지도 데이터 버전 URL
	 * @param place      명칭 지도 버전 URL
	 * @param street     거리뷰 지도 버전 URL
	 * @param payment    결재정보 버전 URL
	 * @param tdSign     3D 지표정보 버전 URL
	 * @param alphalayer 투명레이어 버전 URL
	 * @return 신규 버전 적용 여부
	 */
	public boolean setMapVersionUrl(String[] bin, String[] place, String[] street, String[] payment, String[] tdSign, String[] alphalayer) {

		// Null arrays are skipped. Slots 0 to 5 follow the parameter order. The result is true if
		// any slot reports a change.
		boolean ret = false;
		if (bin != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(0, bin);
		}

		if (place != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(1, place);
		}

		if (street != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(2, street);
		}

		if (payment != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(3, payment);
		}

		if (tdSign != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(4, tdSign);
		}

		if (alphalayer != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(5, alphalayer);
		}

		return ret;
	}

	/**
	 * src의 버전 파라미터들을 4개 서버에 적용할 수 있도록 Array로 변환하는 작업을 한다.
	 *
	 * @param src 텍스트 입력값
	 * @return 4개 서버에 적용할 수 있도록 변환된 결과값
	 */
	private String[] splitVersionUrls(String src) {
		// Always returns exactly four entries. Extra comma-separated parts past the fourth are
		// dropped. Missing ones repeat the first part, so "a,b" gives [a, b, a, a].
		String[] ret = new String[4];
		int len = 0;

		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
		sp.setString(src);

		while (sp.hasNext() && len < ret.length) {
			ret[len++] = sp.next();
		}

		// When the splitter yields no parts, every slot gets src unchanged.
		if (len < 1) {
			for (int i = 0; i < ret.length; i++) {
				ret[i] = src;
			}
		} else if (len < ret.length) {
			while (len < ret.length) {
				ret[len++] = ret[0];
			}
		}

		return ret;
	}

	/**
	 * 지도 버전 URL
	 *
	 * @param binUrl      지도 데이터 버전 URL
	 * @param placeUrl    명칭 지도 버전 URL
	 * @param streetUrl   거리뷰 지도 버전 URL
	 * @param paymentUrl  결재정보 버전 URL
	 * @param tdSignUrl   3D 지표정보 버전 URL
	 * @param alphalayer  투명레이어 버전 URL
	 * @return 신규 버전 적용 여부
	 */
	public boolean setMapVersionUrl(String binUrl, String placeUrl, String streetUrl, String paymentUrl, String tdSignUrl, String alphalayer) {
		boolean ret = false;

		if (binUrl != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(0, splitVersionUrls(binUrl));
		}

		if (placeUrl != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(1, splitVersionUrls(placeUrl));
		}

		if (streetUrl != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(2, splitVersionUrls(streetUrl));
		}

		if (paymentUrl != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(3, splitVersionUrls(paymentUrl));
		}

		if (tdSignUrl != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(4, splitVersionUrls(tdSignUrl));
		}

		if (alphalayer != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(5, splitVersionUrls(alphalayer));
		}

		return ret;
	}

	/**
	 * 지도 타일 버전 URL
	 *
	 * @param merged 지도 타일 merged 버전 URL
	 * @return 신규 버전 적용 여부
	 */
	public boolean setMapVersionMerged(String[] merged) {

		boolean ret = false;

		if (merged != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(6, merged);
		}

		return ret;
	}

	/**
	 * 지도 타일 버전 URL
	 *
	 * @param mergedUrl 지도 타일 merged 버전 URL
	 * @return 신규 버전 적용 여부
	 */
	public boolean setMapVersionMerged(String mergedUrl) {
		boolean ret = false;

		// Unlike setMapVersionUrl, the merged variants also skip an empty string.
		if (mergedUrl != null && mergedUrl.length() > 0) {
			ret |= this.setMapVersionMerged(splitVersionUrls(mergedUrl));
		}

		return ret;
	}

	/**
	 * 지도 타일 버전 URL - HD
	 *
	 * @param mergedHD 지도 타일 merged 버전 URL
	 * @return 신규 버전 적용 여부
	 */
	public boolean setMapVersionMergedHD(String[] mergedHD) {

		boolean ret = false;

		if (mergedHD != null) {
			ret |= mapEngine.getTileVersionUrls().setUrls(7, mergedHD);
		}

		return ret;
	}

	/**
	 * 지도 타일 버전 URL - HD
	 *
	 * @param mergedUrl 지도 타일 merged 버전 URL
	 * @return 신규 버전 적용 여부
	 */
	public boolean setMapVersionMergedHD(String mergedUrl) {
		boolean ret = false;

		if (mergedUrl != null && mergedUrl.length() > 0) {
			ret |= this.setMapVersionMergedHD(splitVersionUrls(mergedUrl));
		}

		return ret;
	}

	/**
	 * 지도 스타일을 지정하도록 한다. 스타일 옵션을 참조한다.
	 *
	 * @param mode 지도 스타일 모드
	 */
	public void setMapViewMode(int mode) {
		int map = mode;
		// With extended modes and an online engine, public modes 0, 1 and 2 are sent as engine
		// modes 6, 10 and 14. Other values pass through.
		if (MapLibConfig.extendedMapModes && !mapEngine.isOfflineMode()) {
			switch(mode) {
				case 0:
					map = 6;
					break;
				case 1:
					map = 10;
					break;
				case 2:
					map = 14;
					break;
				default:
					break;
			}
		}

		if (mapEngine.setMapMode(map)) {
			reload();
		}
		// The map library is updated even when the engine reports no mode change.
		mapView.getMapLibrary().updateMapMode();
	}

	/**
	 * 현재의 지도 타입을 얻도록 한다.
	 *
	 * @return 지도 타입
	 */
	public int getMapViewMode() {
		int mode = mapEngine.getMapMode();

		// The reverse mapping applies whenever extended modes are on, whatever the offline state.
		if (MapLibConfig.extendedMapModes) {
			switch(mode) {
				case 6:
					mode = 0;
					break;
				case 10:
					mode = 1;
					break;
				case 14:
					mode = 2;
					break;
				default:
					break;
			}
		}

		return mode;
	}

	/**
	 *
	 * 온라인과 오프라인 상태에 따른 지도 스타일 설정
	 *
	 * @param onLineMode 온라인 상태에서 지도 스타일
	 * @param offLineMode 오프라인 상태에서 지도 스타일
	 * @param minZoomLevel 최소 줌레벨
	 */
	public void setOfflineViewMode(int onLineMode, int offLineMode, int minZoomLevel) {
		if (mapEngine.setOfflineMode(offLineMode, minZoomLevel)) {
			setMapViewMode(onLineMode);
		}
	}

	/**
	 *
	 * 온라인 상태의 지도 스타일 설정
	 *
	 * @param onLineMode 온라인 상태에서 지도 스타일
	 */
	public void setOnlineViewMode(int onLineMode) {
		setOfflineViewMode(onLineMode, -1, -1);
	}

	/**
	 * 교통정보 지도 모드
	 */
	public void setMapViewTrafficMode(boolean mode) {
		// 나머지 옵션 켜진 경우 클리어
		if (!MapLibConfig.extendedMapModes && mode) {
			setMapViewPanoramaMode(false);
			setMapViewBicycleMode(false);
		}

		// Traffic version updates are subscribed only when a listener exists, and only when the
		// engine reports a real change.
		if (mapEngine.setTrafficMode(mode)) {
			if (trafficListener != null) {
				if (mode) {
					NMapTrafficVersion.getInstance().addOnTrafficVersionListener(trafficVersionListener);
				} else {
					NMapTrafficVersion.getInstance().removeOnTrafficVersionListener(trafficVersionListener);
				}
			}

			reload();
		}
		mapView.getMapLibrary().updateMapMode();
	}

	public boolean getMapViewTrafficMode() {
		return mapEngine.isTrafficMode();
	}

	/**
	 * Panorama 지도 옵션
	 * <p>
	 * Panorama지도와 교통정보 지도는 동시에 사용할수 없다.<br>
	 * 이때는 현재 설정된 지도옵션을 해체한다.
	 */
	public void setMapViewPanoramaMode(boolean mode) {
		// 나머지 옵션 켜진 경우 클리어
		if (!MapLibConfig.extendedMapModes && mode) {
			setMapViewTrafficMode(false);
			setMapViewBicycleMode(false);
		}

		// Only this class enables PanoramaSettings. While it is enabled, a mode change re-renders
		// instead of reloading tiles.
		if (mapEngine.setPanoramaMode(mode)) {
			if (mode) {
				PanoramaSettings.setEnabled(true);
			}

			if (PanoramaSettings.isEnabled()) {
				renderer.requestRender(true);
			} else {
				reload();
			}
		}
	}

	public boolean getMapViewPanoramaMode() {
		return mapEngine.isPanoramaMode();
	}

	/**
	 * 자전거 지도 옵션
	 * <p>
	 * 교통정보 지도와 자전거 지도는 동시에 사용할수 없다.<br>
	 * 이때는 현재 설정된 지도옵션을 해체한후 변경된 지도옵션으로 설정한다.
	 */
	public void setMapViewBicycleMode(boolean mode) {
		// 나머지 옵션 켜진 경우 클리어
		if (!MapLibConfig.extendedMapModes && mode) {
			setMapViewTrafficMode(false);
			setMapViewPanoramaMode(false);
		}

		if (mapEngine.setBicycleMode(mode)) {
			reload();
		}
	}

	public boolean getMapViewBicycleMode() {
		return mapEngine.isBicycleMode();
	}

	/**
	 * 투명레이어 지도 옵션
	 * <p>
	 * 교통정보 지도와 투명레이어 지도는 동시에 사용할수 없다.<br>
	 * 이때는 현재 설정된 지도옵션을 해체한후 변경된 지도옵션으로 설정한다.
	 *
	 * @param mode 투명레이어 사용여부
	 * @param color 설정되는 배경색
	 */
	public void setMapAlphaLayerMode(boolean mode, @ColorInt int color) {
		// 나머지 옵션 켜진 경우 클리어
		if (!MapLibConfig.extendedMapModes && mode) {
			setMapViewTrafficMode(false);
			setMapViewPanoramaMode(false);
		}

		if (mapEngine.setAlphaLayerMode(mode, color)) {
			reload();
		}
	}

	public boolean getMapAlphaLayerMode() {
		return mapEngine.isAlphaLayerMode();
	}

	/**
	 * 지적도 레이어 표출. 현재 구현에서는 아무 동작도 하지 않는다.
	 *
	 * @param mode (true: show, false: hide)
	 */
	public void setMapViewCadastralMode(boolean mode) {
	}

	public boolean getMapViewCadastralMode() {
		return mapEngine.isCadastralMode();
	}

	/**
	 * 실내지도 표출. 현재 구현에서는 아무 동작도 하지 않는다.
	 *
	 * @param mode (true: show, false: hide)
	 */
	public void setMapViewIndoorMode(boolean mode) {
	}

	public boolean getMapViewIndoorMode() {
		return mapEngine.isIndoorMode();
	}

	/**
	 * 지도 검색 범위를 제한한다.
	 * <p>
	 * 두 좌표 중 하나라도 null이면 제한을 해제한다.
	 *
	 * @param minPoint 최소 좌표 (left top)
	 * @param maxPoint 최대 좌표 (right bottom)
	 */
	public void setBoundsConstraint(NGPoint minPoint, NGPoint maxPoint) {
		// Either point being null removes the constraint. Otherwise it is applied at the current
		// zoom level.
		if (minPoint == null || maxPoint == null) {
			mapEngine.setBoundsConstraint(null, null, 0);
			return;
		}

		mapEngine.setBoundsConstraint(minPoint, maxPoint, getZoomLevel());
	}

	/**
	 * 지도의 확대/축소 레벨을 제한
	 * <p>
	 * 최소/최대 줌레벨이 같으면 확대/축소가 비활성화된다.
	 *
	 * @param minZoomLevel 최소 줌레벨
	 * @param maxZoomLevel 최대 줌레벨
	 */
	public void setZoomLevelConstraint(int minZoomLevel, int maxZoomLevel) {
		// if constraints changed
		if (mapEngine.setZoomLevelConstraint(minZoomLevel, maxZoomLevel)) {

			// Equal min and max disable zoom. Only the full level range re-enables it. Other
			// ranges leave zoomEnabled as it was.
			if (minZoomLevel == maxZoomLevel) {
				zoomEnabled = false;
			} else if (minZoomLevel == NMapConverter.getMinZoomLevel()
					&& maxZoomLevel >= NMapConverter.getMaxZoomLevel() - 1) {
				zoomEnabled = true;
			}

			locationTracker.onZoomConstraintChanged();
		}

		// Runs whether or not the engine reported a constraint change.
		onBoundsChanged();
	}

	protected boolean checkZoomLevelBounds() {
		int curZoom = mapEngine.getZoomLevel();
		if (mapEngine.isValidZoomLevel(curZoom) == false) {
			// An out-of-range current level jumps to the maximum level, not the nearest valid one.
			return setZoomLevel(mapEngine.getMaxZoomLevel());
		}

		return false;
	}

	/**
	 * 지도의 확대/축소가 가능한 지를 설정한다.
	 * <p>
	 * 이 설정을 false로 변경한다고 해서 이 기능을 완전히 차단할 수 있는것은 아니다. 예를 들면 setZoomLevel 명시적 방법은
	 * 허용된다.
	 *
	 * @param enabled 허용 여부
	 * @see #setZoomLevel(int)
	 */
	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	/**
	 * 지도의 이동이 가능한 지를 설정한다.
	 * <p>
	 * 이 설정을 false로 변경한다고 해서 이 기능을 완전히 차단할 수 있는것은 아니다. 예를 들면 직접 좌표값을 변경하는 것은
	 * 어쩔 수 없다.
	 *
	 * @param enabled 허용 여부
	 */
	public void setPanEnabled(boolean enabled) {
		panEnabled = enabled;
	}

	public void notifyMapCenterLocation() {
		locationTracker.updateCenter();
		locationTracker.notifyCenterChanged();
	}

	/**
	 * 지도의 센터 좌표(geo좌표)와 줌레벨을 설정
	 *
	 * @param longitude
	 * @param latitude
	 * @param newZoomLevel
	 */
	public void setMapCenter(double longitude, double latitude, int newZoomLevel) {

		int oldZoomLevel = mapEngine.getZoomLevel();

		mapEngine.setMapCenter(longitude, latitude, newZoomLevel);

		syncCenterWithVisibleBounds();

		// 줌레벨이 변경된 경우 위치 추적에 변경된 줌레벨을 적용한다
		if (oldZoomLevel != newZoomLevel) {
			locationTracker.onZoomLevelChanged(newZoomLevel);
		}

		notifyCenterChanged();
	}

	public void setMapCenter(double longitude, double latitude) {
		int zoomLevel = mapEngine.getZoomLevel();

		setMapCenter(longitude, latitude, zoomLevel);
	}

	/**
	 * @see #setMapCenter(double, double, int)
	 */
	public void setMapCenter(NGeoPoint geoPoint) {
		int zoomLevel = mapEngine.getZoomLevel();

		setMapCenter(geoPoint.longitude, geoPoint.latitude, zoomLevel);
	}

	/**
	 * 지도의 중심점과 줌레벨을 한번에 변경한다.
	 *
	 * @param geoPoint  위/경도값
	 * @param zoomLevel 줌레벨 값
	 */
	public void setMapCenter(NGeoPoint geoPoint, int zoomLevel) {
		setMapCenter(geoPoint.longitude, geoPoint.latitude, zoomLevel);
	}

	/**
	 * 지도의 센터 좌표(utmk좌표)와 줌레벨을 설정
	 *
	 * @param px
	 * @param py
	 * @param newZoomLevel
	 */
	public void setMapCenter(int px, int py, int newZoomLevel) {
		int oldZoomLevel = mapEngine.getZoomLevel();

		mapEngine.setMapCenterInUtmk(px, py, newZoomLevel);

		syncCenterWithVisibleBounds();

		// 줌레벨이 변경된 경우 위치 추적에 변경된 줌레벨을 적용한다
		if (oldZoomLevel != newZoomLevel) {
			// The level is re-read from the engine, so the tracker gets the level actually
			// applied, not the requested one.
			newZoomLevel = mapEngine.getZoomLevel();
			locationTracker.onZoomLevelChanged(newZoomLevel);
		}

		notifyCenterChanged();
	}

	/**
	 * 현재 줌레벨을 유지한 채 지도의 센터 좌표(utmk좌표)를 설정
	 */
	public void setMapCenter(int px, int py) {
		int zoomLevel = mapEngine.getZoomLevel();

		setMapCenter(px, py, zoomLevel);
	}


	/**
	 * 현재 센터 좌표를 경도/위도 포맷의 {@link NGeoPoint}로 리턴
	 *
	 * @return 현재 센터좌표
	 */
	public NGeoPoint getMapCenter() {
		return getMapCenter(true);
	}

	/**
	 * 현재 센터 좌표를 부동 소수점 경도/위도 포맷의 {@link NGeoPoint}로 리턴함
	 *
	 * @param checkVisibleBounds true면 가시영역이 잘린 경우 가시영역의 중심을 리턴함
	 * @return 현재 센터좌표
	 */
	public NGeoPoint getMapCenter(boolean checkVisibleBounds) {
		// While tracking, the engine center is returned and any clipped visible area is ignored.
		if (locationTracker.isTracking()) {
			return mapEngine.getMapCenter();
		}

		if (checkVisibleBounds && isVisibleAreaClipped()) {
			// 실제 가용 드로잉 영역의 중심의 geoPoint
			Point tempPos = new Point();
			tempPos.x = boundsVisible.centerX();
			tempPos.y = boundsVisible.centerY();

			// Under auto-rotate the screen point is mapped into unrotated map pixels before
			// projection.
			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPointFromScreen(tempPos);
			}

			return projection.fromPixels(tempPos.x, tempPos.y);
		}

		return mapEngine.getMapCenter();
	}

	public NGPoint getMapCenterInUtmk() {
		return getMapCenterInUtmk(true);
	}

	/**
	 * 현재 센터 좌표를 UTM-K형태로 리턴
	 *
	 * @param checkVisibleBounds true면 가시영역이 잘린 경우 가시영역의 중심을 리턴함
	 * @return 현재 센터좌표
	 */
	public NGPoint getMapCenterInUtmk(boolean checkVisibleBounds) {
		if (locationTracker.isTracking()) {
			return mapEngine.getMapCenterInUtmk();
		}

		if (checkVisibleBounds && isVisibleAreaClipped()) {
			// 실제 가용 드로잉 영역의 중심값
			Point tempPos = new Point();
			tempPos.x = boundsVisible.centerX();
			tempPos.y = boundsVisible.centerY();

			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPointFromScreen(tempPos);
			}

			return projection.fromPixelsInUtmk(tempPos.x, tempPos.y);
		}

		return mapEngine.getMapCenterInUtmk();
	}

	/**
	 * 지도의 현재 줌 레벨을 리턴
	 *
	 * @return int 줌 레벨 값
	 */
	public int getZoomLevel() {
		return mapEngine.getZoomLevel();
	}

	/**
	 * 줌레벨의 최대 레벨을 리턴
	 *
	 * @return 최대 레벨
	 */
	public int getMaxZoomLevel() {
		return mapEngine.getMaxZoomLevel();
	}

	/**
	 * 지도의 축소 최대 레벨 값(값이 낮을수록 축소된 줌레벨임)을 리턴
	 *
	 * @return 최소 줌레벨
	 * @see #setZoomLevelConstraint(int, int)
	 */
	public int getMinZoomLevel() {
		return mapEngine.getMinZoomLevel();
	}

	/**
	 * 맵을 축소할 수 있는 지 여부를 리턴함
	 *
	 * @return 축소 가능 상태
	 */
	public boolean canZoomOut() {
		if (!zoomEnabled) {
			return false;
		}

		return mapEngine.canZoomOut();
	}

	/**
	 * 맵을 확대할 수 있는 지 여부를 리턴함
	 *
	 * @return 확대 가능 상태
	 */
	public boolean canZoomIn() {
		if (!zoomEnabled) {
			return false;
		}

		return mapEngine.canZoomIn();
	}

	/**
	 * 지정된 줌레벨로 설정
	 *
	 * @param newZoomLevel
	 */
	public boolean setZoomLevel(int newZoomLevel) {
		return applyZoomLevel(newZoomLevel, null, null);
	}

	/**
	 * Applies a new zoom level and keeps either a given geo point under a given screen point, or
	 * the visible-area center, in place. Returns false without side effects when the level is
	 * unchanged.
	 */
	protected boolean applyZoomLevel(int newZoomLevel, final NGeoPoint zoomFix, final Point zoomFixXY) {
		int curZoomLevel = mapEngine.getZoomLevel();

		if (newZoomLevel == curZoomLevel) {
			return false;
		}

		// Read before the zoom changes, because the projection changes with the level. This is the
		// visible-area center when the area is clipped, and the engine center otherwise.
		NGPoint oldCenter = getMapCenterInUtmk();

		NGPoint newCenter = mapEngine.getMapCenterInUtmk();

		// 줌레벨의 변경.
		mapEngine.setMapCenterInUtmk(newCenter.px, newCenter.py, newZoomLevel);

		if (zoomFix != null && zoomFixXY != null && isZoomToFixingPoint()) {
			Point p2 = new Point();
			// The fixing point is projected at the new zoom level. Scrolling by the gap between
			// that pixel and zoomFixXY brings the point back under the finger. Example: the point
			// lands at (620, 400) and zoomFixXY is (500, 400), so the map scrolls by (120, 0).
			Point p1 = projection.geoToPixels(zoomFix, p2, false);

			// 특정 좌표를 중심으로 확대축소 한다 (지도가 이동됨)
			scrollByDeltaRotated(p1.x - zoomFixXY.x, p1.y - zoomFixXY.y, false);
		} else if (isVisibleAreaClipped()) {
			// 기존 가용 영역 중심 좌표를 유지한채 확대/축소 한다
			setMapCenter(oldCenter.px, oldCenter.py, newZoomLevel);
		}

		locationTracker.onZoomLevelChanged(newZoomLevel);

		return true;
	}

	/**
	 * 지도를 1단계 확대한다.
	 *
	 * @return 확대 여부
	 */
	public boolean zoomIn() {
		// zoomController must have been set via setZoomController before this is called.
		if (!zoomEnabled) {
			return false;
		}

		return zoomController.zoomStep(true);
	}

	/**
	 * 지도를 1단계 축소한다.
	 *
	 * @return 축소 여부
	 */
	public boolean zoomOut() {
		if (!zoomEnabled) {
			return false;
		}

		return zoomController.zoomStep(false);
	}

	/**
	 * 지정된 스크린 좌표를 고정한 채 1단계 확대한다.
	 *
	 * @param screenX 기준x 좌표
	 * @param screenY 기준y 좌표
	 * @return 확대 여부
	 */
	public boolean zoomInFixing(int screenX, int screenY) {
		// Unlike zoomIn, this does not consult zoomEnabled before delegating.
		return zoomController.zoomStepFixing(true, screenX, screenY);
	}

	/**
	 * 지정된 스크린 좌표를 고정한 채 1단계 축소한다.
	 *
	 * @param screenX 기준x 좌표
	 * @param screenY 기준y 좌표
	 * @return 축소 여부
	 */
	public boolean zoomOutFixing(int screenX, int screenY) {
		return zoomController.zoomStepFixing(false, screenX, screenY);
	}

	/**
	 * 지정된 스크린 좌표를 고정한 채 지정된 줌레벨로 확대한다.
	 *
	 * @param targetZoomLevel 확대/축소될 줌레벨
	 * @param fixedScreenPos 고정할 좌표
	 */
	public void zoomToLevel(int targetZoomLevel, Point fixedScreenPos) {
		if (!zoomEnabled) {
			return;
		}

		final int minZoomLevel = getMinZoomLevel();
		final int maxZoomLevel = getMaxZoomLevel();

		if (targetZoomLevel < minZoomLevel)
			targetZoomLevel = minZoomLevel;
		if (targetZoomLevel > maxZoomLevel)
			targetZoomLevel = maxZoomLevel;

		float zoomRatio = 1.0f;

		int curZoomLevel = getZoomLevel();
		if (curZoomLevel > targetZoomLevel) {
			// 축소
			zoomRatio = zoomRatio / (1 << (curZoomLevel - targetZoomLevel));
		} else if (curZoomLevel < targetZoomLevel) {
			// 확대
			zoomRatio = zoomRatio * (1 << (targetZoomLevel - curZoomLevel));
		} else {
			// The target already equals the current level, so no zoom is requested.
			return;
		}

		zoomController.zoomByRatio(zoomRatio, fixedScreenPos);
	}

	/**
	 * 지도를 지정한 좌표로 애니메이션하여 이동한다.
	 *
	 * @param point    위경도의 이동 좌표
	 * @param runOnEnd 이동 종료 후 실행할 runnable
	 */
	public void animateTo(NGeoPoint point, Runnable runOnEnd) {
		if (mapAnimator != null) {
			mapAnimator.animateTo(point, runOnEnd, null, false);
		}
	}

	/**
	 * 지도를 지정한 좌표로 애니메이션하여 이동한다.
	 *
	 * @param point   위경도의 이동 좌표
	 * @param message 이동 종료 후 핸들러로 보낼 message
	 */
	public void animateTo(NGeoPoint point, Message message) {
		if (mapAnimator != null) {
			mapAnimator.animateTo(point, null, message, false);
		}
	}

	/**
	 * 지도를 지정한 좌표로 애니메이션하여 이동한다.
	 *
	 * @param point 이동 좌표
	 */
	public void animateTo(NGeoPoint point) {

		if (mapAnimator != null) {
			mapAnimator.animateTo(point, null, null, false);
		}
		// mapAnimator 가 없는 경우에는 단순히 setMapCenter 를 호출한다.
		else {
			setMapCenter(point);
		}
	}

    /**
     * 지도를 지정한 좌표로 이동한다.
     *
     * @param point 이동 좌표
     * @param animate 애니메이션처리 여부
     */
	public void animateTo(NGeoPoint point, boolean animate) {

		if (mapAnimator != null) {
			mapAnimator.animateTo(point, null, null, animate);
		}
		// mapAnimator 가 없는 경우에는 단순히 setMapCenter 를 호출한다.
		else {
			setMapCenter(point);
		}
	}

    /**
     * 지도를 지정한 POI의 마커 중심으로 이동한다.
     * 마커 영역을 구할 수 없으면 POI 좌표로 이동한다.
     *
     * @param item poi item; should have valid point information
     * @param animate 애니메이션처리 여부
     */
	public void animateTo(NMapOverlayItem item, boolean animate) {
		if (!Assertion.checkNotNull(item)) {
			return;
		}

        Drawable marker = item.getMarker(0);
        // With no marker or empty marker bounds, the map moves to the POI point itself.
        if ((marker == null) || marker.getBounds().isEmpty()) {
            animateTo(item.getPoint(), animate);
            return;
        }

        // utmk -> screen coordinates
        mapView.getMapProjection().toPixels(item.getPointInUtmk(), tempPoint);

        // marker bounds
        Rect bounds = item.setBoundsInScreen(marker.getBounds(), tempPoint);
        if ((bounds == null) || bounds.isEmpty()) {
            animateTo(item.getPoint(), animate);
            return;
        }

        // correct based on anchor
        if (mapView.isAutoRotateEnabled()) {
            tempPoint.x = bounds.centerX();
            tempPoint.y = bounds.bottom;

            // project point after map is rotated
            mapView.mapPointToScreen(tempPoint);

            // transform marker bounds
            int w = bounds.width();
            int h = bounds.height();

            bounds.left = tempPoint.x - w/2;
            bounds.top = tempPoint.y - h;
            bounds.right = bounds.left + w;
            bounds.bottom = bounds.top + h;
        }

        // get anchor
        int x = bounds.centerX();
        int y = bounds.centerY();

        // The screen anchor is converted back to map pixels before fromPixels, which works in
        // unrotated coordinates.
        if (mapView.isAutoRotateEnabled()) {
            tempPoint.x = x;
            tempPoint.y = y;
            mapView.mapPointFromScreen(tempPoint);

            x = tempPoint.x;
            y = tempPoint.y;
        }

        NGeoPoint anchorGeo = mapView.getMapProjection().fromPixels(x, y);
        animateTo(anchorGeo, animate);
	}

	/**
	 * 주어진 위경도 bounds를 표시할 수 있는 줌레벨을 리턴
	 *
	 * @see NMapController#getZoomLevelToBounds(Rect)
	 * @param bounds
	 * @return 지도에 해당 bounds를 표시할 수 있는 적용 가능한 줌레벨
	 */
	public int getZoomLevelToBoundsE6(Rect bounds) {
		Rect utmRect = projection.toBoundsUTMK(bounds, null);

		return getZoomLevelToBounds(utmRect);
	}

	/**
	 * 지도를 주어진 bounds에 대한 줌레벨 및 센터좌표로 설정
	 *
	 * @param bounds
	 */
	public void zoomToBoundsE6(Rect bounds) {
		Rect utmRect = projection.toBoundsUTMK(bounds, null);

		zoomToBounds(utmRect);
	}

	/**
	 * 지도를 주어진 bounds와 해당하는 줌레벨로 설정
	 *
	 * @param bounds
	 * @param zoomLevel
	 */
	public void zoomToBoundsE6(Rect bounds, int zoomLevel) {
		if (zoomLevel > 0) {
			Rect utmRect = projection.toBoundsUTMK(bounds, null);
			centerOnBounds(utmRect, zoomLevel);
		} else {
			zoomToBoundsE6(bounds);
		}
	}

	/**
	 * 주어진 UTM-K bounds를 표시할 수 있는 줌레벨을 리턴
	 *
	 * @see NMapController#zoomToBounds(Rect, int)
	 * @param bounds
	 * @return 지도에 해당 bounds를 표시할 수 있는 적용 가능한 줌레벨
	 */
	public int getZoomLevelToBounds(Rect bounds) {

		// A 20 px margin per side is used. When the visible area is clipped, half the size
		// difference is added. Example: frame width 1000 and visible width 800 give a px margin of
		// 120.
		NGPoint delta = new NGPoint(20, 20);
		if (isVisibleAreaClipped()) {
			int dx = (viewFrameVisible.width() - boundsVisible.width()) / 2;
			int dy = (viewFrameVisible.height() - boundsVisible.height()) / 2;
			delta.px += dx;
			delta.py += dy;
		}

		// The margin is rotated into map axes before being converted to a UTM-K delta.
		if (mapView.isAutoRotateEnabled()) {
			// rotate offset from screen coordinates
			mapView.mapDeltaFromScreen(delta, false);
		}

		NGPoint currentDelta = projection.pixelsToUtmkDelta(delta);
		return mapEngine.getZoomLevelToBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, currentDelta);
	}

	/**
	 * 지도를 주어진 bounds에 대한 줌레벨 및 센터좌표로 설정
	 *
	 * @param bounds
	 */
	public void zoomToBounds(Rect bounds) {
		centerOnBounds(bounds, getZoomLevelToBounds(bounds));
	}

	/**
	 * 지도를 주어진 bounds와 해당하는 줌레벨로 설정
	 *
	 * @param bounds
	 * @param zoomLevel
	 */
	public void zoomToBounds(Rect bounds, int zoomLevel) {
		if (zoomLevel > 0) {
			centerOnBounds(bounds, zoomLevel);
		} else {
			zoomToBounds(bounds);
		}
	}

	protected void moveByPixels(int dx, int dy, boolean enableSmoothScroll) {

		// stop panning animation
		if (mapAnimator != null) {
			// A running pan animation is stopped before scrolling, so the two do not fight over
			// the center.
			mapAnimator.stop(false);
		}

		scrollMap(dx, dy, false, enableSmoothScroll);
	}

	/**
	 * 지도를 지정한 화면 오프셋만큼 스크롤한다.<br>
	 * 지도가 회전된 경우 오프셋은 지도의 회전에 맞게 변환된다.
	 *
	 * @param dx 좌우 이동 오프셋
	 * @param dy 상하 이동 오프셋
	 */
	public void scrollByDelta(int dx, int dy) {
		scrollByDeltaRotated(dx, dy, true);
	}

	protected void scrollByDeltaRotated(int dx, int dy, boolean smoothScroll) {
		if (mapAnimator != null) {
			mapAnimator.stop(false);
		}

		// 실제 움직일 좌표의 차이는 현재 지도의 회전계수에 따라 적용되어야 한다.
		if (mapView.isAutoRotateEnabled()) {
			scrollDelta[0] = dx;
			scrollDelta[1] = dy;

			// The screen delta is rotated into map axes. The shared scrollDelta array avoids an
			// allocation per call.
			mapView.mapDeltaFromScreen(scrollDelta, false);

			dx = scrollDelta[0];
			dy = scrollDelta[1];
		}

		this.scrollMap(dx, dy, true, smoothScroll);
	}

	protected void onBoundsChanged() {
		// nothing
	}

	/**
	 * 지정된 줌레벨로 변경되면 지도를 다시 그린다.
	 */
	protected void zoomAndRedraw(int level) {
		if (setZoomLevel(level)) {
			invalidateAsync();
		}
	}

	/**
	 * 1단계 확대 혹은 축소
	 *
	 * @param zoomIn true면 확대, false면 축소
	 */
	protected boolean zoomStep(boolean zoomIn) {
		return zoomIn ? tryZoomIn() : tryZoomOut();
	}

	/**
	 * try zoom in one step
	 */
	private boolean tryZoomIn() {
		if (!zoomEnabled) {
			return false;
		}

		if (mapEngine.canZoomIn()) {

		}

		return zoomInByOne();
	}

	/**
	 * try zoom out one step
	 */
	private boolean tryZoomOut() {
		if (!zoomEnabled) {
			return false;
		}

		if (mapEngine.canZoomOut()) {

		}

		return zoomOutByOne();
	}

	/**
	 * A pan is blocked by panEnabled only when enableSmoothScroll is true. Programmatic scrolls
	 * that pass false always move the map.
	 */
	protected void scrollMap(int screenDeltaX, int screenDeltaY, boolean ignoreDispersion, boolean enableSmoothScroll) {

		if (!panEnabled && enableSmoothScroll) {
			return;
		}

		// calculate offset changes
		NGPoint screenPt = new NGPoint(-screenDeltaX, -(-screenDeltaY));
		NGPoint utmkDelta = projection.pixelsToUtmkDelta(screenPt);
        NGPoint scrollDelta = mapEngine.scrollBy(utmkDelta);

        // final pan offset
		int x = scrollDelta.px;
		int y = -scrollDelta.py;

		// update map center
		renderer.requestRender(ignoreDispersion);

		// When ignoreDispersion is true, the render is forced and the location tracker is not told
		// the map moved.
		if (!ignoreDispersion) {
			locationTracker.onMapMoved();
		}
	}

	protected boolean isVisibleAreaClipped() {
		// An empty or zero-sized visible area never counts as clipped.
		if (boundsVisible.width() > 0 && boundsVisible.height() > 0) {
			return boundsVisible.height() != viewFrameVisible.height() || boundsVisible.width() != viewFrameVisible.width();
		}

		return false;
	}

	/**
	 * Shifts the projection center so the map center sits at the visible-area center. Nothing is
	 * adjusted while location tracking is on.
	 */
	protected void syncCenterWithVisibleBounds() {
		if (locationTracker.isTracking()) {
			// do not adjust map center if location tracking enabled
			return;
		}

		if (isVisibleAreaClipped()) {
			NGPoint offset = new NGPoint();
			if (boundsVisible.width() != viewFrameVisible.width()) {
				offset.px = boundsVisible.centerX() - viewFrameVisible.centerX();
			}
			if (boundsVisible.height() != viewFrameVisible.height()) {
				// The y offset uses the opposite sign to x. With a frame 0..1000 and visible
				// bounds 200..1000, centerY values 500 and 600 give -100.
				offset.py = viewFrameVisible.centerY() - boundsVisible.centerY();
			}

			if (mapView.isAutoRotateEnabled()) {
				mapView.mapDeltaFromScreen(offset, true);
			}
			projection.setCenterOffset(offset);
		}
	}

	protected boolean isPanAllowed() {
		if (!panEnabled) {
			return false;
		}

		if (locationTracker.isTracking()) {
			return false;
		}

		// Auto-rotate or location tracking disables panning even when panEnabled is true.
		if (mapView.isAutoRotateEnabled()) {
			return false;
		}

		return true;
	}

	private void centerOnBounds(Rect bounds, int zoomLevel) {
		int x = (bounds.left + bounds.right) / 2;
		int y = (bounds.top + bounds.bottom) / 2;

		setMapCenter(x, y, zoomLevel);
	}

	// 지도 중심, 줌 레벨 등 변경된 상태를 기반으로 새로 그리도록 요청하고, 변경을 통지한다.
	protected void notifyCenterChanged() {
		renderer.requestRender(true);
		// Rendering is forced before the tracker hears of the center change.
		locationTracker.notifyCenterChanged();
	}

	protected boolean zoomInByOne() {
		if (mapEngine.canZoomIn()) {
			// The visible-area center is used, so a clipped view keeps its visible center fixed
			// across one zoom step.
			NGPoint curCenter = getMapCenterInUtmk();
			setMapCenter(curCenter.px, curCenter.py, mapEngine.getZoomLevel() + 1);

			return true;
		} else {
			// max zoom state mode
			return false;
		}
	}

	protected boolean zoomOutByOne() {
		if (mapEngine.canZoomOut()) {
			NGPoint curCenter = getMapCenterInUtmk();
			setMapCenter(curCenter.px, curCenter.py, mapEngine.getZoomLevel() - 1);

			return true;
		} else {
			// min zoom state
			return false;
		}
	}

	protected void onPanEnded() {
		mapEngine.resetPanState();

		locationTracker.onMapMoved();
	}

	protected void reloadLazy(boolean isUITask) {
		// Load priority is reset only when no animation is running.
		if (!isAnimationSatate()) {
			mapEngine.resetLoadPriority();
		}

		if (mapEngine.loadLazy(isUITask)) {
			invalidateMap();
		}

		// The tracker is told the map settled after every lazy reload.
		locationTracker.onMapSettled();
	}

	protected void redrawIfIdle() {
		if (isAnimationSatate()) {
			return;
		}
		if (renderer.needsRender()) {
			renderer.requestRender(true);
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 	traffic 업데이트 관리

	protected void registerTrafficListener() {
		if (trafficListener == null) {
			return;
		}

		if (!getMapViewTrafficMode()) {
			return;
		}

		NMapTrafficVersion.getInstance().addOnTrafficVersionListener(trafficVersionListener);
	}

	protected void unregisterTrafficListener() {
		if (trafficListener == null) {
			return;
		}

		if (!getMapViewTrafficMode()) {
			return;
		}

		NMapTrafficVersion.getInstance().removeOnTrafficVersionListener(trafficVersionListener);
	}

	protected void checkTrafficVersion() {
		if (trafficListener == null) {
			return;
		}

		if (!getMapViewTrafficMode()) {
			return;
		}

		NMapTrafficVersion tv = NMapTrafficVersion.getInstance();

		if (tv.hasTrafficVersion()) {
			int latest = tv.getTrafficVersion();
			// On a version mismatch, listeners are notified and the engine adopts the new version.
			// The pending flag is cleared so the update is handled once, and tiles reload.
			if (mapEngine.getTrafficVersion() != latest) {
				if (trafficListener != null) {
					trafficListener.onTrafficVersionChanged();
				}
				mapEngine.setTrafficVersion(latest);
				tv.setHasTrafficVersion(false);
				reload();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// motion events

	protected void onTouchDown(MotionEvent e) {
		downPoint.px = (int) e.getX();
		downPoint.py = (int) e.getY();

		lastTouchEvent = e;
		setTouchPoint(downPoint.px, downPoint.py);

		// Every touch down ends any prior pan state in the engine.
		onPanEnded();
	}

	protected void onTouchMove(MotionEvent e) {
		if (!isTouching()) {
			// not allowed drag handling.
			resetTouch();
			return;
		}

		int currX = (int) e.getX();
		int currY = (int) e.getY();

		// mouse drag input
		int deltaX = -(currX - touchPoint.px);
		int deltaY = -(currY - touchPoint.py);

		// The touch point is updated even when scrollMap refuses to pan, so the next move measures
		// from here and does not jump.
		setTouchPoint(currX, currY);
		scrollMap(deltaX, deltaY, false, true);

		// accumulate moving info
		locationTracker.onDrag(lastTouchEvent, e);

		lastTouchEvent = e;
	}

	protected void onTouchUp(MotionEvent e) {
		// The reload counts as a UI task only when no pan or zoom animation is still running.
		final boolean enableRefresh = !isAnimationSatate();
		reloadLazy(enableRefresh);

		mapView.getMapGestureDetector().finishGesture();

		resetTouch();
	}

	protected boolean onKeyDown(View v, int keyCode, KeyEvent event) {
		boolean handled = false;

		// if key down handled
		if (mapAnimator != null && mapAnimator.onKeyDown(keyCode)) {
			invalidateAsync();
			handled = true;
			locationTracker.onMapMoved();
		}

		return handled;
	}

	protected boolean onKeyUp(View v, int keyCode, KeyEvent event) {
		boolean handled = false;

		// if key up handled
		if (mapAnimator != null && mapAnimator.onKeyUp(keyCode)) {
			invalidateAsync();
			handled = true;
			locationTracker.onMapSettled();
		}

		return handled;
	}

	protected void resetTouch() {
		// -1 marks "not touching" for isTouching.
		downPoint.px = -1;
		downPoint.py = -1;

		touchPoint.px = -1;
		touchPoint.py = -1;

		lastTouchEvent = null;
	}

	private void setTouchPoint(int px, int py) {
		touchPoint.px = px;
		touchPoint.py = py;
	}

	protected boolean isTouching() {
		// Touching is taken to mean touchPoint.px > 0. resetTouch stores -1, and a touch exactly
		// at x 0 also reads as not touching.
		return (touchPoint.px > 0);
	}
}
