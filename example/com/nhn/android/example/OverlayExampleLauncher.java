/*
 * Drives OverlayExampleActivity through one whole session under Robolectric with native graphics.
 * The API host points at a StandInMapServer that run starts and its finally block stops. run
 * creates the activity and adds an orientation sensor before start and resume, waits for initDone,
 * then fits the POI and path overlays and recentres the map. Touches, location fixes and sensor
 * events follow, each ending in idle so that looper work and the view's drawing time move on.
 * printEvents prints only the events added since the index kept in seen, and repeated draws let
 * the map settle before events are read and before the PNG is saved.
 */
package com.nhn.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.ServerConfig;
import com.nhn.android.maps.standin.StandInMapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs {@link OverlayExampleActivity} under Robolectric against the stand-in map server: taps a
 * marker and its callout, drags the floating marker, feeds two locations and a compass reading,
 * prints what each listener received and draws the map into target/map-overlays.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayExampleLauncher {

	/**
	 * Lets the main looper run and the clock move on by 100 ms. Drawing straight into a canvas
	 * leaves the view's drawing time at 0, so it is set to now as each frame of the platform would.
	 */
	private static void idle(View view) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// idleFor only moves the looper's clock, so the real sleep gives other threads wall-clock
		// time to run before the drawing time is set.
		Thread.sleep(20);
		MapTestSupport.setDrawingTime(view);
	}

	/**
	 * Down time and event time are both now, and every touch ends with idle. A DOWN, MOVE, UP
	 * sequence built from these calls therefore arrives 100 ms of looper time apart per step.
	 */
	private static void touch(OverlayExampleActivity activity, int action, int x, int y) throws Exception {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.mapView.dispatchTouchEvent(event);
		event.recycle();
		idle(activity.mapView);
	}

	/**
	 * The pixel depends on the current centre and zoom, so callers recompute it after anything
	 * that may have moved the map, as with the second palace lookup.
	 */
	private static Point pixelOf(OverlayExampleActivity activity, NGeoPoint point) {
		return activity.mapView.getMapProjection().toPixels(point, null);
	}

	/**
	 * The fix is stamped with the current wall-clock time rather than left at 0; accuracy is in
	 * metres, as Location defines it.
	 */
	private static Location fix(String provider, double longitude, double latitude, float accuracy) {
		Location location = new Location(provider);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static void printEvents(OverlayExampleActivity activity, String job, int from) {
		// Only entries from index from to the end are printed. When from equals the list size
		// nothing is printed, and subList throws if from is larger.
		for (String event : activity.events.subList(from, activity.events.size())) {
			System.out.println(job + " " + event);
		}
	}

	private static void printCentre(OverlayExampleActivity activity, String what) {
		NGeoPoint center = activity.mapView.getMapController().getMapCenter();
		System.out.println(what + " centre " + center.longitude + ", " + center.latitude + " zoom "
				+ activity.mapView.getMapController().getZoomLevel());
	}

	@Test
	public void run() throws Exception {
		System.out.println("== map SDK overlays example ==");
		final StandInMapServer server = new StandInMapServer();
		// This is set before the activity is created, so whatever the map asks of the API host
		// during create and later goes to this local server.
		ServerConfig.openApiHost = server.hostAndPort();
		try {
			ActivityController<OverlayExampleActivity> controller = Robolectric.buildActivity(OverlayExampleActivity.class).create();
			SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
			// The sensor is added after create() but before start() and resume(), so anything the
			// activity registers in those steps can find an orientation sensor.
			Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
			shadowOf(sensors).addSensor(orientation);
			final OverlayExampleActivity activity = controller.start().resume().visible().get();
			MapExampleLauncher.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.initDone;
				}
			}, 10000);
			// Each call moves the map to fit that overlay, and the centre and zoom after each are
			// printed; the setMapCenter that follows replaces both.
			activity.poiDataOverlay.showAllPOIdata(0);
			printCentre(activity, "M7 showAllPOIdata:");
			activity.pathDataOverlay.showAllPathData(0);
			printCentre(activity, "M8 showAllPathData:");
			activity.mapView.getMapController().setMapCenter(new NGeoPoint(126.9765, 37.5640), 9);
			// Twenty draws into throwaway ARGB_8888 bitmaps, each followed by idle, give 2 s of
			// looper time for frame-driven work before the M1 events are printed.
			for (int i = 0; i < 20; i++) {
				activity.mapView.draw(new Canvas(Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
				idle(activity.mapView);
			}
			printEvents(activity, "M1", 0);
			// seen holds the number of events already printed, so each later group prints only its
			// own.
			int seen = activity.events.size();

			// M7: tap the palace marker (its pin stands above the point), then its callout
			Point palace = pixelOf(activity, OverlayExampleActivity.PALACE);
			touch(activity, MotionEvent.ACTION_DOWN, palace.x, palace.y - 10);
			touch(activity, MotionEvent.ACTION_UP, palace.x, palace.y - 10);
			// A draw happens between the two taps, and the palace pixel is taken again afterwards,
			// because the first tap may have moved the map; the second tap lands 60 px above the
			// point.
			activity.mapView.draw(new Canvas(Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
			palace = pixelOf(activity, OverlayExampleActivity.PALACE);
			touch(activity, MotionEvent.ACTION_DOWN, palace.x, palace.y - 60);
			touch(activity, MotionEvent.ACTION_UP, palace.x, palace.y - 60);
			// drag the floating station marker 40 px right
			Point station = pixelOf(activity, OverlayExampleActivity.STATION);
			// Pressed 5 px above the station point, moved 20 px and then lifted 40 px to the
			// right, with each step 100 ms apart through touch.
			touch(activity, MotionEvent.ACTION_DOWN, station.x, station.y - 5);
			touch(activity, MotionEvent.ACTION_MOVE, station.x + 20, station.y - 5);
			touch(activity, MotionEvent.ACTION_UP, station.x + 40, station.y - 5);
			printEvents(activity, "M7", seen);
			seen = activity.events.size();

			// M9: a network fix, then a better GPS fix, through Android's location service
			LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// A network fix with accuracy 40 is followed by a GPS fix with accuracy 150 at a
			// slightly different place; what the activity keeps of each shows in the M9 events.
			shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 126.9800, 37.5630, 40f));
			idle(activity.mapView);
			shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 126.9790, 37.5640, 150f));
			idle(activity.mapView);
			// Two identical readings with azimuth (values[0]) 45 degrees are sent, and the heading
			// the compass manager reports is printed after them.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 45f, 0f, 0f }).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 45f, 0f, 0f }).build());
			printEvents(activity, "M9", seen);
			System.out.println("M9 heading " + activity.compassManager.getHeading());

			// More draws and idles let the map finish moving before the final centre is printed
			// and the view is saved.
			for (int i = 0; i < 20; i++) {
				activity.mapView.draw(new Canvas(Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
				idle(activity.mapView);
			}
			printCentre(activity, "map");
			MapExampleLauncher.savePng(activity.mapView, "map-overlays.png");
		} finally {
			server.stop();
		}
	}
}
