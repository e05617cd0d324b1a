/*
 * Describes one map tile request and carries its result. The constructor fixes the URL, tile
 * coordinates, priority and a key hashed from the coordinates, and the IDataObject methods expose
 * them to whatever loader runs the request. When loading ends, callbackFunc hands the stream,
 * length and result code to the Callback together with this object, and that callback may store a
 * decoded Bitmap here with setBitmap. The other IDataObject methods return fixed values: no
 * cookie, no UI handler, cache control 0 and never cancelled.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nhn.android.data.IDataObject;

import java.io.InputStream;

public class NMapTileData implements IDataObject {

	/**
	 * Builds the text "x:y" and returns its String hash, so (3, 5) yields the hash of "3:5". Two
	 * different pairs can share a hash, so equal keys do not prove equal tiles.
	 */
	public static int tileKey(int x, int y) {
		StringBuilder sb = new StringBuilder();
		sb.append(x);
		sb.append(':');
		sb.append(y);
		return sb.toString().hashCode();
	}

	public static int computeKey(int tileX, int tileY) {
		return tileKey(tileX, tileY);
	}

	public interface Provider {
		public void loadTile(NMapTileData tileData);

		public void loadOfflineTile(int offlineId, int tileIndex,
				NMapTileData tileData);

		public void cancelLoadingTile(int requestKey, boolean flag);

		public void cancelAllLoadingTiles();
	}

	public interface Callback {
		public void processData(InputStream inputStream, int length,
				NMapTileData tileData, int resultCode);
	}

	/**
	 * Null until setBitmap is called, and null again after recycleBitmap.
	 */
	private Bitmap bitmap;
	private final Callback callback;

	private final int priority;
	private final int requestKey;
	private int requestType;
	private final String requestUrl;
	private final int tileX;
	private final int tileY;

	public NMapTileData(String url, int x, int y, int priority, Callback callback) {

		requestKey = tileKey(x, y);

		requestUrl = url;
		tileX = x;
		tileY = y;
		this.priority = priority;
		this.callback = callback;
		bitmap = null;
		requestType = 0;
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
		return requestUrl;
	}

	@Override
	public boolean isSPLogRequest() {
		return false;
	}

	@Override
	public Handler getUIHandler() {
		return null;
	}

	@Override
	public long getCacheControl() {
		return 0;
	}

	@Override
	public String getCookie() {
		return null;
	}

	@Override
	public void callbackFunc(Object data, int length, int resultCode) {
		// With a null callback the result is dropped; data that is not an InputStream reaches
		// processData as a null stream.
		if (callback != null) {
			InputStream is = null;
			if (data instanceof InputStream) {
				is = (InputStream) data;
			}
			// length and resultCode are passed on unchanged.
			callback.processData(is, length, this, resultCode);
		}
	}

	@Override
	public boolean isCancelRequest() {
		return false;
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
	public void setCacheControl(long millis) {
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Nulling the field after recycle makes a second call a no-op and keeps getBitmap from handing
	 * out a recycled bitmap.
	 */
	public void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
