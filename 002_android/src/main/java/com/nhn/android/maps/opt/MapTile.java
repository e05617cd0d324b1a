/*
 * Holds one tile's grid position, pixel bounds, loading state and up to two bitmaps, and owns
 * those bitmaps: its methods replace and recycle them. Static settings choose the bitmap config
 * and whether low-memory mode keeps one or two bitmaps. In STATE_AWAIT_PANORAMA, setBitmap keeps
 * the current image and swapBitmaps later settles the pair. setTile lets one object be re-targeted
 * to another tile, and it recomputes the hashKey from buildKeyHash.
 */
package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.os.Build;

import com.nhn.android.maps.maplib.NGPoint;

public class MapTile {

	/**
	 * The config used for copies whose source config is unknown. It is set once by API level.
	 */
	public static final Bitmap.Config defaultConfig;
	private static boolean lowMemoryMode = false;
	public static final Bitmap.Config fallbackConfig = Bitmap.Config.ARGB_4444;

	static
	{
		// API levels below 5 use RGB_565. Since defaultConfig is never ARGB_4444, isSingleBitmapMode
		// is true exactly when low-memory mode is off.
		if (Build.VERSION.SDK_INT < 5) {
			defaultConfig = Bitmap.Config.RGB_565;
		} else {
			defaultConfig = Bitmap.Config.ARGB_8888;
		}
	}

	/**
	 * Applies to every tile. It changes how setBitmap handles a tile awaiting panorama.
	 */
	public static void setLowMemoryMode(boolean enabled) {
		if (lowMemoryMode != enabled) {
			lowMemoryMode = enabled;
		}
	}

	public static boolean isLowMemoryMode() {
		return lowMemoryMode;
	}

	public static boolean isSingleBitmapMode() {
		if (isLowMemoryMode()) {
			if (defaultConfig == fallbackConfig) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Key "z:x:y", prefixed "true:" when useAltUrl is set. For example, (12, 3490, 1587, true)
	 * gives "true:12:3490:1587", and false drops the prefix, so the two never share a key.
	 */
	public static String buildKey(int z, int x, int y, boolean useAltUrl) {
		StringBuilder buf = new StringBuilder(20);
		if (useAltUrl) {
			buf.append(useAltUrl);
			buf.append(':');
		}
		buf.append(z);
		buf.append(':');
		buf.append(x);
		buf.append(':');
		buf.append(y);

		return buf.toString();
	}

	/**
	 * A hash of the string key, so two distinct tiles share a value only through a String.hashCode
	 * collision.
	 */
	public static int buildKeyHash(int z, int x, int y, boolean useAltUrl) {
		String key = buildKey(z, x, y, useAltUrl);
		return key.hashCode();
	}

	private int zoom;
	private int x;
	private int y;

	private boolean keyPrefixed;

	/**
	 * pixelPoint is the tile's top-left corner in pixels, and bounds spans one tile size from
	 * there. setTile updates both in place.
	 */
	private final NGPoint pixelPoint = new NGPoint();
	private final ScreenRect bounds = new ScreenRect();

	private int state;
	private Bitmap bitmap;
	private Bitmap secondBitmap;

	private int hashKey;
	private String keyString;

	public MapTile(int z, int x, int y, boolean useAltUrl) {
		super();

		setTile(z, x, y, useAltUrl);
	}

	/**
	 * Recomputes the position, bounds and hash, resets the state to STATE_NEW, and clears both
	 * bitmap references without recycling them.
	 */
	public void setTile(int zoom, int x, int y, boolean keyPrefixed) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		this.keyPrefixed = keyPrefixed;

		this.pixelPoint.px = MapProjection.tileToPixelX(x);
		this.pixelPoint.py = MapProjection.tileToPixelY(y);
		this.bounds.setOriginPoint(this.pixelPoint);
		this.bounds.setSizeObject(MapProjection.getTileSize());

		this.state = STATE_NEW;

		this.bitmap = null;
		this.secondBitmap = null;

		this.hashKey = buildKeyHash(zoom, x, y, keyPrefixed);
		this.keyString = null;
	}

	public int getZoom() {
		return zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isStateDone() {
		if (state == STATE_DONE) {
			return true;
		}

		return false;
	}

	public boolean isStateNew() {
		if (state == STATE_NEW) {
			return true;
		}

		return false;
	}

	public boolean isStateRequested() {
		if (state == STATE_REQUESTED) {
			return true;
		}

		return false;
	}

	public boolean isStateLoading() {
		if (state == STATE_LOADING) {
			return true;
		}

		return false;
	}

	public boolean isStateLoaded() {
		if (state == STATE_LOADED) {
			return true;
		}

		return false;
	}

	public boolean isStateAwaitingPanorama() {
		if (state == STATE_AWAIT_PANORAMA) {
			return true;
		}

		return false;
	}

	public boolean isStateReady() {
		if (state == STATE_READY) {
			return true;
		}

		return false;
	}

	public boolean isStateQueued() {
		if (state == STATE_QUEUED) {
			return true;
		}

		return false;
	}

	public boolean isStateFailed() {
		if (state == STATE_FAILED) {
			return true;
		}

		return false;
	}

	/**
	 * These three lock the tile, so a state change does not interleave with a synchronized bitmap
	 * change on the same tile.
	 */
	public synchronized int getState() {
		return state;
	}

	public synchronized void resetState() {
		this.state = STATE_NEW;
	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public int getHashKey() {
		return hashKey;
	}

	public ScreenRect getBounds() {
		return bounds;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * For a tile awaiting panorama in low-memory mode the new bitmap goes to the second slot and the primary
	 * is kept. Otherwise the old primary is recycled and replaced.
	 */
	public synchronized void setBitmap(Bitmap bitmap) {
		if (isLowMemoryMode() && isStateAwaitingPanorama()) {
			if (!isSingleBitmapMode()) {
				setSecondBitmap(bitmap);
				return;
			} else {
				// In single-bitmap mode, the old primary moves to the second slot, which recycles
				// whatever was there. Nulling the primary keeps recycleBitmap below from recycling
				// the moved bitmap.
				setSecondBitmap(this.bitmap);
				this.bitmap = null;
			}
		}

		// Recycles the previous primary. From here the tile owns the bitmap it was given.
		recycleBitmap();
		this.bitmap = bitmap;
	}

	public Bitmap getSecondBitmap() {
		return secondBitmap;
	}

	private void setSecondBitmap(Bitmap bitmap) {
		recycleSecondBitmap();
		this.secondBitmap = bitmap;
	}

	public synchronized Bitmap copyBitmap() {
		if (bitmap != null) {
			Bitmap.Config config = bitmap.getConfig();
			// getConfig returns null for formats without a public config, in which case
			// defaultConfig is used. The copy is mutable and belongs to the caller.
			if (config == null) {
				config = defaultConfig;
			}
			return bitmap.copy(config, true);
		}

		return null;
	}

	public synchronized void recycleBitmaps() {
		recycleBitmap();
		recycleSecondBitmap();
	}

	public synchronized void swapBitmaps() {
		// For example, with primary A and second B, single-bitmap mode leaves B as primary and
		// recycles A. Otherwise A stays and B is recycled.
		if (isSingleBitmapMode()) {
			Bitmap bitmapTmp = this.bitmap;
			this.bitmap = this.secondBitmap;
			this.secondBitmap = bitmapTmp;
		}

		recycleSecondBitmap();
	}

	private void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	private void recycleSecondBitmap() {
		if (secondBitmap != null) {
			secondBitmap.recycle();
			secondBitmap = null;
		}
	}

	private static int tileCount = 0;

	/**
	 * The loading states 0 to 8 held in state. Each isState method tests exactly one of them.
	 */
	private static final int STATE_NEW = 0;
	private static final int STATE_QUEUED = 1;
	private static final int STATE_REQUESTED = 2;
	private static final int STATE_LOADING = 3;
	private static final int STATE_LOADED = 4;
	private static final int STATE_READY = 5;
	private static final int STATE_AWAIT_PANORAMA = 6;
	private static final int STATE_DONE = 7;
	private static final int STATE_FAILED = 8;

}
