/*
 * Moves the map the way an app would: through controller calls, touch, keys, compass rotation,
 * mode changes and the built-in controls. Each test starts a fresh map through
 * MapTestSupport.startMap, and checks the zoom and centre together with the events in
 * activity.events, the touch listener, or the requests kept in server.served. The static helpers
 * touch, drag, pinch and tap build finger events with one shared down time, and idle advances the
 * main looper's clock between them. Tests that change modes, rotation or scaling restore them in a
 * finally block.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.nhn.android.example.MapExampleActivity;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.standin.StandInMapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The map moved as an app moves it: controller calls, touch, rotation and compass, modes, built-in controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMoveTest {

	/**
	 * The server keeps every request it has served in served, which the tests count and match
	 * against expected tile paths.
	 */
	private StandInMapServer server;

	@Before
	public void freshStart() throws Exception {
		server = MapTestSupport.server();
		MapTestSupport.forgetCachedVersion();
	}

	/**
	 * The values are x, y pairs, one per pointer, and pointer i gets id i. For example, (10, 20,
	 * 30, 40) gives two pointers. Integer division drops an odd trailing value. The event time is
	 * always now, while the caller passes the down time shared across the gesture.
	 */
	static MotionEvent touch(long downTime, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A finger put down at (x, y), moved by (dx, dy) in steps, and lifted. */
	static void drag(View view, float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
		for (int i = 1; i <= 5; i++) {
			idle(20);
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5));
		}
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x + dx, y + dy));
	}

	/** Two fingers put down span0 apart around (x, y), spread to span1, and lifted. */
	static void pinch(View view, float x, float y, float span0, float span1) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x - span0 / 2, y));
		idle(20);
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - span0 / 2, y, x + span0 / 2, y));
		float span = span0;
		for (int i = 1; i <= 10; i++) {
			idle(20);
			span = span0 + (span1 - span0) * i / 10;
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y));
		}
		idle(20);
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - span / 2, y, x + span / 2, y));
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x - span / 2, y));
	}

	/**
	 * Down and up are 40 ms apart at the same spot, which is a single tap.
	 */
	static void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
		idle(40);
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
	}

	@Test
	public void m3ControllerCallsMoveAndZoomTheMapAndAskForItsTiles() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		NMapView view = activity.mapView;
		NMapController controller = view.getMapController();
		activity.events.clear();

		// The events include the zoom change to 11, and the last one is the centre change, whose
		// longitude reads 126.9999 rather than 127.0.
		controller.setMapCenter(new NGeoPoint(127.0, 37.5), 11);
		assertEquals(11, controller.getZoomLevel());
		assertEquals(127.0, controller.getMapCenter().longitude, 1e-4);
		assertTrue(activity.events.contains("onZoomLevelChange: 11"));
		assertTrue(activity.events.get(activity.events.size() - 1).startsWith("onMapCenterChange: 126.9999"));

		// zoomIn starts an animation, so the level and its event are checked only after 500 ms of
		// frames.
		assertTrue(controller.zoomIn());
		MapTestSupport.frames(view, 500);
		assertEquals(12, controller.getZoomLevel());
		assertTrue(activity.events.contains("onZoomLevelChange: 12"));

		// panning by 100 px to the east puts the old centre 100 px left of the view's middle
		NGeoPoint before = controller.getMapCenter();
		// Passing false here means the test can measure right away, without running any frames.
		controller.panByPixels(100, 0, false);
		Point old = view.getMapProjection().toPixels(before, null);
		assertEquals(view.getWidth() / 2 - 100, old.x, 2);

		// Over the animation and settle, more than three new requests are served, and the last one
		// asks for a tile at zoom 12.
		int served = server.served.size();
		NGeoPoint target = new NGeoPoint(127.01, 37.51);
		controller.animateTo(target);
		MapTestSupport.frames(view, 400);
		assertEquals(target.longitude, controller.getMapCenter().longitude, 1e-4);
		assertEquals(target.latitude, controller.getMapCenter().latitude, 1e-4);
		assertTrue(activity.events.get(activity.events.size() - 1).startsWith("onMapCenterChange: 127.00"));
		MapTestSupport.settle(view);
		assertTrue(server.tilesServed() > 0 && server.served.size() > served + 3);
		assertTrue(server.served.get(server.served.size() - 1).contains("/12/"));
	}

	@Test
	public void m4TouchPansZoomsAndReportsToTheApp() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		NMapView view = activity.mapView;
		NMapController controller = view.getMapController();
		final List<String> touches = new ArrayList<String>();
		view.setOnMapViewTouchEventListener(new NMapView.OnMapViewTouchEventListener() {
			public void onLongPress(NMapView mapView, MotionEvent ev) {
				touches.add("longPress");
			}

			public void onLongPressCanceled(NMapView mapView) {
			}

			public void onTouchDown(NMapView mapView, MotionEvent ev) {
				touches.add("down");
			}

			public void onTouchUp(NMapView mapView, MotionEvent ev) {
				touches.add("up");
			}

			public void onScroll(NMapView mapView, MotionEvent e1, MotionEvent e2) {
				touches.add("scroll");
			}

			public void onSingleTapUp(NMapView mapView, MotionEvent ev) {
				touches.add("tap");
			}
		});
		float cx = view.getWidth() / 2;
		float cy = view.getHeight() / 2;

		// drag right by 100 px: the point that was under the finger follows it
		NGeoPoint grabbed = view.getMapProjection().fromPixels(100, 200);
		drag(view, 100, 200, 100, 0);
		MapTestSupport.frames(view, 100);
		assertEquals(200, view.getMapProjection().toPixels(grabbed, null).x, 2);
		assertEquals("down", touches.get(0));
		assertTrue(touches.contains("scroll"));
		assertEquals("up", touches.get(touches.size() - 1));

		// Two taps 80 ms apart make a double tap, which raises the level by one, to 11.
		tap(view, cx, cy);
		idle(80);
		tap(view, cx, cy);
		MapTestSupport.frames(view, 600);
		assertEquals(11, controller.getZoomLevel());

		// Two fingers down and up without moving, 40 ms apart, lower the level by one, to 10.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx - 60, cy));
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 60, cy, cx + 60, cy));
		idle(40);
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 60, cy, cx + 60, cy));
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx - 60, cy));
		MapTestSupport.frames(view, 600);
		assertEquals(10, controller.getZoomLevel());

		touches.clear();
		// Spreading two fingers from 100 to 300 px apart raises the level by one, and the gesture
		// must not count as a long press.
		pinch(view, cx, cy, 100, 300);
		MapTestSupport.frames(view, 600);
		assertEquals(11, controller.getZoomLevel());
		assertFalse(touches.toString(), touches.contains("longPress"));

		touches.clear();
		down = SystemClock.uptimeMillis();
		// A finger held still for 1000 ms reports a long press between its down and its up.
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx, cy));
		idle(1000);
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx, cy));
		assertEquals("[down, longPress, up]", touches.toString());

		// keys pan the focused map while held
		view.setFocusableInTouchMode(true);
		// In touch mode a view can take focus only when it is focusable in touch mode, which the
		// line above sets.
		assertTrue(view.requestFocus());
		NGeoPoint centre = controller.getMapCenter();
		// Holding DPAD_RIGHT for 100 ms of frames must move the centre east.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		MapTestSupport.frames(view, 100);
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertTrue(controller.getMapCenter().longitude > centre.longitude);
	}

	@Test
	public void m5RotationFollowsTheCompassAndComesBack() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		final NMapView view = activity.mapView;
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);

		// The listener rotates the view opposite to the heading, so a heading of 45 gives an angle
		// of -45. Auto-rotation is enabled before the compass so that the angle is applied.
		NMapCompassManager compass = new NMapCompassManager(activity);
		compass.setOnCompassChangeListener(new NMapCompassManager.OnCompassChangeListener() {
			public boolean onSensorChanged(NMapCompassManager manager, float heading) {
				view.setRotateAngle(-heading);
				return true;
			}
		});
		view.setAutoRotateEnabled(true, false);
		assertTrue(compass.enableCompass());
		for (int i = 0; i < 3; i++) {
			// The three readings carry different timestamps, 0, 1 and 2, and the same azimuth of
			// 45 degrees.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] { 45f, 0f, 0f }).setTimestamp(i).build());
		}
		assertEquals(45f, compass.getHeading(), 0.01f);
		assertEquals(-45f, view.getRoateAngle(), 0.01f);
		compass.disableCompass();

		// turned off with animation: rotates back to north over some frames, then is off
		view.setAutoRotateEnabled(false, true);
		// With animation, auto-rotation stays enabled while the map turns back to north, and it is
		// off after 500 ms of frames.
		assertTrue(view.isAutoRotateEnabled());
		MapTestSupport.frames(view, 500);
		assertFalse(view.isAutoRotateEnabled());

		// turned off without animation: off at once
		view.setAutoRotateEnabled(true, false);
		// Without animation it is off at once and the angle goes back to 0.
		view.setRotateAngle(30f);
		view.setAutoRotateEnabled(false, false);
		assertFalse(view.isAutoRotateEnabled());
		assertEquals(0f, view.getRoateAngle(), 0f);
	}

	@Test
	public void m6ModeChangesTileUrlsAndCopyright() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		NMapView view = activity.mapView;
		NMapController controller = view.getMapController();
		// The frame settle returns for vector mode is kept to compare with the satellite frame.
		Bitmap vector = MapTestSupport.settle(view);
		try {
			int served = server.served.size();
			controller.setMapViewMode(NMapView.VIEW_MODE_SATELLITE);
			Bitmap satellite = MapTestSupport.settle(view);
			assertEquals(NMapView.VIEW_MODE_SATELLITE, controller.getMapViewMode());
			// The first request served after the switch must be a satellite tile at zoom 10.
			assertTrue(server.served.get(served).matches("GET /t256/1/0/1/10/\\d+/\\d+/bl_st_bg"));
			// the copyright at the bottom left is drawn in another style
			int y = view.getHeight() - 12;
			boolean differs = false;
			for (int x = 4; x < 60; x++) {
				differs |= colourWithoutTile(vector, x, y) != colourWithoutTile(satellite, x, y);
			}
			assertTrue(differs);

			served = server.served.size();
			controller.setMapViewMode(NMapView.VIEW_MODE_VECTOR);
			controller.setMapViewTrafficMode(true);
			MapTestSupport.settle(view);
			assertTrue(server.served.get(server.served.size() - 1).endsWith("/bl_vc_bg/ol_tr_rt/ol_vc_an"));
		} finally {
			controller.setMapViewTrafficMode(false);
			controller.setMapViewMode(NMapView.VIEW_MODE_VECTOR);
		}
	}

	/** Black, white or other: what the copyright text draws, whatever tile colour lies under it. */
	private static int colourWithoutTile(Bitmap frame, int x, int y) {
		// Alpha is masked off. Black gives 0, white gives 1 and any other colour gives 2, so tile
		// colours other than pure black or white all count the same.
		int rgb = frame.getPixel(x, y) & 0xffffff;
		return rgb == 0 ? 0 : rgb == 0xffffff ? 1 : 2;
	}

	@Test
	public void m11BuiltInControlsAppButtonPinnedViewsAndScaling() throws Exception {
		MapExampleActivity activity = MapTestSupport.startMap();
		NMapView view = activity.mapView;
		NMapController controller = view.getMapController();

		// The controls must be visible with their bottom on the view's last row. Their child 1
		// zooms in, and after 15 s of idle time they are hidden.
		view.setBuiltInZoomControls(true, null);
		view.displayZoomControls(true);
		ZoomControls controls = (ZoomControls) view.getZoomControlsManager().getZoomControls((NMapView.LayoutParams) null);
		MapTestSupport.frames(view, 50);
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(view.getHeight() - 1, controls.getBottom());
		controls.getChildAt(1).performClick(); // zoom in
		MapTestSupport.frames(view, 500);
		assertEquals(11, controller.getZoomLevel());
		idle(15000);
		assertEquals(View.GONE, controls.getVisibility());

		TextView pin = new TextView(activity);
		pin.setText("here");
		NGeoPoint place = controller.getMapCenter();
		// The view is pinned with its bottom centre on place, so its bottom row is place's pixel
		// row. After a 50 px pan its horizontal centre is 50 px further left.
		view.addView(pin, new NMapView.LayoutParams(NMapView.LayoutParams.WRAP_CONTENT, NMapView.LayoutParams.WRAP_CONTENT,
				place, NMapView.LayoutParams.BOTTOM_CENTER));
		idle(50);
		MapTestSupport.frames(view, 50);
		Point at = view.getMapProjection().toPixels(place, null);
		assertEquals(at.y, pin.getBottom() - 1);
		controller.panByPixels(50, 0, false);
		MapTestSupport.frames(view, 50);
		assertEquals(at.x - 50, (pin.getLeft() + pin.getRight()) / 2, 1);

		view.setBuiltInAppControl(true);
		// a map app that takes the map-app links is installed
		ComponentName mapApp = new ComponentName("com.example.mapapp", "com.example.mapapp.MapActivity");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_BROWSABLE);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("navermaps");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mapApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mapApp, links);
		// The default locale is German while the link is built. Comparing with a Locale.US format
		// checks that coordinates are written with a dot whatever the default locale is.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // writes 126,978374
		try {
			view.executeNaverMap();
		} finally {
			Locale.setDefault(locale);
		}
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		NGeoPoint centre = controller.getMapCenter();
		assertEquals(String.format(Locale.US, "navermaps://?version=3&menu=location2&lng=%f&lat=%f&mLevel=11", centre.longitude, centre.latitude),
				sent.getDataString());

		// At scaling factor 2, a place 100 screen pixels east of the centre is 50 pixels east at
		// factor 1, within 2 px; finally puts the factor back to 1.
		assertTrue(view.setScalingFactor(2f));
		try {
			Point middle = view.getMapProjection().toPixels(controller.getMapCenter(), null);
			NGeoPoint east = view.getMapProjection().fromPixels(middle.x + 100, middle.y);
			view.setScalingFactor(1f);
			Point unscaled = view.getMapProjection().toPixels(east, null);
			assertEquals(middle.x + 50, unscaled.x, 2);
		} finally {
			view.setScalingFactor(1f);
		}
	}
}
