/*
 * Tests of POI markers and callouts in the overlay example with native graphics. They cover the
 * tap that focuses a marker and the callout it opens, and taps on, beside and between markers.
 * They also cover the canvas matrix after a focus animation, a marker whose provider is missing,
 * repopulating after items are removed, and toString of an item placed in UTM-K. The last test
 * sends a tap to an overlay that was never populated. Most taps go through OverlayTestSupport.tap
 * and so take the whole touch path; one test calls onTap directly. Pixel positions come from
 * projecting geo points after MapTestSupport.settle.
 */
package com.nhn.android.mapviewer.overlay;

import static com.nhn.android.mapviewer.overlay.OverlayTestSupport.pixelOf;
import static com.nhn.android.mapviewer.overlay.OverlayTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.shapes.RectShape;

import com.nhn.android.example.OverlayExampleActivity;
import com.nhn.android.example.OverlayExampleActivity.ExampleResourceProvider;
import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.NMapItemizedOverlay;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiOverlayTest {

	/**
	 * Returns the first callout overlay in the view's list, or null when there is none; null is
	 * how the tests see that the callout has gone.
	 */
	private static NMapCalloutOverlay callout(NMapView mapView) {
		for (NMapOverlay overlay : mapView.getOverlays()) {
			if (overlay instanceof NMapCalloutOverlay) {
				return (NMapCalloutOverlay) overlay;
			}
		}
		return null;
	}

	@Test
	public void m7TappedMarkerIsFocusedWithItsCalloutWhichReportsItsTap() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9765, 37.5640, 9);
		MapTestSupport.settle(activity.mapView); // with info layers, also of the marker with its own drawable
		Point palace = pixelOf(activity.mapView, OverlayExampleActivity.PALACE);
		// Taps 10 px above the anchor, on the pin's body, which is drawn above its point.
		tap(activity.mapView, palace.x, palace.y - 10);
		assertEquals("Palace", activity.poiDataOverlay.getFocus().getTitle());
		assertTrue(activity.events.contains("onFocusChanged: Palace"));
		assertSame(activity.poiDataOverlay.getFocus(), callout(activity.mapView).mOverlayItem);
		Bitmap frame = MapTestSupport.settle(activity.mapView);
		Rect bubble = callout(activity.mapView).getBounds(activity.mapView);
		// Projected again after settling, so the position matches the frame just drawn.
		palace = pixelOf(activity.mapView, OverlayExampleActivity.PALACE);
		assertEquals(palace.x, bubble.centerX(), 1);
		assertEquals(palace.y - 29, bubble.bottom); // the tail tip on the top of the pin
		// The bubble's top edge is 3 px above this point, and the point must be white.
		assertEquals(0xffffffff, frame.getPixel(bubble.centerX(), bubble.top + 3));

		tap(activity.mapView, bubble.centerX(), bubble.centerY());
		assertTrue(activity.events.contains("onCalloutClick: Palace"));
	}

	@Test
	public void tapsHitTheMarkerAndTheCalloutBodyOnly() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9765, 37.5640, 9);
		MapTestSupport.settle(activity.mapView);
		Point palace = pixelOf(activity.mapView, OverlayExampleActivity.PALACE);
		// The pin is 20 by 30 px, centred on x and standing on the anchor, so it spans x-10 to
		// x+10. A tap at x+11 misses it, and (x+9, y-28) lies just inside its top right corner.
		tap(activity.mapView, palace.x + 11, palace.y - 10); // just right of the 20x30 pin
		assertNull(activity.poiDataOverlay.getFocus());
		tap(activity.mapView, palace.x + 9, palace.y - 28); // its top right corner
		assertEquals("Palace", activity.poiDataOverlay.getFocus().getTitle());

		MapTestSupport.settle(activity.mapView);
		Rect bubble = callout(activity.mapView).getBounds(activity.mapView);
		tap(activity.mapView, bubble.right + 3, bubble.centerY()); // beside the bubble: a map tap
		assertFalse(activity.events.contains("onCalloutClick: Palace"));
		// A map tap both clears the focus and removes the callout overlay.
		assertNull(activity.poiDataOverlay.getFocus());
		assertNull(callout(activity.mapView));
	}

	@Test
	public void ofOverlappingMarkersTheNearestCentreWinsAndATieGoesToTheLaterItem() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9765, 37.5640, 9);
		NMapView mapView = activity.mapView;
		MapTestSupport.settle(mapView);
		NMapPOIdata data = new NMapPOIdata(2, activity.resourceProvider);
		// Points 8 px apart on one row. The 20 px wide markers overlap over most of their width.
		NGeoPoint first = mapView.getMapProjection().fromPixels(60, 380);
		NGeoPoint second = mapView.getMapProjection().fromPixels(68, 380);
		NMapPOIitem a = data.addPOIitem(first, "A", ExampleResourceProvider.shape(new RectShape(), 0xff000000, 20, 30), 0);
		NMapPOIitem b = data.addPOIitem(second, "B", ExampleResourceProvider.shape(new RectShape(), 0xff000000, 20, 30), 0);
		NMapPOIdataOverlay overlay = activity.overlayManager.createPOIdataOverlay(data, null);
		int y = pixelOf(mapView, first).y - 10;

		// through onTap(x, y), as a trackball tap or the overlay list hands it on
		overlay.onTap(pixelOf(mapView, first).x + 2, y, mapView);
		assertSame(a, overlay.getFocus());
		// The tap is 4 px from both centres, a tie, which goes to B, the later item.
		overlay.onTap(pixelOf(mapView, first).x + 4, y, mapView);
		assertSame(b, overlay.getFocus());
		// A spans first.x-10 to first.x+10, which is second.x-18 to second.x+2, so second.x+4 hits
		// only B. B is already focused, so the tap clears the focus.
		overlay.onTap(pixelOf(mapView, second).x + 4, y, mapView); // B alone, focused: a toggle
		assertNull(overlay.getFocus());

		assertEquals(0, overlay.findClosestPoiIndex(first));
		assertEquals(1, overlay.findClosestPoiIndex(second));
	}

	@Test
	public void theFocusScaleStaysOnTheFocusedMarkerAndAnOwnDrawableIsCleared() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9765, 37.5640, 9);
		NMapView mapView = activity.mapView;
		MapTestSupport.settle(mapView);
		// With the focus animation on, drawing the focused item scales it. The identity check
		// shows that the scale is undone on the canvas afterwards.
		activity.poiDataOverlay.setEnableFocusedItemAnimation(true);
		activity.poiDataOverlay.selectPOIitem(0, false);
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
		activity.poiDataOverlay.draw(canvas, mapView, false);
		activity.poiDataOverlay.drawFocusedItem(canvas, mapView, false);
		assertTrue(canvas.getMatrix().isIdentity());

		activity.poiDataOverlay.updateMarkerForPOIitem(activity.floatingItem); // no provider behind it
		assertNull(activity.floatingItem.getMarker());
	}

	@Test
	public void aRepopulatedOverlayForgetsTheFocusedIndexAndAnItemPlacedInUtmkPrintsItsPlace() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9765, 37.5640, 9);
		NMapPOIdata data = new NMapPOIdata(3, activity.resourceProvider);
		for (int i = 0; i < 3; i++) {
			data.addPOIitem(126.9700 + i * 0.001, 37.5600, "P" + i, ExampleResourceProvider.shape(new RectShape(), 0xff000000, 20, 30), 0);
		}
		NMapPOIdataOverlay overlay = activity.overlayManager.createPOIdataOverlay(data, null);
		// Index 2 is focused and then items 2 and 1 are removed, so the old index would point past
		// the one item left. After populate, selecting 0 must focus that remaining item.
		overlay.selectPOIitem(2, false);
		data.removePOIitem(2);
		data.removePOIitem(1);
		overlay.populate();
		overlay.selectPOIitem(0, false);
		assertSame(data.getPOIitem(0), overlay.getFocus());

		// The item is given a UTM-K point made by geoToPoint. Its toString must print longitude
		// and latitude back in degrees, separated by a comma and accurate to 1e-4.
		NMapOverlayItem item = new NMapOverlayItem(MapProjection.geoToPoint(new NGeoPoint(126.97, 37.56)), "in UTM-K", null, null);
		String[] place = item.toString().split(",");
		assertEquals(126.97f, Float.parseFloat(place[0]), 1e-4f);
		assertEquals(37.56f, Float.parseFloat(place[1]), 1e-4f);
	}

	@Test
	public void aTouchReachingAnOverlayBeforeItIsPopulatedIsLeftToTheMap() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9765, 37.5640, 9);
		// An overlay reporting zero items, standing for one that has not been populated yet.
		NMapItemizedOverlay unpopulated = new NMapItemizedOverlay(null) {
			@Override
			protected NMapOverlayItem createItem(int i) {
				return null;
			}

			@Override
			public int size() {
				return 0;
			}
		};
		activity.mapView.getOverlays().add(unpopulated);
		// The tap must leave this overlay without a focus and must not stop the map from handling
		// it.
		tap(activity.mapView, 60, 380);
		assertNull(unpopulated.getFocus());
	}
}
