/*
 * Draws the visible grid of map tiles onto a canvas, using the blank image for tiles that are
 * requested, queued or failed, and patching those blank spots with a captured snapshot bitmap
 * mapped from its UTMK bounds. drawVisibleTiles walks the tile index range given by the tile set.
 * For each tile, drawTile clips it to the screen, draws it plain or scaled, and adds the pixels of
 * real (non-blank) tiles to visiblePixels, or to snapshotPixels while a snapshot is being
 * measured. setTileSet, setProjection and setBlankTile must precede rendering. Once real tiles
 * cover more than 80% of the screen, the snapshot is dropped.
 */
package com.nhn.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.opt.BitmapScaler;
import com.nhn.android.maps.opt.ScreenRect;
import com.nhn.android.maps.opt.MathUtils;
import com.nhn.android.maps.opt.MapTileType;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.opt.PixelSize;

/**
 * Extends BitmapScaler so that replaceBlankTile can reuse its setScale/scaleBitmap pair to resize
 * the blank image.
 */
final class NMapTileRenderer extends BitmapScaler {
    private static final String TAG = "NMapTileRenderer";

    private final NMapView mapView;
    private MapTileController tileSet;
    private NMapProjection projection;

    /**
     * Scratch rect handed to computeViewportRect on every drawTile call, so that no rect is
     * allocated per tile.
     */
    private final ScreenRect scratchBounds;
    /**
     * Reset to the full screen and then narrowed to one tile's overlap on each drawTile call; the
     * value drawTile returns is this same object.
     */
    private final ScreenRect tileBounds;
    /**
     * Filled by computeViewportRect with the tile's float destination; drawScaledTile and
     * drawSnapshot read it right after.
     */
    private final RectF destRect;
    private Paint paint;

    private Bitmap blankTile;
    private Bitmap snapshotBitmap;
    private ScreenRect snapshotBounds;

    /**
     * Reused by every drawSnapshot call for the source and destination rectangles of the snapshot
     * blit.
     */
    private final Rect srcRect;
    private final RectF dstRect;
    /**
     * Real-tile pixels counted by the last normal draw pass; renderSnapshot refuses to capture
     * when it is zero.
     */
    private int visiblePixels;
    private int snapshotPixels;
    /**
     * Selects which counter drawTile adds to and suppresses snapshot patching while a snapshot is
     * being measured or drawn.
     */
    private boolean countingSnapshot;
    /**
     * Set only when the snapshot canvas is ARGB_8888 and cleared to transparent; drawTile then
     * skips blank tiles so gaps stay transparent.
     */
    private boolean transparentCanvas;
    /**
     * When true, renderSnapshot adopts the caller's bitmap instead of drawing a new one, and
     * recycleSnapshot recycles it only if the zoom animator's onBitmapReleased returns true.
     */
    private static boolean reuseBitmap = true;

    protected NMapTileRenderer(NMapView mapView) {
        scratchBounds = new ScreenRect();
        tileBounds = new ScreenRect();
        destRect = new RectF();
        paint = null;
        snapshotBitmap = null;
        snapshotBounds = null;
        srcRect = new Rect();
        dstRect = new RectF();
        countingSnapshot = false;
        transparentCanvas = false;
        this.mapView = mapView;
        blankTile = null;
    }

    protected void setTileSet(MapTileController tileSet) {
        this.tileSet = tileSet;
    }

    protected void setProjection(NMapProjection projection) {
        this.projection = projection;
    }

    /**
     * Reports density scaling only when the overlay debug flag is on and the projection is HD;
     * otherwise it is always false.
     */
    @Override
    public boolean isDensityScaled() {
        if(MapTileType.overlayDebugEnabled) {
            return projection.isMapHD();
        }
        return false;
    }

    /**
     * A size other than 256x256 only logs a warning; the bitmap is still accepted.
     */
    protected void setBlankTile(Bitmap bitmap) {
        if(bitmap.getWidth() != 256 || bitmap.getHeight() != 256) {
            Log.w("NMapTileRenderer", "NMapView should have a blank tile image with size of 256x256, not of " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        blankTile = bitmap;
    }

    /**
     * The previous blank image is recycled unless it is the same object passed in. The stored
     * image is then the result of scaleBitmap at the new scale factor.
     */
    protected void replaceBlankTile(Bitmap bitmap, float scaleFactor) {
        if(blankTile != bitmap) {
            blankTile.recycle();
        }

        super.setScale(scaleFactor);

        blankTile = super.scaleBitmap(bitmap, null, MapTile.defaultConfig);
    }

    protected void invalidateRegion(int left, int top) {
        mapView.postInvalidate();
    }

    /**
     * Returns false at once in offline mode or when the last draw pass saw no real tile pixels.
     * Otherwise it first releases any older snapshot.
     */
    protected boolean renderSnapshot(int width, int height, Bitmap bitmap) {
        if(tileSet.isOfflineMode()) {
            return false;
        }
        if(visiblePixels == 0) {
            return false;
        }

        recycleSnapshot();

        if(reuseBitmap) {
            // With a null canvas, drawVisibleTiles only counts real-tile pixels. The caller's
            // bitmap is kept, with the current screen bounds, only if some were found.
            countingSnapshot = true;
            drawVisibleTiles(null);
            countingSnapshot = false;

            if(snapshotPixels > 0) {
                snapshotBitmap = bitmap;
                snapshotBounds = projection.getScreenBoundsInUtmk();
                return true;
            }
            return false;
        }

        Bitmap.Config config = MapTile.defaultConfig;
        if(mapView.isAutoRotateEnabled()) {
            config = Bitmap.Config.RGB_565;
        }

        Bitmap newBitmap = Bitmap.createBitmap(width, height, config);
        if(newBitmap != null) {
            Canvas canvas = new Canvas(newBitmap);
            if(canvas != null) {
                // Clearing to transparent lets blank-tile gaps show through; RGB_565 has no alpha,
                // so blanks are drawn there instead.
                if(config == Bitmap.Config.ARGB_8888) {
                    canvas.drawColor(0);
                    transparentCanvas = true;
                } else {
                    transparentCanvas = false;
                }

                countingSnapshot = true;
                drawVisibleTiles(canvas);
                countingSnapshot = false;

                // A capture with no real-tile pixels is recycled rather than kept.
                if(snapshotPixels > 0) {
                    snapshotBitmap = newBitmap;
                    snapshotBounds = projection.getScreenBoundsInUtmk();
                } else {
                    newBitmap.recycle();
                    newBitmap = null;
                }
            }
        }
        return false;
    }

    /**
     * save/restore keep any canvas state changed while drawing tiles from leaking to later
     * drawing.
     */
    protected void drawTiles(Canvas canvas) {
        canvas.save();
        drawVisibleTiles(canvas);
        canvas.restore();
    }

    @Override
    public void draw(MapTile tile) {
        if(drawTile(tile, null) != null) {
            mapView.invalidate();
        }
    }

    protected void invalidateView() {
        mapView.postInvalidate();
    }

    /**
     * Distant tiles are pruned only when the model changed; a plain refresh just schedules a
     * redraw.
     */
    protected void refresh(boolean modelChanged) {
        if(modelChanged) {
            tileSet.removeDistantTiles();
        }
        invalidateView();
    }

    /**
     * Checks each index in the inclusive start..end range and returns true at the first tile in
     * the failed state. Absent tiles and tiles in other states do not count.
     */
    protected boolean hasPendingTiles() {
        NGPoint topLeftIndex = tileSet.getViewStartTile();
        NGPoint bottomRightIndex = tileSet.getViewEndTile();

        for(int x = topLeftIndex.px; x <= bottomRightIndex.px; x++) {
            for(int y = topLeftIndex.py; y <= bottomRightIndex.py; y++) {
                MapTile tile = tileSet.getTile(x, y, false);
                if(tile != null && tile.isStateFailed()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the counter for the current mode is reset, so a measuring pass leaves visiblePixels
     * from the last real draw intact.
     */
    private void drawVisibleTiles(Canvas canvas) {
        if(!countingSnapshot) {
            visiblePixels = 0;
        } else {
            snapshotPixels = 0;
        }

        NGPoint topLeftIndex = tileSet.getViewStartTile();
        NGPoint bottomRightIndex = tileSet.getViewEndTile();

        for(int x = topLeftIndex.px; x <= bottomRightIndex.px; x++) {
            for(int y = topLeftIndex.py; y <= bottomRightIndex.py; y++) {
                drawTileAt(x, y, canvas);
            }
        }

        // For example, on a 1080x1920 screen (2,073,600 px), 1,700,000 real-tile pixels give a
        // ratio of about 0.82, which is above 0.8, so the snapshot is released.
        if(!countingSnapshot && snapshotBitmap != null) {
            //
            // 화면의 80%를 넘는 영역이 실제 타일로 채워지면 기존의 snapshot을 파기한다.
            //
            PixelSize visibleScreenSize = projection.getScreenSize();
            float screenOccupAreaRatio = (float) visiblePixels / (visibleScreenSize.width * visibleScreenSize.height);
            if(screenOccupAreaRatio > 0.8f) {
                recycleSnapshot();
            }
        }
    }

    /**
     * Passes true to getTile, unlike hasPendingTiles, which passes false.
     */
    private ScreenRect drawTileAt(int x, int y, Canvas canvas) {
        return drawTile(tileSet.getTile(x, y, true), canvas);
    }

    /**
     * Returns the tile's visible part in screen pixels, or null when nothing is drawn or counted.
     * The returned rect is the shared tileBounds field and is overwritten by the next call. With a
     * null canvas it only tests visibility and counts pixels, which is how draw(MapTile) decides
     * whether to invalidate.
     */
    private ScreenRect drawTile(MapTile tile, Canvas canvas) {
        if(tile == null) {
            return null;
        }

        Bitmap bitmap = null;
        if(blankTile == null) {
            throw new IllegalStateException("You should set blank tile image with size of 256x256 prior to rendering NMapView.");
        }
        
        // Tiles not yet loaded and failed tiles both show the blank image, so they can later be
        // patched from the snapshot.
        if(tile.isStateRequested() || tile.isStateQueued()) {
            bitmap = blankTile;
        } else if(tile.isStateFailed()) {
            bitmap = blankTile;
        } else {
            bitmap = tile.getBitmap();
        }

        // While measuring a snapshot on a transparent canvas, blank tiles are dropped entirely, so
        // they are neither drawn nor counted.
        if(countingSnapshot && bitmap == blankTile && transparentCanvas) {
            bitmap = null;
        }

        if(bitmap == null) {
            return null;
        }

        if(!tileSet.isTileVisible(tile)) {
            return null;
        }

        // Fills scratchBounds with the tile's integer screen area and destRect with its float
        // destination; drawScaledTile relies on destRect being current.
        ScreenRect tileAreaInViewport = projection.computeViewportRect(tile, scratchBounds, destRect);
        PixelSize visibleScreenSize = projection.getScreenSize();
        tileBounds.setOrigin(0, 0);
        tileBounds.setSize(visibleScreenSize.width, visibleScreenSize.height);

        // intersectInto narrows the full-screen rect to the overlap with the tile; a false result
        // means the tile is fully off screen.
        ScreenRect visibleTileArea = tileBounds;
        if(!visibleTileArea.intersectInto(tileAreaInViewport)) {
            return null;
        }
        if(canvas != null) {
            if(projection.isProjectionScaled()) {
                drawScaledTile(canvas, tile, bitmap, tileAreaInViewport);
            } else {
                drawTileBitmap(canvas, tile, bitmap, tileAreaInViewport);
            }
        }

        // Blank tiles are never counted. For example, a 256x256 tile with half its width off
        // screen adds 128*256 = 32,768 pixels.
        if(bitmap != blankTile) {
            int areaInPixel = visibleTileArea.getWidth() * visibleTileArea.getHeight();
            if(!countingSnapshot) {
                visiblePixels += areaInPixel;
            } else {
                snapshotPixels += areaInPixel;
            }
        }

        return visibleTileArea;
    }

    /**
     * Draws the tile unscaled at its integer origin. The filtering paint is used only when
     * auto-rotate is on; otherwise paint stays null.
     */
    private void drawTileBitmap(Canvas canvas, MapTile tile, Bitmap bitmap, ScreenRect tileBounds) {
        Paint paint = null;
        if(mapView.isAutoRotateEnabled()) {
            paint = getPaint();
        }

        //
        // draw bitmap
        //
        canvas.drawBitmap(bitmap, (float)tileBounds.origin.px, (float)tileBounds.origin.py, paint);

        //
        // draw tile info
        //
        if(MapTile.isSingleBitmapMode() == false) {
            if(tileSet.isPanoramaEnabled()) {
                Bitmap tileInfoImage = tile.getSecondBitmap();
                if(tileInfoImage != null) {
                    canvas.drawBitmap(tileInfoImage, (float)tileBounds.origin.px, (float)tileBounds.origin.py, paint);
                }
            }
        }

        // Patching is skipped during a measuring pass, so the snapshot is never drawn into itself.
        if(!countingSnapshot) {
            drawSnapshot(canvas, bitmap, tileBounds, null);
        }
    }

    /**
     * If the bitmap already matches destRect in size, it is drawn at the float position without
     * resampling. Otherwise the whole bitmap is stretched into destRect, and both paths are
     * logged.
     */
    private void drawScaledTile(Canvas canvas, MapTile tile, Bitmap bitmap, ScreenRect tileBounds) {
        Paint paint = null;
        if(mapView.isAutoRotateEnabled()) {
            paint = getPaint();
        }

        if(MathUtils.isNearlyEqual(bitmap.getWidth(), destRect.width()) && MathUtils.isNearlyEqual(bitmap.getHeight(), destRect.height())) {
            canvas.drawBitmap(bitmap, destRect.left, destRect.top, paint);

            //
            // draw tile info
            //
            if(MapTile.isSingleBitmapMode() == false) {
                if(tileSet.isPanoramaEnabled()) {
                    Bitmap tileInfoImage = tile.getSecondBitmap();
                    if(tileInfoImage != null) {
                        canvas.drawBitmap(tileInfoImage, destRect.left, destRect.top, paint);
                    }
                }
            }
        } else {
            canvas.drawBitmap(bitmap, null, destRect, paint);

            //
            // draw tile info
            //
            if(MapTile.isSingleBitmapMode() == false) {
                if(tileSet.isPanoramaEnabled()) {
                    Bitmap tileInfoImage = tile.getSecondBitmap();
                    if(tileInfoImage != null) {
                        canvas.drawBitmap(tileInfoImage, null, destRect, paint);
                    }
                }
            }

            Log.w(TAG, "scaled drawing: " + ((bitmap == blankTile) ? "blankTileImage" : "tileImage"));
            Log.w(TAG, "scaled drawing: " + bitmap.getWidth() + ", " + bitmap.getHeight() + " = > " + destRect.width() + ", " + destRect.height());
        }

        // destRect is passed so the snapshot patch lines up with the scaled float destination
        // rather than the integer tile area.
        if(!countingSnapshot) {
            drawSnapshot(canvas, bitmap, tileBounds, destRect);
        }
    }

    /**
     * The reference and bounds are cleared whether or not the bitmap itself is recycled.
     * snapshotBounds is set together with snapshotBitmap, so it is non-null here.
     */
    private void recycleSnapshot() {
        if(snapshotBitmap != null) {
            if(!reuseBitmap || mapView.getMapController().getZoomAnimator().onBitmapReleased(snapshotBitmap)) {
                snapshotBitmap.recycle();
            }

            snapshotBitmap = null;
            snapshotBounds.reset();
        }
    }

    /**
     * Acts only where a blank tile was drawn and a snapshot exists, covering the blank with the
     * matching piece of the snapshot.
     */
    private void drawSnapshot(Canvas canvas, Bitmap bitmap, ScreenRect tileAreaInViewport, RectF destRectInCanvas) {
        if(bitmap != blankTile || snapshotBitmap == null) {
            return;
        }

        ScreenRect tileAreaInUtmk = projection.convertViewPortToUtmk(tileAreaInViewport);

        // A copy is intersected so that snapshotBounds itself is not narrowed.
        ScreenRect target = new ScreenRect(snapshotBounds);
        if(!target.intersectInto(tileAreaInUtmk)) {
            return;
        }

        float ratio;

        // Maps the UTMK overlap to snapshot pixels, with the vertical axis flipped. For example, a
        // 1000 px wide bitmap over 2000 units gives ratio 0.5, so an overlap starting 400 units in
        // gives left 200. With height 800 over 1600 units, an overlap bottom 1200 units up gives
        // top = 800 - 600 = 200.
        srcRect.left = (int)((ratio = (float)snapshotBitmap.getWidth() / snapshotBounds.getWidth()) * (target.getX() - snapshotBounds.getX()));
        srcRect.right = (int)(ratio * (target.getRight() - snapshotBounds.getX()));
        srcRect.top = snapshotBitmap.getHeight() - (int)((ratio = (float)snapshotBitmap.getHeight() / snapshotBounds.getHeight()) * (target.getBottom() - snapshotBounds.getY()));
        srcRect.bottom = snapshotBitmap.getHeight() - (int)(ratio * (target.getY() - snapshotBounds.getY()));

        float destLeftInCanvas = tileAreaInViewport.origin.px;
        float destTopInCanvas = tileAreaInViewport.origin.py;
        float destWidthInCanvas = tileAreaInViewport.getWidth();
        float destHeightInCanvas = tileAreaInViewport.getHeight();

        if(destRectInCanvas != null) {
            destLeftInCanvas = destRectInCanvas.left;
            destTopInCanvas = destRectInCanvas.top;
            destWidthInCanvas = (destRectInCanvas.right - destRectInCanvas.left);
            destHeightInCanvas = (destRectInCanvas.bottom - destRectInCanvas.top);
        }

        // Maps the same overlap into canvas space relative to the tile's own UTMK area, again
        // flipping y from the destination bottom.
        dstRect.left = destLeftInCanvas + ((ratio = destWidthInCanvas / tileAreaInUtmk.getWidth()) * (target.getX() - tileAreaInUtmk.getX()));
        dstRect.right = destLeftInCanvas + (ratio * (target.getRight() - tileAreaInUtmk.getX()));
        dstRect.top = (destTopInCanvas + destHeightInCanvas) - ((ratio = destHeightInCanvas / tileAreaInUtmk.getHeight()) * (target.getBottom() - tileAreaInUtmk.getY()));
        dstRect.bottom = (destTopInCanvas + destHeightInCanvas) - (ratio * (target.getY() - tileAreaInUtmk.getY()));

        Paint paint = getPaint();
        canvas.drawBitmap(snapshotBitmap, srcRect, dstRect, paint);
    }

    /**
     * Created lazily once, with bitmap filtering, and shared by the rotated-tile and snapshot
     * draws.
     */
    private Paint getPaint() {
        if(paint == null) {
            paint = new Paint();
            paint.setFilterBitmap(true);
        }

        return paint;
    }
}
