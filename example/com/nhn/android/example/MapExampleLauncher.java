package com.nhn.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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
import java.util.concurrent.Callable;

/**
 * Runs {@link MapExampleActivity} under Robolectric against the stand-in map server, lets the
 * tiles arrive, draws the map view into target/map-example.png and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapExampleLauncher {

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void savePng(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}

	@Test
	public void run() throws Exception {
		System.out.println("== map SDK example ==");
		final StandInMapServer server = new StandInMapServer();
		ServerConfig.openApiHost = server.hostAndPort();
		try {
			final MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.initDone;
				}
			}, 10000);
			// draw until the visible tiles have come in
			for (int i = 0; i < 50; i++) {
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
			synchronized (server.served) {
				for (String request : server.served) {
					System.out.println("M1   " + request);
				}
			}
			NGeoPoint center = activity.mapView.getMapController().getMapCenter();
			System.out.println("M1 centre " + center.longitude + ", " + center.latitude + " zoom "
					+ activity.mapView.getMapController().getZoomLevel());
			MapExampleActivity.RingOverlay ring = (MapExampleActivity.RingOverlay) activity.mapView.getOverlays().get(0);
			System.out.println("M12 app overlay drawn at " + ring.lastDrawnAt.x + "," + ring.lastDrawnAt.y);
			savePng(activity.mapView, "map-example.png");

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
			server.stop();
		}
	}
}
