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

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapPanController;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.MapStateDispatcher;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.MapTileType;
import com.nhn.android.maps.opt.MapZoomController;
import com.nhn.android.maps.opt.TileRenderer;
import com.nhn.android.maps.opt.ValidationUtils;
import com.nhn.android.maps.opt.ZoomAnimation;

/**
 * 네이버지도의 drawing, tile loading, panning, zooming 등을 관리하며, 중심위치 등 지도상태 관리를 위한 인터페이스를 제공한다.
 * <p/>
 * NMapController는 application 에서 직접 생성할 수 없고 MapView에서 얻어 올 수 있다.
 */
public class NMapController {
    protected static boolean featureEnabled = false;

    private final NMapView mapView;
    private final MapTileController mapModel;
    private final TileRenderer mapRefresher;
    private final NMapProjection projection;
    private final MapStateDispatcher eventDispatcher;

    private MapZoomController zoomController;
    private final MapPanController panAnimator;
    private final ZoomAnimation zoomAnimator;

    private boolean zoomEnabled = true;
    private boolean panEnabled = true;

    private MotionEvent lastTouchEvent;
    private final NGPoint touchDownPoint = new NGPoint();
    private final NGPoint touchLastPoint = new NGPoint();

    private final int[] scrollDelta = new int[2];
    private final Rect clipBounds = new Rect();
    private final Rect boundsVisible = new Rect();
    private final Rect viewFrameVisible = new Rect();
    private final Point scratchPoint = new Point();

    private boolean zoomToFixingPoint = true;

    protected NMapController(NMapView mapView,
                             MapTileController mapModel,
                             TileRenderer mapRefresher,
                             NMapProjection projection,
                             MapStateDispatcher eventDispatcher) {
        this.mapView = mapView;
        this.mapModel = mapModel;
        this.mapRefresher = mapRefresher;
        this.projection = projection;
        this.eventDispatcher = eventDispatcher;
        // Both animators are created here and are never null afterwards. They receive this
        // controller as a back reference.
        this.panAnimator = new MapPanController(mapView, mapModel, this, projection);
        this.zoomAnimator = new ZoomAnimation(mapView, mapModel, this, projection);
    }

    private OnTrafficVersionListener trafficListener;

    public interface OnTrafficVersionListener {
        public void onTrafficVersionChanged();
    }

    /**
     * 교통정보 버전 변경 리스너 설정. 현재는 아무 동작도 하지 않는다.
     *
     * @param l OnTrafficVersionListener
     */
    public void setOnTrafficVersionListener(OnTrafficVersionListener l) {
    }

    private NMapTrafficVersion.OnTrafficVersionListener trafficVersionListener = new NMapTrafficVersion.OnTrafficVersionListener() {
        @Override
        public void onTrafficVersionChanged() {
            // The map is redrawn only while traffic is displayed.
            if (trafficListener != null && getMapViewTrafficMode()) {
                mapView.invalidate();
            }
        }
    };

    public NMapView getMapView() {
        return this.mapView;
    }

    protected void setZoomController(MapZoomController zoomController) {
        this.zoomController = zoomController;
    }

    protected MapPanController getPanAnimator() {
        return panAnimator;
    }

    public ZoomAnimation getZoomAnimator() {
        return zoomAnimator;
    }

    /**
     * 맵이 화면을 이동하는 도중인지 여부를 반환한다.
     *
     * @return 현재 맵이 이동하는 도중이면 true.
     */
    public boolean isPanningAnimation() {
        return (mapView.getTouchHandler().isAnimating() ||
                (panAnimator != null && panAnimator.isMoving()));
    }

    /**
     * 맵이 사용자의 터치입력에 의해 움직이는 중이거나, 스스로 움직이는 중이면 true 를 반환한다.
     *
     * @return 맵이 사용자 또는 MapController의 명령에 의해 화면이 움직이는 도중이면 true
     */
    public boolean isMapBusy() {
        // A finger on the map counts as busy even when nothing is animating.
        return this.hasTouchPosition() ? true : isPanningAnimation();
    }

    /**
     * check out whether or not ZoomAnimation is in progress.
     */
    public boolean isZoomingAnimation() {
        if (zoomAnimator != null) {
            // A zoom animation is in progress while the animator holds a snapshot.
            return zoomAnimator.hasSnapshot();
        }
        return false;
    }

    /**
     * Pan Animation 또는 Zoom Animation이 진행중이면 true 를 반환한다.
     *
     * @return Animation 이 진행중이면 true.
     */
    public boolean isAnimationSatate() {
        return (isPanningAnimation() || isZoomingAnimation());
    }

    /**
     * 기본값은 true이고 이 때는 확대/축소시 찍고 있는 지점으로 이동한다.
     *
     * @see #isZoomToFixingPoint()
     */
    public void setZoomToFixingPoint(boolean enabled) {
        this.zoomToFixingPoint = enabled;
    }

    /**
     * 기본값은 true이고 이 때는 확대/축소시 찍고 있는 지점으로 이동한다.
     *
     * @return true이면 확대/축소시 찍고 있는 지점으로 이동한다.
     */
    public boolean isZoomToFixingPoint() {
        return zoomToFixingPoint;
    }

    /**
     * To invalidate map asynchronously.
     * 화면을 다시 그릴수 있도록 postInvalidate 요청을 날린다.
     *
     * @see #invalidateMap()
     */
    protected void invalidateAsync() {
        mapView.postInvalidate();
    }

    /**
     * Invalidate map synchronously. This should be invoked on UI thread.
     * UI 쓰레드에서 화면을 invalidate 시킨다.
     *
     * @see #invalidateAsync()
     */
    protected void invalidateMap() {
        mapView.invalidate();
    }


    /**
     * stop panning.
     */
    public void stopPanning() {
        if (panAnimator != null) {
            panAnimator.markReady();
        }
    }

    /**
     * screen area to draw map. 화면을 그려야 할 영역을 지정할 수 있다. auto rotate 가 켜져 있으면
     * 지정한 영역을 viewFrame 의 위치만큼 이동시킨다.
     *
     * @param left   left in map coordinates
     * @param top    top in map coordinates
     * @param right  right in map coordinates
     * @param bottom bottom in map coordinates
     */
    protected void setClipBounds(int left, int top, int right, int bottom) {
        // Negative left and top values are clamped to 0 before the size check. A rectangle larger
        // than the view frame is logged and ignored, leaving the clip bounds unchanged.
        if (left < 0) left = 0;
        if (top < 0) top = 0;

        if ((right - left) > viewFrameVisible.width()
                || (bottom - top) > viewFrameVisible.height()) {
            Log.w("NMapController", "setClipBounds: left=" + left + ", top="
                    + top + ", right=" + right + ", bottom=" + bottom);
            return;
        }

        // With auto rotate, the rectangle is taken as relative to the view frame and shifted by
        // its origin. For example, with the frame at (100,50), (0,0,200,100) becomes
        // (100,50,300,150).
        if (mapView.isAutoRotateEnabled()) {
            // viewFrame 의 위치만큼 영역을 이동시킨다.
            int width = right - left;
            int height = bottom - top;

            left = left + viewFrameVisible.left;
            top = top + viewFrameVisible.top;
            right = left + width;
            bottom = top + height;
        }
        this.clipBounds.set(left, top, right, bottom);
    }


    protected Rect getClipBounds() {
        return this.clipBounds;
    }


    /**
     * size of map view.
     *
     * @param width  width
     * @param height height
     */
    protected void setViewSize(int width, int height) {
        // A size change resets the clip, the frame and the visible bounds to the full view. Any
        // clipped bounds must be set again afterwards.
        clipBounds.set(0, 0, width, height);
        viewFrameVisible.set(0, 0, width, height);
        boundsVisible.set(0, 0, width, height);

        // map projection should be initialized
        projection.setViewSize(width, height);
        onViewChanged();
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // ViewFrame, BoundsVisible
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * ViewFrame이 원점 (0,0)이 아닌 area로 만들어졌을 때 부모를 기반으로 ViewFrame의 위치만 갱신한다.
     * ViewFrame의 왼쪽 위가 BoudsVisible의 왼쪽 위보다 앞서면 BoundsVisible를 보정해주기 위해서 ViewFrame이 갱신되면 BoundsVisible도 갱신되도록 한다.
     */
    protected void updateViewFrame(int l, int t, int w, int h) {
        // The frame is only updated with auto rotate on. Without it, the frame stays as
        // setViewSize left it.
        if (mapView.isAutoRotateEnabled()) {
            viewFrameVisible.set(l, t, l + w, t + h);

            // When the bounds lie strictly right of and below the new frame origin, they are made
            // frame-relative and passed through the setters. The setters add the origin back, so
            // the absolute position is kept but is checked against the new frame size. For
            // example, frame (10,10) and bounds left/top (30,40) give relative (20,30), which is
            // stored again as (30,40).
            if ((boundsVisible.left > viewFrameVisible.left)
                    && (boundsVisible.top > viewFrameVisible.top)) {

                int left = boundsVisible.left - viewFrameVisible.left;
                int top = boundsVisible.top - viewFrameVisible.top;
                int right = left + boundsVisible.width();
                int bottom = top + boundsVisible.height();
                setBoundsVisible(left, top, right, bottom);
                setClipBounds(left, top, right, bottom);
            } else {
                // Otherwise both rectangles fall back to the whole view frame.
                boundsVisible
                        .set(
                                l,
                                t,
                                l + w,
                                t + h);
                clipBounds
                        .set(
                                l,
                                t,
                                l + w,
                                t + h);
            }
        }
    }

    /**
     * 맵뷰에서 보이는 영역을 지정한다. panning이 돼도 맵뷰가 그려지는 영역을 변경할 수 없다.
     *
     * <b>주의!!</b>
     * default는 맵뷰의 (w, h)이다.
     * 이 메쏘드를 통해서 맵뷰의 그려지는 영역을 지정할 경우 해당 사이즈의 중앙이 맵뷰의 중앙이 된다.
     */
    public void setBoundsVisible(int left, int top, int right, int bottom) {
        // This follows the same clamp, size check and auto-rotate shift rules as setClipBounds.
        if (left < 0) left = 0;
        if (top < 0) top = 0;

        if ((right - left) > viewFrameVisible.width()
                || (bottom - top) > viewFrameVisible.height()) {
            Log.w("NMapController", "setBoundsVisible: left=" + left + ", top="
                    + top + ", right=" + right + ", bottom=" + bottom);
            return;
        }

        if (mapView.isAutoRotateEnabled()) {
            // viewFrame 의 위치만큼 영역을 이동시킨다.
            int width = right - left;
            int height = bottom - top;

            left = left + viewFrameVisible.left;
            top = top + viewFrameVisible.top;
            right = left + width;
            bottom = top + height;
        }
        this.boundsVisible.set(left, top, right, bottom);
    }


    public int getVisibleCenterY() {
        return this.boundsVisible.centerY();
    }

    public int getVisibleCenterX() {
        return this.boundsVisible.centerX();
    }


    /**
     * 화면에 보이는 맵뷰의 영역을 리턴한다. panning이 돼도 별도로 변경하지 않는 한 이 값은 변경되지 않는다.
     */
    public Rect getBoundsVisible() {
        return this.boundsVisible;
    }

    public Rect getViewFrameVisible() {
        return this.viewFrameVisible;
    }

    public int getViewFrameVisibleWidth() {
        return this.viewFrameVisible.width();
    }

    public int getViewFrameVisibleHeight() {
        return this.viewFrameVisible.height();
    }

    public int getViewFrameVisibleCenterY() {
        return this.viewFrameVisible.centerY();
    }

    /**
     * 현재 위치 트레킹(퍼머넌트 GPS) 기능 동작 여부를 리턴한다.
     *
     * @return 동작 중이면 true
     */
    public boolean isLocationTracking() {
        return eventDispatcher.isLocationTracking();
    }

    /**
     * redraw map.
     */
    public void reload() {
        mapModel.clearAllTiles();
        mapRefresher.refresh(true);
    }

    /**
     * update map version url
     *
     * @param baseVersion
     * @param trafficVersion
     * @param roadViewVersion
     * @param hdVersion
     * @param nightVersion
     * @param subwayVersion
     * @return true if changed.
     */
    public boolean setMapVersionUrl(String[] baseVersion,
                                    String[] trafficVersion,
                                    String[] roadViewVersion,
                                    String[] hdVersion,
                                    String[] nightVersion,
                                    String[] subwayVersion) {
        boolean isChanged = false;
        if (baseVersion != null) {
            // Slots 0 to 5 of the tile config hold base, traffic, road view, HD, night and subway.
            // The boolean |= does not short-circuit, so every non-null array is applied even after
            // an earlier one reports a change.
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(0, baseVersion);
        }
        if (trafficVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(1, trafficVersion);
        }
        if (roadViewVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(2, roadViewVersion);
        }
        if (hdVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(3, hdVersion);
        }
        if (nightVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(4, nightVersion);
        }
        if (subwayVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(5, subwayVersion);
        }
        return isChanged;
    }

    private String[] splitVersionUrls(String url) {
        int i = 0;
        String[] version = new String[4];
        TextUtils.SimpleStringSplitter mSplitter = new TextUtils.SimpleStringSplitter(',');
        mSplitter.setString(url);
        // At most four server entries are kept, and extra entries are dropped. For example,
        // "a,b,c,d,e" gives [a,b,c,d].
        while (mSplitter.hasNext() && i < version.length) {
            version[i++] = mSplitter.next();
        }
        // When the splitter yields nothing, every slot gets the input unchanged.
        if (i < 1) {
            // 1개 이하일 때 모든 서버 버전을 동일하게 한다.
            for (i = 0; i < version.length; ++i) {
                version[i] = url;
            }
        } else if (i < version.length) {
            // 1 ~ 3개일 때는 빠진 것을 첫자리 버전으로 복구한다.
            for (i = i; i < version.length; ++i) {
                version[i] = version[0];
            }
        }
        return version;
    }

    /**
     * update map version url
     * <pre>
     * 각 url 은 ',' 로 구분된 최대 4개의 서버 url 목록이다.
     * </pre>
     *
     * @param baseVersion
     * @param trafficVersion
     * @param roadViewVersion
     * @param hdVersion
     * @param nightVersion
     * @param subwayVersion
     * @return true if changed.
     */
    public boolean setMapVersionUrl(String baseVersion,
                                    String trafficVersion,
                                    String roadViewVersion,
                                    String hdVersion,
                                    String nightVersion,
                                    String subwayVersion) {
        boolean isChanged = false;
        if (baseVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(
                    0, splitVersionUrls(baseVersion));
        }
        if (trafficVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(
                    1, splitVersionUrls(trafficVersion));
        }
        if (roadViewVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(
                    2, splitVersionUrls(roadViewVersion));
        }
        if (hdVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(
                    3, splitVersionUrls(hdVersion));
        }
        if (nightVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(
                    4, splitVersionUrls(nightVersion));
        }
        if (subwayVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(
                    5, splitVersionUrls(subwayVersion));
        }
        return isChanged;
    }

    /**
     * merged map version 정보를 갱신한다.
     *
     * @param mergedVersion merged map version info.
     * @return true if changed.
     */
    public boolean setMapVersionMerged(String[] mergedVersion) {
        boolean isChanged = false;
        if (mergedVersion != null) {
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(6, mergedVersion);
        }
        return isChanged;
    }

    /**
     * url version, cf. {@link #setMapVersionUrl(String[], String[] ...)}
     *
     * @param mergedVersion
     * @return true if changed.
     */
    public boolean setMapVersionMerged(String mergedVersion) {
        boolean isChanged = false;
        // Null or empty input is ignored and returns false. Merged versions go into slot 6.
        if (mergedVersion != null && mergedVersion.length() > 0) {
            isChanged |= setMapVersionMerged(splitVersionUrls(mergedVersion));
        }
        return isChanged;
    }

    /**
     * ‘대용량’ merged map version 정보를 갱신한다.
     *
     * @param mergedHDVersion merged map version info.
     * @return true if changed.
     */
    public boolean setMapVersionMergedHD(String[] mergedHDVersion) {
        boolean isChanged = false;
        if (mergedHDVersion != null) {
            // Merged HD versions go into slot 7.
            isChanged |= mapModel.getTileConfig().setMapTileImageBaseUrl(7, mergedHDVersion);
        }
        return isChanged;
    }

    /**
     * url version, cf. {@link #setMapVersionUrl(String[], String[] ...)}
     *
     * @param mergedHDVersion
     * @return true if changed.
     * @see #setMapVersionMergedHD(String[])
     */
    public boolean setMapVersionMergedHD(String mergedHDVersion) {
        boolean isChanged = false;
        if (mergedHDVersion != null && mergedHDVersion.length() > 0) {
            isChanged |= setMapVersionMergedHD(splitVersionUrls(mergedHDVersion));
        }
        return isChanged;
    }

    /**
     * cf. {@link NMapView#setMapViewMode(int)}
     *
     * @param viewMode map view mode
     */
    public void setMapViewMode(int viewMode) {
        // In debug builds with online tiles, modes 0, 1 and 2 are remapped to 6, 10 and 14.
        // getMapViewMode maps them back.
        if (MapTileType.debugEnabled && !mapModel.isOfflineMode()) {
            switch (viewMode) {
                case NMapView.VIEW_MODE_VECTOR:
                    viewMode = 6;
                    break;
                case NMapView.VIEW_MODE_SATELLITE:
                    viewMode = 10;
                    break;
                case NMapView.VIEW_MODE_HYBRID:
                    viewMode = 14;
                    break;
                default:
                    break;
            }
        }

        // Tiles are reloaded only when the mode actually changes. The logo is always updated.
        if (mapModel.setMode(viewMode)) {
            reload();
        }

        mapView.getLogoManager().updateCopyright();
    }

    public int getMapViewMode() {
        int viewMode = mapModel.getMode();
        if (MapTileType.debugEnabled) {
            switch (viewMode) {
                case 6:
                    viewMode = NMapView.VIEW_MODE_VECTOR;
                    break;
                case 10:
                    viewMode = NMapView.VIEW_MODE_SATELLITE;
                    break;
                case 14:
                    viewMode = NMapView.VIEW_MODE_HYBRID;
                    break;
                default:
                    break;
            }
        }
        return viewMode;
    }

    public void setOfflineViewMode(int viewMode, int xIndex, int yIndex) {
        // The mode is applied only when the model accepts the tile index. setOnlineViewMode passes
        // -1, -1.
        if (mapModel.setOfflineTileIndex(xIndex, yIndex)) {
            setMapViewMode(viewMode);
        }
    }

    /**
     * @param viewMode
     */
    public void setOnlineViewMode(int viewMode) {
        setOfflineViewMode(viewMode, -1, -1);
    }

    /**
     * traffic mode 설정. cf. {@link NMapView#setMapViewTrafficMode(boolean)}
     *
     * @param trafficMode
     */
    public void setMapViewTrafficMode(boolean trafficMode) {
        // Outside debug builds, traffic, panorama and bicycle modes are exclusive: enabling one
        // turns off the other two. The recursive calls only pass false, so they do not loop.
        if (!MapTileType.debugEnabled && trafficMode) {
            setMapViewPanoramaMode(false);
            this.setMapViewBicycleMode(false);
        }

        // Listener registration and reload happen only when the model reports a change. The logo
        // is updated in every case.
        if (mapModel.setTrafficEnabled(trafficMode)) {
            if (trafficListener != null) {
                if (trafficMode) {
                    NMapTrafficVersion.getInstance().registerListener(trafficVersionListener);
                } else {
                    NMapTrafficVersion.getInstance().unregisterListener(trafficVersionListener);
                }
            }
            reload();
        }

        mapView.getLogoManager().updateCopyright();
    }

    /**
     * traffic mode 여부. cf. {@link NMapView#setMapViewTrafficMode(boolean)}
     */
    public boolean getMapViewTrafficMode() {
        return mapModel.isTrafficEnabled();
    }

    /**
     * panorama mode 설정. cf.
     * {@link NMapView#setMapViewPanoramaMode(boolean)}
     *
     * @param viewMode
     */
    public void setMapViewPanoramaMode(boolean viewMode) {
        // Panorama mode is stored through the model's panorama flag.
        if (!MapTileType.debugEnabled && viewMode) {
            this.setMapViewTrafficMode(false);
            this.setMapViewBicycleMode(false);
        }

        if (mapModel.setPanoramaEnabled(viewMode)) {
            // Low memory mode is switched on when panorama is enabled and never switched off here.
            // While it is on, tiles are refreshed without being cleared.
            if (viewMode) {
                // panorama mode에서만 lowMemoryMode가 enable 되도록 한다.
                MapTile.setLowMemoryMode(true);
            }
            if (MapTile.isLowMemoryMode()) {
                mapRefresher.refresh(true);
            } else {
                reload();
            }
        }
    }

    /**
     * cf. {@link NMapView#setMapViewPanoramaMode(boolean)}
     */
    public boolean getMapViewPanoramaMode() {
        return mapModel.isPanoramaEnabled();
    }

    /**
     * bicycle mode 설정. bicycle 정보만 overlay 하는 기능.
     *
     * @param bicycleMode
     * @see #setMapViewTrafficMode(boolean)
     */
    public void setMapViewBicycleMode(boolean bicycleMode) {
        if (!MapTileType.debugEnabled && bicycleMode) {
            this.setMapViewTrafficMode(false);
            this.setMapViewPanoramaMode(false);
        }

        // Bicycle mode is stored through the model's bicycle flag.
        if (mapModel.setBicycleEnabled(bicycleMode)) {
            reload();
        }
    }

    /**
     * cf. {@link #setMapViewBicycleMode(boolean)}
     */
    public boolean getMapViewBicycleMode() {
        return mapModel.isBicycleEnabled();
    }

    /**
     * cadastral mode, 지적도 등을 overlay 하는 기능.
     *
     * @param hdMode
     */
    public void setMapViewCadastralMode(boolean hdMode) {
        // These setters are gated by the static featureEnabled flag. The getters are not gated.
        if (!featureEnabled) return;

        if (mapModel.setHdEnabled(hdMode)) {
            reload();
        }
    }

    /**
     * cf. {@link #setMapViewCadastralMode(boolean)}
     */
    public boolean getMapViewCadastralMode() {
        return mapModel.isHdEnabled();
    }

    /**
     * indoor mode, 건물 실내 정보를 overlay 하는 기능.
     *
     * @param nightMode
     */
    public void setMapViewIndoorMode(boolean nightMode) {
        if (!featureEnabled) return;

        if (mapModel.setNightEnabled(nightMode)) {
            reload();
        }
    }

    /**
     * cf. {@link #setMapViewIndoorMode(boolean)}
     */
    public boolean getMapViewIndoorMode() {
        return mapModel.isNightEnabled();
    }

    /**
     * 지도에서 보여질 전체 bounds를 설정한다. 설정된 사각형 영역을 넘어서는 지도 이동을 막는다.
     *
     * @param southWest bounds 의 southwest 위치
     * @param northEast bounds 의 northeast 위치
     */
    public void setBoundsConstraint(NGPoint southWest, NGPoint northEast) {
        // A null corner on either side clears the bounds constraint.
        if (southWest != null && northEast != null) {
            mapModel.setBounds(southWest, northEast, getZoomLevel());
        } else {
            mapModel.setBounds(null, null, 0);
        }
    }

    /**
     * 지도에서 사용할 줌레벨 범위를 설정한다.
     *
     * @param minZoomLevel 최소 줌 레벨
     * @param maxZoomLevel 최대 줌 레벨
     */
    public void setZoomLevelConstraint(int minZoomLevel, int maxZoomLevel) {
        if (mapModel.setZoomRange(minZoomLevel, maxZoomLevel)) {
            // A single allowed level disables zooming. A range covering the projection's full span
            // re-enables it, and other ranges leave the flag as it was. onViewChanged runs even
            // when the range is rejected.
            if (minZoomLevel == maxZoomLevel) {
                zoomEnabled = false;
            } else {
                if (minZoomLevel == MapProjection.getMinZoomLevel()
                        && maxZoomLevel >= MapProjection.getMaxZoomLevel() - 1) {
                    zoomEnabled = true;
                }
            }
            eventDispatcher.notifyZoomLevelConstraint();
        }
        onViewChanged();
    }


    /**
     * 현재 줌레벨이 허용 범위를 벗어나면 최대 줌레벨로 변경한다.
     *
     * @return 레벨이 변경되었으면 true
     */
    protected boolean ensureZoomLevelInRange() {
        int currentLevel = mapModel.getZoomLevel();
        if (!mapModel.isZoomInRange(currentLevel)) {
            // An out-of-range level always moves to the maximum zoom.
            return setZoomLevel(mapModel.getMaxZoom());
        }
        return false;
    }


    /**
     * 줌기능 가능/불가능 설정.
     */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }


    /**
     * 맵 화면 이동가능 여부 설정.
     */
    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void notifyMapCenterLocation() {
        eventDispatcher.reset();
        eventDispatcher.notifyCenterChange();
    }

    /**
     * 맵의 중심위치와 줌레벨을 설정한다.
     *
     * @param longitude 중심위치의 longitude(경도)값
     * @param latitude  중심위치의 latitude(위도)값
     * @param zoomLevel        줌레벨
     */
    public void setMapCenter(double longitude, double latitude, int zoomLevel) {
        int curr = mapModel.getZoomLevel();
        mapModel.setCenterGeo(longitude, latitude, zoomLevel);
        // The projection offset for clipped bounds is re-applied after each centre change, before
        // listeners are notified and the map is refreshed.
        syncCenterToBounds();

        if (curr != mapModel.getZoomLevel()) {
            // The settled level is reported, and only when it differs from the level before the
            // call.
            eventDispatcher.notifyZoomLevelChange(mapModel.getZoomLevel());
        }
        onCenterChanged();

    }


    /**
     * 맵의 중심위치만을 설정한다. 지도의 현재 줌레벨을 유지한다.
     *
     * @param longitude 중심위치의 longitude(경도)값
     * @param latitude  중심위치의 latitude(위도)값
     */
    public void setMapCenter(double longitude, double latitude) {
        setMapCenter(longitude, latitude, mapModel.getZoomLevel());
    }

    public void setMapCenter(NGeoPoint center) {
        setMapCenter(center.longitude, center.latitude, mapModel.getZoomLevel());
    }


    public void setMapCenter(NGeoPoint center, int zoomLevel) {
        setMapCenter(center.longitude, center.latitude, zoomLevel);
    }


    /**
     * map pixel (UTMK) coordinates.
     *
     * @param px
     * @param py
     * @param zoomLevel
     */
    public void setMapCenter(int px, int py, int zoomLevel) {
        int curr = mapModel.getZoomLevel();
        mapModel.setZoomAndCenter(px, py, zoomLevel);
        syncCenterToBounds();

        if (curr != zoomLevel) {
            // The zoom level is read back from the model and reported, rather than the argument.
            curr = mapModel.getZoomLevel();
            eventDispatcher.notifyZoomLevelChange(curr);
        }
        onCenterChanged();
    }


    public void setMapCenter(int px, int py) {
        setMapCenter(px, py, mapModel.getZoomLevel());
    }


    /**
     * 현재 지도의 중심 위치를 돌려준다.
     */
    public NGeoPoint getMapCenter() {
        return getMapCenter(true);
    }


    /**
     * get map center location into NGeoPoint.
     *
     * @param bound true to return the center of the visible bounds if they differ from the view frame.
     */
    public NGeoPoint getMapCenter(boolean bound) {
        // During location tracking, the model centre is returned and visible bounds are ignored.
        if (eventDispatcher.isLocationTracking()) {
            return mapModel.getCenterGeo();
        } else {
            // When the visible bounds are clipped, the centre returned is that of the visible
            // rectangle, not the model centre. With auto rotate, it is mapped back from screen
            // space before conversion.
            if (bound && isBoundsClipped()) {
                Point ptCenter = new Point(boundsVisible.centerX(), boundsVisible.centerY());
                if (mapView.isAutoRotateEnabled()) {
                    mapView.mapPointFromScreen(ptCenter);
                }
                return projection.fromPixels(ptCenter.x, ptCenter.y);
            } else {
                return mapModel.getCenterGeo();
            }
        }
    }


    /**
     * get map center location into NGPoint in UTMK coordinates unit.
     */
    public NGPoint getMapCenterInUtmk() {
        return getMapCenterInUtmk(true);
    }

    /**
     * get map center location into NGPoint in UTMK coordinates unit.
     */
    public NGPoint getMapCenterInUtmk(boolean bound) {
        if (eventDispatcher.isLocationTracking()) {
            return mapModel.getCenterPixel();
        } else {
            if (bound && isBoundsClipped()) {
                Point ptCenter = new Point(boundsVisible.centerX(), boundsVisible.centerY());
                if (mapView.isAutoRotateEnabled()) {
                    mapView.mapPointFromScreen(ptCenter);
                }
                return projection.fromPixelsInUtmk(ptCenter.x, ptCenter.y);
            } else {
                return mapModel.getCenterPixel();
            }
        }
    }

    /**
     * 현재 지도의 줌 레벨을 돌려준다.
     */
    public int getZoomLevel() {
        return mapModel.getZoomLevel();
    }


    /**
     * max zoom level.
     */
    public int getMaxZoomLevel() {
        return mapModel.getMaxZoom();
    }


    public int getMinZoomLevel() {
        return mapModel.getMinZoom();
    }


    public boolean canZoomOut() {
        if (!zoomEnabled) {
            return false;
        }
        return mapModel.canZoomOut();
    }


    public boolean canZoomIn() {
        if (!zoomEnabled) {
            return false;
        }
        return mapModel.canZoomIn();
    }


    /**
     * 현재 지도의 줌레벨을 주어진 값으로 변경한다. 화면의 중심을 유지한다.
     *
     * @return 레벨이 변경되었으면 true 반환
     */
    public boolean setZoomLevel(int targetLevel) {
        return setZoomLevelAt(targetLevel, null, null);
    }

    /**
     * 현재 지도의 줌레벨을 주어진 값으로 변경한다.
     *
     * @param targetLevel 타겟 줌 레벨값
     * @param ptGeo       줌레벨 변경이 센터가 아닌 지정한 위치에서 수행될 때 해당 위치값을 지정한다. null 이면 센터에서
     *                    수행한다.
     * @param ptScreen    줌레벨 변경이 센터(center 지점)가 아닌 지정한 위치에서 수행될 때 해당 위치값을 지정한다. null이면 center 에서
     *                    수행한다.
     */
    public boolean setZoomLevelAt(int targetLevel, NGeoPoint ptGeo, Point ptScreen) {
        int curr = mapModel.getZoomLevel();
        if (targetLevel != curr) {
            // The visible-bounds centre is captured before the zoom changes, because it is needed
            // to recentre clipped bounds at the new level.
            NGPoint ptCenter = getMapCenterInUtmk();
            NGPoint pt = mapModel.getCenterPixel();
            // The zoom changes around the model centre first. The shifts below are then applied at
            // the new level.
            mapModel.setZoomAndCenter(pt.px, pt.py, targetLevel);

            // check center shift
            if (ptGeo != null && ptScreen != null
                    && isZoomToFixingPoint()) {
                // The geo point is projected at the new level, and the map is panned by its offset
                // from the given screen point, so that point stays under ptScreen.
                Point ptDiff = projection.toPixels(ptGeo, new Point(),
                        false);
                panByScreenDelta(ptDiff.x - ptScreen.x, ptDiff.y - ptScreen.y,
                        false);
            } else if (isBoundsClipped()) {
                // With clipped bounds, the old visible centre is restored so the visible area, not
                // the full view, stays centred.
                setMapCenter(ptCenter.px, ptCenter.py, targetLevel);
            }
            // The level the model settled on is reported: it clamps the target into the zoom
            // level constraint, so the listener must not be told a level the map never reached.
            eventDispatcher.notifyZoomLevelChange(mapModel.getZoomLevel());
        } else return false;

        return true;
    }


    public boolean zoomIn() {
        if (!zoomEnabled) {
            return false;
        }
        return zoomController.zoomAtCenter(true);
    }


    public boolean zoomOut() {
        if (!zoomEnabled) {
            return false;
        }
        return zoomController.zoomAtCenter(false);
    }


    public boolean zoomInFixing(int x, int y) {
        return zoomController.zoomAt(true, x, y);
    }


    public boolean zoomOutFixing(int x, int y) {
        return zoomController.zoomAt(false, x, y);
    }


    public void zoomToLevel(int targetLevel, Point ptFixed) {
        if (!zoomEnabled) {
            return;
        }

        // The target is clamped into the model's zoom range before the ratio is computed. An equal
        // level returns without zooming.
        int minLevel = getMinZoomLevel();
        int maxLevel = getMaxZoomLevel();

        if (targetLevel < minLevel) {
            targetLevel = minLevel;
        }
        if (targetLevel > maxLevel) {
            targetLevel = maxLevel;
        }

        float ratio = 1.0f;
        int curr = getZoomLevel();
        if (curr > targetLevel) {
            int shift = curr - targetLevel;
            // The ratio is two to the power of the level difference. For example, current 10 and
            // target 12 give 4, and current 12 and target 10 give 0.25.
            ratio = ratio / (1 << shift);
        } else if (curr < targetLevel) {
            int shift = targetLevel - curr;
            ratio = ratio * (1 << shift);
        } else {
            // assert(curr==targetLevel)
            return;
        }

        // zoomController must have been set through setZoomController before any zoom call that
        // reaches it.
        zoomController.zoomToScale(ratio, ptFixed);
    }


    /**
     * animateTo 실행한다.
     *
     * @param location   animate 시켜야 할 center 위치
     * @param pActionEnd animation이 끝났을 때 실행할 Runnable
     * @see #animateTo(NGeoPoint)
     */
    public void animateTo(NGeoPoint location, Runnable pActionEnd) {
        if (panAnimator != null) {
            panAnimator.animateTo(location, pActionEnd, null, false);
        }
    }

    /**
     * animateTo 실행한다.
     *
     * @param arg        animate 시켜야 할 center 위치
     * @param pActionEnd animation 이 끝났을 때 실행할 message
     * @see #animateTo(NGeoPoint)
     */
    public void animateTo(NGeoPoint arg, Message pActionEnd) {
        if (panAnimator != null) {
            panAnimator.animateTo(arg, null, pActionEnd, false);
        }
    }


    /**
     * animateTo 실행한다.
     *
     * @param arg animate 시켜야 할 center 위치
     */
    public void animateTo(NGeoPoint arg) {
        if (panAnimator != null) {
            panAnimator.animateTo(arg, null, null, false);
        } else {
            setMapCenter(arg);
        }
    }


    /**
     * animateTo 실행한다.
     *
     * @param arg      animate 시켜야 할 center 위치
     * @param animated true 면 animate 을 실행한다. false 면 centering 만 한다.
     * @see #animateTo(NGeoPoint)
     */
    public void animateTo(NGeoPoint arg, boolean animated) {
        if (panAnimator != null) {
            panAnimator.animateTo(arg, null, null, animated);
        } else {
            setMapCenter(arg);
        }
    }

    /**
     * animateTo 실행한다. marker 의 bounds 가 있으면 marker 영역의 중심으로 이동한다.
     *
     * @param item     animate 시켜야 #item 위치
     * @param animated true 면 animate 을 실행한다. false 면 centering 만 한다.
     * @see #animateTo(NGeoPoint)
     */
    public void animateTo(NMapOverlayItem item, boolean animated) {
        if (!ValidationUtils.isNotNull(item)) {
            return;
        }

        Drawable itemDrawable = item.getMarker(0);
        // When the marker has bounds, the map centres on the marker's on-screen rectangle rather
        // than its anchor point. Otherwise it falls back to the item point.
        if (itemDrawable != null
                && !(itemDrawable.getBounds().isEmpty())) {
            mapView.getMapProjection().toPixels(item.getPointInUtmk(), scratchPoint);
            Rect boundPOIDrawable = item.setBoundsInScreen(itemDrawable.getBounds(),
                    scratchPoint);

            if (boundPOIDrawable != null
                    && !boundPOIDrawable.isEmpty()) {
                if (mapView.isAutoRotateEnabled()) {
                    // With auto rotate, the rectangle is rebuilt around the rotated anchor, which
                    // is its bottom centre, keeping its width and height.
                    scratchPoint.x = boundPOIDrawable.centerX();
                    scratchPoint.y = boundPOIDrawable.bottom;
                    mapView.mapPointToScreen(scratchPoint);

                    int w = boundPOIDrawable.width();
                    int h = boundPOIDrawable.height();
                    boundPOIDrawable.left = scratchPoint.x - w / 2;
                    boundPOIDrawable.top = scratchPoint.y - h;
                    boundPOIDrawable.right = boundPOIDrawable.left + w;
                    boundPOIDrawable.bottom = boundPOIDrawable.top + h;
                }

                int cx = boundPOIDrawable.centerX();
                int cy = boundPOIDrawable.centerY();

                // The rectangle centre is mapped back from screen space before it is converted to
                // a geo point.
                if (mapView.isAutoRotateEnabled()) {
                    scratchPoint.x = cx;
                    scratchPoint.y = cy;
                    mapView.mapPointFromScreen(scratchPoint);
                    cx = scratchPoint.x;
                    cy = scratchPoint.y;
                }

                NGeoPoint geoPoint = mapView.getMapProjection().fromPixels(cx, cy);
                animateTo(geoPoint, animated);
            } else {
                animateTo(item.getPoint(), animated);
            }
        } else {
            animateTo(item.getPoint(), animated);
        }
    }


    /**
     * 주어진 영역을 최대한 보여줄 수 있는 레벨을 반환한다.
     * {@link #setBoundsConstraint(NGPoint, NGPoint)},
     * {@link #setZoomLevelConstraint(int, int)} 설정권한은 여기서 보장하지 않는다.
     *
     * @param location 보여줄 영역
     */
    public int getZoomLevelToBoundsE6(Rect location) {
        Rect mapBounds = projection.toBoundsUTMK(location, null);
        return getZoomLevelToBounds(mapBounds);
    }


    /**
     * 지정한 영역을 zoom level 변경 후 센터링하여 화면에 맞게 보여준다.
     *
     * @param rect 보여줄 영역
     */
    public void zoomToBoundsE6(Rect rect) {
        zoomToBounds(projection.toBoundsUTMK(rect, null));
    }


    /**
     * 지정한 영역을 zoom level 변경 후 센터링하여 화면에 맞게 보여준다.
     *
     * @param rect       보여줄 영역
     * @param zoomLevel0 the desired zoomLevel.
     */
    public void zoomToBoundsE6(Rect rect, int zoomLevel0) {
        // A level of 0 or below means the level is fitted to the rectangle instead.
        if (zoomLevel0 > 0) {
            zoomToRectLevel(projection.toBoundsUTMK(rect, null), zoomLevel0);
        } else {
            zoomToBoundsE6(rect);
        }
    }


    /**
     * 주어진 영역을 최대한 보여줄 수 있는 레벨을 반환한다.
     * {@link #setBoundsConstraint(NGPoint, NGPoint)},
     * {@link #setZoomLevelConstraint(int, int)} 설정권한은 여기서 보장하지 않는다.
     *
     * @param rectUtmk 보여줄 영역 in UTMK coordinates unit.
     */
    public int getZoomLevelToBounds(Rect rectUtmk) {
        // NOTE: 화면의 logical density 에 따라 margin 을 다르게 설정할 필요
        NGPoint ptMargin = new NGPoint(20, 20);
        if (isBoundsClipped()) {
            // Half the gap between the frame and the visible bounds is added to the fixed 20 pixel
            // margin. For example, a frame 1080 wide with bounds 880 wide gives a horizontal
            // margin of 120.
            int w = (viewFrameVisible.width() - boundsVisible.width()) / 2;
            int h = (viewFrameVisible.height() - boundsVisible.height()) / 2;
            ptMargin.px += w;
            ptMargin.py += h;
        }

        if (mapView.isAutoRotateEnabled()) {
            mapView.mapDeltaFromScreen(ptMargin, false);
        }

        // The margin is converted from screen pixels to map units at the current scale before
        // fitting.
        ptMargin = projection.unscalePoint(ptMargin);
        return mapModel.getZoomForBounds(rectUtmk.left, rectUtmk.top,
                rectUtmk.right, rectUtmk.bottom, ptMargin);
    }

    /**
     * 지정한 영역을 zoom level 변경 후 센터링하여 화면에 맞게 보여준다.
     *
     * @param bounds in UTMK coordinates unit.
     */
    public void zoomToBounds(Rect bounds) {
        zoomToRectLevel(bounds, getZoomLevelToBounds(bounds));
    }

    /**
     * 지정한 영역을 zoom level 변경 후 센터링하여 화면에 맞게 보여준다.
     *
     * @param bounds     in UTMK coordinates unit.
     * @param zoomLevel0 the desired zoomLevel.
     */
    public void zoomToBounds(Rect bounds, int zoomLevel0) {
        if (zoomLevel0 > 0) {
            zoomToRectLevel(bounds, zoomLevel0);
        } else {
            zoomToBounds(bounds);
        }
    }


    /**
     * map scroll to location of screen coordinate. <b>NOTE</b>: 현재 위치를 기준으로 변위
     * (dx, dy)만큼 이동한다.
     *
     * @param dx horizontal displacement
     * @param dy vertical displacement
     */
    public void panByPixels(int dx, int dy, boolean bAnimated) {
        if (panAnimator != null) {
            // This stops any pan animation first. The delta is used as map pixels without
            // auto-rotate conversion, and the refresh is deferred.
            panAnimator.stopAnimation(false);
        }
        scrollToPixel(dx, dy, false, bAnimated);
    }


    /**
     * map scroll to location of screen coordinate.
     *
     * @param dx horizontal displacement
     * @param dy vertical displacement
     */
    public void scrollByDelta(int dx, int dy) {
        panByScreenDelta(dx, dy, true);
    }


    protected void panByScreenDelta(int dx, int dy, boolean animated) {
        if (panAnimator != null) {
            panAnimator.stopAnimation(false);
        }
        // With auto rotate, the screen delta is converted to a map delta before scrolling, and the
        // refresh runs immediately.
        if (mapView.isAutoRotateEnabled()) {
            scrollDelta[0] = dx;
            scrollDelta[1] = dy;
            mapView.mapDeltaFromScreen(scrollDelta, false);
            dx = scrollDelta[0];
            dy = scrollDelta[1];
        }
        scrollToPixel(dx, dy, true, animated);
    }


    protected void onViewChanged() {
    }


    public void setZoomLevelAndRedraw(int level) {
        if (setZoomLevel(level)) {
            invalidateAsync();
        }
    }


    /**
     * Change zoom level by a step.
     *
     * @param zoomIn zoom out if false
     * @return zoom level 변경이 수행되었으면 true
     */
    public boolean zoomByStep(boolean zoomIn) {
        if (zoomIn) {
            return zoomInIfAllowed();
        } else {
            return zoomOutIfAllowed();
        }
    }


    private boolean zoomInIfAllowed() {
        if (!zoomEnabled) {
            return false;
        }

        if (mapModel.canZoomIn()) {
            return zoomInByOne();
        } else {
            return false;
        }
    }


    private boolean zoomOutIfAllowed() {
        if (!zoomEnabled) {
            return false;
        }

        if (mapModel.canZoomOut()) {
            return zoomOutByOne();
        } else {
            return false;
        }
    }


    protected void scrollToPixel(int dx, int dy, boolean immediate,
                                 boolean bAnimated) {
        // bAnimated == true 이면 panning 모드로 쓰이고,
        // 이 경우만 panEnabled이 영향을 받는다.
        if (!panEnabled && bAnimated) {
            return;
        }

        // The x delta is negated and the y delta kept, so screen and map axes line up. For
        // example, dx 10 and dy 5 become (-10, 5) before unscaling to map units.
        NGPoint delta = new NGPoint(-dx, -(-dy));
        delta = projection.unscalePoint(delta);
        NGPoint scrolled = mapModel.scrollBy(delta);

        int shiftedX = scrolled.px;
        int shiftedY = -scrolled.py;

        // update map
        mapRefresher.refresh(immediate);

        // Non-immediate scrolls come from drags and pans in progress, so the centre-change notice is
        // deferred until the gesture ends.
        if (!immediate) {
            eventDispatcher.defer();
        }
    }


    /**
     * 화면에 실제 맵뷰가 보여지는 영역이 viewFrameVisible 와 같은 size 인지 여부 If {@link #setBoundsVisible(int, int, int, int)}
     * has been called with some different values, this returns true.
     *
     * @return true if displayable map bounds differ from full screen size.
     */
    protected boolean isBoundsClipped() {
        // Bounds with zero width or height never count as clipped.
        if (boundsVisible.width() > 0 && boundsVisible.height() > 0) {
            if (boundsVisible.height() != viewFrameVisible.height()
                    || boundsVisible.width() != viewFrameVisible.width()) {
                return true;
            }
        }
        return false;
    }

    public void syncCenterToBounds() {
        // During location tracking, the projection centre is left untouched.
        if (eventDispatcher.isLocationTracking()) {
            return;
        }

        if (isBoundsClipped()) {
            NGPoint center = new NGPoint();
            // The offset from the view frame centre to the visible bounds centre is computed on
            // each axis that differs. For example, a frame 1000 wide centred at 500 and bounds 0
            // to 600 centred at 300 give px -200. The y sign is flipped.
            if (boundsVisible.width() != viewFrameVisible.width()) {
                center.px = boundsVisible.centerX() - viewFrameVisible.centerX();
            }
            if (boundsVisible.height() != viewFrameVisible.height()) {
                center.py = viewFrameVisible.centerY() - boundsVisible.centerY();
            }

            if (mapView.isAutoRotateEnabled()) {
                // With auto rotate, the screen offset is converted to a map-space delta before it
                // is applied.
                mapView.mapDeltaFromScreen(center, true);
            }
            projection.setCenter(center);
        }
    }

    public boolean canPanMap() {
        if (!panEnabled) {
            return false;
        } else if (eventDispatcher.isLocationTracking()) {
            return false;
        }

        if (mapView.isAutoRotateEnabled()) {
            return false;
        }

        // Panning is refused while disabled, while tracking location, or while auto rotate is on.
        return true;
    }


    private void zoomToRectLevel(Rect bounds, final int newLevel) {
        // The rectangle's midpoint becomes the centre. For example, (0,0,100,50) centres on
        // (50,25).
        int centerPx = (bounds.left + bounds.right) / 2;
        int centerPy = (bounds.top + bounds.bottom) / 2;

        setMapCenter(centerPx, centerPy, newLevel);
    }


    protected void onCenterChanged() {
        mapRefresher.refresh(true);
        eventDispatcher.notifyCenterChange();
    }


    protected boolean zoomInByOne() {
        if (mapModel.canZoomIn()) {
            // Stepping starts from the visible-bounds centre, so clipped bounds stay centred
            // across the step.
            NGPoint pt = getMapCenterInUtmk();
            setMapCenter(pt.px, pt.py, mapModel.getZoomLevel() + 1);
            return true;
        }
        return false;
    }


    protected boolean zoomOutByOne() {
        if (mapModel.canZoomOut()) {
            NGPoint pt = getMapCenterInUtmk();
            setMapCenter(pt.px, pt.py, mapModel.getZoomLevel() - 1);
            return true;
        }
        return false;
    }

    /**
     * invoke before touch or drag event.
     */
    public void resetMotion() {
        // This pairs with releaseUpdateLock in updateZoomState, which onTouchUp calls. Every touch
        // down should be matched by a touch up, or the model stays locked.
        mapModel.acquireUpdateLock();
        eventDispatcher.defer();
    }

    public void updateZoomState(boolean zoomed) {
        // Distant tiles are removed only when no pan or zoom animation is running, so an animation
        // in progress keeps its tiles.
        if (!isAnimationSatate()) {
            // remove distant tiles
            mapModel.removeDistantTiles();
        }

        // The map is only invalidated when releasing the lock reports a change.
        boolean changed = mapModel.releaseUpdateLock(zoomed);

        if (changed) {
            invalidateMap();
        }

        // resume the deferred centre-change notice
        eventDispatcher.resume();
    }


    /**
     * refresh map if idle.
     */
    public void refreshIfIdle() {
        if (!isAnimationSatate()) {
            // The refresh is skipped while animating, and also when no visible tile has failed.
            if (mapRefresher.hasPendingTiles()) {
                mapRefresher.refresh(true);
            }
        }
    }

    protected void registerTrafficListener() {
        if (trafficListener != null && getMapViewTrafficMode()) {
            NMapTrafficVersion.getInstance().registerListener(trafficVersionListener);
        }
    }

    protected void unregisterTrafficListener() {
        if (trafficListener != null && getMapViewTrafficMode()) {
            NMapTrafficVersion.getInstance().unregisterListener(trafficVersionListener);
        }
    }

    protected void checkTrafficVersion() {
        // A version change is acted on only while a listener is set and traffic is shown. The
        // changed flag is cleared only when the traffic level differs, so the same version leaves
        // the flag set.
        if (trafficListener != null && getMapViewTrafficMode()) {
            NMapTrafficVersion trafficVersion = NMapTrafficVersion.getInstance();
            if (trafficVersion.isChanged()) {
                int version = trafficVersion.getVersion();
                if (mapModel.getTrafficLevel() != version) {
                    if (trafficListener != null) {
                        trafficListener.onTrafficVersionChanged();
                    }

                    mapModel.setTrafficLevel(version);
                    trafficVersion.setChanged(false);
                    reload();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // dispatch touch event and dragging
    //////////////////////////////////////////////////////////////////////////////////////

    public void onTouchDown(MotionEvent ev) {
        touchDownPoint.px = (int) ev.getX();
        touchDownPoint.py = (int) ev.getY();
        lastTouchEvent = ev;
        setTouchPosition(touchDownPoint.px, touchDownPoint.py);
        resetMotion();
    }

    protected void onTouchMove(MotionEvent ev) {
        // Move events without a touch-down position are dropped, and state is cleared.
        if (!hasTouchPosition()) {
            resetTouchState();
            return;
        }

        float x = ev.getX();
        float y = ev.getY();
        // The delta is the negated finger movement. A finger moving right by 10 gives dx -10,
        // which scrollToPixel negates back to +10. It is measured from the last move, not from
        // touch down.
        int dx = -((int) x - touchLastPoint.px);
        int dy = -((int) y - touchLastPoint.py);
        // The last position must be stored before scrolling so the next move event measures only
        // its own step.
        setTouchPosition((int) x, (int) y);

        scrollToPixel(dx, dy, false, true);
        eventDispatcher.notifyScroll(lastTouchEvent, ev);
        lastTouchEvent = ev;
    }

    public void onTouchUp(MotionEvent ev) {
        // The zoomed flag passed on is true only when no animation is running at touch up.
        updateZoomState(!isAnimationSatate());

        mapView.getTouchHandler().endTouch();
        resetTouchState();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // map navigation using keypad
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * map navigation keys such as trackball, arrows and etc.
     *
     * @param keyCode
     * @param event
     * @return true if consumed.
     */
    protected boolean onKeyDown(View v, int keyCode, KeyEvent event) {
        if (panAnimator != null) {
            if (panAnimator.onKeyDown(keyCode)) {
                invalidateAsync();
                eventDispatcher.defer();
                return true;
            }
        }
        return false;
    }


    protected boolean onKeyUp(View v, int keyCode, KeyEvent event) {
        if (panAnimator != null) {
            if (panAnimator.onKeyUp(keyCode)) {
                invalidateAsync();
                eventDispatcher.resume();
                return true;
            }
        }
        return false;
    }

    public void resetTouchState() {
        touchDownPoint.px = -1;
        touchDownPoint.py = -1;

        touchLastPoint.px = -1;
        touchLastPoint.py = -1;

        lastTouchEvent = null;
    }

    private void setTouchPosition(int x, int y) {
        touchLastPoint.px = x;
        touchLastPoint.py = y;
    }

    protected boolean hasTouchPosition() {
        // resetTouchState sets -1 to mean no touch, and the test is px > 0, so a touch at x 0 also
        // reads as no touch.
        return touchLastPoint.px > 0;
    }

	protected MapPanController getMapAnimator() {
		return panAnimator;
	}

	protected boolean isInteracting() {
		if (isTouching()) {
			return true;
		}

		return isPanningAnimation();
	}

	protected void cancelAnimation() {
		if (panAnimator != null) {
			panAnimator.stopAnimation(false);
		}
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

	/**
	 * 지도 데이터를 다시 읽어온다.
	 */
	public void resetLazyLoading() {
		reloadLazy(true);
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
		if (!MapTileType.debugEnabled && mode) {
			setMapViewTrafficMode(false);
			setMapViewPanoramaMode(false);
		}

		if (mapModel.setAlphaLayerMode(mode, color)) {
			reload();
		}
	}

	public boolean getMapAlphaLayerMode() {
		return mapModel.isAlphaLayerMode();
	}

	protected boolean checkZoomLevelBounds() {
		int curZoom = mapModel.getZoomLevel();
		if (mapModel.isZoomInRange(curZoom) == false) {
			// An out-of-range current level jumps to the maximum level, not the nearest valid one.
			return setZoomLevel(mapModel.getMaxZoom());
		}

		return false;
	}

	/**
	 * Applies a new zoom level and keeps either a given geo point under a given screen point, or
	 * the visible-area center, in place. Returns false without side effects when the level is
	 * unchanged.
	 */
	protected boolean applyZoomLevel(int newZoomLevel, final NGeoPoint zoomFix, final Point zoomFixXY) {
		int curZoomLevel = mapModel.getZoomLevel();

		if (newZoomLevel == curZoomLevel) {
			return false;
		}

		// Read before the zoom changes, because the projection changes with the level. This is the
		// visible-area center when the area is clipped, and the engine center otherwise.
		NGPoint oldCenter = getMapCenterInUtmk();

		NGPoint newCenter = mapModel.getCenterPixel();

		// 줌레벨의 변경.
		mapModel.setZoomAndCenter(newCenter.px, newCenter.py, newZoomLevel);

		if (zoomFix != null && zoomFixXY != null && isZoomToFixingPoint()) {
			Point p2 = new Point();
			// The fixing point is projected at the new zoom level. Scrolling by the gap between
			// that pixel and zoomFixXY brings the point back under the finger. Example: the point
			// lands at (620, 400) and zoomFixXY is (500, 400), so the map scrolls by (120, 0).
			Point p1 = projection.toPixels(zoomFix, p2, false);

			// 특정 좌표를 중심으로 확대축소 한다 (지도가 이동됨)
			scrollByDeltaRotated(p1.x - zoomFixXY.x, p1.y - zoomFixXY.y, false);
		} else if (isVisibleAreaClipped()) {
			// 기존 가용 영역 중심 좌표를 유지한채 확대/축소 한다
			setMapCenter(oldCenter.px, oldCenter.py, newZoomLevel);
		}

		eventDispatcher.notifyZoomLevelChange(newZoomLevel);

		return true;
	}

	protected void moveByPixels(int dx, int dy, boolean enableSmoothScroll) {

		// stop panning animation
		if (panAnimator != null) {
			// A running pan animation is stopped before scrolling, so the two do not fight over
			// the center.
			panAnimator.stopAnimation(false);
		}

		scrollMap(dx, dy, false, enableSmoothScroll);
	}

	protected void scrollByDeltaRotated(int dx, int dy, boolean smoothScroll) {
		if (panAnimator != null) {
			panAnimator.stopAnimation(false);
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

		if (mapModel.canZoomIn()) {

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

		if (mapModel.canZoomOut()) {

		}

		return zoomOutByOne();
	}

	/**
	 * A pan is blocked by panEnabled only when enableSmoothScroll is true. Programmatic scrolls
	 * that pass false always move the map.
	 */
	protected void scrollMap(int screenDeltaX, int screenDeltaY, boolean immediate, boolean enableSmoothScroll) {

		if (!panEnabled && enableSmoothScroll) {
			return;
		}

		// calculate offset changes
		NGPoint screenPt = new NGPoint(-screenDeltaX, -(-screenDeltaY));
		NGPoint utmkDelta = projection.unscalePoint(screenPt);
        NGPoint scrolled = mapModel.scrollBy(utmkDelta);

        // final pan offset
		int x = scrolled.px;
		int y = -scrolled.py;

		// update map center
		mapRefresher.refresh(immediate);

		// When immediate is true, the render is forced and the event dispatcher is not told
		// the map moved.
		if (!immediate) {
			eventDispatcher.defer();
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
		if (eventDispatcher.isLocationTracking()) {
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
			projection.setCenter(offset);
		}
	}

	protected boolean isPanAllowed() {
		if (!panEnabled) {
			return false;
		}

		if (eventDispatcher.isLocationTracking()) {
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
		mapRefresher.refresh(true);
		// Rendering is forced before the event dispatcher hears of the center change.
		eventDispatcher.notifyCenterChange();
	}

	protected void onPanEnded() {
		mapModel.acquireUpdateLock();

		eventDispatcher.defer();
	}

	protected void reloadLazy(boolean isUITask) {
		// Load priority is reset only when no animation is running.
		if (!isAnimationSatate()) {
			mapModel.removeDistantTiles();
		}

		if (mapModel.releaseUpdateLock(isUITask)) {
			invalidateMap();
		}

		// The event dispatcher is told the map settled after every lazy reload.
		eventDispatcher.resume();
	}

	protected void redrawIfIdle() {
		if (isAnimationSatate()) {
			return;
		}
		if (mapRefresher.hasPendingTiles()) {
			mapRefresher.refresh(true);
		}
	}

	protected void resetTouch() {
		// -1 marks "not touching" for isTouching.
		touchDownPoint.px = -1;
		touchDownPoint.py = -1;

		touchLastPoint.px = -1;
		touchLastPoint.py = -1;

		lastTouchEvent = null;
	}

	private void setTouchPoint(int px, int py) {
		touchLastPoint.px = px;
		touchLastPoint.py = py;
	}

	protected boolean isTouching() {
		// Touching is taken to mean touchPoint.px > 0. resetTouch stores -1, and a touch exactly
		// at x 0 also reads as not touching.
		return (touchLastPoint.px > 0);
	}
}
