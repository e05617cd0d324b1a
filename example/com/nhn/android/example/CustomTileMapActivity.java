/*
 * Gives a map screen its own tile source. Tiles the map asks for are downloaded over HTTP by a
 * two-thread pool, and each tile is handed back through its own callback. The activity registers
 * the provider, builds the view and points the map controller at tileBaseUrl, which must be set
 * before the activity is created. The provider tracks each pending download by request key, so the
 * map can cancel one download or all of them.
 */
package com.nhn.android.example;

import android.os.Bundle;

import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.mapcore.NMapTileData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An app's map screen with its own tile source: the app's provider fetches each tile the map asks
 * for from the app's tile server (base URL in {@link #tileBaseUrl}).
 */
public class CustomTileMapActivity extends NMapActivity {

	public static String tileBaseUrl;

	public final AppTileProvider provider = new AppTileProvider();
	public NMapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMapTileDataProvider(provider);
		mapView = new NMapView(this);
		mapView.setBlankTileImage(android.R.drawable.ic_dialog_map);
		// Passes the base URL four times, joined by commas. The map reloads only when the
		// controller reports that the setting was accepted.
		if (mapView.getMapController().setMapVersionMerged(tileBaseUrl + "," + tileBaseUrl + "," + tileBaseUrl + "," + tileBaseUrl)) {
			mapView.getMapController().reload();
		}
		setContentView(mapView);
	}

	/** Loads tiles over HTTP on its own threads and hands each to the map's callback. */
	public static class AppTileProvider implements NMapTileData.Provider {
		private final ExecutorService loaders = Executors.newFixedThreadPool(2);
		/**
		 * Pending downloads keyed by request key. An entry leaves when its download finishes or is
		 * cancelled. The concurrent map lets pool threads and the map's callers change it at the
		 * same time.
		 */
		private final Map<Integer, Future<?>> loading = new ConcurrentHashMap<Integer, Future<?>>();
		public volatile int loaded;

		@Override
		public void loadTile(final NMapTileData tileData) {
			loading.put(tileData.getRequestKey(), loaders.submit(new Runnable() {
				@Override
				public void run() {
					InputStream image = null;
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(tileData.getRequestUrl()).openConnection();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						InputStream in = connection.getInputStream();
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							bytes.write(buffer, 0, n);
						}
						in.close();
						image = new ByteArrayInputStream(bytes.toByteArray());
						loaded++;
					} catch (Exception e) {
						image = null;
					}
					loading.remove(tileData.getRequestKey());
					// This runs on a pool thread, not the main thread. The image is the whole
					// response buffered in memory, or null after any failure, and the status code
					// passed depends only on which of the two it is.
					tileData.callbackFunc(image, 0, image == null ? 1025 : 1030);
				}
			}));
		}

		@Override
		public void loadOfflineTile(int offlineId, int tileIndex, NMapTileData tileData) {
			// Ignores the offline id and tile index and downloads the tile as an ordinary one.
			loadTile(tileData);
		}

		@Override
		public void cancelLoadingTile(int requestKey, boolean flag) {
			Future<?> running = loading.remove(requestKey);
			if (running != null) {
				// An unknown or already finished key finds no entry and is ignored. The flag is
				// passed straight to Future.cancel.
				running.cancel(flag);
			}
		}

		@Override
		public void cancelAllLoadingTiles() {
			// ConcurrentHashMap iteration tolerates the removals that cancelLoadingTile makes
			// during this loop.
			for (Integer key : loading.keySet()) {
				cancelLoadingTile(key, true);
			}
		}
	}
}
