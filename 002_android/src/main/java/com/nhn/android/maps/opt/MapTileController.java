/*
 * Keeps the map's visible window, zoom state and a cache of tiles, and turns view changes into
 * tile load and cancel requests sent to a tile provider. Centring and zooming go through
 * setCenterAndLayout and clampViewport, which keep the viewport inside the map or an optional
 * bounds box and recompute the centre tile and the visible tile range. getTileAtZoom finds or
 * creates tiles. createTile requests data at once unless the update lock is held; locked tiles
 * wait until releaseUpdateLock brings the count to zero and reloadStaleTiles requests them. Mode
 * and layer flags choose the tile set index through computeTileIndex and maintain an overlay count
 * that gates refreshTile.
 */
package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.util.Log;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class MapTileController {
	/**
	 * Created on the first getInstance call, with no tile provider; setTileProvider must be called
	 * before any load request reaches a provider.
	 */
	private static MapTileController instance = null;

	private int zoomLevel;
	private int maxZoom;
	private int minZoom;
	private int gridWidth;
	private int gridHeight;
	private PixelSize mapSize = new PixelSize();
	private final ScreenRect viewport = new ScreenRect();
	private NGPoint centerPoint = new NGPoint();
	/**
	 * centerTile, viewStartTile and viewEndTile are recomputed by clampViewport; the getters hand
	 * out these same objects, so callers see later updates.
	 */
	private final NGPoint centerTile = new NGPoint();
	/**
	 * Half-extent, in tiles, of the area kept around the centre when tiles are pruned; set by
	 * setViewportSize.
	 */
	private final NGPoint pivotPoint = new NGPoint();
	private final NGPoint viewStartTile = new NGPoint();
	private final NGPoint viewEndTile = new NGPoint();

	/**
	 * Keyed by MapTile.buildKeyHash of zoom, tile x, tile y and the alternate-URL flag, so one
	 * tile with and without the alternate URL occupies two entries.
	 */
	private final Hashtable<Integer, MapTile> tileCache = new Hashtable<Integer, MapTile>( 25 );

	private final MapTileType tileSetConfig;

	/**
	 * True in modes 6, 10 and 14, where traffic and bicycle change the tile set index instead of
	 * overlayCount.
	 */
	private boolean simpleMode;
	private int mode;
	/**
	 * Number of active overlay layers; refreshTile reloads only while it is above zero. Every
	 * decrement is guarded, so it never goes below zero.
	 */
	private int overlayCount;
	private boolean trafficEnabled;
	private boolean panoramaEnabled;
	private boolean bicycleEnabled;
	private boolean hdEnabled;
	private boolean nightEnabled;
	/**
	 * Transparent-layer option and its background colour, set through
	 * NMapController.setMapAlphaLayerMode. No tile set type or URL depends on them; they are
	 * stored and reported.
	 */
	private boolean alphaLayerMode;
	private int alphaLayerColor;


	/**
	 * Nesting counter. While it is above zero, createTile caches new tiles in state 1 without
	 * requesting them.
	 */
	private int updateLock;

	private NMapTileData.Provider tileProvider;
	private NMapTileData.Callback tileCallback;
	private BitmapScaler tileListener;
	/**
	 * Raised by each setTileListener call and lowered by removeTileListener and releaseTileHold;
	 * tiles are cleared only when releaseTileHold brings it to zero.
	 */
	private int listenerCount;

	/**
	 * -1 means online. isOfflineMode and loadTileData test only offlineTileY >= 0.
	 */
	int offlineTileX;
	int offlineTileY;

	/**
	 * boundsZoom 0 means no bounds. Otherwise boundsMin and boundsMax hold the padded pixel limits
	 * that clampViewport keeps the viewport inside.
	 */
	private int boundsZoom;
	private NGPoint boundsStartPoint;
	private NGPoint boundsEndPoint;
	private NGPoint boundsMin;
	private NGPoint boundsMax;

	public static MapTileController getInstance() {
		if( MapTileController.instance == null ) {
			MapTileController.instance = new MapTileController( null );
		}

		return MapTileController.instance;
	}

	protected MapTileController(NMapTileData.Provider tileProvider) {
		// Set before setCenterGeo, which passes the same value as its target zoom; because the
		// zoom is unchanged, setZoomAndCenter skips pruning during construction.
		this.zoomLevel = 10;
		updateZoomLimits();

		// Create tile manager with default settings
		if( MapTileType.debugEnabled ) {
			this.mode = 6;
			this.simpleMode = true;
		}
		else {
			this.mode = 0;
			this.simpleMode = false;
		}
		// Built from the initial mode; later mode and flag changes reach it through
		// applyTileSetType.
		this.tileSetConfig = new MapTileType( this.mode );
		this.overlayCount = 0;
		this.trafficEnabled = false;
		this.panoramaEnabled = false;
		this.bicycleEnabled = false;
		this.hdEnabled = false;
		this.nightEnabled = false;
		this.updateLock = 0;
		this.tileProvider = tileProvider;
		this.tileCallback = null;
		this.tileListener = null;
		this.listenerCount = 0;
		// A default size is needed before setCenterGeo, because centerOn and clampViewport use the
		// viewport size.
		this.viewport.setSize( 320, 480 );

		this.boundsZoom = 0;

		this.offlineTileX = -1;
		this.offlineTileY = -1;

		// Also fills gridWidth, gridHeight and mapSize through setZoomAndCenter; they stay zero
		// until this call.
		setCenterGeo( 126.978374, 37.5670135, zoomLevel /*10*/ );
	}

	public void setTrafficLevel(int trafficLevel) {
		this.tileSetConfig.setTrafficLevel( trafficLevel );
	}

	public int getTrafficLevel() {
		return this.tileSetConfig.getTrafficLevel();
	}

	public void updateZoomLimits() {
		this.minZoom = MapProjection.getMinZoomLevel();
		this.maxZoom = MapProjection.getMaxZoomLevel();
	}

	public void setTileProvider(NMapTileData.Provider tileProvider) {
		this.tileProvider = tileProvider;
	}

	/**
	 * Each call replaces the listener and callback but still adds one to the count, so two calls
	 * followed by one removal leave the count at 1.
	 */
	public void setTileListener(BitmapScaler listener) {
		this.tileListener = listener;
		this.tileCallback = new TileDataProcessor( this, listener );
		this.listenerCount++;
	}

	/**
	 * Removing a listener that is not the current one only lowers the count.
	 */
	public void removeTileListener(BitmapScaler listener) {
		if( this.tileListener == listener ) {
			this.tileListener = null;
			this.tileCallback = null;
		}

		if( this.listenerCount > 0 ) {
			this.listenerCount--;
		}
	}

	/**
	 * Drops one hold. Tiles are cleared only once no hold remains; with the count already at 0
	 * they are cleared at once.
	 */
	public void releaseTileHold() {
		if( this.listenerCount > 0 ) {
			this.listenerCount--;
		}

		if( this.listenerCount > 0 ) {
			return;
		}

		clearAllTiles();
	}

	/**
	 * Returns false on an invalid zoom or an unchanged size.
	 */
	public boolean setViewportSize(int width, int height) {
		if( MapProjection.isValidZoom( this.zoomLevel ) == false ) {
			return false;
		}

		if( this.viewport.hasSize( width, height ) ) {
			return false;
		}

		this.viewport.setSize( width, height );

		PixelSize tmp = MapProjection.getTileSize();

		// Pivot is half the tile count across, plus a margin. For example, with 256-pixel tiles,
		// width 480 gives (1 + 4) / 2 = 2 and height 800 gives (3 + 4) / 2 = 3.
		width = (( width / tmp.width ) + 4 ) / 2;
		height = (( height / tmp.height ) + 4 ) / 2;

		this.pivotPoint.px = width;
		this.pivotPoint.py = height;

		// update center and layout.
		NGPoint center = getCenterPixel();

		setCenterAndLayout( center.px, center.py );

		return true;
	}

	public ScreenRect getViewport() {
		return this.viewport;
	}

	public void clearAllTiles() {
		// clear loading queue and remove all tiles
		if( this.tileCache.size() > 0 ) {
			cancelAllTileLoads();

			removeTilesOfZoom( 0 );
		}
	}

	public void setZoomAndCenter(int xPoint, int yPoint, int zoom) {
		// Clamps to [minZoom, maxZoom]; for example, with limits 1 and 14 a request for 20 becomes
		// 14.
		if( zoom < this.minZoom ) {
			zoom = this.minZoom;
		}
		if( zoom > this.maxZoom ) {
			zoom = this.maxZoom;
		}

		if( zoom != this.zoomLevel ) {
			// Prunes before zoomLevel changes, so the point is converted to a tile at the old
			// zoom.
			updateVisibleTiles( xPoint, yPoint, this.pivotPoint.px, this.pivotPoint.py );
		}

		this.zoomLevel = zoom;
		// Grid and map size must match the new zoom before setCenterAndLayout, because
		// clampViewport clamps to mapSize.
		this.gridWidth = MapProjection.getTileWidth( zoom );
		this.gridHeight = MapProjection.getTileHeight( zoom );
		this.mapSize = MapProjection.getMapSizeForZoom( zoom );

		setCenterAndLayout( xPoint, yPoint );
	}

	public void setCenterGeo(double lng, double lat, int zoom) {
		NGeoPoint tmpPoint = new NGeoPoint( lng, lat );

		NGPoint tmpViewPoint = MapProjection.geoToPoint( tmpPoint );

		setZoomAndCenter( tmpViewPoint.px, tmpViewPoint.py, zoom );
	}

	public void setBounds(NGPoint startPixel, NGPoint endPixel, int zoom) {
		// The raw pixels and zoom are kept so that setCenterAndLayout can rebuild the limits
		// whenever the view is laid out again.
		if( zoom > 0 && startPixel != null && endPixel != null ) {
			this.boundsStartPoint = startPixel;
			this.boundsEndPoint = endPixel;
			this.boundsZoom = zoom;

			TileCoordinate startTile = MapProjection.computeTileCoord( new TileCoordinate( zoom, startPixel.px, startPixel.py ), null );

			this.boundsMin = MapProjection.tileCoordToPoint( startTile );
			// The start coordinate object is reused for the end corner.
			startTile.setPixel( zoom, endPixel.px, endPixel.py );

			startTile = MapProjection.computeTileCoord( startTile, null );

			this.boundsMax = MapProjection.tileCoordToPoint( startTile );

			// Padding starts at 512 per axis and widens when the span plus padding is narrower
			// than the viewport. For example, a span of 200 with an 800-pixel viewport gives 800 -
			// 200 + 2 = 602, so each side moves out by 301 and the limits span 802.
			PixelSize tmpSize = new PixelSize( 512, 512 );

			if( (( this.boundsMax.px - this.boundsMin.px ) + tmpSize.width ) < this.viewport.getWidth() ) {
				tmpSize.width = ( this.viewport.getWidth() - ( this.boundsMax.px - this.boundsMin.px )) + 2;
			}
			if( (( this.boundsMax.py - this.boundsMin.py ) + tmpSize.height ) < this.viewport.getHeight() ) {
				tmpSize.height = ( this.viewport.getHeight() - ( this.boundsMax.py - this.boundsMin.py )) + 2;
			}

			this.boundsMin.px -= tmpSize.width / 2;
			this.boundsMax.px += tmpSize.width / 2;

			this.boundsMin.py -= tmpSize.height / 2;
			this.boundsMax.py += tmpSize.height / 2;
		}
		else {
			// Any zero zoom or null corner clears the bounds, and clampViewport then falls back to
			// the whole map size.
			this.boundsStartPoint = null;
			this.boundsEndPoint = null;
			this.boundsZoom = 0;
			this.boundsMin = null;
			this.boundsMax = null;
		}

		clampViewport();
	}

	public NGPoint scrollBy(NGPoint scrollPixel) {
		// The origin is copied first so the real movement can be measured after clamping.
		NGPoint tmpPoint = this.viewport.origin.copy();

		// offsetBy subtracts, so a positive scroll moves the origin left or up.
		this.viewport.offsetBy( scrollPixel );
		clampViewport();

		// report the distance actually scrolled after clamping
		scrollPixel.px = tmpPoint.px - this.viewport.origin.px;
		scrollPixel.py = tmpPoint.py - this.viewport.origin.py;

		return scrollPixel;
	}

	public MapTileType getTileConfig() {
		return this.tileSetConfig;
	}

	private void applyTileSetType() {
		// Pushes the index for the current mode and flags into tileSetConfig.
		int tileType = computeTileIndex();
		if( tileType > -1 ) {
			this.tileSetConfig.setMapTileType( tileType );
		}
	}

	/**
	 * Returns false when the mode is unchanged. In modes 6, 10 and 14 traffic and bicycle are
	 * expressed through the tile set index rather than counted as overlays; panorama is counted in
	 * every mode.
	 */
	public boolean setMode(int mode ) {
		if( this.mode == mode ) {
			return false;
		}

		// overlayCount is rebuilt from scratch: modes 0 and 1 start at zero, mode 2 starts at one,
		// and the enabled layers are then added.
		this.mode = mode;
		this.simpleMode = false;

		switch( this.mode ) {
		case 0:
			this.overlayCount = 0;
			break;

		case 1:
			this.overlayCount = 0;
			break;

		case 2:
			this.overlayCount = 1;
			break;

		case 6:
		case 10:
		case 14:
			this.overlayCount = 0;
			this.simpleMode = true;
			break;
		}

		if( this.simpleMode == false ) {
			if( this.trafficEnabled ) {
				this.overlayCount += 1;
			}
			if( this.bicycleEnabled ) {
				this.overlayCount += 1;
			}
		}
		if( this.panoramaEnabled ) {
			this.overlayCount += 1;
		}

		// In modes 6, 10 and 14 the index also reflects the traffic, bicycle, HD and night flags.
		applyTileSetType();

		return true;
	}

	public int getMode()
	{
		return this.mode;
	}

	/**
	 * Night overrides everything. Otherwise each traffic/bicycle combination maps to its own
	 * index, in a separate range when HD is on.
	 */
	private int computeIndexMode6() {
		int index = 0;

		if( this.nightEnabled ) {
			return 30;
		}
		if( this.hdEnabled ) {
			if( this.trafficEnabled && this.bicycleEnabled ) {
				index = 21;
			}
			else if( this.trafficEnabled ) {
				index = 20;
			}
			else if( this.bicycleEnabled ) {
				index = 19;
			}
			else {
				index = 18;
			}
		}
		else if( this.trafficEnabled && this.bicycleEnabled ) {
			index = 9;
		}
		else if( this.trafficEnabled ) {
			index = 8;
		}
		else if( this.bicycleEnabled ) {
			index = 7;
		}
		else {
			index = 6;
		}

		return index;
	}

	/**
	 * Same layout as mode 6: 10 to 13 without HD, 22 to 25 with HD, and 31 at night. For example,
	 * HD on with traffic only gives 24.
	 */
	private int computeIndexMode10() {
		int index = 0;

		if( this.nightEnabled ) {
			return 31;
		}
		if( this.hdEnabled ) {
			if( this.trafficEnabled && this.bicycleEnabled ) {
				index = 25;
			}
			else if( this.trafficEnabled ) {
				index = 24;
			}
			else if( this.bicycleEnabled ) {
				index = 23;
			}
			else {
				index = 22;
			}
		}
		else if( this.trafficEnabled && this.bicycleEnabled ) {
			index = 13;
		}
		else if( this.trafficEnabled ) {
			index = 12;
		}
		else if( this.bicycleEnabled ) {
			index = 11;
		}
		else {
			index = 10;
		}

		return index;
	}

	/**
	 * Same layout again: 14 to 17 without HD, 26 to 29 with HD, and 32 at night.
	 */
	private int computeIndexMode14() {
		int index = 0;

		if( this.nightEnabled ) {
			return 32;
		}
		if( this.hdEnabled ) {
			if( this.trafficEnabled && this.bicycleEnabled ) {
				index = 29;
			}
			else if( this.trafficEnabled ) {
				index = 28;
			}
			else if( this.bicycleEnabled ) {
				index = 27;
			}
			else {
				index = 26;
			}
		}
		else if( this.trafficEnabled && this.bicycleEnabled ) {
			index = 17;
		}
		else if( this.trafficEnabled ) {
			index = 16;
		}
		else if( this.bicycleEnabled ) {
			index = 15;
		}
		else {
			index = 14;
		}

		return index;
	}

	/**
	 * Modes 1 and 2 share index 1; a mode not listed yields 0.
	 */
	public int computeTileIndex() {
		int index = 0;
		switch( this.mode ) {
		case 0:
			index = 0;
			break;
		case 1:
			index = 1;
			break;
		case 2:
			index = 1;
			break;
		case 6:
			index = computeIndexMode6();
			break;
		case 10:
			index = computeIndexMode10();
			break;
		case 14:
			index = computeIndexMode14();
			break;
		}

		return index;
	}

	public boolean setTrafficEnabled(boolean enabled) {
		if( this.trafficEnabled == enabled ) {
			return false;
		}

		// Outside simple mode only the overlay count changes; in simple mode only the tile set
		// index changes. setBicycleEnabled follows the same split.
		this.trafficEnabled = enabled;

		if( this.simpleMode == false ) {
			if( enabled ) {
				this.overlayCount += 1;
			}
			else if( this.overlayCount > 0 ) {
				this.overlayCount--;
			}
		}
		else {
			applyTileSetType();
		}

		return true;
	}

	public boolean setPanoramaEnabled(boolean enabled) {
		if( this.panoramaEnabled == enabled ) {
			return false;
		}

		// Panorama is always counted as an overlay and never changes the tile set index.
		this.panoramaEnabled = enabled;

		if( this.panoramaEnabled ) {
			this.overlayCount += 1;
		}
		else if( this.overlayCount > 0 ) {
			this.overlayCount--;
		}

		return true;
	}

	public boolean setBicycleEnabled(boolean enabled) {
		if( this.bicycleEnabled == enabled ) {
			return false;
		}

		this.bicycleEnabled = enabled;

		if( this.simpleMode == false ) {
			if( this.bicycleEnabled ) {
				this.overlayCount += 1;
			}
			else if( this.overlayCount > 0 ) {
				this.overlayCount--;
			}
		}
		else {
			applyTileSetType();
		}

		return true;
	}

	public boolean setHdEnabled(boolean enabled) {
		if( this.hdEnabled == enabled ) {
			return false;
		}

		// HD and night update the index in every mode, but computeTileIndex reads them only in
		// modes 6, 10 and 14.
		this.hdEnabled = enabled;

		applyTileSetType();

		return true;
	}

	public boolean setNightEnabled(boolean enabled) {
		if( this.nightEnabled == enabled ) {
			return false;
		}

		this.nightEnabled = enabled;

		applyTileSetType();

		return true;
	}


	public int getOverlayCount() {
		return this.overlayCount;
	}

	public boolean isTrafficEnabled() {
		return this.trafficEnabled;
	}

	public boolean isPanoramaEnabled() {
		return this.panoramaEnabled;
	}

	public boolean isBicycleEnabled() {
		return this.bicycleEnabled;
	}

	public boolean isHdEnabled() {
		return this.hdEnabled;
	}

	public boolean isNightEnabled() {
		return this.nightEnabled;
	}

	/**
	 * Returns false when nothing changes: the same flag, and while on, the same colour.
	 */
	public boolean setAlphaLayerMode(boolean enabled, int color) {
		if( this.alphaLayerMode == enabled && ( enabled == false || this.alphaLayerColor == color ) ) {
			return false;
		}

		this.alphaLayerMode = enabled;
		this.alphaLayerColor = color;

		return true;
	}

	public boolean isAlphaLayerMode() {
		return this.alphaLayerMode;
	}

	public void refreshTile(MapTile tile) {
		// Loads again using the current mode value as the tile set type, and only while at least
		// one overlay is active.
		if( tile != null && this.overlayCount > 0 && tile.isStateLoading() ) {
			loadTileWithMode( tile, this.mode );
		}
	}

	public void refreshTrafficTile(MapTile tile) {
		// Each layer refresh needs its flag on and one tile state, then loads with that layer's
		// type: 3 for traffic, 4 for panorama, 5 for bicycle.
		if( tile != null && this.trafficEnabled && tile.isStateLoaded() ) {
			loadTileWithMode( tile, 3 );
		}
	}

	public void refreshPanoramaTile(MapTile tile) {
		if( tile != null && this.panoramaEnabled && tile.isStateAwaitingPanorama() ) {
			loadTileWithMode( tile, 4 );
		}
	}

	public void refreshBicycleTile(MapTile tile) {
		if( tile != null && this.bicycleEnabled && tile.isStateReady() ) {
			loadTileWithMode( tile, 5 );
		}
	}

	public void removeDistantTiles() {
		// Uses the centre tile from clampViewport and the pivot from setViewportSize.
		removeTilesOutside( this.centerTile.px, this.centerTile.py, this.pivotPoint.px, this.pivotPoint.py );
	}

	public NGPoint getViewStartTile() {
		return this.viewStartTile;
	}

	public NGPoint getViewEndTile() {
		return this.viewEndTile;
	}

	public MapTile getTile( int tileX, int tileY, boolean refresh ) {
		// The refresh flag becomes checkCache, so a failed tile is rebuilt.
		return getTileAtZoom( tileX, tileY, this.zoomLevel, refresh );
	}

	/**
	 * Returns null on an invalid zoom, and also when createTile skips an off-screen tile. Offline
	 * mode never uses the alternate URL key. With checkCache, a failed tile is discarded and
	 * rebuilt.
	 */
	public MapTile getTileAtZoom( int tileX, int tileY, int zoomLevel, boolean checkCache ) {
		boolean useAltUrl = false;

		if( MapProjection.isValidZoom( zoomLevel ) == false ) {
			return null;
		}

		if( this.tileSetConfig.isUseAltUrl() && isOfflineMode() == false ) {
			useAltUrl = true;
		}

		MapTile tile = null;
		int tileKey = MapTile.buildKeyHash( zoomLevel, tileX, tileY, useAltUrl );

		tile = this.tileCache.get( tileKey );

		if( checkCache && tile != null && tile.isStateFailed() ) {
			removeTile( tile );
			tile = null;
		}

		if( tile == null ) {
			tile = createTile( tileX, tileY, zoomLevel );
		}
		else if( MapTile.isLowMemoryMode() ) {
			updateTileState( tile );
		}

		return tile;
	}

	public MapTile getTileByKey( int tileKey ) {
		return this.tileCache.get( tileKey );
	}

	/**
	 * With panorama on, a done tile that lacks its second bitmap requests the panorama layer again.
	 * With panorama off, a tile awaiting panorama has its mode-4 load cancelled, and a done tile holding a
	 * second bitmap swaps its bitmaps.
	 */
	private void updateTileState( MapTile tile ) {
		if( isPanoramaEnabled() ) {
			if( tile.isStateDone() && tile.getSecondBitmap() == null ) {
				// The state is set before the refresh, because refreshPanoramaTile loads only when
				// isStateAwaitingPanorama holds.
				tile.setState( 6 );
				refreshPanoramaTile( tile );
			}
		}
		else if( tile.isStateAwaitingPanorama() ) {
			tile.setState( 7 );
			cancelTileLoad( 4, tile.getHashKey(), true );
		}
		else if( tile.isStateDone() && tile.getSecondBitmap() != null ) {
			tile.swapBitmaps();
		}
	}

	/**
	 * Returns the tile's state, or 8 for a key not in the cache. pixelPos is written only for
	 * state 2 when isPending holds.
	 */
	public int getTileStatus(int tileKey, int overlayX, NGPoint pixelPos) {
		int tileStatus = 0;
		MapTile tile = this.tileCache.get( tileKey );

		if( tile != null ) {
			tileStatus = tile.getState();
			int zoom = tile.getZoom();

			if( tileStatus == 2 ) {
				if( MapProjection.isPending( overlayX, zoom ) ) {
					// position of this tile at the next lower zoom level
					TileCoordinate tilePixel = MapProjection.computePixelOffset( new TileCoordinate( zoom , tile.getX(), tile.getY(), 0, 0 ));
					tilePixel.zoom = zoom - 1;
					tilePixel = MapProjection.computeTileCoord( tilePixel, null );
					pixelPos.px = tilePixel.offsetX;
					pixelPos.py = tilePixel.offsetY;
				}
			}
		}
		else {
			tileStatus = 8;
		}

		return tileStatus;
	}

	public Bitmap getTileBitmap(int tileKey) {
		// Null for an unknown key; otherwise whatever copyBitmap returns.
		Bitmap bitmap = null;
		MapTile tile = this.tileCache.get( tileKey );
		if( tile != null ) {
			bitmap = tile.copyBitmap();
		}

		return bitmap;
	}

	public NGPoint getCenterPixel() {
		// centerPoint is converted through pointToPixel at the current zoom.
		return toZoomedPoint( this.centerPoint );
	}

	public NGeoPoint getCenterGeo() {
		return toGeoPoint( this.centerPoint );
	}

	public NGPoint toZoomedPoint( NGPoint mapPoint )
	{
		return MapProjection.pointToPixel( mapPoint, this.zoomLevel );
	}

	public NGeoPoint toGeoPoint( NGPoint mapPoint )
	{
		NGPoint tmpPoint = toZoomedPoint( mapPoint );

		return MapProjection.pointToGeo( tmpPoint );
	}

	public int getZoomForBounds( int startX, int startY, int endX, int endY, NGPoint padding )
	{
		// Tests zooms from the highest down and keeps the first one whose viewport, centred on the
		// midpoint and clamped to the map, contains both corners. For example, corners (100,200)
		// and (300,400) give the midpoint (200,300).
		int midX = ( startX + endX ) / 2;
		int midY = ( startY + endY ) / 2;

		int zoom = MapProjection.getMaxZoomLevel();

		ScreenRect boundsRect;
		NGPoint tmpPoint;
		TileCoordinate tmpTile;

		for( ; zoom >= MapProjection.getMinZoomLevel(); --zoom )
		{
			boundsRect = getViewportForTile( midX, midY, zoom );

			if( zoom > 1 && padding != null )
			{
				boundsRect.inset( padding.px, padding.py );
			}

			// skip this zoom level unless both corners are inside
			tmpTile = new TileCoordinate( zoom, startX, startY );
			tmpTile = MapProjection.computeTileCoord( tmpTile, null );
			tmpPoint = MapProjection.tileCoordToPoint( tmpTile );

			if( boundsRect.contains( tmpPoint.px, tmpPoint.py ) == false )
			{
				continue;
			}

			tmpTile = new TileCoordinate( zoom, endX, endY );
			tmpTile = MapProjection.computeTileCoord( tmpTile, null );
			tmpPoint = MapProjection.tileCoordToPoint( tmpTile );

			if( boundsRect.contains( tmpPoint.px, tmpPoint.py ) )
			{
				break;
			}
		}

		// When no zoom fits, the loop exits one below the minimum, and the result is raised back
		// to the minimum.
		if( zoom < MapProjection.getMinZoomLevel() )
		{
			zoom = MapProjection.getMinZoomLevel();
		}

		return zoom;
	}

	private void loadTileWithMode( MapTile tile, int mode ) {
		int tileDataSize = 0;

		if( tile != null ) {
			tileDataSize = getTileDataSize( tile );

			// Tiles with no visible area are skipped.
			if( tileDataSize > 0 ) {
				int oldMode = this.tileSetConfig.getMapTileType();

				// The type is switched only long enough to build the URL and issue the request;
				// loadTileData reads the type too, so the restore must come after it.
				this.tileSetConfig.setMapTileType( mode );

				String tileUrl = getTileUrl( tile.getX(), tile.getY(), tile.getZoom() );

				loadTileData( tile.getHashKey(), tileUrl, tileDataSize );

				this.tileSetConfig.setMapTileType( oldMode );
			}
		}
	}

	/**
	 * A true result tells removeTilesOutside to drop the tile.
	 */
	private boolean shouldRemoveTile(MapTile tile, int centerTileX, int centerTileY, int pivotX, int pivotY) {
		if( tile != null ) {
			// Tiles in the new state are dropped without recycling their bitmaps.
			if( tile.isStateNew() ) {
				return true;
			}

			// A requested tile has its load cancelled under the current tile index; aborted is
			// true only when the tile is off screen. It is then recycled and dropped.
			if( tile.isStateRequested() ) {
				int overlayX = computeTileIndex();
				boolean aborted = isTileVisible( tile ) ? false : true;

				cancelTileLoad( overlayX, tile.getHashKey(), aborted );
			}
			else if( !tile.isStateLoading()
					&& !tile.isStateLoaded()
					&& !tile.isStateAwaitingPanorama()
					&& !tile.isStateReady()
					|| isTileVisible( tile ) )
			{
				if( Math.abs( tile.getX() - centerTileX ) < pivotX
						&& Math.abs( tile.getY() - centerTileY ) < pivotY )
				{
					return false;
				}
			}
			else
			{
				// Reached only by off-screen tiles in a layer state; that layer's load is
				// cancelled before the tile is dropped.
				int mode = 0;
				if( tile.isStateLoading() )
				{
					// These are 2 to 5. Modes 3, 4 and 5 match what refreshTrafficTile,
					// refreshPanoramaTile and refreshBicycleTile load for the same states.
					mode ='\002';
				}
				else if( tile.isStateLoaded() )
				{
					mode ='\003';
				}
				else if( tile.isStateAwaitingPanorama() )
				{
					mode ='\004';
				}
				else if( tile.isStateReady() )
				{
					mode ='\005';
				}
				cancelTileLoad( mode, tile.getHashKey(), true );
			}

			tile.recycleBitmaps();

			return true;
		}

		return false;
	}

	public boolean isTileVisible( MapTile tile )
	{
		// A tile counts as visible only with a positive overlap area; merely touching an edge is
		// not enough.
		if( this.viewport.intersectionArea( tile.getBounds() ) > 0 )
		{
			return true;
		}

		return false;
	}

	private int getTileDataSize( MapTile tile ) {
		ScreenRect tmpBounds = tile.getBounds();

		// The overlap area in pixels gates loading and is passed on as the load size hint.
		return this.viewport.intersectionArea( tmpBounds );
	}

	public boolean setZoomRange( int minZoom, int maxZoom ) {
		// Rejects and logs an invalid range. The current zoomLevel is not re-clamped to the new
		// limits.
		if( MapProjection.isValidZoomRange( minZoom, maxZoom ) == false ) {
			Log.e( "NMapCore", "*** MapViewerSetZoomLevel: minLevel=" + minZoom + ", maxLevel=" + maxZoom );
			return false;
		}

		this.minZoom = minZoom;
		this.maxZoom = maxZoom;

		return true;
	}

	public int getZoomLevel()
	{
		return this.zoomLevel;
	}

	public boolean canZoomIn()
	{
		if( this.zoomLevel < this.maxZoom )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean canZoomOut()
	{
		if( this.zoomLevel > this.minZoom )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getZoomInLevel()
	{
		// Stays at the current level when no further step is possible.
		if( canZoomIn() )
		{
			return this.zoomLevel + 1;
		}
		else
		{
			return this.zoomLevel;
		}
	}

	public int getZoomOutLevel()
	{
		if( canZoomOut() )
		{
			return this.zoomLevel - 1;
		}
		else
		{
			return this.zoomLevel;
		}
	}

	public boolean isZoomInRange(int zoom) {
		if( zoom >= this.minZoom && zoom <= this.maxZoom ) {
			return true;
		}
		else {
			return false;
		}
	}

	public int getMaxZoom() {
		return this.maxZoom;
	}

	public int getMinZoom() {
		return this.minZoom;
	}

	private void removeTile( MapTile tile )
	{
		// Recycles, resets and removes the tile, but does not cancel any load in progress.
		if( tile != null )
		{
			tile.recycleBitmaps();
			tile.resetState();
			this.tileCache.remove( tile.getHashKey() );
		}
	}

	private void loadTileData( int tileKey, String tileUrl, int tileLoadSizeHint ) {
		NMapTileData tmpData = null;

		// Does nothing without a provider or when isValidUrl rejects the URL. The tile type is
		// read at call time, so a temporary type set by loadTileWithMode applies.
		if( this.tileProvider != null ) {
			if( this.tileSetConfig.isValidUrl( tileUrl ) == false ) {
				return;
			}

			tmpData = new NMapTileData( tileUrl, this.tileSetConfig.getMapTileType(), tileKey, tileLoadSizeHint, this.tileCallback );

			if( tmpData != null ) {
				// The same test as isOfflineMode sends the request, with the stored index, to the
				// offline loader.
				if( this.offlineTileY >= 0 ) {
					this.tileProvider.loadOfflineTile( this.offlineTileX, this.offlineTileY, tmpData);
				}
				else
				{
					this.tileProvider.loadTile(tmpData);
				}
			}
		}
	}

	private void cancelTileLoad( int overlayX, int tileKey, boolean aborted ) {
		if( this.tileProvider != null )
		{
			// The layer type and tile key are combined, so each layer's request for a tile is
			// cancelled separately.
			this.tileProvider.cancelLoadingTile( NMapTileData.tileKey( overlayX, tileKey ), aborted );
		}
	}

	private void cancelAllTileLoads() {
		if( this.tileProvider != null )
		{
			this.tileProvider.cancelAllLoadingTiles();
		}
	}

	private MapTile createTile(int tileX, int tileY, int zoomLevel) {
		boolean useAltUrl = false;
		boolean shouldLoad = true;

		if( this.tileSetConfig.isUseAltUrl() && isOfflineMode() == false ) {
			useAltUrl = true;
		}

		MapTile tile = new MapTile( zoomLevel, tileX, tileY, useAltUrl );

		// Unlocked: an off-screen tile returns null and is not cached; a visible one is cached in
		// state 2 before its request is issued.
		if( this.updateLock == 0 ) {
			// request tileImage;
			int tmpSize = getTileDataSize( tile );

			if( tmpSize <= 0 )
			{
				return null;
			}

			String tileUrl = getTileUrl( tileX, tileY, zoomLevel );

			tile.setState( 2 );

			this.tileCache.put( tile.getHashKey(), tile );

			loadTileData( tile.getHashKey(), tileUrl, tmpSize );
			shouldLoad = false;
		}

		// Locked: the tile is cached in state 1 whatever its visibility.
		if( shouldLoad ) {
			// updates are locked: queue the tile until the lock is released
			tile.setState( 1 );
			this.tileCache.put( tile.getHashKey(), tile );
		}

		return tile;
	}

	private void reloadStaleTiles()
	{
		if( MapProjection.isValidZoom( this.zoomLevel ) == false ) {
			return;
		}

		String tileUrl;
		MapTile tmpTile;
		int tmpSize;
		for( Enumeration<MapTile> enumTile = this.tileCache.elements(); enumTile.hasMoreElements(); )
		{
			tmpTile = enumTile.nextElement();

			// Only queued tiles are requested; queued tiles that are off screen stay queued for a
			// later release.
			if( tmpTile.isStateQueued() == false )
			{
				continue;
			}

			tmpSize = getTileDataSize( tmpTile );

			if( tmpSize <= 0 )
			{
				continue;
			}

			tileUrl = getTileUrl( tmpTile.getX(), tmpTile.getY(), tmpTile.getZoom() );

			tmpTile.setState( 2 );
			loadTileData( tmpTile.getHashKey(), tileUrl, tmpSize );
		}
	}

	private void updateVisibleTiles(int xPoint, int yPoint, int pivotX, int pivotY) {
		if( MapProjection.isValidZoom( this.zoomLevel ) == false ) {
			return;
		}

		// Converts the pixel point to a tile at the current zoom before pruning around it.
		TileCoordinate tmpPixel = MapProjection.computeTileCoord( new TileCoordinate( this.zoomLevel, xPoint, yPoint ), null );

		removeTilesOutside( tmpPixel.tileX, tmpPixel.tileY, pivotX, pivotY );
	}

	private void removeTilesOutside(int centerTileX, int centerTileY, int pivotX, int pivotY)
	{
		// A centre outside the grid disables pruning entirely.
		if( isInsideGrid( centerTileX, centerTileY ) == false )
		{
			return;
		}
		if( MapProjection.isValidZoom( this.zoomLevel ) == false ) {
			return;
		}

		for( Iterator<MapTile> iter = this.tileCache.values().iterator(); iter.hasNext(); )
		{
			MapTile tmpTile = iter.next();

			if( shouldRemoveTile( tmpTile, centerTileX, centerTileY, pivotX, pivotY ) )
			{
				tmpTile.resetState();
				// Removing through the iterator is the supported way to delete from the Hashtable
				// while walking it.
				iter.remove();
			}
		}
	}
	private void removeTilesOfZoom( int zoom )
	{
		for( Iterator<MapTile> iter = this.tileCache.values().iterator(); iter.hasNext(); )
		{
			MapTile tmpTile = iter.next();

			// Zoom 0 matches every tile.
			if( zoom == 0 || zoom == tmpTile.getZoom() ) {
				tmpTile.recycleBitmaps();
				tmpTile.resetState();

				iter.remove();
			}
		}
	}

	private void setCenterAndLayout(int xPoint, int yPoint) {
		// The point is snapped through computeTileCoord and tileCoordToPoint before the viewport
		// is centred on it.
		this.centerPoint = MapProjection.tileCoordToPoint( MapProjection.computeTileCoord( new TileCoordinate( this.zoomLevel, xPoint, yPoint ), null ) );

		this.viewport.centerOn( this.centerPoint );

		// Bounds are rebuilt at the current zoom so that their padding follows the current
		// viewport size.
		if( this.boundsZoom > 0 ) {
			setBounds( this.boundsStartPoint, this.boundsEndPoint, this.zoomLevel );
		}

		clampViewport();
	}

	private void clampViewport() {
		if( this.boundsZoom > 0 ) {
			// Minimum limits are applied first and maximum limits last, so a viewport wider than
			// the bounds ends up aligned to the maximum. For example, max 1000, width 320 and
			// origin 900 give 680.
			if( this.viewport.origin.px < this.boundsMin.px ) {
				this.viewport.origin.px = this.boundsMin.px;
			}
			if( this.viewport.origin.py < this.boundsMin.py ) {
				this.viewport.origin.py = this.boundsMin.py;
			}

			if( ( this.viewport.origin.px + this.viewport.size.width ) >= this.boundsMax.px ) {
				this.viewport.origin.px = this.boundsMax.px - this.viewport.size.width;
			}
			if( ( this.viewport.origin.py + this.viewport.size.height ) >= this.boundsMax.py ) {
				this.viewport.origin.py = this.boundsMax.py - this.viewport.size.height;
			}
		}
		else {
			// The map-size clamp applies only when no bounds are set.
			this.viewport.clampTo( this.mapSize );
		}

		this.centerPoint.px = this.viewport.getCenterX();
		this.centerPoint.py = this.viewport.getCenterY();

		PixelSize tileSize = MapProjection.getTileSize();
		this.centerTile.px = this.centerPoint.px / tileSize.width;
		this.centerTile.py = this.centerPoint.py / tileSize.height;

		this.viewStartTile.px = this.viewport.getLeft() / tileSize.width;
		this.viewStartTile.py = this.viewport.getTop() / tileSize.height;
		// Edge minus one keeps a viewport ending exactly on a tile boundary from reaching the next
		// tile. For example, left 0 and width 512 with 256-pixel tiles give tiles 0 to 1.
		this.viewEndTile.px = ( this.viewport.getRightEdge() - 1 ) / tileSize.width;
		this.viewEndTile.py = ( this.viewport.getBottomEdge() - 1 ) / tileSize.height;
	}

	private ScreenRect getViewportForTile(int tileX, int tileY, int zoom)
	{
		zoom = MapProjection.clampZoom( zoom );

		PixelSize tmpSize = MapProjection.getMapSizeForZoom( zoom );
		NGPoint tmpPoint = MapProjection.tileCoordToPoint( MapProjection.computeTileCoord( new TileCoordinate( zoom, tileX, tileY ), null ) );

		// Builds a separate viewport-sized rectangle clamped to the map at that zoom; the real
		// viewport does not move.
		ScreenRect boundsRect = this.viewport.makeCenteredAt( tmpPoint );
		boundsRect.clampTo( tmpSize );

		return boundsRect;
	}

	public boolean setOfflineTileIndex( int indexX, int indexY )
	{
		// Returns false when the index is unchanged; a negative Y switches offline mode off.
		if( indexX == offlineTileX && indexY == offlineTileY )
		{
			return false;
		}

		offlineTileX = indexX;
		offlineTileY = indexY;

		return true;
	}

	public boolean isOfflineMode()
	{
		if( offlineTileY >= 0 )
		{
			return true;
		}

		return false;
	}

	public void acquireUpdateLock()
	{
		updateLock++;
	}

	public boolean releaseUpdateLock( boolean ignoreLock )
	{
		if( this.updateLock > 0 )
		{
			this.updateLock--;

			// ignoreLock drops every nesting level at once.
			if( ignoreLock )
			{
				this.updateLock = 0;
			}

			// Queued tiles are requested only on the transition to zero. A call made with the
			// count already at zero returns true without reloading.
			if( this.updateLock == 0 )
			{
				reloadStaleTiles();
			}
		}

		if( this.updateLock == 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isInsideGrid(int tileX, int tileY) {
		// Accepts 0 to gridWidth - 1 and 0 to gridHeight - 1.
		if( tileX < 0 || tileX >= this.gridWidth )
		{
			return false;
		}
		if( tileY < 0 || tileY >= this.gridHeight )
		{
			return false;
		}

		return true;
	}

	private String getTileUrl(int tileX, int tileY, int zoom) {
		// Tile indices become a pixel offset and then a tile coordinate under tileSetConfig, whose
		// current type decides filePath.
		TileCoordinate tmpPixel = new TileCoordinate( zoom, tileX, tileY, 0, 0 );

		tmpPixel = MapProjection.computePixelOffset( tmpPixel );

		TileCoordinate tmpTile = MapProjection.computeTileCoord( tmpPixel, this.tileSetConfig );

		return tmpTile.filePath;
	}
}
