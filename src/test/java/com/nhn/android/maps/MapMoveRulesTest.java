/*
 * Checks the rules that moving the map rests on: zoom and bounds constraints, the pixel-to-place
 * round trip, pan animation, how pinch scale becomes whole zoom levels, rotation of touch points,
 * the tile URL per mode and layer, and the simple state listener. startMap runs before every test
 * and gives it a map on MapExampleActivity, its view and its controller. Tests that change shared
 * settings such as constraints, rotation or modes put them back in a finally block.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nhn.android.example.MapExampleActivity;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.MapTileController;
import com.nhn.android.maps.opt.TileCoordinate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The rules that moving the map rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMoveRulesTest {

	private MapExampleActivity activity;
	private NMapView view;
	private NMapController controller;

	@Before
	public void startMap() throws Exception {
		// Each test starts with the server running and the cached version forgotten before the map
		// is started.
		MapTestSupport.server();
		MapTestSupport.forgetCachedVersion();
		activity = MapTestSupport.startMap();
		view = activity.mapView;
		controller = view.getMapController();
	}

	@Test
	public void zoomLevelConstraintClampsAndIsReportedAsReached() {
		try {
			// With the range set to 8 to 11, setZoomLevel(13) returns true, lands on 11 and
			// reports one change. Asking for 20 while already at 11 changes nothing and reports
			// nothing. At 11 the map can no longer zoom in, and asking for 2 lands on 8. Going
			// from 8 to a requested 20 lands on 11, and the zoom change is the first event.
			controller.setZoomLevelConstraint(8, 11);
			activity.events.clear();
			assertTrue(controller.setZoomLevel(13));
			assertEquals(11, controller.getZoomLevel());
			assertEquals("[onZoomLevelChange: 11]", activity.events.toString());
			activity.events.clear();
			controller.setMapCenter(new NGeoPoint(127.0, 37.5), 20);
			assertEquals(11, controller.getZoomLevel());
			assertFalse(activity.events.toString().contains("onZoomLevelChange"));
			assertFalse(controller.canZoomIn());
			assertFalse(controller.zoomIn());
			controller.setZoomLevel(2);
			assertEquals(8, controller.getZoomLevel());
			assertFalse(controller.canZoomOut());
			activity.events.clear();
			controller.setMapCenter(new NGeoPoint(127.0, 37.5), 20);
			assertEquals("onZoomLevelChange: 11", activity.events.get(0));
		} finally {
			// This puts the full range of the projection back even when an assertion fails.
			controller.setZoomLevelConstraint(MapProjection.getMinZoomLevel(), MapProjection.getMaxZoomLevel());
		}
	}

	@Test
	public void boundsConstraintKeepsTheCentreInside() {
		try {
			// The bounds are given as projected points from geoToPoint. A centre requested far
			// away at 129.0, 35.1 ends within a small margin of the box, and so does a pan of
			// 100000 px.
			controller.setBoundsConstraint(MapProjection.geoToPoint(new NGeoPoint(126.95, 37.54)),
					MapProjection.geoToPoint(new NGeoPoint(127.00, 37.58)));
			controller.setMapCenter(new NGeoPoint(129.0, 35.1));
			NGeoPoint centre = controller.getMapCenter();
			assertTrue(centre.longitude > 126.9 && centre.longitude < 127.05);
			assertTrue(centre.latitude > 37.5 && centre.latitude < 37.62);
			controller.panByPixels(-100000, 100000, false);
			centre = controller.getMapCenter();
			assertTrue(centre.longitude > 126.9 && centre.latitude > 37.5);
		} finally {
			// Null bounds lift the constraint, after which the same far centre is kept to within
			// 0.001 degrees.
			controller.setBoundsConstraint(null, null);
		}
		controller.setMapCenter(new NGeoPoint(129.0, 35.1));
		assertEquals(129.0, controller.getMapCenter().longitude, 1e-3);
	}

	@Test
	public void pixelsAndPlacesRoundTripAtSeveralZooms() {
		NMapProjection projection = view.getMapProjection();
		// At zooms 2, 6, 10 and 14, corner and inner pixels must come back from fromPixels and
		// then toPixels within one pixel.
		for (int zoom : new int[] { 2, 6, 10, 14 }) {
			controller.setMapCenter(new NGeoPoint(127.0, 37.5), zoom);
			for (Point pixel : new Point[] { new Point(0, 0), new Point(37, 301), new Point(view.getWidth() - 1, view.getHeight() - 1) }) {
				Point back = projection.toPixels(projection.fromPixels(pixel.x, pixel.y), null);
				assertEquals("zoom " + zoom, pixel.x, back.x, 1);
				assertEquals("zoom " + zoom, pixel.y, back.y, 1);
			}
			// one pixel further east and north is a little further east and north on the map
			NGeoPoint here = projection.fromPixels(100, 100);
			// Moving 10 px right and 10 px up is east and north, because screen y grows downward
			// while latitude grows northward.
			NGeoPoint east = projection.fromPixels(110, 90);
			assertTrue(east.longitude > here.longitude && east.latitude > here.latitude);
		}
	}

	@Test
	public void panAnimationRunsOverFramesAndEndsOnItsTarget() throws Exception {
		NGeoPoint from = controller.getMapCenter();
		NGeoPoint to = new NGeoPoint(127.10, 37.60);
		final boolean[] ended = { false };
		// After 100 ms of frames the centre is partway, more than 0.001 degrees from both ends,
		// and the callback has not run. After 300 ms more the centre sits on the target within
		// 1e-4 degrees, the callback has run and no animation is running.
		controller.animateTo(to, new Runnable() {
			@Override
			public void run() {
				ended[0] = true;
			}
		});
		MapTestSupport.frames(view, 100);
		double lon = controller.getMapCenter().longitude;
		assertTrue(lon > from.longitude + 0.001 && lon < to.longitude - 0.001);
		assertFalse(ended[0]);
		MapTestSupport.frames(view, 300);
		assertTrue(ended[0]);
		assertEquals(to.longitude, controller.getMapCenter().longitude, 1e-4);
		assertEquals(to.latitude, controller.getMapCenter().latitude, 1e-4);
		assertFalse(controller.isAnimationSatate());
	}

	@Test
	public void pinchScaleTurnsIntoWholeZoomLevels() throws Exception {
		// Read in pairs, scales of 3.2 and 1.7 add two levels and one level, 1.2 and 0.8 keep the
		// level, and 0.6 and 0.3 take away one and two.
		float[] scales = { 3.2f, 1.7f, 1.2f, 0.8f, 0.6f, 0.3f };
		int[] steps = { 2, 1, 0, 0, -1, -2 };
		for (int i = 0; i < scales.length; i++) {
			// Every round starts again from 10 and lets 100 ms of frames pass, so the previous
			// zoom has ended before the next scale is applied.
			controller.setZoomLevel(10);
			MapTestSupport.frames(view, 100);
			view.getZoomControlsManager().zoomToScale(scales[i], null);
			MapTestSupport.frames(view, 800);
			assertEquals("scale " + scales[i], 10 + steps[i], controller.getZoomLevel());
		}
	}

	@Test
	public void rotationUnrotatesTouchPoints() {
		view.setAutoRotateEnabled(true, false);
		try {
			// At 90 degrees a touch 100 px above the centre comes out 100 px left of it. The event
			// is rewritten in place by dispatch, which is why ev itself is checked afterwards.
			view.setRotateAngle(90f);
			int cx = view.getWidth() / 2;
			int cy = view.getHeight() / 2;
			long down = SystemClock.uptimeMillis();
			MotionEvent ev = MapMoveTest.touch(down, MotionEvent.ACTION_DOWN, cx, cy - 100);
			view.dispatchTouchEvent(ev);
			assertEquals(cx - 100, ev.getX(), 1f);
			assertEquals(cy, ev.getY(), 1f);
			view.dispatchTouchEvent(MapMoveTest.touch(down, MotionEvent.ACTION_UP, cx, cy - 100));
			Point point = new Point(cx + 50, cy);
			// mapPointFromScreen rewrites the point in place, turning a point 50 px right of the
			// centre into 50 px above it.
			view.mapPointFromScreen(point);
			assertEquals(new Point(cx, cy - 50), point);
		} finally {
			view.setAutoRotateEnabled(false, false);
		}
	}

	@Test
	public void modeAndLayersPickTheTileUrl() {
		MapTileController engine = MapTileController.getInstance();
		// Each row is the view mode, traffic layer, bicycle layer and expected URL ending for tile
		// 9, 5, 7. The last check shows that turning layers on leaves the view mode as it was set.
		Object[][] cases = {
				{ NMapView.VIEW_MODE_VECTOR, false, false, "/0/0/9/5/7/bl_vc_bg/ol_vc_an" },
				{ NMapView.VIEW_MODE_SATELLITE, false, false, "/0/1/9/5/7/bl_st_bg" },
				{ NMapView.VIEW_MODE_HYBRID, false, false, "/0/1/9/5/7/bl_st_bg/ol_st_rd/ol_st_an" },
				{ NMapView.VIEW_MODE_VECTOR, true, false, "/0/0/9/5/7/bl_vc_bg/ol_tr_rt/ol_vc_an" },
				{ NMapView.VIEW_MODE_VECTOR, false, true, "/0/0/9/5/7/bl_vc_bg/ol_vc_an/ol_bc_hb" },
				{ NMapView.VIEW_MODE_SATELLITE, true, true, "/0/1/9/5/7/bl_st_bg/ol_tr_rt/ol_bc_hb" },
				{ NMapView.VIEW_MODE_HYBRID, true, false, "/0/1/9/5/7/bl_st_bg/ol_st_rd/ol_tr_rt/ol_st_an" } };
		try {
			for (Object[] c : cases) {
				controller.setMapViewMode((Integer) c[0]);
				controller.setMapViewTrafficMode((Boolean) c[1]);
				controller.setMapViewBicycleMode((Boolean) c[2]);
				TileCoordinate tile = new TileCoordinate(9, 5, 7, 0, 0);
				assertTrue(engine.getTileConfig().buildTileUrl(tile, 0));
				assertTrue(tile.filePath, tile.filePath.endsWith((String) c[3]));
				assertEquals(c[0], controller.getMapViewMode());
			}
		} finally {
			controller.setMapViewTrafficMode(false);
			controller.setMapViewBicycleMode(false);
			controller.setMapViewMode(NMapView.VIEW_MODE_VECTOR);
		}
	}

	@Test
	public void anAppWithOnlyTheSimpleListenerHearsOfAFarMove() {
		final List<String> heard = new ArrayList<String>();
		// The detailed listener is cleared first, with the cast choosing that overload, so that
		// only the simple listener hears the move. A far jump at the same zoom gives only
		// "centre".
		view.setOnMapStateChangeListener((NMapView.OnMapStateChangeListener) null);
		view.setOnMapStateChangeListener(new NMapView.OnMapStateChangeSimpleListener() {
			public void didChangeMapLevel(NMapView mapView) {
				heard.add("level");
			}

			public void didChangeMapCenter(NMapView mapView) {
				heard.add("centre");
			}

			public void didChangeZoomLevelConstraint(NMapView mapView) {
			}

			public void didFinishAnimation(NMapView mapView) {
			}
		});
		controller.setMapCenter(new NGeoPoint(129.04, 35.10));
		assertEquals("[centre]", heard.toString());
	}
}
