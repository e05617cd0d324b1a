/*
 * Keeps one StandInMapServer for the whole test process and provides the steps every map test
 * shares. These are pointing the open API host at that server, clearing the cached map version by
 * reflection, and starting the example screen with engine state reset. It also drives the
 * Robolectric main looper while drawing views into bitmaps. waitFor and settle both run the looper
 * between checks, because init callbacks and arriving tiles are delivered on it. settle gives a
 * finished still frame, while frames advances the drawing time that animations need.
 */
package com.nhn.android.maps;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.nhn.android.example.MapExampleActivity;
import com.nhn.android.maps.opt.MapDataProvider;
import com.nhn.android.maps.opt.ServerConfig;
import com.nhn.android.maps.standin.StandInMapServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared set-up for map tests: one stand-in server, a fresh start, looper and drawing helpers. */
public final class MapTestSupport {

	/**
	 * Created on first use and then reused, so its port and served log persist across tests.
	 */
	private static StandInMapServer server;

	private MapTestSupport() {
	}

	/** The stand-in server, pointed at through the open API host setting, answering normally. */
	public static synchronized StandInMapServer server() throws Exception {
		if (server == null) {
			server = new StandInMapServer();
		}
		server.versionError = null;
		ServerConfig.openApiHost = server.hostAndPort();
		return server;
	}

	/** Forgets the map version that the process keeps, as a new process would. */
	public static void forgetCachedVersion() throws Exception {
		// Clears the private static fields by reflection, passing null as the target because they
		// are static. Renaming either field makes this throw NoSuchFieldException.
		Field data = MapDataProvider.class.getDeclaredField("cachedData");
		data.setAccessible(true);
		data.set(null, null);
		Field time = MapDataProvider.class.getDeclaredField("cachedTime");
		time.setAccessible(true);
		time.setLong(null, 0L);
	}

	/** Starts the example map screen at the default place and zoom, and waits for its init callback. */
	public static MapExampleActivity startMap() throws Exception {
		final MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
		// setup only runs the activity's lifecycle, and init finishes later on the looper, so the
		// wait must keep the looper running.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.initDone;
			}
		});
		NMapController controller = activity.mapView.getMapController();
		// the engine keeps these across screens: back to a plain vector map with no bounds
		controller.setBoundsConstraint(null, null);
		controller.setMapViewTrafficMode(false);
		controller.setMapViewBicycleMode(false);
		controller.setMapViewMode(NMapView.VIEW_MODE_VECTOR);
		controller.setMapCenter(126.978374, 37.5670135, 10);
		return activity;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 20000);
	}

	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// The deadline uses the wall clock, not the looper's. The condition is checked first, so a
		// condition that is already true returns at once, and the final idle runs whatever the
		// last step posted.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the view frame by frame for the given time, 16 ms apart on the looper's clock, as the
	 * display would: the view's drawing time (which a window's traversal sets, and which drives the
	 * map's pan, zoom and rotation animations) is set to each frame's time. Returns the last frame.
	 */
	public static Bitmap frames(View view, long millis) throws Exception {
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws ceil(millis / 16) frames into the same bitmap. For example, 100 ms gives frames at
		// 0, 16, 32, 48, 64, 80 and 96, which is seven frames.
		for (long done = 0; done < millis; done += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			setDrawingTime(view);
			view.draw(new Canvas(frame));
		}
		return frame;
	}

	/**
	 * Sets the view's drawing time to now, as each frame of the platform would: drawing straight
	 * into a canvas leaves it at 0, which holds the map's animations at their start.
	 */
	public static void setDrawingTime(View view) throws Exception {
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		// mAttachInfo is null for a view that is not attached, and then info.getClass() throws
		// NullPointerException. Views from an activity that has been set up are attached.
		Object info = attachInfo.get(view);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		// Under Robolectric, uptimeMillis follows the looper clock that idleFor advances, so each
		// frame gets a time 16 ms later.
		drawingTime.setLong(info, SystemClock.uptimeMillis());
	}

	/** Draws the view until its picture stops changing (tiles have arrived), and returns it. */
	public static Bitmap settle(View view) throws Exception {
		Bitmap last = null;
		int same = 0;
		// Tries up to 200 times with a 30 ms real sleep, which lets network threads deliver tiles.
		// If the picture never holds still, the last frame is returned without failing.
		for (int i = 0; i < 200; i++) {
			Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(frame));
			// same counts consecutive matches, so reaching 10 takes 11 identical frames in a row.
			// This method does not set the drawing time, so animations stay at their start.
			same = last != null && frame.sameAs(last) ? same + 1 : 0;
			if (same == 10) {
				return frame;
			}
			last = frame;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		return last;
	}
}
