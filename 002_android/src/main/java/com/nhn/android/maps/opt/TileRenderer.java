package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;

/**
 * Draws the visible tiles. It can keep a bitmap of an earlier frame, with its UTMK bounds, and
 * paints matching parts of it over blank tiles until their images arrive.
 */
public final class TileRenderer extends BitmapScaler {

	private final NMapView mapView;
	private NMapProjection projection;
	private MapTileController tileModel;

	// Temporaries to avoid allocations
	private final ScreenRect screenBounds = new ScreenRect();
	private final ScreenRect tempBounds = new ScreenRect();
	private final RectF drawRect = new RectF();
	private Paint paint = null;

	// For the fast path rendering
	private Bitmap cachedBitmap = null;
	private ScreenRect cachedBounds = null;
	private final Rect srcRect = new Rect();
	private final RectF dstRect2 = new RectF();

	private int renderedPixels;
	private int pendingPixels;
	private boolean dryRun = false;
	private boolean useAlpha = false;
	private static boolean useFastPath = true;

	private Bitmap blankTile = null;

	/**
	 * Constructs a TileRenderer object by associating it with the given
	 * NMapView object.
	 * 
	 * @param view
	 *            The NMapView object with which to associate the created
	 *            TileRenderer
	 */
	public TileRenderer(NMapView view) {
		mapView = view;
		blankTile = null;
	}

	public void setTileModel(MapTileController model) {
		tileModel = model;
	}

	public void setProjection(NMapProjection proj) {
		projection = proj;
	}

	/**
	 * @see com.nhn.android.maps.opt.BitmapScaler#isDensityScaled()
	 */
	@Override
	public boolean isDensityScaled() {
		if (MapTileType.overlayDebugEnabled) {
			return projection.isMapHD();
		} else {
			return false;
		}
	}

	/**
	 * Sets the blank tile image.
	 * 
	 * @param tile
	 *            The blank tile image (It should be inflated to 256x256 before
	 *            calling this method)
	 */
	public void setBlankTile(Bitmap tile) {
		// A wrong size is only logged. The bitmap is still used.
		if (tile.getWidth() != 256 || tile.getHeight() != 256) {
			Log.w("NMapTileRenderer",
					"NMapView should have a blank tile image with size of 256x256, not of "
							+ tile.getWidth() + "x" + tile.getHeight());
		}
		blankTile = tile;
	}

	/**
	 * Replaces the blank-tile bitmap with a scaled copy of the given bitmap.
	 * 
	 * @param tile
	 *            The non-dpi blank tile bitmap
	 * @param scale
	 *            The scale to apply
	 */
	public void replaceBlankTile(Bitmap tile, float scale) {
		// blankTile must already be set. It is recycled only when it is not the bitmap being
		// scaled, so the source stays usable for scaleBitmap.
		if (blankTile != tile) {
			blankTile.recycle();
		}

		super.setScale(scale);
		blankTile = super.scaleBitmap(tile, null, MapTile.defaultConfig);
	}

	/**
	 * Notifies that the specified tile has been updated.
	 * 
	 * @param reqKey
	 *            The requestKey for the updated tile
	 */
	public void onTileUpdated(int reqKey, int previousState) {
		mapView.postInvalidate();
	}

	/**
	 * Prepares the cached bitmap of the visible tiles.
	 * 
	 * @return true if the given bitmap is kept as the cached bitmap
	 */
	public boolean renderTile(int width, int height, Bitmap bitmap) {
		// Returns true only on the fast path when some visible tile has its own image. The
		// caller's bitmap then becomes the cache.
		if (tileModel.isOfflineMode()) { // nothing to do for offline mode
			return false;
		}

		// renderedPixels comes from the last real draw. Zero means no tile image was shown, so
		// there is nothing to cache.
		if (renderedPixels == 0) { // if no tiles are displayed,
			return false; // don't render
		}

		// The previous cache is released first, so at most one cached bitmap exists.
		recycleCachedBitmap();
		if (useFastPath) {
			// Query for pending tiles for the visible area.
			dryRun = true;
			drawVisibleTiles(null);
			dryRun = false;
			if (pendingPixels > 0) {
				cachedBitmap = bitmap;
				cachedBounds = projection.getScreenBoundsInUtmk();
				return true;
			}
		} else {
			Bitmap.Config bitmapConfig = MapTile.defaultConfig;
			if (mapView.isAutoRotateEnabled()) {
				// Auto-rotation forces RGB_565, which turns useAlpha off. Blank tiles are then
				// still drawn in the dry run.
				bitmapConfig = Bitmap.Config.RGB_565;
			}

			Bitmap resourceBitmap = Bitmap.createBitmap(width, height,
					bitmapConfig);

			if (resourceBitmap != null) {
				Canvas canvas = new Canvas(resourceBitmap);
				if (canvas != null) {
					// Only ARGB_8888 is cleared to transparent. In its dry run, blank tiles are
					// skipped and left transparent.
					if (bitmapConfig == Bitmap.Config.ARGB_8888) {
						canvas.drawColor(0);
						useAlpha = true;
					} else {
						useAlpha = false;
					}

					// Query for pending tiles for the visible area.
					dryRun = true;
					drawVisibleTiles(canvas);
					dryRun = false;
					if (pendingPixels > 0) {
						// The slow path keeps its own bitmap as the cache but still returns false.
						cachedBitmap = resourceBitmap;
						cachedBounds = projection.getScreenBoundsInUtmk();
					} else {
						resourceBitmap.recycle();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Draws all the visible tiles for the given model.
	 * 
	 * @param canvas
	 *            The Canvas to use for drawing
	 */
	public void draw(Canvas canvas) {
		canvas.save();
		drawVisibleTiles(canvas);
		canvas.restore();
	}

	/**
	 * Draws a single tile.
	 * 
	 * @param tile
	 *            The tile to be drawn
	 */
	@Override
	public void draw(MapTile tile) {
		// With no canvas the tile is only measured and counted. If it intersects the view, the
		// view is invalidated so the next draw paints it.
		Canvas canvas = null;
		if (drawTile(tile, canvas) != null) {
			mapView.invalidate();
		}
	}

	protected void invalidateView() {
		mapView.postInvalidate();
	}

	public void refresh(boolean modelChanged) {
		if (modelChanged) {
			tileModel.removeDistantTiles();
		}
		invalidateView();
	}

	public boolean hasPendingTiles() {
		NGPoint tile1 = tileModel.getViewStartTile();
		NGPoint tile2 = tileModel.getViewEndTile();
		for (int px = tile1.px; px <= tile2.px; px++) {
			for (int py = tile1.py; py <= tile2.py; py++) {
				MapTile tile = tileModel.getTile(px, py, false);
				if (tile != null && tile.isStateFailed()) {
					return true;
				}
			}
		}

		return false;
	}

	// Private methods

	private void drawVisibleTiles(Canvas canvas) {
		// Each pass resets only its own counter. The other keeps its last value.
		if (!dryRun) {
			renderedPixels = 0;
		} else {
			pendingPixels = 0;
		}

		NGPoint tile1 = tileModel.getViewStartTile();
		NGPoint tile2 = tileModel.getViewEndTile();
		for (int px = tile1.px; px <= tile2.px; px++) {
			for (int py = tile1.py; py <= tile2.py; py++) {
				drawTileAt(px, py, canvas);
			}
		}

		if (!dryRun) {
			if (cachedBitmap != null) {
				PixelSize pixelSize = projection.getScreenSize();
				// The cache is dropped once rendered tiles cover more than 80% of the screen. For
				// example, a 480x800 view needs over 307,200 pixels.
				if ((float) renderedPixels / (pixelSize.width * pixelSize.height) > 0.8f) {
					recycleCachedBitmap();
				}
			}
		}
	}

	private ScreenRect drawTileAt(int px, int py, Canvas canvas) {
		MapTile tile = tileModel.getTile(px, py, true);
		return drawTile(tile, canvas);
	}

	private ScreenRect drawTile(MapTile tile, Canvas canvas) {
		if (tile == null) {
			return null;
		}

		if (blankTile == null) {
			throw new IllegalStateException(
					"You should set blank tile image with size of 256x256 prior to rendering NMapView.");
		}

		Bitmap tileImage = null;
		// Requested, queued and failed tiles are all shown as the blank tile.
		if (tile.isStateRequested() || tile.isStateQueued()) {
			tileImage = blankTile;
		} else if (tile.isStateFailed()) {
			tileImage = blankTile;
		} else {
			tileImage = tile.getBitmap();
		}

		if (dryRun && tileImage == blankTile && useAlpha) {
			tileImage = null; // No other query is necessary .. for now.
		}

		if (tileImage != null) {
			// Tiles outside the visible set neither draw nor count.
			if (!tileModel.isTileVisible(tile)) {
				return null;
			}
			ScreenRect tileRect = projection.computeViewportRect(tile,
					screenBounds, drawRect);

			PixelSize viewSize = projection.getScreenSize();
			tempBounds.setOrigin(0, 0);
			tempBounds.setSize(viewSize.width, viewSize.height);
			// The shared tempBounds is returned, so the result holds only until the next tile is
			// drawn.
			ScreenRect viewPort = tempBounds;

			if (viewPort.intersectInto(tileRect)) {
				if (canvas != null) {
					if (projection.isProjectionScaled()) {
						drawTileScaled(canvas, tile, tileImage, tileRect);
					} else {
						drawTileNormal(canvas, tile, tileImage, tileRect);
					}
				}
				// Blank tiles never add to either pixel counter.
				if (tileImage != blankTile) {
					int numPixels = viewPort.getWidth() * viewPort.getHeight();
					if (!dryRun) {
						renderedPixels += numPixels;
					} else {
						pendingPixels += numPixels;
					}
				}
				return viewPort;
			}
		}
		return null;
	}

	private void drawTileNormal(Canvas canvas, MapTile tile, Bitmap tileImage,
			ScreenRect tileRect) {
		Paint paint = null;
		if (mapView.isAutoRotateEnabled()) {
			paint = getPaint();
		}
		canvas.drawBitmap(tileImage, tileRect.origin.px, tileRect.origin.py,
				paint);

		// The second bitmap is layered over the tile only when single-bitmap mode is off and
		// panorama display is on.
		if (!MapTile.isSingleBitmapMode()) {
			if (tileModel.isPanoramaEnabled()) {
				Bitmap tileImage2 = tile.getSecondBitmap();
				if (tileImage2 != null) {
					canvas.drawBitmap(tileImage2, tileRect.origin.px,
							tileRect.origin.py, paint);
				}
			}
		}

		if (!dryRun) {
			// Overlays part of the cached bitmap. Inside, this happens only when the blank tile
			// was drawn and a cache exists.
			drawBlankTileOverlay(canvas, tileImage, tileRect, null);
		}
	}

	private void drawTileScaled(Canvas canvas, MapTile tile, Bitmap tileImage,
			ScreenRect tileRect) {
		Paint paint = null;
		if (mapView.isAutoRotateEnabled()) {
			paint = getPaint();
		}

		// If the image already matches drawRect within tolerance, it is drawn unscaled at
		// drawRect's corner. Otherwise it is stretched into drawRect and the size mismatch is
		// logged.
		if (MathUtils.isNearlyEqual(tileImage.getWidth(), drawRect.width())
				&& MathUtils.isNearlyEqual(tileImage.getHeight(),
						drawRect.height())) {
			canvas.drawBitmap(tileImage, drawRect.left, drawRect.top, paint);
			if (!MapTile.isSingleBitmapMode()) {
				if (tileModel.isPanoramaEnabled()) {
					Bitmap tileImage2 = tile.getSecondBitmap();
					if (tileImage2 != null) {
						canvas.drawBitmap(tileImage2, drawRect.left,
								drawRect.top, paint);
					}
				}
			}
		} else {
			canvas.drawBitmap(tileImage, null, drawRect, paint);
			if (!MapTile.isSingleBitmapMode()) {
				if (tileModel.isPanoramaEnabled()) {
					Bitmap tileImage2 = tile.getSecondBitmap();
					if (tileImage2 != null) {
						canvas.drawBitmap(tileImage2, null, drawRect, paint);
					}
				}
			}
			Log.w("NMapTileRenderer",
					"scaled drawing: "
							+ ((tileImage == blankTile) ? "blankTileImage"
									: "tileImage"));
			Log.w("NMapTileRenderer", "scaled drawing: "
					+ tileImage.getWidth() + ", " + tileImage.getHeight()
					+ " = > " + drawRect.width() + ", " + drawRect.height());
		}

		if (!dryRun) {
			drawBlankTileOverlay(canvas, tileImage, tileRect, drawRect);
		}
	}

	private void recycleCachedBitmap() {
		if (cachedBitmap != null) {
			// On the fast path the cached bitmap came from the caller, so it is recycled only when
			// the bitmap pool allows it. On the slow path it is always recycled. cachedBounds is
			// always set together with cachedBitmap.
			if (!useFastPath
					|| mapView.getMapController().getZoomAnimator().onBitmapReleased(cachedBitmap)) {
				cachedBitmap.recycle();
			}
			cachedBitmap = null;
			cachedBounds.reset();
		}
	}

	// Draws the matching part of the cached bitmap over a blank tile.
	private void drawBlankTileOverlay(Canvas canvas, Bitmap tileImage,
			ScreenRect tileRect, RectF destRect) {
		if (tileImage != blankTile || cachedBitmap == null) {
			return;
		}

		ScreenRect boundsRect = projection.convertViewPortToUtmk(tileRect);
		ScreenRect clippedRect = new ScreenRect(cachedBounds);
		if (!clippedRect.intersectInto(boundsRect)) {
			return;
		}

		// The Y axis is flipped between UTMK and bitmap rows. Example: bitmap 1000x800,
		// cachedBounds x=1000 y=0 size 2000x1600, gives ratios 0.5. Clipped x 1400..1800 maps to
		// src left 200, right 400. Clipped y 400..800 maps to top 800-400=400, bottom 800-200=600.
		Rect srcRect = this.srcRect;
		float widthRatio = 1.0f * (float) cachedBitmap.getWidth()
				/ cachedBounds.getWidth();
		srcRect.left = (int) (widthRatio * (clippedRect.getX() - cachedBounds
				.getX()));
		srcRect.right = (int) (widthRatio * (clippedRect.getRight() - cachedBounds
				.getX()));
		float heightRatio = 1.0f * (float) cachedBitmap.getHeight()
				/ cachedBounds.getHeight();
		srcRect.top = cachedBitmap.getHeight()
				- (int) (heightRatio * (clippedRect.getBottom() - cachedBounds
						.getY()));
		srcRect.bottom = cachedBitmap.getHeight()
				- (int) (heightRatio * (clippedRect.getY() - cachedBounds
						.getY()));

		float dstLeft = tileRect.origin.px;
		float dstTop = tileRect.origin.py;
		float dstWidth = tileRect.getWidth();
		float dstHeight = tileRect.getHeight();
		// The scaled path passes drawRect so the overlay lines up with the stretched tile.
		if (destRect != null) {
			dstLeft = destRect.left;
			dstTop = destRect.top;
			dstWidth = destRect.right - dstLeft;
			dstHeight = destRect.bottom - dstTop;
		}
		float dstWidthRatio = 1.0f * dstWidth / boundsRect.getWidth();
		dstRect2.left = dstLeft + dstWidthRatio
				* (clippedRect.getX() - boundsRect.getX());
		dstRect2.right = dstLeft + dstWidthRatio
				* (clippedRect.getRight() - boundsRect.getX());
		float dstHeightRatio = 1.0f * dstHeight / boundsRect.getHeight();
		dstRect2.top = dstTop
				+ dstHeight
				- dstHeightRatio
				* (clippedRect.getBottom() - boundsRect.getY());
		dstRect2.bottom = dstTop + dstHeight - dstHeightRatio
				* (clippedRect.getY() - boundsRect.getY());

		Paint paint = getPaint();
		canvas.drawBitmap(cachedBitmap, srcRect, dstRect2, paint);
	}

	/**
	 * One filtering Paint is created lazily and shared by all draws.
	 */
	private Paint getPaint() {
		if (paint == null) {
			paint = new Paint();
			paint.setFilterBitmap(true);
		}
		return paint;
	}

}
