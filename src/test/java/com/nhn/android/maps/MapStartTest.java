/*
 * Runs the example map screens under Robolectric with native graphics against a local
 * StandInMapServer, and checks both the requests the map sends and the pixels it draws. Before
 * each test, freshStart resets the shared server's error reply and host setting and clears the
 * cached map version, so every start begins with a version query. The helpers read the server's
 * request log from a recorded index onward and parse tile coordinates out of it. They then compare
 * pixels of a settled frame with the colour the server gives each tile, so a tile drawn in the
 * wrong place shows up as a colour mismatch.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nhn.android.example.CustomTileMapActivity;
import com.nhn.android.example.MapExampleActivity;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.ServerConfig;
import com.nhn.android.maps.standin.StandInMapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.nhn.android.maps.maplib.NGeoPoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapStartTest {

	/**
	 * Group 1 is the path prefix (three numbers after /t256/) and groups 2 to 4 are z, x and y.
	 * For example "GET /t256/1/0/0/10/872/392/" gives prefix /t256/1/0/0 and tile {10, 872, 392}.
	 * Requests for other paths do not match and are skipped.
	 */
	private static final Pattern TILE = Pattern.compile("^GET (/t256/\\d+/\\d+/\\d+)/(\\d+)/(\\d+)/(\\d+)/");

	/**
	 * The same server instance serves every test, so its served log keeps growing. Tests record
	 * its size before acting and read only from that index on.
	 */
	private StandInMapServer server;

	@Before
	public void freshStart() throws Exception {
		server = MapTestSupport.server();
		// Without this, the process would reuse the version from an earlier test and skip the
		// version request that m1 expects to find at served.get(before).
		MapTestSupport.forgetCachedVersion();
	}

	private static int rgb(Bitmap bitmap, int x, int y) {
		// Drops the alpha byte and leaves 0xRRGGBB, so the pixel can be compared directly with the
		// colours the assertions expect.
		return bitmap.getPixel(x, y) & 0xffffff;
	}

	/** The tiles asked for since index from, as {z, x, y}, after checking their URL prefix. */
	private List<int[]> tilesServed(int from, String prefix) {
		List<int[]> tiles = new ArrayList<int[]>();
		for (String request : server.served.subList(from, server.served.size())) {
			Matcher m = TILE.matcher(request);
			if (m.find()) {
				// Every tile request after the index must carry the expected prefix, otherwise the
				// test fails here rather than silently ignoring the request.
				assertEquals(prefix, m.group(1));
				tiles.add(new int[] { Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) });
			}
		}
		return tiles;
	}

	/** The view shows the tile grid around the centre: middle tile at the centre, y growing north. */
	private void assertTilesLaidOut(Bitmap frame, List<int[]> tiles, int zoom) {
		List<Integer> xs = new ArrayList<Integer>();
		List<Integer> ys = new ArrayList<Integer>();
		for (int[] tile : tiles) {
			assertEquals(zoom, tile[0]);
			xs.add(tile[1]);
			ys.add(tile[2]);
		}
		// Takes the midpoint of the requested range as the tile under the view's centre. For
		// example, xs from 871 to 874 give (871 + 874) / 2 = 872 with integer division.
		int cx = (Collections.min(xs) + Collections.max(xs)) / 2;
		int cy = (Collections.min(ys) + Collections.max(ys)) / 2;
		// The same 50-pixel offset is applied to y, so the sample lies inside the centre tile but
		// away from anything drawn at the exact centre.
		int x = frame.getWidth() / 2 + 50; // clear of the ring overlay at the centre
		int y = frame.getHeight() / 2 + 50;
		int centre = rgb(frame, x, y);
		assertEquals(StandInMapServer.colourOf(zoom, cx, cy), centre);
		// Tile y grows north while screen y grows down. So tile cy + 1 is found by walking up (dy
		// = -1) and cy - 1 by walking down.
		assertEquals(StandInMapServer.colourOf(zoom, cx, cy + 1), nextColour(frame, x, y, 0, -1));
		assertEquals(StandInMapServer.colourOf(zoom, cx, cy - 1), nextColour(frame, x, y, 0, 1));
		assertEquals(StandInMapServer.colourOf(zoom, cx + 1, cy), nextColour(frame, x, y, 1, 0));
	}

	/** The first other colour met going from (x, y) in the direction (dx, dy). */
	private static int nextColour(Bitmap frame, int x, int y, int dx, int dy) {
		int start = rgb(frame, x, y);
		// Steps one pixel at a time until the colour changes. If it never changes, the walk leaves
		// the bitmap and getPixel throws IllegalArgumentException.
		while (rgb(frame, x, y) == start) {
			x += dx;
			y += dy;
		}
		// Reads one pixel past the first differing one, so a single border pixel between tiles
		// does not decide the neighbour's colour.
		return rgb(frame, x + dx, y + dy);
	}

	@Test
	public void m1MapShowsStandInTilesFromTheVersionReply() throws Exception {
		int before = server.served.size();
		MapExampleActivity activity = MapTestSupport.startMap();
		assertNull(activity.initError);
		// The first request after starting must be the version query, which is why freshStart
		// clears the cached version.
		assertTrue(server.served.get(before).contains("/map/visMapInfo.xml?request=getVersion"));
		// Reloading makes the map request tiles using the paths from the version reply. settle
		// then waits until those tiles have been drawn.
		activity.mapView.getMapController().reload();
		Bitmap frame = MapTestSupport.settle(activity.mapView);
		List<int[]> tiles = tilesServed(before, "/t256/1/0/0");
		// At least a 2 by 2 grid is needed to find a centre tile and its neighbours.
		assertTrue(tiles.size() >= 4);
		assertTilesLaidOut(frame, tiles, activity.mapView.getMapController().getZoomLevel());
	}

	@Test
	public void m2UnreachableServerIsReported() throws Exception {
		// Points the version query at port 1 on loopback. Any code from 1024 to 1038 is accepted,
		// as long as the message is "Network error".
		ServerConfig.openApiHost = "127.0.0.1:1";
		MapExampleActivity activity = MapTestSupport.startMap();
		assertNotNull(activity.initError);
		assertTrue(activity.initError.code >= 1024 && activity.initError.code <= 1038);
		assertEquals("Network error", activity.initError.message);
	}

	@Test
	public void m2ErrorReplyIsReported() throws Exception {
		// Makes the server answer the version query with this code and message. The screen is
		// expected to report both unchanged.
		server.versionError = new String[] { "300", "Invalid key" };
		MapExampleActivity activity = MapTestSupport.startMap();
		assertNotNull(activity.initError);
		assertEquals(300, activity.initError.code);
		assertEquals("Invalid key", activity.initError.message);
	}

	@Test
	public void m12AppTileProviderAndOverlayAreDrawn() throws Exception {
		MapExampleActivity withOverlay = MapTestSupport.startMap();
		Bitmap frame = MapTestSupport.settle(withOverlay.mapView);
		// Assumes the first overlay is the screen's RingOverlay. lastDrawnAt is where it last
		// drew, and the pixel 24 to its right is expected to be red.
		MapExampleActivity.RingOverlay ring = (MapExampleActivity.RingOverlay) withOverlay.mapView.getOverlays().get(0);
		assertEquals(Color.RED, frame.getPixel(ring.lastDrawnAt.x + 24, ring.lastDrawnAt.y));

		int before = server.served.size();
		// Set before the activity is built so that its provider loads tiles from the local server
		// under the /t256/7/0/0 prefix.
		CustomTileMapActivity.tileBaseUrl = "http://" + server.hostAndPort() + "/t256/7";
		CustomTileMapActivity custom = Robolectric.buildActivity(CustomTileMapActivity.class).setup().get();
		frame = MapTestSupport.settle(custom.mapView);
		assertTrue(custom.provider.loaded >= 4);
		assertTilesLaidOut(frame, tilesServed(before, "/t256/7/0/0"), custom.mapView.getMapController().getZoomLevel());
	}

	@Test
	public void tileLoadsAreCancelledWhenTheirTilesLeaveTheScreen() throws Exception {
		// Port 0 picks a free port. This server accepts connections but never answers, so each
		// tile load stays open until the client itself closes it.
		final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger accepted = new AtomicInteger();
		final AtomicInteger closedByClient = new AtomicInteger();
		final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop ends when silent.close() in the finally block makes accept throw.
					while (true) {
						final Socket socket = silent.accept();
						accepted.incrementAndGet();
						sockets.add(socket);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// read returns -1 when the client closes the connection, and
									// throws if it is reset. Both cases count as closed by the
									// client.
									while (socket.getInputStream().read() != -1) {
										// never answers
									}
									closedByClient.incrementAndGet();
								} catch (IOException ignored) {
									closedByClient.incrementAndGet();
								}
							}
						}).start();
					}
				} catch (IOException closed) {
					// test over
				}
			}
		});
		acceptor.start();
		try {
			MapExampleActivity activity = MapTestSupport.startMap();
			NMapController controller = activity.mapView.getMapController();
			String never = "http://127.0.0.1:" + silent.getLocalPort() + "/t256/9";
			// All four merged URLs point at the silent server, so every tile request hangs.
			controller.setMapVersionMerged(never + "," + never + "," + never + "," + never);
			controller.reload();
			MapTestSupport.settle(activity.mapView);
			// Once four connections are open and none has been closed, four tile loads are known
			// to be pending.
			MapTestSupport.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return accepted.get() >= 4;
				}
			});
			assertEquals(0, closedByClient.get());

			// Moves the centre far from the start point, so the pending tiles leave the screen and
			// their connections are expected to close.
			controller.setMapCenter(new NGeoPoint(129.04, 35.10));
			MapTestSupport.settle(activity.mapView);
			MapTestSupport.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return closedByClient.get() >= 4;
				}
			}, 10000); // before the client's own 15 s session timeout closes them
		} finally {
			// Closing the server socket ends the acceptor thread, and closing each accepted socket
			// ends its reader thread.
			silent.close();
			for (Socket socket : sockets) {
				socket.close();
			}
		}
	}

	@Test
	public void aScreenPausedBeforeItsMapViewIsSetPausesCleanly() {
		// This screen never gets a map view. The test passes if create, resume and pause throw
		// nothing.
		NMapContext mapContext = new NMapContext(Robolectric.buildActivity(Activity.class).setup().get());
		mapContext.onCreate();
		mapContext.onResume();
		mapContext.onPause();
	}

	@Test
	public void aTileAskedForAtAnotherZoomIsMadeAndKeptAtThatZoom() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		MapTileController engine = MapTileController.getInstance();
		int zoom = activity.mapView.getMapController().getZoomLevel() - 1;
		int x = engine.getViewStartTile().px;
		int y = engine.getViewStartTile().py;
		// Asks the engine for a tile one zoom level out, at the view's start tile coordinates. The
		// second identical call must return the same object, showing the tile is kept at that
		// zoom.
		MapTile tile = engine.getTileAtZoom(x, y, zoom, false);
		assertEquals(zoom, tile.getZoom());
		assertSame(tile, engine.getTileAtZoom(x, y, zoom, false));
	}

	@Test
	public void tileRequestsTooLongForABufferFailWithoutStoppingTheMap() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		NMapController controller = activity.mapView.getMapController();
		StringBuilder tooLong = new StringBuilder("http://" + server.hostAndPort() + "/t256/");
		// Appends 5 characters at a time until the URL reaches at least 9000 characters.
		while (tooLong.length() < 9000) {
			tooLong.append("long/");
		}
		String normal = "http://" + server.hostAndPort() + "/t256/1";
		try {
			controller.setMapVersionMerged(tooLong + "," + tooLong + "," + tooLong + "," + tooLong);
			for (int i = 0; i < 3; i++) { // more requests than the selector threads have buffers
				controller.reload();
				MapTestSupport.settle(activity.mapView);
			}
		} finally {
			// Restores normal URLs even if the loop throws, because the engine keeps them for
			// later screens and tests.
			controller.setMapVersionMerged(normal + "," + normal + "," + normal + "," + normal);
		}
		int before = server.served.size();
		controller.reload();
		MapTestSupport.settle(activity.mapView);
		// Normal tiles still load after the failed requests, which shows the map kept working.
		assertTrue(tilesServed(before, "/t256/1/0/0").size() >= 4);
	}
}
