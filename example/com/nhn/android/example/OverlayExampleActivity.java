/*
 * A map screen that builds all its overlays through one overlay manager and one resource provider.
 * It adds a POI overlay with two markers drawn by id and one draggable marker with its own
 * drawable, and a path overlay that also holds a filled polygon and a circle. It also adds a
 * radius overlay and a my-location overlay fed by the location and compass managers. Focus,
 * callout, dragged-point and location callbacks are logged as lines in events. Location and
 * compass are on only between onResume and onPause, and the nested provider draws all its art in
 * code.
 */
package com.nhn.android.example;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.opt.RadiusOverlay;
import com.nhn.android.maps.overlay.NMapCircleData;
import com.nhn.android.maps.overlay.NMapCircleStyle;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;
import com.nhn.android.mapviewer.overlay.NMapMyLocationOverlay;
import com.nhn.android.mapviewer.overlay.NMapOverlayManager;
import com.nhn.android.mapviewer.overlay.NMapPOIdataOverlay;
import com.nhn.android.mapviewer.overlay.NMapPathDataOverlay;
import com.nhn.android.mapviewer.overlay.NMapResourceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's map screen with overlays: POI markers with callouts and info layers, a path, a polygon
 * and a circle, the radius overlay, and my location with its overlay. Each listener call is kept
 * in {@link #events}.
 */
public class OverlayExampleActivity extends NMapActivity implements NMapView.OnMapStateChangeListener,
		NMapPOIdataOverlay.OnStateChangeListener, NMapPOIdataOverlay.OnFloatingItemChangeListener,
		NMapLocationManager.OnLocationChangeListener {

	public static final NGeoPoint CITY_HALL = new NGeoPoint(126.9784, 37.5666);
	public static final NGeoPoint PALACE = new NGeoPoint(126.9770, 37.5700);
	public static final NGeoPoint STATION = new NGeoPoint(126.9720, 37.5560);

	/** When set before start, my location comes through the fused manager. */
	public static boolean useFusedLocation;

	public final List<String> events = new ArrayList<String>();
	public NMapView mapView;
	public boolean initDone;
	public NMapError initError;

	public ExampleResourceProvider resourceProvider;
	public NMapOverlayManager overlayManager;
	public NMapPOIdataOverlay poiDataOverlay;
	public NMapPOIitem floatingItem;
	public NMapPathDataOverlay pathDataOverlay;
	public NMapPathData path;
	public NMapPathData polygon;
	public NMapCircleData circle;
	public RadiusOverlay radiusOverlay;
	public NMapLocationManager locationManager;
	public NMapCompassManager compassManager;
	public NMapMyLocationOverlay myLocationOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new NMapView(this);
		mapView.setApiKey(MapExampleActivity.API_KEY);
		mapView.setClickable(true);
		mapView.setOnMapStateChangeListener(this);
		setContentView(mapView);

		// Created first, because the overlay manager takes it at construction.
		resourceProvider = new ExampleResourceProvider(this);
		overlayManager = new NMapOverlayManager(this, mapView, resourceProvider);

		// M7: markers from the provider (by marker id) and one with its own drawable, which the
		// user may drag
		NMapPOIdata poiData = new NMapPOIdata(3, resourceProvider);
		// Capacity 3, matching the three items added before endPOIdata.
		poiData.beginPOIdata(3);
		// The two markers added by id are drawn by the provider's getDrawableForMarker from
		// MARKER_RED and MARKER_GREEN.
		poiData.addPOIitem(CITY_HALL.longitude, CITY_HALL.latitude, "City Hall", ExampleResourceProvider.MARKER_RED, 0);
		poiData.addPOIitem(PALACE.longitude, PALACE.latitude, "Palace", ExampleResourceProvider.MARKER_GREEN, 0);
		// The returned item is kept so it can be made draggable. Its own 22 x 22 oval is used
		// instead of provider art.
		floatingItem = poiData.addPOIitem(STATION, "Station", ExampleResourceProvider.shape(new OvalShape(), 0xffc000c0, 22, 22), 0);
		floatingItem.setFloatingMode(NMapPOIitem.FLOATING_DRAG);
		poiData.endPOIdata();
		poiDataOverlay = overlayManager.createPOIdataOverlay(poiData, null);
		poiDataOverlay.setOnStateChangeListener(this);
		poiDataOverlay.setOnFloatingItemChangeListener(this);
		poiDataOverlay.showInfoLayers(true);

		// M8: a path, a filled polygon and a circle in one overlay
		path = new NMapPathData(4);
		path.initPathData();
		path.addPathPoint(126.9700, 37.5600, NMapPathLineStyle.TYPE_SOLID);
		path.addPathPoint(126.9740, 37.5640, 0);
		path.addPathPoint(126.9740, 37.5680, NMapPathLineStyle.TYPE_DASH);
		path.addPathPoint(126.9700, 37.5720, 0);
		path.endPathData();
		pathDataOverlay = overlayManager.createPathDataOverlay(path);
		// Colour and alpha are given separately; alpha 0xff is fully opaque.
		pathDataOverlay.setLineColor(0xff0050ff, 0xff);

		// Four corners of a square. The polygon style set below, not the points, is what makes it
		// a filled shape.
		polygon = new NMapPathData(4);
		polygon.initPathData();
		polygon.addPathPoint(126.9820, 37.5690, NMapPathLineStyle.TYPE_SOLID);
		polygon.addPathPoint(126.9860, 37.5690, 0);
		polygon.addPathPoint(126.9860, 37.5720, 0);
		polygon.addPathPoint(126.9820, 37.5720, 0);
		polygon.endPathData();
		NMapPathLineStyle polygonStyle = new NMapPathLineStyle(this);
		polygonStyle.setPataDataType(NMapPathLineStyle.DATA_TYPE_POLYGON);
		polygonStyle.setLineColor(0xff008000, 0xff);
		// Fill alpha 0x80 is 128 of 255, about half opaque, so the map shows through.
		polygonStyle.setFillColor(0xff00c000, 0x80);
		polygon.setPathLineStyle(polygonStyle);
		// Added to the path overlay instead of getting its own, so the path, polygon and circle
		// share one overlay.
		pathDataOverlay.addPathData(polygon);

		circle = new NMapCircleData(1);
		circle.initCircleData();
		// One circle with radius 150 at this point; capacity 1 matches.
		circle.addCirclePoint(126.9840, 37.5610, 150f);
		circle.endCircleData();
		NMapCircleStyle circleStyle = new NMapCircleStyle(this);
		circleStyle.setStrokeColor(0xffff8000, 0xff);
		// Fill alpha 0x60 is 96 of 255, more transparent than the polygon's fill.
		circleStyle.setFillColor(0xffffc000, 0x60);
		circle.setCircleStyle(circleStyle);
		pathDataOverlay.addCircleData(circle);

		radiusOverlay = overlayManager.createRadiusSettingOverlay(new NGeoPoint(126.9660, 37.5650));
		// The radius is set right after creation, so the overlay starts at 100.
		radiusOverlay.setRadius(100f);

		// M9: my location and its overlay, with the compass heading
		locationManager = new NMapLocationManager(this, useFusedLocation);
		locationManager.setOnLocationChangeListener(this);
		compassManager = new NMapCompassManager(this);
		myLocationOverlay = overlayManager.createMyLocationOverlay(locationManager, compassManager);
		myLocationOverlay.setCompassHeadingVisible(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The return value of enableMyLocation is logged as an event.
		events.add("enableMyLocation: " + locationManager.enableMyLocation(true));
		compassManager.enableCompass();
	}

	@Override
	protected void onPause() {
		// Turned off in the reverse order of onResume, before the activity itself pauses.
		compassManager.disableCompass();
		locationManager.disableMyLocation();
		super.onPause();
	}

	@Override
	public void onFocusChanged(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		// A null item means focus was cleared and is logged as "none".
		events.add("onFocusChanged: " + (item == null ? "none" : item.getTitle()));
	}

	@Override
	public void onCalloutClick(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		events.add("onCalloutClick: " + item.getTitle());
	}

	@Override
	public void onPointChanged(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		// Logs the item's point as it is when the callback arrives, longitude first.
		events.add("onPointChanged: " + item.getTitle() + " to " + item.getPoint().longitude + ", " + item.getPoint().latitude);
	}

	@Override
	public boolean onLocationChanged(NMapLocationManager locationManager, NGeoPoint myLocation) {
		// Reads the last fix twice, for accuracy and provider. The parameter hides the field of
		// the same name, so the manager used here is the one passed in.
		events.add("onLocationChanged: " + myLocation.longitude + ", " + myLocation.latitude + " accuracy "
				+ locationManager.getLastLocationFix().getAccuracy() + " from " + locationManager.getLastLocationFix().getProvider());
		return true;
	}

	@Override
	public void onLocationUpdateTimeout(NMapLocationManager locationManager) {
		events.add("onLocationUpdateTimeout");
	}

	@Override
	public void onLocationUnavailableArea(NMapLocationManager locationManager, NGeoPoint myLocation) {
		events.add("onLocationUnavailableArea: " + myLocation.longitude + ", " + myLocation.latitude);
	}

	@Override
	public void onMapInitHandler(NMapView view, NMapError errorInfo) {
		initDone = true;
		initError = errorInfo;
		events.add("onMapInitHandler: " + (errorInfo == null ? "no error" : errorInfo.code + " " + errorInfo.message));
	}

	@Override
	public void onMapCenterChange(NMapView view, NGeoPoint center) {
	}

	@Override
	public void onMapCenterChangeFine(NMapView view) {
	}

	@Override
	public void onZoomLevelChange(NMapView view, int level) {
	}

	@Override
	public void onAnimationStateChange(NMapView view, int state, int animType) {
	}

	/** The app's art, drawn in code: coloured pins, a label per info layer, a two-frame dot, an arrow. */
	public static class ExampleResourceProvider extends NMapResourceProvider {

		/**
		 * Marker ids used with addPOIitem. Any id other than MARKER_RED takes the green branch in
		 * getDrawableForMarker.
		 */
		public static final int MARKER_RED = 1;
		public static final int MARKER_GREEN = 2;

		public ExampleResourceProvider(Context context) {
			super(context);
		}

		/**
		 * Sets the paint colour and the intrinsic size; for example, shape(new RectShape(),
		 * 0xffff0000, 20, 30) gives a 20 x 30 red box.
		 */
		public static ShapeDrawable shape(android.graphics.drawable.shapes.Shape shape, int colour, int width, int height) {
			ShapeDrawable drawable = new ShapeDrawable(shape);
			drawable.getPaint().setColor(colour);
			drawable.setIntrinsicWidth(width);
			drawable.setIntrinsicHeight(height);
			return drawable;
		}

		@Override
		protected int findResourceIdForMarker(int type, boolean focused) {
			// Always 0, because this provider has no marker resources.
			return 0;
		}

		/** A pin 20x30, a focused one in a darker shade. */
		@Override
		protected Drawable getDrawableForMarker(int type, boolean focused, NMapOverlayItem item) {
			// For example, MARKER_RED focused gives 0xff800000 and MARKER_GREEN unfocused gives
			// 0xff00c000. An unknown type falls into the green branch.
			int colour = type == MARKER_RED ? (focused ? 0xff800000 : 0xffff0000) : (focused ? 0xff006000 : 0xff00c000);
			return shape(new RectShape(), colour, 20, 30);
		}

		/** A yellow label above the pin. */
		@Override
		public Drawable getDrawableForInfoLayer(NMapOverlayItem item) {
			ShapeDrawable label = shape(new RectShape(), 0xffffff00, 40, 12);
			// The bounds centre the 40 x 12 label horizontally on the anchor and place it 36 to 48
			// px above, clear of the 30 px pin.
			label.setBounds(-20, -48, 20, -36);
			return label;
		}

		@Override
		public Drawable[] getLocationDot() {
			// Two 18 px ovals that differ only in shade. Each gets its bounds from boundCenter.
			Drawable[] dots = { shape(new OvalShape(), 0xff0000ff, 18, 18), shape(new OvalShape(), 0xff6060ff, 18, 18) };
			NMapOverlayItem.boundCenter(dots[0]);
			NMapOverlayItem.boundCenter(dots[1]);
			return dots;
		}

		/** A triangle pointing north from the dot. */
		@Override
		public Drawable getDirectionArrow() {
			Path triangle = new Path();
			// Apex at (8, 0) and base along y = 30, inside the 16 x 30 box that is given to
			// PathShape.
			triangle.moveTo(8, 0);
			triangle.lineTo(16, 30);
			triangle.lineTo(0, 30);
			triangle.close();
			ShapeDrawable arrow = shape(new PathShape(triangle, 16, 30), 0xff000080, 16, 30);
			// The bounds centre the arrow horizontally on the anchor and put it 10 to 40 px above,
			// clear of the 18 px dot's 9 px radius.
			arrow.setBounds(-8, -40, 8, -10);
			return arrow;
		}

		// the overlapped-items list is only offered to the maker's own map app, so no layouts here
		@Override
		public int getParentLayoutIdForOverlappedListView() {
			return 0;
		}

		@Override
		public int getOverlappedListViewId() {
			return 0;
		}

		@Override
		public int getLayoutIdForOverlappedListView() {
			return 0;
		}

		@Override
		public void setOverlappedListViewLayout(ListView listView, int numListItems, int screenWidth, int screenHeight) {
		}

		@Override
		public int getListItemLayoutIdForOverlappedListView() {
			return 0;
		}

		@Override
		public int getListItemTextViewId() {
			return 0;
		}

		@Override
		public int getListItemTailTextViewId() {
			return 0;
		}

		@Override
		public int getListItemImageViewId() {
			return 0;
		}

		@Override
		public int getListItemDividerId() {
			return 0;
		}

		@Override
		public void setOverlappedItemResource(NMapPOIitem item, ImageView markerView) {
		}
	}
}
