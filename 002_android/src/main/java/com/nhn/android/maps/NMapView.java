/*
 * Implements a map view container that draws tile layers, animation frames and overlays, routes
 * touch, key and trackball input, and places child views either at geographic points or at fixed
 * screen positions. Its collaborators are built together in initComponents and share one tile
 * engine, projection, controller and state dispatcher, so that method must run before the view
 * draws, lays out or takes input. Touch input goes to the zoom controls, then overlays, then
 * either a direct move-to-pan path or the gesture handler, with the controller and dispatcher told
 * of touch-up last. Each draw renders tiles, zoom frames, overlays and the pan animation,
 * optionally into an offscreen bitmap and under a rotation, and keeps invalidating while any layer
 * reports a change. Layout places children by gravity and counts those anchored to map points, and
 * onDraw re-places those anchored children every frame so they follow the map.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.opt.MapCopyrightOverlay;
import com.nhn.android.maps.opt.MapGestureHandler;
import com.nhn.android.maps.opt.MapPanController;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.MapRotator;
import com.nhn.android.maps.opt.MapStateDispatcher;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.MapTileType;
import com.nhn.android.maps.opt.MapZoomController;
import com.nhn.android.maps.opt.OverlayList;
import com.nhn.android.maps.opt.TileRenderer;
import com.nhn.android.maps.opt.TouchClickDetector;
import com.nhn.android.maps.opt.ZoomAnimation;

import java.util.List;

public class NMapView extends ViewGroup
{

    /**
     * When true, onTouchEvent turns plain move events into pans through the controller before the
     * gesture handler sees them; setPanWithTouchMoveEvent changes it.
     */
    private boolean panWithTouchMove = true;

    /**
     * Set once a direct move-to-pan run has begun; cleared on ACTION_DOWN and after the run's
     * closing event, so each gesture starts fresh.
     */
    private boolean touchMoveHandled = false;

    public static final int ANIMATION_TYPE_ZOOM = 1;

    public static final int ANIMATION_TYPE_PAN = 2;

    public static final int ANIMATION_STATE_STARTED = 1;

    public static final int ANIMATION_STATE_FINISHED = 2;

    public static final int VIEW_MODE_VECTOR = 0;

    public static final int VIEW_MODE_SATELLITE = 1;

    public static final int VIEW_MODE_HYBRID = 2;

    public static final int VIEW_MODE_TRAFFIC = 3;

    public static final int VIEW_MODE_PANORAMA = 4;

    public static final int VIEW_MODE_BICYCLE = 5;

    public static final int VIEW_MODE_MAX = MapTileType.tileTypeCount;

    /**
     * The single tile engine handed to the renderer, projection, dispatcher and controller in
     * initComponents, so all of them work on the same tiles.
     */
    private MapTileController mapEngine;

    private String appName = null;

    private String apiKey = null;

    /**
     * Cached after the first successful load; later calls to setBlankTileImage or
     * loadBlankTileImage reuse it instead of loading again.
     */
    private Bitmap blankTileImage = null;

    /**
     * Reused by every onDraw to receive the canvas clip, so no Rect is allocated per frame.
     */
    private final Rect clipBoundsRect = new Rect();

    private MapPanController animationController;

    private ZoomAnimation zoomAnimator;

    private NMapController mapController;

    private TileRenderer mapRenderer;

    private MapStateDispatcher eventDispatcher;

    private MapZoomController zoomControlsManager;

    private TouchClickDetector trackballHandler;

    private MapGestureHandler touchHandler;

    private NMapProjection mapProjection;

    private MapCopyrightOverlay logoManager;

    /**
     * Records whether the built-in zoom controls are enabled; displayZoomControls does nothing
     * while it is false.
     */
    private boolean builtInZoomControls;

    /**
     * Gates the logo button, executeNaverMap and the bottom shift applied to children during
     * layout.
     */
    private boolean builtInAppControl = false;

    /**
     * Number of MODE_MAP children found by the last layoutChildrenWithGravity pass; onDraw
     * re-places anchored children only while it is above zero.
     */
    private int mapAnchoredChildCount;

    /**
     * Gates every rotation helper below: with it off, the point-mapping methods leave their
     * arguments unchanged and getRoateAngle reports 0.
     */
    private boolean autoRotateEnabled = false;

    private MapRotator rotationManager;

    /**
     * Kept only while overlays have a visible path; offscreenCanvas wraps it and both are dropped
     * together when it is no longer needed.
     */
    private Bitmap offscreenBitmap = null;

    private Canvas offscreenCanvas = null;

    /**
     * Null until initComponents runs, yet touch, key, trackball and draw code all dereference it.
     */
    private OverlayList overlayManager = null;

    /**
     * This and the other listener setters forward to eventDispatcher, which exists only after
     * initComponents, so they must not be called earlier.
     */
    public void setOnMapViewDelegate(final OnMapViewDelegate delegate)
    {
        eventDispatcher.setDelegate(delegate);
    }

    public void setOnMapStateChangeListener(final OnMapStateChangeListener listener)
    {
        eventDispatcher.setStateListener(listener);
    }

    public void setOnMapStateChangeListener(final OnMapStateChangeSimpleListener listener)
    {
        eventDispatcher.setSimpleStateListener(listener);
    }

    public void setOnMapViewTouchEventListener(final OnMapViewTouchEventListener listener)
    {
        eventDispatcher.setTouchEventListener(listener);
    }

    /**
     * Returns true only when the point passes the projection's coarse bounds check and also lies
     * inside the fixed polygon below; points outside the bounds skip the polygon test and return
     * false.
     */
    public static boolean isValidLocation(final double longitude, final double latitude)
    {
        boolean result = false;

        if (MapProjection.isInGeoBounds(longitude, latitude))
        {
            final NGeoPoint targetPoint = new NGeoPoint(longitude, latitude);
            // The outline is closed: the last vertex repeats the first, so the first edge tested
            // (j at the last index, i at 0) has zero length and its latitudes never straddle the
            // target.
            final NGeoPoint[] polygon = new NGeoPoint[] { new NGeoPoint(124.560580, 31.988850), new NGeoPoint(124.31054, 38.60789),
                    new NGeoPoint(132.498700, 38.533060), new NGeoPoint(132.374840, 36.663250), new NGeoPoint(127.162460, 33.305210),
                    new NGeoPoint(127.032800, 32.022060), new NGeoPoint(124.560580, 31.988850) };

            final int polyCorners = polygon.length;
            int i = 0;
            int j = polygon.length - 1;

            // ray-casting point-in-polygon test against the service area outline
            for (i = 0; i < polyCorners; i++)
            {

                // The edge from polygon[j] to polygon[i] counts only if one end is strictly below
                // the target latitude and the other at or above it; this also guarantees the two
                // latitudes differ, so the division below never divides by zero.
                if ((((polygon[i].latitude < targetPoint.latitude) && (polygon[j].latitude >= targetPoint.latitude)) || ((polygon[j].latitude < targetPoint.latitude) && (polygon[i].latitude >= targetPoint.latitude))))
                {
                    // Longitude where the edge crosses the target latitude; a crossing west of the
                    // target flips result, and an odd number of flips means inside. Example: edge
                    // (0,0) to (2,4) with target (3,2) gives 0 + (2-0)/(4-0)*(2-0) = 1, which is
                    // less than 3, so result flips.
                    if (polygon[i].longitude + (targetPoint.latitude - polygon[i].latitude) / (polygon[j].latitude - polygon[i].latitude) * (polygon[j].longitude - polygon[i].longitude) < targetPoint.longitude)
                    {
                        result = !result;
                    }
                }
                // j trails i by one vertex, so each pass tests the edge ending at vertex i.
                j = i;
            }
        }

        return result;
    }

    public NMapView(final Context context)
    {
        super(context);
        initialize(context, null);
    }

    public NMapView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    public NMapView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * When hosted by NMapActivity the activity is handed this view to set up; otherwise
     * initComponents must still be invoked before the view draws, lays out or takes input, since
     * most fields stay null until then.
     */
    private void initialize(final Context context, final AttributeSet attrs)
    {
        overlayManager = null;
        // ViewGroup sets the will-not-draw flag by default, which would skip onDraw; clearing it
        // lets the map paint itself.
        setWillNotDraw(false);

        if (context instanceof NMapActivity)
        {
            ((NMapActivity) context).setupMapView(this);
        }
    }

    /**
     * Order matters: the renderer and projection must exist before the controller that takes them,
     * the controller before the pan and zoom animators read from it and before the rotator and
     * zoom controls built on it, and overlayManager before the gesture handler that receives it.
     */
    protected void initComponents(final MapTileController engine)
    {
        this.mapEngine = engine;

        mapRenderer = new TileRenderer(this);
        // The renderer both listens to the engine and reads tiles from it, so tile updates flow
        // from engine to renderer.
        mapEngine.setTileListener(mapRenderer);

        mapRenderer.setTileModel(mapEngine);

        mapProjection = new NMapProjection(mapEngine);
        mapRenderer.setProjection(mapProjection);

        eventDispatcher = new MapStateDispatcher(this, mapEngine);

        mapController = new NMapController(this, mapEngine, mapRenderer, mapProjection, eventDispatcher);
        animationController = mapController.getPanAnimator();
        zoomAnimator = mapController.getZoomAnimator();

        rotationManager = new MapRotator(this, mapController);

        zoomControlsManager = new MapZoomController(this, mapController);
        // The controller and the zoom controls reference each other; this back-link completes the
        // pair.
        mapController.setZoomController(zoomControlsManager);

        overlayManager = new OverlayList();

        touchHandler = new MapGestureHandler(this, mapController, eventDispatcher, overlayManager);
        // The trackball detector uses the zoom controls' handler, so zoomControlsManager must
        // already exist here.
        trackballHandler = new TouchClickDetector(zoomControlsManager.getHandler());

        logoManager = new MapCopyrightOverlay(this);
    }

    public TileRenderer getMapRenderer()
    {
        return mapRenderer;
    }

    public MapZoomController getZoomControlsManager()
    {
        return zoomControlsManager;
    }

    public MapGestureHandler getTouchHandler()
    {
        return touchHandler;
    }

    public MapStateDispatcher getEventDispatcher()
    {
        return eventDispatcher;
    }

    protected MapCopyrightOverlay getLogoManager()
    {
        return logoManager;
    }

    public void handleMapInitialized(final NMapError error)
    {
        eventDispatcher.notifyMapInitError(error);
    }

    public void setApiKey(final String key)
    {
        apiKey = key;
    }

    protected String getApiKey()
    {
        return apiKey;
    }

    public void setAppName(final String name)
    {
        appName = name;
    }

    protected String getAppName()
    {
        return appName;
    }

    /**
     * The resource is decoded only while nothing is cached; once cached, a different resid is
     * ignored and the cached bitmap is pushed to the renderer again. If decoding yields null, the
     * renderer is left unchanged.
     */
    public void setBlankTileImage(final int resid)
    {
        if (null == blankTileImage)
        {
            Context context = getContext();
            Resources resources = context.getResources();
            blankTileImage = BitmapFactory.decodeResource(resources, resid);
        }

        if (null != blankTileImage)
        {
            mapRenderer.setBlankTile(blankTileImage);
        }
    }

    /**
     * Same caching as setBlankTileImage but loading from the logo manager; whichever of the two
     * loads first supplies the image for both.
     */
    protected void loadBlankTileImage()
    {
        if (null == blankTileImage)
        {
            blankTileImage = logoManager.loadBlankBitmap();
        }

        if (null != blankTileImage)
        {
            mapRenderer.setBlankTile(blankTileImage);
        }
    }

    /**
     * The colour goes to the zoom animator, not to the View background.
     */
    public void setBackgroundColor(final int color)
    {
        zoomAnimator.setBackgroundColor(color);
    }

    /**
     * Returns false and changes nothing when the projection rejects the factor. On acceptance the
     * blank tile is rescaled, running animations are cancelled, the projection is re-fitted to the
     * current width and height, the controller and overlays are told, and tiles reload, in that
     * order so the reload uses the new geometry.
     */
    public boolean setScalingFactor(final float scale)
    {
        boolean result = false;

        result = mapProjection.setScalingFactor(scale);

        if (result)
        {
            mapRenderer.replaceBlankTile(blankTileImage, scale);
            mapController.cancelAnimation();
            mapProjection.setViewSize(getWidth(), getHeight());
            mapController.onViewChanged();
            overlayManager.onSizeChanged(getWidth(), getHeight());
            mapController.reload();
        }

        return result;
    }

    /**
     * Returns false without touching anything unless NMapController.featureEnabled is set. HD mode
     * is applied before rescaling so the reload inside setScalingFactor already sees it.
     */
    public boolean setScalingFactor(final float scale, final boolean hdMap)
    {
        if (!NMapController.featureEnabled)
        {
            return false;
        }

        boolean result = false;
        boolean prevFlag = mapProjection.isMapHD();

        mapProjection.applyHDMode(hdMap);

        result = setScalingFactor(scale);
        // When the factor was not accepted but the HD flag changed on an already scaled
        // projection, tiles are still reloaded to match the new mode.
        if (!result && mapProjection.isProjectionScaled() && prevFlag != mapProjection.isMapHD())
        {
            mapController.reload();
        }

        return result;
    }

    /**
     * Stored by the controller; while rotation is off, onDraw paints nothing when the canvas clip
     * misses these bounds.
     */
    public void setClipBounds(final int left, final int top, final int right, final int bottom)
    {
        mapController.setClipBounds(left, top, right, bottom);
    }

    public Rect getClipBounds()
    {
        return mapController.getClipBounds();
    }

    public void setLogoImageOffset(final int deltaX, final int deltaY)
    {
        logoManager.setLogoPosition(deltaX, deltaY);
    }

    protected void recycleLogoImage()
    {
        logoManager.loadImages();
    }

    public NMapController getMapController()
    {
        return mapController;
    }

    public NMapProjection getMapProjection()
    {
        return mapProjection;
    }

    public final List<NMapOverlay> getOverlays()
    {
        return overlayManager.getOverlays();
    }

    /**
     * The parent check keeps a second call from adding the same child twice, which Android rejects
     * with IllegalStateException. Enabling attaches the controls but calls
     * showZoomControls(false), so they start hidden until displayZoomControls(true).
     */
    public void setBuiltInZoomControls(final boolean enabled, final NMapView.LayoutParams params)
    {
        View controls = zoomControlsManager.getZoomControls(params);

        if (enabled)
        {
            if (controls.getParent() == null)
            {
                addView(controls);
            }

            zoomControlsManager.showZoomControls(false);
        }
        else if (controls.getParent() != null)
        {
            removeView(controls);
        }

        builtInZoomControls = enabled;
    }

    /**
     * Takes effect only after setBuiltInZoomControls(true, ...); passes null params and
     * re-attaches the controls if they were removed from this view meanwhile.
     */
    public void displayZoomControls(final boolean visible)
    {
        if (builtInZoomControls)
        {
            View controls = zoomControlsManager.getZoomControls(null);

            if (controls.getParent() == null)
            {
                addView(controls);
            }

            zoomControlsManager.showZoomControls(visible);
        }
    }

    public void setBuiltInAppControl(final boolean enabled)
    {
        builtInAppControl = enabled;
    }

    /**
     * Attaches the logo button at most once, and only while built-in app control is on; a later
     * setBuiltInAppControl(false) does not remove it.
     */
    protected void addAppControl()
    {
        if (builtInAppControl)
        {
            View logoButton = logoManager.getButton();

            if (logoButton.getParent() == null)
            {
                addView(logoButton);
            }
        }
    }

    /**
     * Does nothing unless built-in app control is enabled.
     */
    public void executeNaverMap()
    {
        if (builtInAppControl)
        {
            logoManager.openNaverMap();
        }
    }

    /**
     * Paired with onPauseMap, so the traffic listener is registered only between resume and pause.
     */
    protected void onResumeMap()
    {
        mapController.registerTrafficListener();
    }

    protected void onPauseMap()
    {
        mapController.unregisterTrafficListener();
    }

    public void setPanWithTouchMoveEvent(final boolean panWithTouchMove)
    {
        this.panWithTouchMove = panWithTouchMove;
    }

    public boolean getPanWithTouchMoveEvent()
    {
        return panWithTouchMove;
    }

    /**
     * Returns without change when the state already matches or while rotationManager.isClockwise()
     * reports true.
     */
    public void setAutoRotateEnabled(final boolean enabled, final boolean animate)
    {
        if (autoRotateEnabled == enabled)
        {
            return;
        }

        if (rotationManager.isClockwise())
        {
            return;
        }

        // Turning off with animation starts a rotation back to 0 and leaves the flag on until it
        // ends. Every other case sets the flag and snaps the angle to 0.
        if (!enabled && animate)
        {
            rotationManager.startRotation(0.0f, true);
        }
        else
        {
            autoRotateEnabled = enabled;
            rotationManager.setRotation(0.0f);
        }
    }

    /**
     * Clears the flag without touching rotationManager, so getRoateAngle reads 0 and the mapping
     * helpers stop converting; the parent is then asked for a new layout pass.
     */
    public void resetRotationAndLayout()
    {
        autoRotateEnabled = false;

        ViewParent superView = getParent();

        if ((superView != null) && (superView instanceof View))
        {
            ((View) superView).requestLayout();
        }
    }

    public boolean isAutoRotateEnabled()
    {
        return autoRotateEnabled;
    }

    /**
     * Ignored while rotation is off or while the controller reports that the map is busy.
     */
    public void setRotateAngle(final float degree)
    {
        if (autoRotateEnabled)
        {
            if (mapController.isMapBusy())
            {
                return;
            }

            rotationManager.setRotation(degree);
        }
    }

    /**
     * Reports 0 whenever rotation is off, whatever angle the rotator still holds.
     */
    public float getRoateAngle()
    {
        if (autoRotateEnabled)
        {
            return rotationManager.getRotation();
        }

        return 0.0f;
    }

    /**
     * The mapping helpers below convert their arguments in place through the rotator and are
     * no-ops with rotation off, so callers can call them unconditionally; the additive flag is
     * passed through unchanged.
     */
    public void mapPoints(final float[] points)
    {
        if (autoRotateEnabled)
        {
            rotationManager.rotatePoints(points);
        }
    }

    public void mapPoint(final Point point)
    {
        if (autoRotateEnabled)
        {
            rotationManager.rotatePoint(point);
        }
    }

    public void mapPointFromScreen(final Point point)
    {
        if (autoRotateEnabled)
        {
            rotationManager.unrotatePoint(point);
        }
    }

    public void mapDeltaFromScreen(final NGPoint increment, final boolean additive)
    {
        if (autoRotateEnabled)
        {
            rotationManager.unrotateGeoPoint(increment, additive);
        }
    }

    public void mapDeltaFromScreen(final int[] increment, final boolean additive)
    {
        if (autoRotateEnabled)
        {
            rotationManager.unrotateInts(increment, additive);
        }
    }

    public void mapPointToScreen(final Point point)
    {
        if (autoRotateEnabled)
        {
            rotationManager.forwardCenterPoint(point);
        }
    }

    /**
     * Called from onTouchEvent before overlays see the event, so overlays receive the event after
     * the rotator has processed it.
     */
    private void handleRotationTouch(final MotionEvent ev)
    {
        if (autoRotateEnabled)
        {
            rotationManager.rotateEvent(ev);
        }
    }

    /**
     * The gesture handler gets first claim on scroll computation; the default runs only when it
     * returns false.
     */
    @Override
    public void computeScroll()
    {
        if (touchHandler.computeScroll())
        {
            return;
        }

        super.computeScroll();
    }

    /**
     * Uses integer halves, so for a 481-pixel-wide view only x = 240 matches.
     */
    public boolean isViewCenter(final int x, final int y)
    {
        return ((x == getWidth() / 2) && (y == getHeight() / 2));
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {

        // With rotation on, the clip test is skipped and painting always proceeds.
        if (!autoRotateEnabled)
        {
            canvas.getClipBounds(clipBoundsRect);

            if (!Rect.intersects(mapController.getClipBounds(), clipBoundsRect))
            {
                return;
            }
        }

        mapController.checkTrafficVersion();

        boolean drawn = false;

        // Offscreen path: the map is painted into the cached bitmap, then copied at the origin;
        // when no bitmap is available the same content is painted straight onto the view canvas.
        final Bitmap bitmap = getOffscreenBitmap(canvas);

        if (bitmap != null && offscreenCanvas != null)
        {
            drawMapContent(offscreenCanvas);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            drawn = true;
        }

        if (!drawn)
        {
            drawMapContent(canvas);
        }

        // Map-anchored children are re-placed on every frame so they follow the current
        // projection.
        if (mapAnchoredChildCount > 0)
        {
            layoutOverlayViews();
        }
    }

    /**
     * Returns null, forcing direct drawing, when MultiTouchHelper says the canvas cannot be used
     * or when overlays have no visible path; the second case also frees the cached bitmap.
     * Otherwise the bitmap is reused while the canvas size matches and reallocated on any size
     * change.
     */
    private Bitmap getOffscreenBitmap(final Canvas canvas)
    {
        if (!MultiTouchHelper.getInstance().canUseHardwareCanvas(canvas))
        {
            return null;
        }

        if (!overlayManager.hasVisiblePath())
        {
            if (offscreenBitmap != null)
            {
                offscreenBitmap.recycle();
                offscreenBitmap = null;
            }

            offscreenCanvas = null;
            return null;
        }

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        if ((offscreenBitmap == null) || (offscreenBitmap.getWidth() != width) || (offscreenBitmap.getHeight() != height))
        {
            if (offscreenBitmap != null)
            {
                offscreenBitmap.recycle();
                // a failed allocation below must not hand back the recycled buffer
                offscreenBitmap = null;
            }

            Bitmap.Config config = MapTile.defaultConfig;

            // Rotation forces RGB_565, which takes 2 bytes per pixel; a 1080 by 1920 canvas then
            // needs 4,147,200 bytes.
            if (isAutoRotateEnabled())
            {
                config = Bitmap.Config.RGB_565;
            }

            try
            {
                offscreenBitmap = Bitmap.createBitmap(width, height, config);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();

                // retry with a smaller pixel format
                if (config != Bitmap.Config.RGB_565)
                {
                    config = Bitmap.Config.RGB_565;
                    try
                    {
                        offscreenBitmap = Bitmap.createBitmap(width, height, config);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                // Any other failure leaves offscreenBitmap null, so onDraw falls back to direct
                // drawing.
                e.printStackTrace();
            }

            // A new canvas is made only for a newly allocated bitmap; a reused bitmap keeps its
            // existing canvas.
            if (offscreenBitmap != null)
            {
                offscreenCanvas = new Canvas(offscreenBitmap);
            }
        }

        return offscreenBitmap;
    }

    /**
     * Rotation wraps only the layers: the rotator draws first and reports whether its animation is
     * still running, the canvas matrix is saved and rotated for the layers, then restored so the
     * logo is drawn upright on top.
     */
    private void drawMapContent(final Canvas canvas)
    {
        final long drawingTime = getDrawingTime();
        boolean layerDrawn = false;
        boolean rotationAnimating = false;

        if (autoRotateEnabled)
        {
            rotationAnimating = rotationManager.draw(canvas, this, drawingTime);

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            rotationManager.applyCanvasRotation(canvas);
        }

        layerDrawn = drawLayers(canvas, drawingTime);

        if (autoRotateEnabled)
        {
            canvas.restore();

            // drawLayers already invalidates when a layer changed; this extra request keeps a
            // rotation animation going on frames where nothing else did.
            if (rotationAnimating && !layerDrawn)
            {
                invalidate();
            }
        }

        logoManager.draw(canvas);
    }

    /**
     * Draw order is tiles, then the zoom animation frame, then overlays, then the pan animation
     * advance. Using |= calls every step even after one reports a change, and any change schedules
     * another frame, so animations continue until every step reports false.
     */
    private boolean drawLayers(final Canvas canvas, final long time)
    {
        boolean modified = false;
        boolean drawBackground = true;

        if (zoomAnimator != null)
        {
            // Tiles are rendered only when zoomAnimator says to draw tiles for this time, or when
            // there is no zoomAnimator at all.
            drawBackground = zoomAnimator.shouldDrawTiles(time);
        }

        if (drawBackground)
        {
            mapRenderer.draw(canvas);
        }

        if (zoomAnimator != null)
        {
            modified |= zoomAnimator.drawFrame(canvas, this, time);
        }

        modified |= overlayManager.drawOverlays(canvas, this, time);

        if (animationController != null)
        {
            modified |= animationController.advanceAnimation(time);
        }

        if (modified)
        {
            invalidate();
        }

        return modified;
    }

    /**
     * The controller and renderer are reset only when the projection does not already hold this
     * size; overlays are told on every call.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        if (!mapProjection.getScreenSize().isSameSize(w, h))
        {
            mapController.setViewSize(w, h);

            mapRenderer.onTileUpdated(w, h);
        }

        overlayManager.onSizeChanged(w, h);
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus)
    {
        // A key released while this view lacks focus sends no key-up here, so the pan controller's
        // key state is reset on losing window or view focus.
        if (!hasWindowFocus && null != animationController)
        {
            animationController.resetKeyState();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onFocusChanged(final boolean hasFocus, final int direction, final Rect previouslyFocusedRect)
    {
        if (!hasFocus && null != animationController)
        {
            animationController.resetKeyState();
        }

        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev)
    {

        // A disabled or non-clickable view declines the whole event stream.
        if (!isEnabled() || !isClickable())
        {
            return false;
        }

        if (zoomControlsManager.onTouchEvent(ev))
        {
            return true;
        }

        if (autoRotateEnabled)
        {
            handleRotationTouch(ev);
        }

        if (overlayManager.onTouchEvent(ev, this))
        {
            return true;
        }

        // Direct pan path: a move with no stored touch position starts a pan as if it were a down,
        // later moves pan while touchMoveHandled holds, and up or cancel ends it. The event that
        // closes a run is consumed here and never reaches the gesture handler.
        if (panWithTouchMove)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchMoveHandled = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchMoveHandled)
                    {
                        mapController.onTouchUp(ev);
                        eventDispatcher.notifyTouchUp(ev);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (touchMoveHandled)
                    {
                        mapController.onTouchUp(ev);
                        eventDispatcher.notifyTouchUp(ev);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With no stored touch position, the move is promoted to a touch-down for both
                    // the controller and the listeners.
                    if (!mapController.hasTouchPosition())
                    {
                        touchMoveHandled = true;
                        mapController.onTouchDown(ev);
                        eventDispatcher.notifyTouchDown(ev);

                        return true;
                    }
                    else if (touchMoveHandled)
                    {
                        mapController.onTouchMove(ev);

                        return true;
                    }
                    break;
            }

            // Reached with the flag set after the closing up or cancel of a direct pan run; the
            // flag is cleared and the event consumed.
            if (touchMoveHandled)
            {
                touchMoveHandled = false;
                return true;
            }
        }

        // Gesture handler path: the controller and listeners still get touch-up for up and cancel,
        // and every event reaching here returns true so the stream keeps arriving.
        touchHandler.onTouchEvent(ev);

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_UP:
                mapController.onTouchUp(ev);
                eventDispatcher.notifyTouchUp(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                mapController.onTouchUp(ev);
                eventDispatcher.notifyTouchUp(ev);
                break;
        }


        return true;
    }

    /**
     * Overlays get the key first, then the controller; only unclaimed keys reach the default
     * handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if (overlayManager.onKeyDown(keyCode, event, this))
        {
            return true;
        }

        if (mapController.onKeyDown(this, keyCode, event))
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same order as onKeyDown: overlays, then controller, then the default.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        if (overlayManager.onKeyUp(keyCode, event, this))
        {
            return true;
        }

        if (mapController.onKeyUp(this, keyCode, event))
        {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Overlays claim the event first. A roll scrolls the map and a tap is sent to overlays as a
     * tap at the view centre. The method returns false even after handling.
     */
    public boolean onTrackballEvent(final MotionEvent ev)
    {
        if (overlayManager.onTrackballEvent(ev, this))
        {
            return true;
        }

        trackballHandler.onTouchEvent(ev);

        if (trackballHandler.isMoved())
        {
            // Offsets are scaled by 40, so getX() of 0.25 scrolls 10 pixels; the int cast
            // truncates toward zero, so an offset smaller than 0.025 in magnitude scrolls nothing.
            animationController.scrollIfIdle((int) (ev.getX() * 40), (int) (ev.getY() * 40));
        }
        else if (trackballHandler.isSingleTap())
        {
            overlayManager.onTap(getWidth() / 2, getHeight() / 2, this);
        }

        return false;
    }

    /**
     * Children declared in XML get NMapView.LayoutParams built from their attributes.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrsInput)
    {
        AttributeSet attrs = attrsInput;
        return new NMapView.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p)
    {
        // Rejecting other types makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams), which yields screen-anchored, centred params with
        // zero offsets.
        return (p instanceof NMapView.LayoutParams);
    }

    protected NMapView.LayoutParams createDefaultLayoutParams()
    {
        return new NMapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected NMapView.LayoutParams createLayoutParams(final ViewGroup.LayoutParams p)
    {
        return new NMapView.LayoutParams(p);
    }

    /**
     * Panning is stopped on every measure pass.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        measureWithDisplayFallback(widthMeasureSpec, heightMeasureSpec);
        mapController.stopPanning();
    }

    /**
     * Logo overlays are laid out first, then every child by its params.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        logoManager.layoutOverlays();
        layoutChildrenWithGravity(changed, l, t, r, b);
    }

    /**
     * Uses this view's previous measured size as the default, which is 0 before the first pass,
     * and a zero side falls back to the display size. resolveSize then applies the spec: EXACTLY
     * 500 gives 500, AT_MOST 800 against a 1080 default gives 800, UNSPECIFIED keeps the default.
     */
    private void measureWithDisplayFallback(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int defaultWidth = super.getMeasuredWidth();
        int defaultHeight = super.getMeasuredHeight();

        // fall back to the display size when nothing has been measured yet
        if ((defaultWidth == 0) || (defaultHeight == 0))
        {
            final Context context = getContext();
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();

            if (defaultWidth == 0)
            {
                defaultWidth = display.getWidth();
            }

            if (defaultHeight == 0)
            {
                defaultHeight = display.getHeight();
            }

        }

        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
    }

    /**
     * Re-places only MODE_MAP children from their geographic point plus offset; MODE_VIEW children
     * keep the position from the last layout. Unlike the layout pass, the projected point is
     * mapped through the rotator when rotation is on.
     */
    private void layoutOverlayViews()
    {
        final int count = getChildCount();
        final Point pivot = new Point();

        final int parentWidth = super.getWidth();
        final int parentHeight = super.getHeight();
        final int contentFrameWidth = 0;
        final int contentFrameHeight = 0;

        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE)
            {
                continue;
            }

            final NMapView.LayoutParams attached = (NMapView.LayoutParams) child.getLayoutParams();

            final boolean coveredByFrame = (attached.mode == NMapView.LayoutParams.MODE_MAP);

            if (coveredByFrame)
            {
                mapProjection.toPixels(attached.point, pivot);

                if (isAutoRotateEnabled())
                {
                    mapPointToScreen(pivot);
                }

                // Offsets are added after projection and rotation, so they stay in plain screen
                // pixels.
                pivot.x += attached.px;
                pivot.y += attached.py;

                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                int childLeft = pivot.x;
                int childTop = pivot.y;
                final int pivotType = attached.gravity;

                // Same gravity rules as in layoutChildrenWithGravity, applied to the freshly
                // projected pivot.
                switch (pivotType & Gravity.HORIZONTAL_GRAVITY_MASK)
                {
                    case Gravity.CENTER_HORIZONTAL:
                        if (coveredByFrame)
                        {
                            childLeft -= childWidth / 2;
                        }
                        else
                        {
                            childLeft = (parentWidth - childWidth) / 2;
                        }
                        break;
                    case Gravity.RIGHT:
                        if (coveredByFrame)
                        {
                            childLeft -= childWidth - 1;
                        }
                        else
                        {
                            childLeft = parentWidth - 1 - childWidth;
                        }
                        break;
                }

                switch (pivotType & Gravity.VERTICAL_GRAVITY_MASK)
                {
                    case Gravity.CENTER_VERTICAL:
                        if (coveredByFrame)
                        {
                            childTop -= childHeight / 2;
                        }
                        else
                        {
                            childTop = (parentHeight - childHeight) / 2;
                        }
                        break;
                    case Gravity.BOTTOM:
                        if (coveredByFrame)
                        {
                            childTop -= childHeight - 1;
                        }
                        else
                        {
                            childTop = parentHeight - 1 - childHeight;
                        }
                        break;
                }

                if ((contentFrameWidth > 0) && (contentFrameHeight > 0))
                {

                    switch (pivotType & Gravity.HORIZONTAL_GRAVITY_MASK)
                    {
                        case Gravity.LEFT:
                            if (!coveredByFrame)
                            {
                                childLeft += (parentWidth - contentFrameWidth) / 2;
                            }
                            break;
                        case Gravity.RIGHT:
                            if (!coveredByFrame)
                            {
                                childLeft += (contentFrameWidth - parentWidth) / 2;
                            }
                            break;
                    }

                    switch (pivotType & Gravity.VERTICAL_GRAVITY_MASK)
                    {
                        case Gravity.TOP:
                            if (!coveredByFrame)
                            {
                                childTop += (parentHeight - contentFrameHeight) / 2;
                            }
                            break;
                        case Gravity.BOTTOM:
                            if (!coveredByFrame)
                            {
                                childTop += (contentFrameHeight - parentHeight) / 2;
                            }
                            break;
                    }
                }

                // Padding shifts every child, whether anchored to the map or to the screen.
                final int left = super.getPaddingLeft() + childLeft;
                final int top = super.getPaddingTop() + childTop;

                child.layout(left, top, left + childWidth, top + childHeight);
            }
        }
    }

    /**
     * With rotation on and a View parent, the parent's size is taken as the visible content frame,
     * centred inside this larger view, and children are shifted to stay within it.
     */
    private void layoutChildrenWithGravity(final boolean resized, final int l, final int t, final int r, final int b)
    {
        final int count = getChildCount();

        // Recounted on each pass, so onDraw stops re-placing once no anchored child remains.
        mapAnchoredChildCount = 0;

        final Point pivot = new Point();

        final int parentWidth = super.getWidth();
        final int parentHeight = super.getHeight();
        int contentFrameWidth = 0;
        int contentFrameHeight = 0;

        if (isAutoRotateEnabled())
        {
            final ViewParent superView = getParent();

            if ((superView != null) && (superView instanceof View))
            {
                contentFrameWidth = ((View) superView).getWidth();
                contentFrameHeight = ((View) superView).getHeight();

                // Only on a real layout change is the rotation reapplied and the controller given
                // the frame's offset and size. Example: a 1000 by 1000 view inside a 600 by 800
                // parent yields offset (200, 100) and a 600 by 800 frame.
                if (resized)
                {
                    rotationManager.reapplyRotation();
                    mapController.updateViewFrame((parentWidth - contentFrameWidth) / 2, (parentHeight - contentFrameHeight) / 2, contentFrameWidth, contentFrameHeight);
                }
            }
        }

        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE)
            {
                continue;
            }

            final NMapView.LayoutParams attached = (NMapView.LayoutParams) child.getLayoutParams();

            final boolean coveredByFrame = (attached.mode == NMapView.LayoutParams.MODE_MAP);

            if (coveredByFrame)
            {
                mapAnchoredChildCount++;

                mapProjection.toPixels(attached.point, pivot);

                pivot.x += attached.px;
                pivot.y += attached.py;
            }
            else
            {
                // Screen-anchored children use their offsets directly as the pivot.
                pivot.x = attached.px;
                pivot.y = attached.py;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            int childLeft = pivot.x;
            int childTop = pivot.y;
            final int pivotType = attached.gravity;

            // For MODE_MAP, gravity picks which part of the child sits on the pivot: centre puts
            // the middle there, RIGHT the right edge, BOTTOM the bottom edge, LEFT and TOP the
            // top-left corner; pivot x 200 with width 100 and RIGHT spans 101 to 200. For
            // MODE_VIEW, CENTER and RIGHT ignore dx: RIGHT gives 480 - 1 - 100 = 379 in a 480-wide
            // view.
            switch (pivotType & Gravity.HORIZONTAL_GRAVITY_MASK)
            {
                case Gravity.CENTER_HORIZONTAL:
                    if (coveredByFrame)
                    {
                        childLeft -= childWidth / 2;
                    }
                    else
                    {
                        childLeft = (parentWidth - childWidth) / 2;
                    }
                    break;
                case Gravity.RIGHT:
                    if (coveredByFrame)
                    {
                        childLeft -= childWidth - 1;
                    }
                    else
                    {
                        childLeft = parentWidth - 1 - childWidth;
                    }
                    break;
            }

            switch (pivotType & Gravity.VERTICAL_GRAVITY_MASK)
            {
                case Gravity.CENTER_VERTICAL:
                    if (coveredByFrame)
                    {
                        childTop -= childHeight / 2;
                    }
                    else
                    {
                        childTop = (parentHeight - childHeight) / 2;
                    }
                    break;
                case Gravity.BOTTOM:
                    if (coveredByFrame)
                    {
                        childTop -= childHeight - 1;
                    }
                    else
                    {
                        childTop = parentHeight - 1 - childHeight;
                    }
                    break;
            }

            // With a content frame, left- and top-aligned screen children move in by half the size
            // difference and right- and bottom-aligned ones move back by it, so they meet the
            // frame edges; centred children need nothing since frame and view share a centre.
            // Example: view 1000 wide, frame 600 gives +200 for LEFT and -200 for RIGHT.
            if ((contentFrameWidth > 0) && (contentFrameHeight > 0))
            {

                switch (pivotType & Gravity.HORIZONTAL_GRAVITY_MASK)
                {
                    case Gravity.LEFT:
                        if (!coveredByFrame)
                        {
                            childLeft += (parentWidth - contentFrameWidth) / 2;
                        }
                        break;
                    case Gravity.RIGHT:
                        if (!coveredByFrame)
                        {
                            childLeft += (contentFrameWidth - parentWidth) / 2;
                        }
                        break;
                }

                switch (pivotType & Gravity.VERTICAL_GRAVITY_MASK)
                {
                    case Gravity.TOP:
                        if (!coveredByFrame)
                        {
                            childTop += (parentHeight - contentFrameHeight) / 2;
                        }
                        break;
                    case Gravity.BOTTOM:
                        if (!coveredByFrame)
                        {
                            childTop += (contentFrameHeight - parentHeight) / 2;
                        }
                        break;
                }

                // shift bottom-aligned children above the app control
                if (builtInAppControl && logoManager.isDefaultPosition(childTop, pivotType))
                {
                    // The frame-offset term keeps the shifted child on the visible frame's bottom,
                    // matching the BOTTOM adjustment above.
                    childTop = parentHeight - 1 - childHeight + logoManager.computeOffset(contentFrameWidth, contentFrameHeight, childWidth, childHeight) + (contentFrameHeight - parentHeight) / 2;
                }

            }
            else if (builtInAppControl && logoManager.isDefaultPosition(childTop, pivotType))
            {
                // Without a content frame, the offset is computed against the whole view.
                childTop = parentHeight - 1 - childHeight + logoManager.computeOffset(parentWidth, parentHeight, childWidth, childHeight);
            }

            final int left = super.getPaddingLeft() + childLeft;
            final int top = super.getPaddingTop() + childTop;

            child.layout(left, top, left + childWidth, top + childHeight);
        }

    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return createDefaultLayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p)
    {
        return createLayoutParams(p);
    }

    public static interface OnMapViewDelegate
    {
        boolean isLocationTracking();
    }

    public static interface OnMapStateChangeListener
    {
        public void onMapInitHandler(final NMapView mapView, final NMapError errorInfo);

        public void onMapCenterChange(final NMapView mapView, final NGeoPoint center);

		public void onMapCenterChangeFine(final NMapView mapView);

        public void onZoomLevelChange(final NMapView mapView, final int level);

        public void onAnimationStateChange(final NMapView mapView, final int state, final int animeType);
    }

    public static interface OnMapStateChangeSimpleListener
    {
        public void didChangeMapLevel(final NMapView mapView);

        public void didChangeMapCenter(final NMapView mapView);

        public void didChangeZoomLevelConstraint(final NMapView mapView);

        public void didFinishAnimation(final NMapView mapView);
    }

    public static interface OnMapViewTouchEventListener
    {
        public void onLongPress(final NMapView mapView, final MotionEvent ev);

        public void onLongPressCanceled(final NMapView mapView);

        public void onTouchDown(final NMapView mapView, final MotionEvent ev);

        public void onTouchUp(final NMapView mapView, final MotionEvent ev);

        public void onScroll(final NMapView mapView, final MotionEvent e1, final MotionEvent e2);

        public void onSingleTapUp(final NMapView mapView, final MotionEvent e);

    }


    /**
     * MODE_MAP pins a child to a geographic point plus a pixel offset and MODE_VIEW places it at a
     * screen offset; gravity chooses which part of the child sits at that pivot.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public static final int MODE_MAP = 0;

        public static final int MODE_VIEW = 1;

        public static final int LEFT = Gravity.LEFT;

        public static final int RIGHT = Gravity.RIGHT;

        public static final int TOP = Gravity.TOP;

        public static final int BOTTOM = Gravity.BOTTOM;

        public static final int CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;

        public static final int CENTER_VERTICAL = Gravity.CENTER_VERTICAL;

        public static final int CENTER = Gravity.CENTER;

        public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;

        public static final int TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public static final int BOTTOM_RIGHT = Gravity.BOTTOM | Gravity.RIGHT;

        /**
         * MODE_MAP or MODE_VIEW; 0, the int default, is MODE_MAP.
         */
        public int mode;

        /**
         * Read only for MODE_MAP children, where it is projected to pixels on each layout and on
         * each draw.
         */
        public NGeoPoint point;

        /**
         * Pixel offsets: added to the projected point in MODE_MAP, used as the pivot itself in
         * MODE_VIEW.
         */
        public int px, py;

        public int gravity;

        public LayoutParams(final int width, final int height, final NGeoPoint point, final int gravity)
        {
            this(width, height, point, 0, 0, gravity);
        }

        public LayoutParams(final int width, final int height, final NGeoPoint point, final int dx, final int dy, final int gravity)
        {
            super(width, height);
            mode = MODE_MAP;

            this.point = point;
            px = dx;
            py = dy;
            this.gravity = gravity;
        }

        public LayoutParams(final int width, final int height, final int dx, final int dy, final int gravity)
        {
            super(width, height);
            mode = MODE_VIEW;

            this.px = dx;
            this.py = dy;
            this.gravity = gravity;
        }

        /**
         * Screen-anchored at offset 0,0 and centred.
         */
        public LayoutParams(final int width, final int height)
        {
            this(width, height, 0, 0, Gravity.CENTER);
        }

        public LayoutParams(final int width, final int height, final int gravity)
        {
            this(width, height, 0, 0, gravity);
        }

        /**
         * Copying from a plain ViewGroup.LayoutParams keeps only width and height and makes the
         * child screen-anchored and centred.
         */
        public LayoutParams(final android.view.ViewGroup.LayoutParams source)
        {
            super(source);
            mode = MODE_VIEW;

            px = 0;
            py = 0;
            gravity = Gravity.CENTER;
        }

        /**
         * Only width and height come from XML; mode, point, offsets and gravity stay at Java
         * defaults, so mode reads as MODE_MAP and point is null.
         */
        public LayoutParams(final Context c, final AttributeSet attrs)
        {
            super(c, attrs);
        }
    }
}
