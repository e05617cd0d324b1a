package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nhn.android.data.IDataObject;

import java.io.InputStream;

public class NMapTileData implements IDataObject {
	/**
	 * The key is the String hash of "tileX:tileY". For example, tile (3, 7) hashes "3:7". The same
	 * coordinates always give the same key.
	 */
	public static int computeKey(int tileX, int tileY) {
		
		StringBuilder strb = new StringBuilder();
		strb.append(tileX);
		strb.append(':');
		strb.append(tileY);
		
		return strb.toString().hashCode();
	}
	
	public static interface Provider {
		public void loadTile(NMapTileData tileData);
		public void loadOfflineTile(int fallbackViewId, int viewId, NMapTileData tileData);
		public void cancelLoadingTile(int tileKey, boolean putFallback);
		public void cancelAllLoadingTiles();
	}
	
	public static interface Callback {
		public void processData(InputStream in, int data_type, NMapTileData callerObj, int callerHashKey);
	}
	
	private int requestType;
	private final int requestKey;
	private final String url;
	private final int tileX;
	private final int tileY;
	private final int priority;
	private final Callback callback;
	private Bitmap bitmap;
	
	public NMapTileData(String url, int tileX, int tileY, int priority, Callback callback) {
		this.requestKey = computeKey(tileX, tileY);
		this.url = url;
		this.tileX = tileX;
		this.tileY = tileY;
		this.priority = priority;
		this.callback = callback;
		this.bitmap = null;
		this.requestType = 0;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	@Override
	public int getRequestType() {
		return this.requestType;
	}
	

	@Override
	public int getRequestKey() {
		return this.requestKey;
	}

	@Override
	public String getRequestUrl() {
		return this.url;
	}

	@Override
	public Handler getUIHandler() {
		return null;
	}
	
	/**
	 * The callback receives this tile object itself, so it can store the decoded bitmap through
	 * setBitmap.
	 */
	@Override
	public void callbackFunc(final Object data, final int data_type, final int callerHashKey) {
		if (callback != null) {
			InputStream in = null;
			// Data that is not an InputStream reaches the callback as a null stream, so
			// processData must accept null.
			if (data instanceof InputStream) in = (InputStream)data;
			callback.processData(in, data_type, this, callerHashKey);
		}
	}
	
	@Override
	public int getPriority() {
		return this.priority;
	}
	
	/**
	 * Cache control is always 0, and the setter discards any value it is given.
	 */
	@Override
	public long getCacheControl() {
		return 0;
	}

	@Override
	public void setCacheControl(long cacheControl) {
	}

	@Override
	public boolean getValueSendBCookie() {
		return false;
	}

	@Override
	public boolean getValueLcsRequest() {
		return false;
	}

	@Override
	public boolean isSPLogRequest() {
		return false;
	}

	@Override
	public boolean isCancelRequest() {
		return false;
	}

	@Override
	public String getCookie() {
		return null;
	}
	
	public int getTileX() {
		return this.tileX;
	}

	public int getTileY() {
		return this.tileY;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	/**
	 * The field is cleared after recycle so getBitmap returns null instead of an unusable bitmap.
	 * Calling this a second time does nothing.
	 */
	public void recycleBitmap() {
		if (this.bitmap != null) {
			this.bitmap.recycle();
		    this.bitmap = null;
		}
	}
}
