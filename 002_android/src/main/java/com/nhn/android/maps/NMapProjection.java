/*
 * Converts between geographic points, the map engine's internal NGPoint coordinates and screen
 * pixels for one MapTileController. Map coordinates grow upward while screen y grows downward, so
 * each conversion flips y against screenSize.height. When scalingFactor differs from 1, the engine
 * works on a viewport shrunk by that factor and results are scaled back up. On top of this,
 * setTransform builds forwardMatrix (map pixels to screen pixels) and its inverse, which toPixels
 * and fromPixels use. screenPoint and mapPointBuffer are shared scratch storage reused by these
 * conversions.
 */
package com.nhn.android.maps;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.MapTileType;
import com.nhn.android.maps.opt.MathUtils;
import com.nhn.android.maps.opt.PixelSize;
import com.nhn.android.maps.opt.ScreenRect;
import com.nhn.android.maps.opt.TileCoordinate;

public class NMapProjection {

	private final MapTileController mapEngine;
	
	/**
	 * Ratio of screen pixels to engine viewport pixels; 1 means no scaling.
	 */
	private float scalingFactor = 1f;
	/**
	 * Size of the view in screen pixels, before division by scalingFactor.
	 */
	private final PixelSize screenSize = new PixelSize();
	
	/**
	 * Identity until setTransform runs; only setTransform and resetMatrices change it.
	 */
	private final Matrix forwardMatrix = new Matrix();
	private final Matrix inverseMatrix = new Matrix();
	private final float[] mapPointBuffer = new float[2];
	/**
	 * Scratch point written by projectPointToPixels and transformScreenPoint; setTransform and
	 * untransformPixels also use it as their lock.
	 */
	private final Point screenPoint = new Point();
	
	protected NMapProjection(MapTileController mapTileController) {
		mapEngine = mapTileController;
		resetMatrices();
	}
	
	/**
	 * Takes effect only while MapTileType.overlayDebugEnabled is set; otherwise the HD flag is
	 * neither changed nor reported.
	 */
	protected void applyHDMode(boolean bHD) {
		if (MapTileType.overlayDebugEnabled) {
			mapEngine.getTileConfig().setUseAltUrl(bHD);
		}
	}
	
	public boolean isMapHD() {
		if (MapTileType.overlayDebugEnabled) {
			return mapEngine.getTileConfig().isUseAltUrl();
		}
		return false;
	}
	
	public boolean setScalingFactor(float factor) {
		// Returns true only when the factor really changed, judged with a tolerance. A change back
		// to about 1 turns HD mode off when debug overlay mode is on. The engine viewport is not
		// resized here; applyScreenSize does that.
		if (MathUtils.isNearlyEqual(factor, scalingFactor) == false) {
	        scalingFactor = factor;
			if (MapTileType.overlayDebugEnabled) {
				if (isMapHD() && isProjectionScaled() == false) {
					applyHDMode(false);
				}
			}
	        return true;
		}
		return false;
	}
	
	public boolean isProjectionScaled() {
		return MathUtils.isNearlyEqual(scalingFactor, 1f) == false;
	}
	
	public PixelSize getScreenSize() {
		return screenSize;
	}
	
	/**
	 * Sets the map control size in screen pixels.
	 */
	protected boolean setViewSize(int width, int height) {
		// Keeps the screen pixel size, then passes the engine that size divided by scalingFactor;
		// for example 1080x1920 at factor 2 gives a 540x960 viewport. The int /= float assignment
		// truncates.
		screenSize.setSize(width, height);
		
		if (isProjectionScaled()) {
			width /= scalingFactor;
			height /= scalingFactor;
		}
		return mapEngine.setViewportSize(width, height);
	}

	/**
	 * Forces map control size to be re-measured using the previous width/height
	 * measurements.
	 */
	protected boolean applyScreenSize() {
		// Skips the call until a positive width and height have been recorded.
		if (screenSize.width > 0 && screenSize.height > 0) {
			return setViewSize(screenSize.width, screenSize.height);
		}
		return false;
	}

	/**
	 * Compute mapView relative viewport rect from tile rect.
	 * 
	 * @param tile
	 * @param outRect
	 * @return viewport Rect
	 */
	public ScreenRect computeViewportRect(MapTile tile, ScreenRect outRect, RectF outScaledRect) {
		
		// Takes the tile's position relative to the viewport origin, then flips y so the result is
		// measured from the top of the screen.
		ScreenRect viewport = mapEngine.getViewport();
		ScreenRect tileRect = tile.getBounds();
		
		outRect.origin.px = tileRect.origin.px - viewport.origin.px;
		outRect.origin.py = tileRect.origin.py - viewport.origin.py;
		outRect.size.width = tileRect.size.width;
		outRect.size.height = tileRect.size.height;

		// Scaled path: left and top are rounded while width and height are truncated by the int
		// cast. outScaledRect gets the float width and height and is written only on this path.
		if (isProjectionScaled()) {
			float left = outRect.origin.px * scalingFactor;
			float top = outRect.origin.py * scalingFactor;
			float width = outRect.size.width * scalingFactor;
			float height = outRect.size.height * scalingFactor;
			
			left = Math.round(left);
			top = Math.round(top);
			
			top = (screenSize.height - (top + height));

			outRect.origin.px = (int) left;
			outRect.origin.py = (int) top;
			outRect.size.width = (int) width;
			outRect.size.height = (int) height;
			
			outScaledRect.left = left;
			outScaledRect.top = top;
			outScaledRect.right = (left+width);
			outScaledRect.bottom = (top+height);
			
		} else {
			// Example: screen height 800, a tile 100 above the viewport origin and 256 high gives
			// top 800 - 356 = 444.
			outRect.origin.py = screenSize.height - (outRect.origin.py + outRect.size.height);
		}

		return outRect;
	}

	/*
	 * Coordinate Conversions
	 */
	protected NGPoint unscalePoint(NGPoint point) {
		// Divides point in place and returns the same object.
		if (isProjectionScaled()) {
			point.px /= scalingFactor;
			point.py /= scalingFactor;
		}
		return point;
	}

	/**
	 * Divides p in place by scalingFactor, then passes it to mapEngine.scrollBy.
	 */
	protected void setCenter(NGPoint p) {
		NGPoint worldPoint = unscalePoint(p);
		mapEngine.scrollBy(worldPoint);
	}
	

	/**
	 * Converts a screen pixel to an engine point: x is added to the viewport origin and y is
	 * flipped. Unscaled example: origin (1000,2000), screen height 800 and pixel (10,100) give
	 * (1010,2700).
	 */
	protected NGPoint pixelsToPoint(int pixX, int pixY) {
		final ScreenRect viewBounds = mapEngine.getViewport();

		final NGPoint result = new NGPoint(pixX, pixY);

		if (isProjectionScaled()) {
			result.px = viewBounds.origin.px + (int) (pixX / scalingFactor);
			result.py = viewBounds.origin.py + (int) ((screenSize.height - pixY) / scalingFactor);
		} else {
			result.px = viewBounds.origin.px + pixX;
			result.py = viewBounds.origin.py + (screenSize.height - pixY);
		}

		return result;
	}

	/**
	 * Inverse of pixelsToPoint, written into point itself; (1010,2700) with the same viewport
	 * returns (10,100).
	 */
	protected NGPoint pointToPixels(NGPoint point) {
		final ScreenRect viewBounds = mapEngine.getViewport();
	
		if (isProjectionScaled()) {
			point.px = (int) ((point.px - viewBounds.origin.px) * scalingFactor);
			point.py = screenSize.height - (int)((point.py - viewBounds.origin.py) * scalingFactor);
		} else {
			point.px -= viewBounds.origin.px;
			point.py = screenSize.height - (point.py - viewBounds.origin.py);
		}
		return point;
	}
	

	/**
	 * Scales a size from engine units to screen pixels in place; the int fields truncate the
	 * product.
	 */
	public NGPoint toSizeInScreen(NGPoint size) {
		if (isProjectionScaled()) {
			size.px *= scalingFactor;
			size.py *= scalingFactor;
		}
		return size;
	}
	
	
	public ScreenRect getViewPort() {
		return mapEngine.getViewport();
	}
	
	public void resetMatrices() {
		forwardMatrix.reset();
		inverseMatrix.reset();
	}
	
	/**
	 * set matrix with this projection defined by origin, user transform
	 * and this projection.
	 */
	public void setTransform(Matrix tx, 
			float zoom, NGeoPoint origin, 
			float transX, float transY) {
		
		// Must be reset before toPixels below, because toPixels applies forwardMatrix and the
		// origin has to be projected without the previous transform.
		forwardMatrix.reset();
		
		float originX;
		float originY;
		
		synchronized (screenPoint) {
			toPixels(origin, screenPoint);

			// Zoom is applied around the origin's screen position, then the result is moved by
			// transX and transY.
			forwardMatrix.postTranslate(-screenPoint.x, -screenPoint.y);
			forwardMatrix.postScale(zoom, zoom);
			forwardMatrix.postTranslate(transX, transY);
			
			originX = (screenPoint.x - transX);
			originY = (screenPoint.y - transY);
		}

		// The caller's tx is changed in place: it is shifted by the origin's offset from (transX,
		// transY) and then appended to forwardMatrix.
		tx.postTranslate(originX, originY);
	
		forwardMatrix.postConcat(tx);
		
		// inverseMatrix is recomputed with each new forward matrix because untransformPixels, and
		// through it fromPixels, depends on it; a singular matrix is only logged.
		boolean bInvOk = forwardMatrix.invert(inverseMatrix);
		if (!bInvOk) {
			Log.e("NMapProjection", "Setting singular matrix " + forwardMatrix);
		}

	}
	
	/**
	 * Maps screenPoint through forwardMatrix in place and truncates the result to ints.
	 */
	private void transformScreenPoint() {
		mapPointBuffer[0] = screenPoint.x;
		mapPointBuffer[1] = screenPoint.y;
		
		forwardMatrix.mapPoints(mapPointBuffer);
		
		screenPoint.x = (int) mapPointBuffer[0];
		screenPoint.y = (int) mapPointBuffer[1];
	}

	/**
	 * Undoes the user transform on a screen pixel, then turns the result into an engine point with
	 * pixelsToPoint.
	 */
	protected NGPoint untransformPixels(int px, int py) {
		int localX;
		int localY;
		
		synchronized (screenPoint) {
			mapPointBuffer[0] = px;
			mapPointBuffer[1] = py;
			
			inverseMatrix.mapPoints(mapPointBuffer);
			
			localX = (int) mapPointBuffer[0];
			localY = (int) mapPointBuffer[1];
		}
		
		return pixelsToPoint(localX, localY);
		
	}
	
	public NGeoPoint fromPixels(int x, int y) {
		final NGPoint point = untransformPixels(x, y);
		return mapEngine.toGeoPoint(point);
	}
	
	public NGPoint fromPixelsInUtmk(int x, int y) {
		final NGPoint point = untransformPixels(x, y);
		return mapEngine.toZoomedPoint(point);
	}

	
	// >>> estimations
	
	public float metersToPixels(float meters) {
		// Estimates at the map center; mapRadius then applies forwardMatrix's scale to the
		// distance.
		final NGeoPoint center = mapEngine.getCenterGeo();
		
		float pixels = metersToPixelsAt(center, meters, mapEngine.getZoomLevel());
		
		return forwardMatrix.mapRadius(pixels);
	}

	public float metersToPixels(NGeoPoint p, float meters) {
		float pixels = metersToPixelsAt(p, meters, mapEngine.getZoomLevel());
		
		return forwardMatrix.mapRadius(pixels);
	}
	
	/**
	 * Projects geoPoint and the point that lies meters east of it at the same latitude to screen
	 * pixels for zoom atZoom, then combines the offsets dx and dy into one length with
	 * MathUtils.maxPlusHalfMin.
	 */
	protected float metersToPixelsAt(NGeoPoint geoPoint, float meters, int atZoom) {
		
		final NGPoint spot = MapProjection.geoToPoint(geoPoint);
		final TileCoordinate tc = MapProjection.computeTileCoord(new TileCoordinate(atZoom, spot.px, spot.py), null);
		
		NGPoint pt = MapProjection.tileCoordToPoint(tc);
		pt = pointToPixels(pt);
		
		final NGPoint spot1 = pt;
		
		
		final double eastLongitude = MapProjection.solveLongitudeForDistance(geoPoint.longitude, geoPoint.latitude, meters);
		final NGeoPoint g2 = new NGeoPoint(eastLongitude, geoPoint.latitude);
		
		NGPoint p2 = MapProjection.geoToPoint(g2);
		tc.setPixel(atZoom, p2.px, p2.py);
		p2 = MapProjection.tileCoordToPoint(MapProjection.computeTileCoord(tc, null));
		p2 = pointToPixels(p2);
		final NGPoint spot2 = p2;
		
		
		final int dx = Math.abs(spot1.px - spot2.px);
		final int dy = Math.abs(spot1.py - spot2.py);
		
		return MathUtils.maxPlusHalfMin(dx, dy);
	}
	
	// <<< estimations
	
	public Point toPixels(NGeoPoint geoPoint, Point out) {
		// Passes applyTx as true, so the transform from setTransform is included.
		return projectPointToPixels(MapProjection.geoToPoint(geoPoint), out, true);
	}

	public Point toPixels(NGeoPoint geoPoint, Point out, boolean transform) {
		final NGPoint spot = MapProjection.geoToPoint(geoPoint);
		return projectPointToPixels(spot, out, transform);
	}
	
	public Point toPixels(NGPoint spot, Point out) {
		return projectPointToPixels(spot, out, true);
	}
	
	/**
	 * Converts spot for the engine's current zoom level, then to pixels, and applies forwardMatrix
	 * when applyTx is true. The result passes through the shared screenPoint before it is copied
	 * to out, which is created when null.
	 */
	protected Point projectPointToPixels(NGPoint spot, Point out, boolean applyTx) {
		
		NGPoint localSpot = MapProjection.tileToPoint(mapEngine.getZoomLevel(), spot.px, spot.py);
		localSpot = pointToPixels(localSpot);
		
		screenPoint.x = localSpot.px;
		screenPoint.y = localSpot.py;
		
		if (applyTx) {
			// apply forward matrix 
			transformScreenPoint();
		}

		if (out == null) out = new Point();
		
		out.x = screenPoint.x;
		out.y = screenPoint.y;
		
		return out;
	}
	
	
	/*
     * Converts a rect of geo coordinates (left, top, right, bottom)
     * to UTM-K coordinates.
     * 
     * @return the bounds in UTM-K
     */
	public Rect toBoundsUTMK(Rect g, Rect outUtmk) {
		
		// g holds longitude in left and right and latitude in top and bottom; the two corners are
		// converted separately into outUtmk, which is created when null.
		if(outUtmk == null){
			outUtmk = new Rect();
		}
		
		NGeoPoint topLeft = new NGeoPoint(g.left, g.top);
		NGPoint topLeftUtmk = MapProjection.geoToPoint(topLeft);
		outUtmk.left = topLeftUtmk.px;
		outUtmk.top = topLeftUtmk.py;
		
		// The same NGeoPoint object is reused for the bottom-right corner.
		topLeft.set(g.right, g.bottom);
		NGPoint bottomRightUtmk = MapProjection.geoToPoint(topLeft);
		outUtmk.right = bottomRightUtmk.px;
		outUtmk.bottom = bottomRightUtmk.py;
		
		return outUtmk;
	}
	
	
	/**
	 * Returns the bounds of the current viewport in E6 geo coordinates.
	 * 
	 * @return the bounds of the mapview in latitudeE6 from top to bottom
	 */
	public Rect getScreenBoundsE6() {
		// Reads the engine viewport directly, so forwardMatrix and scaling are not involved.
		// Engine y grows upward, so the top-left corner is at origin.py + height and the
		// bottom-right corner at origin.py.
		Rect g = new Rect(0,0,0,0);
		
		ScreenRect viewport = mapEngine.getViewport(); 

		NGPoint topLeft = new NGPoint();
		topLeft.px = viewport.origin.px;
		topLeft.py = viewport.origin.py + viewport.size.height;
		
		NGeoPoint topleftGeo = mapEngine.toGeoPoint(topLeft);
		g.left = topleftGeo.getLongitudeE6();
		g.top = topleftGeo.getLatitudeE6();
		
		topLeft.px = viewport.origin.px + viewport.size.width;
		topLeft.py = viewport.origin.py;
		topleftGeo = mapEngine.toGeoPoint(topLeft);
		g.right = topleftGeo.getLongitudeE6();
		g.bottom = topleftGeo.getLatitudeE6();
	
		return g;
	}
	
	
	/**
	 * 주어진 비율의 크기를 갖는 현재 보여지는 지역에 대한 바운드를 계산
	 * 
	 * @param areaRatio 화면의 넓이 대비 좌표값의 넓이 비율
	 * 1 이면 화면에서 가능한 모든 범위를 좌표값으로 해 bound를 계산한다.
	 * 
	 * @return the bounds of the mapview in latitudeE6 from top to bottom
	 */
	public Rect getScreenBoundsE6(double areaRatio) {
		Rect g = new Rect(0,0,0,0);
		
		ScreenRect viewport = mapEngine.getViewport(); 

		NGPoint bCenter = new NGPoint();
		bCenter.px = viewport.origin.px + viewport.size.width / 2;
		bCenter.py = viewport.origin.py + viewport.size.height / 2;
		
		// Each half-extent is multiplied by the square root so that the area changes by areaRatio;
		// 0.25 halves both, so a 1000-wide viewport gives bounds 500 wide around the center.
		double sqrt = Math.sqrt(areaRatio);
		NGPoint topLeft = new NGPoint();
		topLeft.px = bCenter.px - (int)((bCenter.px - viewport.origin.px) * sqrt);
		topLeft.py = bCenter.py + (int)((viewport.origin.py + viewport.size.height - bCenter.py) * sqrt);
		
		NGeoPoint topleftGeo = mapEngine.toGeoPoint(topLeft);
		g.left = topleftGeo.getLongitudeE6();
		g.top = topleftGeo.getLatitudeE6();
		
		topLeft.px = bCenter.px + (int)((viewport.origin.px + viewport.size.width - bCenter.px) * sqrt);
		topLeft.py = bCenter.py - (int)((bCenter.py - viewport.origin.py) * sqrt);
		topleftGeo = mapEngine.toGeoPoint(topLeft);
		g.right = topleftGeo.getLongitudeE6();
		g.bottom = topleftGeo.getLatitudeE6();
	
		return g;
	}
	
	/**
	 * Returns the span of the latitude (y axis) in GeoPoint E6
	 * 
	 * @return the span of the latitude
	 */
	public int getLatitudeSpan() {
		// Samples the screen's top-left and bottom-right pixels through fromPixels, so the user
		// transform is included; the result is top minus bottom.
		NGeoPoint top = fromPixels(0, 0);
		NGeoPoint bottom = fromPixels(screenSize.width, screenSize.height);
        return top.getLatitudeE6() - bottom.getLatitudeE6(); 
	}
	
	/**
	 * Returns the span of the longitude (x axis) in GeoPoint E6
	 * 
	 * @return the longitude span
	 */
	public int getLongitudeSpan() {
		NGeoPoint left = fromPixels(0, 0);
		NGeoPoint right = fromPixels(screenSize.width, screenSize.height);
        return right.getLongitudeE6() - left.getLongitudeE6();
	}
	
	
	/**
	 * Returns the span of the map viewport in GeoPoint
	 * latitude is stored in the height
	 * longitude is stored in the width
	 * 
	 * @return the screen bound span
	 */
	public PixelSize getScreenBoundsSpan() {
		// width holds the longitude span and height the latitude span, both in E6 units, taken
		// from the same two corners.
		NGeoPoint left = fromPixels(0, 0);
		NGeoPoint right = fromPixels(screenSize.width, screenSize.height);
		
		PixelSize span = new PixelSize();
		
        span.width = right.getLongitudeE6() - left.getLongitudeE6();
        span.height = left.getLatitudeE6() - right.getLatitudeE6(); 
		
		return span;
	}
	
	/**
	 * Returns the span of the map viewport in UTM-K
	 * py is stored in the height
	 * px is stored in the width
	 * 
	 * @return the screen bound utmk
	 */
	
	public ScreenRect getScreenBoundsInUtmk() {
		// The origin is the bottom-left corner in UTM-K, where y grows upward: x comes from the
		// top-left sample and y from the bottom-right sample.
		NGPoint left = fromPixelsInUtmk(0, 0);
		NGPoint right = fromPixelsInUtmk(screenSize.width, screenSize.height);
		
		ScreenRect bound = new ScreenRect();
		
		bound.origin.px = left.px;
		bound.origin.py = right.py;
		bound.size.width = right.px - left.px;
		bound.size.height = left.py - right.py;
		
		return bound;
	}
	
	/**
	 * Same as getScreenBoundsInUtmk but for any rectangle of screen pixels whose origin is its
	 * top-left corner.
	 */
	public ScreenRect convertViewPortToUtmk(ScreenRect viewPort) {
		
		NGPoint left = fromPixelsInUtmk(viewPort.origin.px, viewPort.origin.py);
		NGPoint right = fromPixelsInUtmk(viewPort.origin.px + viewPort.size.width, viewPort.origin.py + viewPort.size.height);
		
		ScreenRect bound = new ScreenRect();
		
		bound.origin.px = left.px;
		bound.origin.py = right.py;
		bound.size.width = right.px - left.px;
		bound.size.height = left.py - right.py;
		
		return bound;
	}
}
