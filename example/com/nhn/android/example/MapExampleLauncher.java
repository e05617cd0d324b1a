/*
 * Runs the map screen under Robolectric with the API host pointed at a local map server. It pumps
 * the main looper and draws frames so that server answers and animations make progress. After init
 * it draws until tiles arrive, prints events and served requests, and saves a PNG. It then moves,
 * zooms, rotates and restyles the map, asks for two reverse geocodes, and finally shows a screen
 * that uses the app's own tile provider. Every step prints the map's state, so the output follows
 * the order of the steps.
 */
package com.nhn.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapView;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.ServerConfig;
import com.nhn.android.maps.standin.StandInMapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs {@link MapExampleActivity} under Robolectric against the stand-in map server, lets the
 * tiles arrive, draws the map view into target/map-example.png and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapExampleLauncher {

	/**
	 * Polls the condition about every 10 ms until it holds or millis pass, running pending
	 * main-looper tasks between polls. It idles once more at the end so tasks queued late still
	 * run. With a condition that is always false, it simply pumps the looper for millis.
	 */
	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void savePng(View view, String name) throws Exception {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Writes under a relative target directory, which must already exist for the stream to
		// open.
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}

	/**
	 * Draws frames for the given time, 16 ms apart, setting the view's drawing time as a window's
	 * traversal would (it drives the map's pan, zoom and rotation animations).
	 */
	static void frames(View view, long millis) throws Exception {
		MapTestSupport.frames(view, millis);
	}

	static void printState(String step, MapExampleActivity activity) {
		NMapController controller = activity.mapView.getMapController();
		NGeoPoint center = controller.getMapCenter();
		// Prints longitude before latitude, both to five decimals, the angle to one decimal, and "
		// +traffic" only when traffic mode is on.
		System.out.println(String.format("%s: centre %.5f, %.5f zoom %d angle %.1f mode %d%s", step, center.longitude,
				center.latitude, controller.getZoomLevel(), activity.mapView.getRoateAngle(), controller.getMapViewMode(),
				controller.getMapViewTrafficMode() ? " +traffic" : ""));
	}

	static MotionEvent touch(long downTime, int action, float x, float y) {
		// Every event in a gesture shares its down time but takes the current time as its event
		// time, with no meta keys.
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** M3-M6, M11: the app moves, zooms and rotates the map, switches its mode and shows the built-in controls. */
	static void moveTheMap(MapExampleActivity activity) throws Exception {
		NMapView mapView = activity.mapView;
		NMapController controller = mapView.getMapController();
		// Cleared so the events printed at the end come only from these steps.
		activity.events.clear();
		controller.setMapCenter(new NGeoPoint(127.0276, 37.4979), 11);
		printState("M3 setMapCenter", activity);
		controller.zoomIn();
		// Zooming animates, so frames are drawn for 500 ms before the state is read.
		frames(mapView, 500);
		printState("M3 zoomIn", activity);
		controller.panByPixels(80, -40, false);
		printState("M3 panByPixels(80, -40)", activity);
		controller.animateTo(new NGeoPoint(127.02, 37.50));
		frames(mapView, 400);
		printState("M3 animateTo", activity);

		long down = SystemClock.uptimeMillis();
		// Drag: down at (100, 200), then five moves of (12, 6) each, 20 ms apart, ending at (160,
		// 230), then up there. The total movement is (60, 30).
		mapView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 200));
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			mapView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100 + 12 * i, 200 + 6 * i));
		}
		mapView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 160, 230));
		frames(mapView, 100);
		printState("M4 drag by (60, 30)", activity);
		// Two taps at the view's centre, each held 40 ms and followed by a 60 ms gap, giving the
		// double tap this step reports.
		for (int tap = 0; tap < 2; tap++) {
			down = SystemClock.uptimeMillis();
			mapView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2, mapView.getHeight() / 2));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			mapView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, mapView.getWidth() / 2, mapView.getHeight() / 2));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
		frames(mapView, 500);
		printState("M4 double tap", activity);

		mapView.setAutoRotateEnabled(true, false);
		mapView.setRotateAngle(20f);
		frames(mapView, 100);
		printState("M5 setRotateAngle(20)", activity);

		controller.setMapViewMode(NMapView.VIEW_MODE_HYBRID);
		controller.setMapViewTrafficMode(true);
		printState("M6 hybrid + traffic", activity);

		mapView.setBuiltInZoomControls(true, null);
		mapView.displayZoomControls(true);
		TextView pin = new TextView(activity);
		pin.setText("here");
		pin.setTextColor(Color.BLACK);
		pin.setBackgroundColor(Color.YELLOW);
		mapView.addView(pin, new NMapView.LayoutParams(NMapView.LayoutParams.WRAP_CONTENT,
				NMapView.LayoutParams.WRAP_CONTENT, new NGeoPoint(127.02, 37.50), NMapView.LayoutParams.BOTTOM_CENTER));
		// Runs queued main-looper work, such as the layout that adding a child requests, before
		// frames are drawn.
		shadowOf(Looper.getMainLooper()).idle();
		frames(mapView, 500);
		// Forty draws 30 ms apart, about 1.2 s in all, each followed by idling so that arriving
		// tiles are applied.
		for (int i = 0; i < 40; i++) { // the new mode's tiles come in
			mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		printState("M11 zoom controls and a pinned view", activity);
		// Child 0 of the map view is printed as the zoom controls, with its visibility, size and
		// position.
		System.out.println("M11 pinned view at " + pin.getLeft() + "," + pin.getTop() + ", zoom controls (visibility " + mapView.getChildAt(0).getVisibility() + ", " + mapView.getChildAt(0).getWidth() + "x" + mapView.getChildAt(0).getHeight() + ") at "
				+ mapView.getChildAt(0).getLeft() + "," + mapView.getChildAt(0).getTop());
		for (String event : activity.events) {
			System.out.println("M3-M6 " + event);
		}
		savePng(mapView, "map-moved.png");
		// Later steps run in vector mode without traffic.
		controller.setMapViewTrafficMode(false);
		controller.setMapViewMode(NMapView.VIEW_MODE_VECTOR);
	}

	@Test
	public void run() throws Exception {
		System.out.println("== map SDK example ==");
		final StandInMapServer server = new StandInMapServer();
		// Set before any activity is built, so every request the SDK makes goes to the local
		// server.
		ServerConfig.openApiHost = server.hostAndPort();
		try {
			final MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
			// Waits up to 10 s for onMapInitHandler to set initDone.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.initDone;
				}
			}, 10000);
			// draw until the visible tiles have come in
			for (int i = 0; i < 50; i++) {
				// Fifty rounds of one draw followed by 50 ms of looper pumping, about 2.5 s in
				// all.
				activity.mapView.draw(new Canvas(Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
				waitFor(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return false;
					}
				}, 50);
			}
			for (String event : activity.events) {
				System.out.println("M1 " + event);
			}
			System.out.println("M1 requests served: " + server.served.size() + ", tiles: " + server.tilesServed());
			// Holds the list's monitor while iterating, so writers that lock on it cannot add
			// entries mid-loop.
			synchronized (server.served) {
				for (String request : server.served) {
					System.out.println("M1   " + request);
				}
			}
			NGeoPoint center = activity.mapView.getMapController().getMapCenter();
			System.out.println("M1 centre " + center.longitude + ", " + center.latitude + " zoom "
					+ activity.mapView.getMapController().getZoomLevel());
			// Index 0 is the ring overlay added in onCreate.
			MapExampleActivity.RingOverlay ring = (MapExampleActivity.RingOverlay) activity.mapView.getOverlays().get(0);
			System.out.println("M12 app overlay drawn at " + ring.lastDrawnAt.x + "," + ring.lastDrawnAt.y);
			savePng(activity.mapView, "map-example.png");

			moveTheMap(activity);

			// Longitude, latitude pairs: the first sits next to the ring's point and the second is
			// far away. Each answer or error is printed as it comes.
			double[][] places = { { 126.9781, 37.5665 }, { 10.0, 10.0 } };
			for (double[] place : places) {
				// Each lookup adds one event, so the wait ends once the list grows by one beyond
				// its current size.
				final int answers = activity.events.size() + 1;
				activity.findPlacemarkAtLocation(place[0], place[1]);
				waitFor(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return activity.events.size() >= answers;
					}
				}, 10000);
				System.out.println("M10 " + place[0] + ", " + place[1] + " -> " + activity.events.get(activity.events.size() - 1));
			}

			// Must be set before the custom activity is created, because its onCreate reads it.
			CustomTileMapActivity.tileBaseUrl = "http://" + server.hostAndPort() + "/t256/2";
			final CustomTileMapActivity custom = Robolectric.buildActivity(CustomTileMapActivity.class).setup().get();
			for (int i = 0; i < 30; i++) {
				custom.mapView.draw(new Canvas(Bitmap.createBitmap(custom.mapView.getWidth(), custom.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
				waitFor(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return false;
					}
				}, 50);
			}
			System.out.println("M12 app tile provider loaded " + custom.provider.loaded + " tiles");
			savePng(custom.mapView, "map-custom-tiles.png");
		} finally {
			// Runs even when a step throws, so the server never outlives the run.
			server.stop();
		}
	}
}
