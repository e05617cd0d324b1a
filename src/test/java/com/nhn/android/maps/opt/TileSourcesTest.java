/*
 * Each test covers one tile path on its own. A tile inserted into the bicycle tile database is
 * read back through LocalRequestProcessor. The TileLoader thread is started, fetches one tile from
 * the test server, and is always stopped. SessionInfo.applyRequest rejects a URL that cannot be
 * parsed. MapTileType accepts base URLs only for certain indexes. Received turns each delivery
 * into a "body length" string, so a test can compare text or poll the list size.
 */
package com.nhn.android.maps.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.nhn.android.data.DataManager;
import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapdata.TileDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where the map's tiles come from besides the selector thread: the tile database and the loader thread. */
@RunWith(RobolectricTestRunner.class)
public class TileSourcesTest {

	/** Keeps what each tile delivered: its body and the length given with it. */
	private static class Received implements NMapTileData.Callback {
		/**
		 * Synchronized because the loader thread adds to the list while the test thread polls its
		 * size.
		 */
		final List<String> tiles = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void processData(InputStream in, int length, NMapTileData tileData, int resultCode) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				// Reads one byte at a time until -1. The string concatenation below decodes the
				// bytes with the platform default charset.
				for (int b = in.read(); b != -1; b = in.read()) {
					body.write(b);
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// For example, a body of BODY delivered with length 4 is stored as "BODY 4".
			tiles.add(body + " " + length);
		}
	}

	@Test
	public void aStoredBicycleTileComesBackWholeFromTheDatabaseItsCleanupEmpties() throws Exception {
		// Gives Robolectric's StatFs figures for the data directory: 1000 blocks in total, 1000
		// free and 1000 available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
		DataManager manager = DataManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication(), LocalRequestProcessor.getInstance(), TileDBAdapterProvider.getInstance(), false);
		try {
			// The stored value is a complete HTTP reply with headers. The check below expects only
			// BODY with length 4 back, so the read path must strip the headers.
			byte[] reply = "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nBODY".getBytes("US-ASCII");
			TileDbAdapter bicycle = (TileDbAdapter) manager.getDBAdapter(4);
			// Stored under 77, the same value later given as the second coordinate of the
			// NMapTileData that asks for it.
			assertTrue(bicycle.insertTile(77, new CompressedInputStream(reply), reply.length));

			Received received = new Received();
			MapDataRequest request = MapDataRequest.create(LocalRequestProcessor.TILE_REQUEST);
			request.initChainedRequest(LocalRequestProcessor.TILE_REQUEST, new NMapTileData("http://127.0.0.1/", 5, 77, 0, received));
			ServerConfig.setDebugEnabled(true); // the local lookup runs only then
			assertTrue(LocalRequestProcessor.getInstance().processData(request, manager));
			assertEquals("[BODY 4]", received.tiles.toString());
		} finally {
			ServerConfig.setDebugEnabled(false);
			manager.releaseAllDBAdapters();
			manager.initialize(RuntimeEnvironment.getApplication(), LocalRequestProcessor.getInstance(), null, false);
		}
	}

	@Test
	public void aTileAskedForAsTheLoaderStartsIsFetched() throws Exception {
		String url = "http://" + MapTestSupport.server().hostAndPort() + "/t256/1/0/0/10/842/740/bl_vc_bg/ol_vc_an";
		final Received received = new Received();
		TileLoader loader = TileLoader.getInstance();
		// The loader is started before the tile is queued, and the finally block stops it, so its
		// thread does not outlive the test.
		loader.startLoader();
		try {
			loader.loadTile(new NMapTileData(url, 842, 740, 0, received));
			MapTestSupport.waitFor(() -> received.tiles.size() == 1);
			// A PNG file begins with the ASCII letters PNG right after its first byte, so the
			// decoded body contains them.
			assertTrue(received.tiles.get(0).contains("PNG"));
		} finally {
			loader.stopLoader();
		}
	}

	@Test
	public void aRequestWhoseUrlDoesNotParseIsRefusedAsMalformed() throws Exception {
		try {
			// The callback can be null because the URL is rejected before anything is delivered.
			new SessionInfo().applyRequest(new NMapTileData("not a url", 0, 0, 0, null));
			fail();
		} catch (MalformedURLException expected) {
			// the selector thread's catch fails the sessions, as for any other broken request
		}
	}

	@Test
	public void baseUrlsAreTakenOnlyForTheRowsOfTheUrlTable() {
		MapTileType tileType = new MapTileType();
		String[] urls = { "http://127.0.0.1/a", "http://127.0.0.1/b", "http://127.0.0.1/c", "http://127.0.0.1/d" };
		// With the same four URLs, index 7 is accepted and index 8 is refused, so the table's row
		// limit lies between them.
		assertTrue(tileType.setMapTileImageBaseUrl(7, urls));
		assertFalse(tileType.setMapTileImageBaseUrl(8, urls));
	}
}
