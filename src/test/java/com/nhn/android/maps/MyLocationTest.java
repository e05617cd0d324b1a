/*
 * Tests the overlay example screen's my-location layer by feeding fixes through Robolectric's
 * shadow LocationManager and passing compass readings straight to the screen's compass manager. It
 * then checks the screen's event log and the drawn frame. Time moves on the main looper's clock,
 * which also drives SystemClock, so rate limits and timeouts are reached without real waiting. The
 * After hook resets the static useFusedLocation switch, which one test turns on and which would
 * otherwise carry over to later screens.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.nhn.android.example.OverlayExampleActivity;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.mapviewer.overlay.OverlayTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyLocationTest {

	@After
	public void nativeUpdates() {
		OverlayExampleActivity.useFusedLocation = false;
	}

	private static void feed(OverlayExampleActivity activity, String provider, double longitude, double latitude, float accuracy) {
		Location location = new Location(provider);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		// The clock is advanced first and the fix is stamped afterwards, so it carries the current
		// time and is not dropped by the update rate.
		idleFor(1100); // updates were asked for at most once a second
		location.setTime(SystemClock.uptimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the listeners registered with the platform manager.
		// The idle that follows runs whatever they post.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String last(OverlayExampleActivity activity) {
		// Throws if the screen has logged no events.
		return activity.events.get(activity.events.size() - 1);
	}

	@Test
	public void m9MyLocationIsDrawnWithItsAccuracyAndHeading() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9790, 37.5640, 11);
		feed(activity, LocationManager.GPS_PROVIDER, 126.9790, 37.5640, 40f);
		assertEquals("onLocationChanged: 126.979, 37.564 accuracy 40.0 from gps", last(activity));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		for (int i = 0; i < 2; i++) { // the first reading only records the screen orientation
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees, so 45 points the heading
			// north-east.
			activity.compassManager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 45f, 0f, 0f }).build());
		}
		Bitmap frame = MapTestSupport.settle(activity.mapView);

		// pixelOf gives the screen pixel of the fix, where the dot is drawn.
		Point dot = OverlayTestSupport.pixelOf(activity.mapView, new NGeoPoint(126.9790, 37.5640));
		// The OR sets the 0x60 bits in the red and green bytes, so both colours of the pulse give
		// the same value here.
		assertEquals(0xff6060ff, frame.getPixel(dot.x, dot.y) | 0x606000); // either frame of the pulse
		// Converts the 40 m accuracy into a pixel radius at the fix. The pixel that far left of
		// the dot lies on the accuracy circle, whose blue must exceed its red by more than 40.
		float accuracy = activity.mapView.getMapProjection().metersToPixels(new NGeoPoint(126.9790, 37.5640), 40f);
		int ring = frame.getPixel(dot.x - Math.round(accuracy), dot.y);
		assertTrue(Color.blue(ring) > Color.red(ring) + 40);
		// 18 pixels right and 18 up from the dot is the 45 degree heading.
		assertEquals(0xff000080, frame.getPixel(dot.x + 18, dot.y - 18)); // the arrow points north-east
	}

	@Test
	public void fixesAreChosenByProviderAndAccuracy() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9790, 37.5640, 9);
		int before = activity.events.size();
		feed(activity, LocationManager.NETWORK_PROVIDER, 126.9800, 37.5630, 300f); // too rough to end the wait
		// No event is logged after the 300 m network fix.
		assertEquals(before, activity.events.size());
		feed(activity, LocationManager.GPS_PROVIDER, 126.9790, 37.5640, 30f);
		assertEquals("onLocationChanged: 126.979, 37.564 accuracy 30.0 from gps", last(activity));
		// This network fix is more accurate, but the event count must stay at before + 1 because
		// it arrives within 20 s of a GPS fix.
		feed(activity, LocationManager.NETWORK_PROVIDER, 126.9810, 37.5620, 10f); // GPS fixed less than 20 s ago
		assertEquals(before + 1, activity.events.size());
		// A coarser GPS fix is still reported.
		feed(activity, LocationManager.GPS_PROVIDER, 126.9780, 37.5650, 60f);
		assertEquals("onLocationChanged: 126.978, 37.565 accuracy 60.0 from gps", last(activity));
		// A fix at 10, 10 produces onLocationUnavailableArea instead of onLocationChanged.
		feed(activity, LocationManager.GPS_PROVIDER, 10.0, 10.0, 5f);
		assertEquals("onLocationUnavailableArea: 10.0, 10.0", last(activity));
	}

	@Test
	public void aRoughFixWaitsForTheStartTimeoutAndNoFixTimesOut() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9790, 37.5640, 9);
		int before = activity.events.size();
		feed(activity, LocationManager.NETWORK_PROVIDER, 126.9800, 37.5630, 120f);
		// Together with feed's 1100 ms, the clock is 1.5 s past the fix here and nothing has been
		// reported. After 1000 ms more, the fix is reported.
		idleFor(1500);
		assertEquals(before, activity.events.size());
		idleFor(1000); // past the 2 s start timeout
		assertEquals("onLocationChanged: 126.98, 37.563 accuracy 120.0 from network", last(activity));

		// Disabling and re-enabling starts a new wait with no fix, so the update timeout is timed
		// from here.
		activity.locationManager.disableMyLocation();
		assertTrue(activity.locationManager.enableMyLocation(true));
		// a listener that leaves when it is told, and one after it that is still told
		final List<String> told = new ArrayList<String>();
		activity.locationManager.setOnLocationChangeListener(new TimeoutListener(told, "leaving"));
		activity.locationManager.setOnLocationChangeListener(new TimeoutListener(told, "staying"));
		// No timeout at 14 s, then one by 15.5 s, so the timeout falls between them. Both
		// listeners are told in the order they were added.
		idleFor(14000);
		assertFalse(activity.events.contains("onLocationUpdateTimeout"));
		idleFor(1500);
		assertEquals("onLocationUpdateTimeout", last(activity));
		assertEquals("[leaving, staying]", told.toString());
	}

	private static class TimeoutListener implements NMapLocationManager.OnLocationChangeListener {
		private final List<String> told;
		private final String name;

		TimeoutListener(List<String> told, String name) {
			this.told = told;
			this.name = name;
		}

		@Override
		public boolean onLocationChanged(NMapLocationManager locationManager, NGeoPoint myLocation) {
			return true;
		}

		@Override
		public void onLocationUpdateTimeout(NMapLocationManager locationManager) {
			told.add(name);
			if (name.equals("leaving")) {
				// The listener removes itself while it is being told; the assertion on told checks
				// that the listener added after it is still told.
				locationManager.removeOnLocationChangeListener(this);
			}
		}

		@Override
		public void onLocationUnavailableArea(NMapLocationManager locationManager, NGeoPoint myLocation) {
		}
	}

	@Test
	public void fusedUpdatesReplaceTheNativeOnes() throws Exception {
		OverlayExampleActivity.useFusedLocation = true;
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9790, 37.5640, 9);
		LocationManager platform = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With fused updates on, the screen's location manager is not registered with the platform
		// itself. Exactly one GPS listener is registered, and its fixes still reach the event log.
		assertFalse(shadowOf(platform).getLocationUpdateListeners().contains(activity.locationManager));
		assertEquals(1, shadowOf(platform).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		feed(activity, LocationManager.GPS_PROVIDER, 126.9790, 37.5640, 20f);
		assertEquals("onLocationChanged: 126.979, 37.564 accuracy 20.0 from gps", last(activity));
	}
}
