/*
 * Tests for the start-up path where the map view names an app instead of giving an API key. Before
 * each test a signing key is put in the servicemac.key system property, the cached version is
 * forgotten, and MapDataProvider's private serviceKey is set to null through reflection, so no key
 * left by an earlier test is used. After each test the property is removed again. One test builds
 * a version request directly and checks its URL. The other starts the activity with no reachable
 * server and waits for the init callback to report a network error.
 */
package com.nhn.android.maps.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppNameStartTest {

	/** An app that names itself instead of giving an API key. */
	public static class AppNameMapActivity extends NMapActivity implements NMapView.OnMapStateChangeListener {
		/**
		 * Both fields are filled by onMapInitHandler, and the test polls initDone through
		 * MapTestSupport.waitFor.
		 */
		NMapError initError;
		boolean initDone;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			NMapView mapView = new NMapView(this);
			mapView.setAppName("ExampleApp");
			mapView.setOnMapStateChangeListener(this);
			setContentView(mapView);
		}

		@Override
		public void onMapInitHandler(NMapView mapView, NMapError errorInfo) {
			initDone = true;
			initError = errorInfo;
		}

		@Override public void onMapCenterChange(NMapView mapView, NGeoPoint center) {}
		@Override public void onMapCenterChangeFine(NMapView mapView) {}
		@Override public void onZoomLevelChange(NMapView mapView, int level) {}
		@Override public void onAnimationStateChange(NMapView mapView, int state, int animType) {}
	}

	@Before
	public void appNameModeWithSigningKey() throws Exception {
		System.setProperty("servicemac.key", "test-signing-key");
		MapTestSupport.forgetCachedVersion();
		// serviceKey is private on the MapDataProvider singleton, so reflection is the only way to
		// reset it between tests.
		Field key = MapDataProvider.class.getDeclaredField("serviceKey");
		key.setAccessible(true);
		key.set(MapDataProvider.getInstance(), null);
	}

	@After
	public void dropSigningKey() {
		System.clearProperty("servicemac.key");
	}

	@Test
	public void versionRequestIsBuiltOnTheServerHostAndSigned() {
		// Reset before a server is selected, so the URL checked below is built from these settings
		// alone.
		ServerConfig.sessionToken = null;
		ServerConfig.selectServer(3, "android_example_1.0");
		MapDataRequest request = MapDataRequest.create(1);
		request.initVersionRequest(new Handler(Looper.getMainLooper()), 1, 1, 0);
		String url = request.getRequestUrl();
		assertTrue(url, url.startsWith("http://" + ServerConfig.serverHost
				+ "/__extservice__/map/visMapInfo.xml?request=getVersion&apiVersion=2.0&device=android&output=xml&caller=android_example_1.0"));
		// The URL must end with a numeric sigts followed by a sig of exactly 64 lowercase hex
		// digits, and nothing may follow sig.
		assertTrue(url, url.matches(".*&sigts=\\d+&sig=[0-9a-f]{64}$"));
	}

	@Test
	public void startWithoutReachableServerReportsAnError() throws Exception {
		// setup() runs onCreate, which creates the app-named map view. This test never calls
		// MapTestSupport.server(), so the version request has no server to reach.
		final AppNameMapActivity activity = Robolectric.buildActivity(AppNameMapActivity.class).setup().get();
		MapTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.initDone;
			}
		});
		assertNotNull(activity.initError);
		assertEquals("Network error", activity.initError.message);
	}
}
