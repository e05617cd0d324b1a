/*
 * Rendering tests for the path, polygon, circle and radius overlays of the overlay example. Each
 * test starts the example at a given centre and zoom. MapTestSupport.settle then draws the map
 * into a bitmap, and pixels are read at positions computed through the map projection. Other tests
 * check PathRenderer's culling with UTM-K rectangles, where top holds the larger y. They also
 * check that a circle's pixel radius doubles with each zoom step, and that a path added while the
 * overlay is drawing is still drawn in the same pass.
 */
package com.nhn.android.mapviewer.overlay;

import static com.nhn.android.mapviewer.overlay.OverlayTestSupport.pixelOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.example.OverlayExampleActivity;
import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.CircleOverlayItem;
import com.nhn.android.maps.opt.PathRenderer;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric draw real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathOverlayTest {

	/**
	 * Averages in degrees before projecting. For example, 126.9700,37.5600 and 126.9740,37.5640
	 * give 126.9720,37.5620, which lies on a short straight segment between the two points.
	 */
	private static Point middle(NMapView mapView, double lon1, double lat1, double lon2, double lat2) {
		return pixelOf(mapView, new NGeoPoint((lon1 + lon2) / 2, (lat1 + lat2) / 2));
	}

	@Test
	public void m8PathPolygonCircleAndRadiusAreShownWhereTheyLie() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(127.5, 37.0, 9);
		NMapView mapView = activity.mapView;
		activity.pathDataOverlay.showAllPathData(0);
		Bitmap frame = MapTestSupport.settle(mapView);

		Point line = middle(mapView, 126.9700, 37.5600, 126.9740, 37.5640);
		// The stroke is opaque, so the pixel at the line's midpoint must match the stroke colour
		// exactly.
		assertEquals(0xff0050ff, frame.getPixel(line.x, line.y));
		// Both ends share latitude 37.5690, so their midpoint lies on a horizontal edge of the
		// polygon. The point below uses latitude 37.5705, which is inside the fill.
		Point edge = middle(mapView, 126.9820, 37.5690, 126.9860, 37.5690);
		assertEquals(0xff008000, frame.getPixel(edge.x, edge.y));
		Point inside = middle(mapView, 126.9820, 37.5690, 126.9860, 37.5720);
		int fill = frame.getPixel(inside.x, inside.y);
		// Fill pixels may be blended with the map, so the check only requires green to lead red
		// and blue by more than 40.
		assertTrue(Color.green(fill) > Color.red(fill) + 40 && Color.green(fill) > Color.blue(fill) + 40);
		CircleOverlayItem circle = activity.circle.getCirclePoint(0);
		Point centre = pixelOf(mapView, circle.getGeoPoint());
		// Moving the pixel radius right from the centre on the same row lands on the circle's
		// outline.
		assertEquals(0xffff8000, frame.getPixel(centre.x + Math.round(circle.getPixelRadius(mapView)), centre.y));
		Point radiusCentre = pixelOf(mapView, activity.radiusOverlay.getCenter());
		// The radius overlay is checked as a 100 m ring. Its pixel size is taken at the overlay's
		// centre, and the point below the centre must be mostly blue.
		float radius = mapView.getMapProjection().metersToPixels(activity.radiusOverlay.getCenter(), 100f);
		int ring = frame.getPixel(radiusCentre.x, radiusCentre.y + Math.round(radius));
		assertTrue(Color.blue(ring) > Color.red(ring) + 40);
	}

	@Test
	public void pathsOutsideTheViewAreCulled() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9720, 37.5660, 10);
		Rect bounds = activity.path.getBounds(); // UTM-K: top is the largest y
		assertTrue(bounds.top > bounds.bottom && bounds.right > bounds.left);
		Rect view = new Rect(bounds);
		// Each shift moves a copy one width plus 1 right or left, or one height plus 1 up or down.
		// For example, with left 0 and width 10 the copy starts at 11, so it shares no point with
		// the path.
		for (int[] shift : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
			view.offsetTo(bounds.left + shift[0] * (bounds.width() + 1), bounds.bottom + shift[1] * (bounds.top - bounds.bottom + 1));
			// offsetTo keeps Android's order with top smaller than bottom, so these two lines flip
			// the copy back to UTM-K order: bottom gets the old top, and top is bottom plus the
			// height.
			view.bottom = view.top;
			view.top = view.bottom + (bounds.top - bounds.bottom);
			assertFalse(PathRenderer.isPathVisible(activity.path, view));
		}
		view.offsetTo(bounds.right, bounds.top); // one corner shared
		// The view runs 10 units up from the path's top and touches it only at the corner (right,
		// top), so touching alone must count as visible.
		view.bottom = bounds.top;
		view.top = bounds.top + 10;
		assertTrue(PathRenderer.isPathVisible(activity.path, view));

		MapTestSupport.settle(activity.mapView); // the path is in view, the polygon east of it is not
		assertTrue(activity.path.isRendered());
		assertFalse(activity.polygon.isRendered());
		// After the centre moves south-east, the next settle leaves the path out of view, and its
		// rendered flag must turn false.
		activity.mapView.getMapController().setMapCenter(new NGeoPoint(129.04, 35.10));
		MapTestSupport.settle(activity.mapView);
		assertFalse(activity.path.isRendered());
	}

	@Test
	public void circleRadiusInPixelsFollowsTheZoom() throws Exception {
		OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9840, 37.5610, 9);
		NMapView mapView = activity.mapView;
		CircleOverlayItem circle = activity.circle.getCirclePoint(0);
		NGeoPoint centre = circle.getGeoPoint();
		// 150 m east along the parallel
		NGeoPoint east = new NGeoPoint(centre.longitude + 150 / (111320 * Math.cos(Math.toRadians(centre.latitude))), centre.latitude);
		float[] radius = new float[2];
		for (int zoom = 9; zoom <= 10; zoom++) {
			mapView.getMapController().setMapCenter(centre, zoom);
			Bitmap frame = MapTestSupport.settle(mapView);
			// The radius at zoom 9 goes into slot 0 and the radius at zoom 10 into slot 1.
			radius[zoom - 9] = circle.getPixelRadius(mapView);
			assertEquals(pixelOf(mapView, east).x - pixelOf(mapView, centre).x, radius[zoom - 9], 1.5f);
			Point c = pixelOf(mapView, centre);
			// The pixel one radius left of the centre must have the circle's stroke colour.
			assertEquals(0xffff8000, frame.getPixel(c.x - Math.round(radius[zoom - 9]), c.y));
		}
		// One zoom step doubles the scale, so the radius at zoom 10 must be about twice the one at
		// zoom 9, within 2 px.
		assertEquals(2 * radius[0], radius[1], 2f);
	}

	@Test
	public void aPathAddedWhileTheOverlayIsDrawingIsDrawnTooAndNothingBreaks() throws Exception {
		final OverlayExampleActivity activity = OverlayTestSupport.startOverlayMap(126.9720, 37.5660, 10);
		final NMapPathData late = new NMapPathData(2);
		late.initPathData();
		late.addPathPoint(126.9710, 37.5620, NMapPathLineStyle.TYPE_SOLID);
		late.addPathPoint(126.9730, 37.5640, 0);
		late.endPathData();
		// its first drawing hands on the late path, as another thread may while the overlay draws
		NMapPathData handing = new NMapPathData(2) {
			// Ensures that only the first rendered drawing adds the late path, so later redraws do
			// not keep adding it.
			private boolean handed;

			@Override
			public void setRendered(boolean rendered) {
				super.setRendered(rendered);
				if (rendered && !handed) {
					handed = true;
					activity.pathDataOverlay.addPathData(late);
				}
			}
		};
		handing.initPathData();
		handing.addPathPoint(126.9700, 37.5650, NMapPathLineStyle.TYPE_SOLID);
		handing.addPathPoint(126.9720, 37.5670, 0);
		handing.endPathData();
		activity.pathDataOverlay.addPathData(handing);
		// A single settle must draw both paths. The late path only exists once handing has been
		// drawn, so it is expected to be drawn in the same pass.
		MapTestSupport.settle(activity.mapView);
		assertTrue(late.isRendered());
	}
}
