/*
 * Robolectric tests that run the example map activity's reverse geocoding against the test server
 * and check what reaches the data provider listener. Before each test the server is started, the
 * cached version is forgotten, the map is started and a listener is installed that stores the
 * placemark and error and sets the answered flag. find() clears the flag, asks for the placemark
 * and polls until the listener has run, so every assertion reads what one reply wrote. The last
 * test skips the activity and parses a nested error reply directly.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.nhn.android.example.MapExampleActivity;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.maps.opt.DomResponseParser;
import com.nhn.android.maps.opt.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReverseGeocodeTest {

	private NMapPlacemark placemark;
	private NMapError error;
	/**
	 * Written by the listener and read by the polling in find(), which is the only thing that
	 * makes a test wait for the reply.
	 */
	private boolean answered;
	private MapExampleActivity activity;

	@Before
	public void startMap() throws Exception {
		MapTestSupport.server();
		MapTestSupport.forgetCachedVersion();
		activity = MapTestSupport.startMap();
		activity.setMapDataProviderListener(new NMapActivity.OnDataProviderListener() {
			@Override
			public void onReverseGeocoderResponse(NMapPlacemark found, NMapError errInfo) {
				placemark = found;
				error = errInfo;
				answered = true;
			}
		});
	}

	private void find(double longitude, double latitude) throws Exception {
		// Cleared before the request so that an answer left from an earlier call is not taken as
		// this one's.
		answered = false;
		activity.findPlacemarkAtLocation(longitude, latitude);
		MapTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answered;
			}
		});
	}

	@Test
	public void m10PlacemarkOfAPointReachesTheListener() throws Exception {
		find(126.978, 37.567);
		assertNull(error);
		assertNull(placemark.errInfo);
		assertEquals("서울특별시 중구 태평로1가", placemark.toString());
		assertEquals(126.978, placemark.longitude, 1e-9);
		assertEquals(37.567, placemark.latitude, 1e-9);
	}

	@Test
	public void pointOutsideTheDataGivesThePlacemarkAnError() throws Exception {
		find(10.0, 10.0);
		// An address miss comes back as an error on the placemark itself, not in the listener's
		// errInfo argument.
		assertEquals(210, placemark.errInfo.code);
		assertEquals("no address at 10.0,10.0", placemark.errInfo.message);
	}

	@Test
	public void unreachableServerReachesTheListenerAsAnError() throws Exception {
		// A loopback host and port where the test expects the connection to be refused; the
		// failure then reaches the listener as an error with a null placemark.
		ServerConfig.openApiHost = "127.0.0.1:1";
		find(126.978, 37.567);
		assertNull(placemark);
		assertEquals("Network error", error.message);
	}

	@Test
	public void errorReplyInItsNestedFormIsRead() throws Exception {
		String reply = "<nap_response><error><code>403</code><msg>Forbidden key</msg></error></nap_response>";
		// Parsed straight from bytes with no activity or server involved, and the result is cast
		// to NMapPlacemark.
		NMapPlacemark parsed = (NMapPlacemark) new DomResponseParser(new ByteArrayInputStream(reply.getBytes("UTF-8")), 2).parse();
		assertNotNull(parsed.errInfo);
		assertEquals(403, parsed.errInfo.code);
		assertEquals("Forbidden key", parsed.errInfo.message);
	}
}
