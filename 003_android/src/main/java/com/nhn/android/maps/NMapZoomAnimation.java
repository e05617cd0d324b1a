/*
 * Animates zoom by capturing the current map and snapshot-enabled overlays into a bitmap, then
 * drawing that bitmap through an animated scale matrix while the controller already holds the new
 * zoom level. startZoom and startScaleAnimation capture a snapshot if none exists, record the
 * anchor in screen and geographic terms, and start a 250 ms linear ScaleAnimation. Each drawFrame
 * applies the current transform and passes it to the projection through setTransform. When the
 * scale ends, the zoom state is updated and a 100 ms fade-out is added; when that ends, the
 * snapshot is released, projection matrices are reset, listeners are told the animation finished
 * and the renderer refreshes. A non-null snapshot marks an animation in progress.
 */
package com.nhn.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.TileRenderer;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.maplib.NGeoPoint;

public class NMapZoomAnimation {

    /**
     * points holds the anchor mapped into snapshot-bitmap coordinates, and zoomLevel is the level
     * at capture time. valid records whether the renderer's renderTile accepted the bitmap.
     */
    static class Snapshot {
        public Bitmap bitmap;
        public NGeoPoint geoPoint;
        public Point point;
        public int zoomLevel;
        public final float points[];
        public float scale;
        public boolean valid;

        private Snapshot() {
            points = new float[2];
            scale = 1.0F;
        }

        /**
         * A valid bitmap is left unrecycled because the renderer accepted it; consumeSnapshot
         * clears valid so that a later recycle frees it.
         */
        public void recycle() {
            if(bitmap != null) {
                if(!valid) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        }

    }

    private final NMapView mapView;
    private final TileRenderer tileRenderer;
    private final NMapController mapController;
    private final MapTileController tileSet;
    private final NMapProjection projection;

    /**
     * Holds the combined transform of animationSet; it is read for drawing, for pivot mapping and
     * for the projection.
     */
    private final Transformation transformation = new Transformation();

    private final AnimationSet animationSet = new AnimationSet(false);
    private Snapshot snapshot;
    private boolean fadingOut;
    private final Paint paint;
    private int backgroundColor;
    /**
     * Long.MAX_VALUE means no deadline. startZoom sets it 300 ms ahead when syncing with the tile
     * set, and drawFrame resets it once passed.
     */
    private long endTime;

    private static final Bitmap.Config defaultConfig = MapTile.defaultConfig;

    protected NMapZoomAnimation(NMapView mapView, MapTileController tileSet, NMapController mapController, NMapProjection projection) {
        this.mapView = mapView;
        tileRenderer = mapView.getMapRenderer();
        paint = new Paint();
        this.mapController = mapController;
        this.tileSet = tileSet;
        this.projection = projection;
        snapshot = null;
        fadingOut = false;
        endTime = 0x7fffffffffffffffL;
        paint.setFilterBitmap(true);
        backgroundColor = 0xfff0ede8;
    }

    protected void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    protected boolean isAnimating() {
        return snapshot != null;
    }

    /**
     * True when nothing is animating, while fading out, or once the animation set has ended.
     */
    protected boolean isFinished(long currentTime) {
        return snapshot == null || fadingOut || animationSet.hasEnded();
    }

    /**
     * Returns false without animating when the target level equals the current one or is out of
     * range.
     */
    protected boolean startZoom(boolean isZoomingIn, boolean syncWithTileSet, int pointX, int pointY) {
        int currentZoomLevel = tileSet.getZoomLevel();
        int targetZoomLevel;
        if(isZoomingIn) {
            targetZoomLevel = tileSet.getZoomInLevel();
        } else {
            targetZoomLevel = tileSet.getZoomOutLevel();
        }

        if(currentZoomLevel == targetZoomLevel) {
            return false;
        }

        if(!tileSet.isZoomInRange(targetZoomLevel)) {
            return false;
        }
        
        // An existing snapshot is kept, so a zoom started mid-animation keeps scaling the same
        // captured image.
        if(snapshot == null) {
            captureSnapshot();
        }

        mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_STARTED);
        mapController.resetMotion();

        snapshot.geoPoint = projection.fromPixels(pointX, pointY);
        snapshot.point = new Point(pointX, pointY);
        snapshot.points[0] = pointX;
        snapshot.points[1] = pointY;

        // The inverse of the current transform maps the touch point from screen into
        // snapshot-bitmap space. For example, under a 2x scale about the origin, a touch at
        // (400,600) becomes (200,300), the correct pivot for the next ScaleAnimation.
        Matrix matrix = new Matrix();
        if(!transformation.getMatrix().invert(matrix)) {
            Log.e("NMapZoomAnimation", "Singular matrix " + transformation.getMatrix());
        }
        matrix.mapPoints(snapshot.points);
        
        if(mapController.isZoomToFixingPoint()) {
            mapController.setZoomLevelAt(targetZoomLevel, snapshot.geoPoint, snapshot.point);
        } else {
            mapController.setZoomLevelAndRedraw(targetZoomLevel);
        }

        // When not zooming about a fixed point, the map is panned so the touched geo point returns
        // under the finger.
        if(!mapController.isZoomToFixingPoint() && !mapView.isViewCenter(pointX, pointY)) {
            Point touchedGeoPixel = projection.toPixels(snapshot.geoPoint, null, false);
            mapController.panByPixels(touchedGeoPixel.x - pointX, touchedGeoPixel.y - pointY, false);
        }

        animateZoom();
        // Applying once immediately gives the projection the new matrix before the first frame is
        // drawn.
        applyTransformation(AnimationUtils.currentAnimationTimeMillis());

        if(syncWithTileSet) {
            endTime = AnimationUtils.currentAnimationTimeMillis() + 300L;
        }
        return true;
    }

    /**
     * The snapshot and anchor are set up only on the first call; later calls keep them and only
     * restart the scale.
     */
    protected boolean startScaleAnimation(float startScale, float endScale, int pointX, int pointY) {
        if(snapshot == null) {
            captureSnapshot();

            mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_STARTED);
            mapController.resetMotion();

            snapshot.geoPoint = projection.fromPixels(pointX, pointY);
            snapshot.point = new Point(pointX, pointY);
            snapshot.points[0] = pointX;
            snapshot.points[1] = pointY;

            Matrix matrix = new Matrix();
            if(!transformation.getMatrix().invert(matrix)) {
                Log.e("NMapZoomAnimation", "Singular matrix " + transformation.getMatrix());
            }
            matrix.mapPoints(snapshot.points);

            if(!mapController.isZoomToFixingPoint() && !mapView.isViewCenter(pointX, pointY)) {
                Point touchedGeoPixel = projection.toPixels(snapshot.geoPoint, null, false);
                mapController.panByPixels(touchedGeoPixel.x - pointX, touchedGeoPixel.y - pointY, false);
            }
        }

        // For example, start 1.0 and end 2.0 give 0.5; getScaleFactor returns this when the zoom
        // level has not changed since capture.
        snapshot.scale = startScale / endScale;
        transformation.clear();

        animateScale(startScale, endScale);
        applyTransformation(AnimationUtils.currentAnimationTimeMillis());

        mapView.invalidate();
        return true;
    }

    protected NGeoPoint getGeoPoint() {
        if(snapshot != null) {
            return snapshot.geoPoint;
        }
        return null;
    }

    protected Point getPixelPoint() {
        if(snapshot != null) {
            return snapshot.point;
        }
        return null;
    }

    /**
     * Outside fade-out, the zoom state has not yet been updated, so it is done here before tearing
     * down.
     */
    protected void stopAnimation() {
        if(snapshot != null) {
            if(!fadingOut) {
                mapController.updateZoomState(true);
            }
            animationSet.getAnimations().clear();
            snapshot.recycle();
            snapshot = null;
            fadingOut = false;
            projection.resetMatrices();
            mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_FINISHED);
            tileRenderer.refresh(true);
        }
    }

    /**
     * Returns true while further frames are needed and false once there is no snapshot or the
     * fade-out has finished.
     */
    protected boolean drawFrame(Canvas canvas, NMapView mapView, long currentTime) {
        if(snapshot == null) {
            return false;
        }
        if(!isFinished(currentTime)) {
            // fadeout 상태가 아닐 때만 동작.
            canvas.drawColor(backgroundColor);
        }

        if(currentTime > endTime) {
            endTime = 0x7fffffffffffffffL;
        }

        applyTransformation(currentTime);

        // Alpha stays 1 during scaling and falls to 0 during the fade-out.
        paint.setAlpha((int)(255F * transformation.getAlpha()));

        //
        // draw snapshot
        //
        canvas.save();
        canvas.concat(transformation.getMatrix());
        canvas.drawBitmap(snapshot.bitmap, 0.0F, 0.0F, paint);
        canvas.restore();

        // A scale that has ended starts the fade-out phase; an ended fade-out tears everything
        // down.
        if(animationSet.hasEnded()) {
            if(fadingOut) {
                // onScaleEnd is reported only when the level is unchanged since capture, as with
                // scale-only animation.
                if(tileSet.getZoomLevel() == snapshot.zoomLevel) {
                    this.mapView.getZoomControlsManager().onScaleEnd(snapshot.geoPoint, snapshot.point);
                }
                animationSet.getAnimations().clear();
                snapshot.recycle();
                snapshot = null;
                fadingOut = false;
                projection.resetMatrices();
                this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_FINISHED);
                tileRenderer.refresh(true);
                return false;
            } else {
                mapController.updateZoomState(true);
                fadingOut = true;
                fadeOut();
                return true;
            }
        }
        return true;
    }

    /**
     * Requires a snapshot, since its zoomLevel, geoPoint and points feed the projection.
     */
    private void applyTransformation(long currentTime) {
        animationSet.getTransformation(currentTime, transformation);
        projection.setTransform(transformation.getMatrix(), getScaleFactor(tileSet.getZoomLevel(), snapshot.zoomLevel), snapshot.geoPoint, snapshot.points[0], snapshot.points[1]);
    }

    /**
     * Any level difference, however large, gives exactly 2 or 0.5. For example, with a snapshot at
     * 10 and the tile set at 11, applyTransformation gets 0.5 while animateZoom targets 2.0.
     */
    private float getScaleFactor(int currentZoomLevel, int targetZoomLevel) {
        float scaleFactor = 1.0F;
        if (currentZoomLevel == targetZoomLevel) {
            scaleFactor = snapshot.scale;
        } else {
            if (currentZoomLevel > targetZoomLevel) {
                scaleFactor = 0.5F;
            } else {
                scaleFactor = 2.0F;
            }
        }
        return scaleFactor;
    }

    private void animateZoom() {
        // Starts from the scale already reached, so an interrupted animation continues without a
        // jump.
        float currentScaleRatio = transformation.getMatrix().mapRadius(1.0F);
        float targetScaleRatio = getScaleFactor(snapshot.zoomLevel, tileSet.getZoomLevel());

        ScaleAnimation animation = new ScaleAnimation(currentScaleRatio, targetScaleRatio, 
                                                    currentScaleRatio, targetScaleRatio, 
                                                    snapshot.points[0], snapshot.points[1]);
        animation.setFillAfter(true);
        animation.setDuration(250L);
        // The float-pivot ScaleAnimation constructor uses absolute pivots, so zero sizes suffice;
        // initialize must precede getTransformation.
        animation.initialize(0, 0, 0, 0);
        animation.startNow();
        animation.setInterpolator(new LinearInterpolator());
        fadingOut = false;
        animationSet.getAnimations().clear();
        animationSet.addAnimation(animation);
    }

    private void animateScale(float startScale, float endScale) {
        ScaleAnimation animation = new ScaleAnimation(startScale, endScale, startScale, endScale, snapshot.points[0], snapshot.points[1]);
        animation.setFillAfter(true);
        animation.setDuration(250L);
        animation.initialize(0, 0, 0, 0);
        animation.startNow();
        animation.setInterpolator(new LinearInterpolator());
        fadingOut = false;
        animationSet.getAnimations().clear();
        animationSet.addAnimation(animation);
    }

    /**
     * Added next to the ended scale animation, whose fillAfter holds the final scale while alpha
     * goes from 1 to 0.
     */
    private void fadeOut() {
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setFillAfter(true);
        animation.setDuration(100L);
        animation.initialize(0, 0, 0, 0);
        animation.startNow();
        animationSet.addAnimation(animation);
    }

    /**
     * Uses RGB_565 when auto-rotate is on, matching the renderer's own snapshot config.
     */
    private void captureSnapshot() {
        Snapshot ss = new Snapshot();
        //
        // capture bitmap of tile and overlays
        //
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        Bitmap.Config config = defaultConfig;
        if(mapView.isAutoRotateEnabled()) {
            config = Bitmap.Config.RGB_565;
        }

        ss.bitmap = Bitmap.createBitmap(width, height, config);

        Canvas bitmapCanvas = new Canvas(ss.bitmap);
        tileRenderer.draw(bitmapCanvas);

        long drawingTime = mapView.getDrawingTime();
        // The drawing-on-snapshot flag is set only around each overlay's draw call and cleared
        // afterwards.
        for(NMapOverlay overlay : mapView.getOverlays()) {
            if(!overlay.isHidden() && overlay.isDrawnOnSnapshot()) {
                overlay.setDrawingOnSnapshot(true);
                overlay.draw(bitmapCanvas, mapView, false, drawingTime);
                overlay.setDrawingOnSnapshot(false);
            }
        }

        ss.zoomLevel = tileSet.getZoomLevel();

        // The new snapshot starts from the identity transform.
        transformation.clear();

        this.snapshot = ss;

        //
        // render snapshot into TileRenderer
        //
        ss.valid = tileRenderer.renderTile(mapView.getWidth(), mapView.getHeight(), ss.bitmap);
        if(ss.valid) {
        }
    }

    /**
     * Returns false and clears valid only when the given bitmap is the current snapshot's; any
     * other bitmap gives true.
     */
    protected boolean consumeSnapshot(Bitmap bitmap) {
        if(snapshot != null && bitmap == snapshot.bitmap) {
            snapshot.valid = false;
            return false;
        } else {
            return true;
        }
    }
}
