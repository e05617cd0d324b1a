/*
 * Downloads map tiles on one background looper thread. loadTile stores the request under its key
 * and posts message 1; the loader thread then repeatedly removes the highest-priority pending tile
 * and fetches its URL until none are left, passing each stream or null to the tile's callback.
 * Cancelling only deletes pending entries, so a tile already taken from the map still completes.
 * The map is guarded by its own lock and the handler handoff by the thread's monitor.
 */
package com.nhn.android.maps.opt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nhn.android.maps.mapcore.NMapTileData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class TileLoader implements NMapTileData.Provider {

	private static TileLoader instance = null;
	/**
	 * Keyed by request key, so a second request with the same key keeps only the first entry.
	 */
	private final HashMap<Integer, NMapTileData> pendingTiles = new HashMap<Integer, NMapTileData>(
			25);

	private TileLoaderThread loaderThread = null;

	private TileLoader() {

	}

	public static TileLoader getInstance() {
		if (instance == null)
			instance = new TileLoader();

		return instance;
	}

	/**
	 * Must run before loadTile. The loader's handler exists only after the thread's run has
	 * created it, so getHandler waits for it.
	 */
	public void startLoader() {
		loaderThread = new TileLoaderThread();
		loaderThread.start();
	}

	public void stopLoader() {
		if (!ValidationUtils.isNotNull(loaderThread))
			return;

		loaderThread.quitLooper();
	}

	@Override
	public void loadTile(NMapTileData tileData) {
		synchronized (pendingTiles) {
			int id = tileData.getRequestKey();
			if (!pendingTiles.containsKey(id))
				pendingTiles.put(id, tileData);
		}

		loaderThread.getHandler().sendEmptyMessage(1);
	}

	@Override
	public void loadOfflineTile(int i, int j, NMapTileData nmaptiledata) {
	}

	@Override
	public void cancelLoadingTile(int i, boolean flag) {
		synchronized (pendingTiles) {
			if (pendingTiles.containsKey(i)) {
				NMapTileData tiledata = pendingTiles.get(i);
				if (tiledata != null) {
					pendingTiles.remove(i);
				}
			}
		}
	}

	@Override
	public void cancelAllLoadingTiles() {
		synchronized (pendingTiles) {
			pendingTiles.clear();
		}
	}

	/**
	 * Finds the largest priority by a full scan; among equal priorities the winner follows HashMap
	 * iteration order. Returns false only when nothing was pending, which ends the drain loop in
	 * the handler.
	 */
	private boolean loadNextTile() {
		NMapTileData nmaptiledata = null;
		synchronized (pendingTiles) {
			if (pendingTiles.size() > 0) {
				Iterator<NMapTileData> iterator = pendingTiles.values().iterator();
				while (iterator.hasNext()) {
					NMapTileData tiledata = iterator.next();
					if (nmaptiledata == null
							|| nmaptiledata.getPriority() < tiledata
									.getPriority()) {
						nmaptiledata = tiledata;
					}
				}
				if (nmaptiledata != null) {
					pendingTiles.remove(Integer.valueOf(nmaptiledata
							.getRequestKey()));
				}
			}
		}

		if (nmaptiledata != null) {
			if (!isTileCached()) {
				downloadTile(nmaptiledata);
			}
			return true;
		}
		return false;
	}

	private boolean isTileCached() {
		return false;
	}

	private void downloadTile(NMapTileData nmaptiledata) {
		InputStream inputstream = null;

		try {
			URL url = new URL(nmaptiledata.getRequestUrl());
			HttpURLConnection httpurlconnection = (HttpURLConnection) url
					.openConnection();
			httpurlconnection.setRequestMethod("GET");
			httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
			httpurlconnection.setDoOutput(false);
			httpurlconnection.setReadTimeout(10000);
			httpurlconnection.connect();

			// Any status other than 200, and any exception while connecting or reading, reports a
			// null stream, so the tile always gets a callback.
			if (httpurlconnection.getResponseCode() == 200) {
				inputstream = httpurlconnection.getInputStream();
				nmaptiledata.callbackFunc(inputstream, 0, 0);
				inputstream.close();
			} else {
				nmaptiledata.callbackFunc(null, 0, 0);
			}
			httpurlconnection.disconnect();
		} catch (Exception exception) {
			Log.e("NMapTileDataProvider",
					(new StringBuilder("loadTile => error: "))
							.append(exception.getMessage()).toString(),
					exception);
			nmaptiledata.callbackFunc(null, 0, 0);
		}
	}

	private class TileLoaderThread extends Thread {

		private volatile Handler handler = null;

		public TileLoaderThread() {
		}

		/**
		 * Blocks until run has published the handler; if interrupted while waiting it returns
		 * null.
		 */
		public synchronized Handler getHandler() {
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return handler;
		}

		public void quitLooper() {
			getHandler().getLooper().quit();
		}

		@Override
		public void run() {
			Looper.prepare();

			handler = new Handler() {

				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						while (loadNextTile())
							;
						break;
					}
				}
			};
			// Waking waiters only after the handler is assigned lets getHandler return it, and the
			// volatile field makes the assignment visible to them.
			synchronized (this) {
				notifyAll();
			}

			Looper.loop();
		}

	}
}
