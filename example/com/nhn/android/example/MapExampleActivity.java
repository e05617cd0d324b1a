/*
 * A map screen that registers itself as both the map-state listener and the data-provider
 * listener, and adds one overlay of its own. Each callback is recorded as one line in events.
 * onMapInitHandler also sets initDone and initError, which a caller polls to learn that the map is
 * ready.
 */
package com.nhn.android.example;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;

import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's map screen: an NMapView with an API key and a state listener. Each listener call is
 * kept in {@link #events}.
 */
public class MapExampleActivity extends NMapActivity implements NMapView.OnMapStateChangeListener,
		NMapActivity.OnDataProviderListener {

	public static final String API_KEY = "example-map-key";

	public final List<String> events = new ArrayList<String>();
	public NMapView mapView;
	public boolean initDone;
	/**
	 * Null after a successful init, as the "no error" branch shows.
	 */
	public NMapError initError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new NMapView(this);
		mapView.setApiKey(API_KEY);
		mapView.setClickable(true);
		mapView.setOnMapStateChangeListener(this);
		mapView.getOverlays().add(new RingOverlay(new NGeoPoint(126.9784, 37.5666)));
		setContentView(mapView);
		setMapDataProviderListener(this);
	}

	@Override
	public void onReverseGeocoderResponse(NMapPlacemark placemark, NMapError errInfo) {
		// An error passed in takes precedence over the placemark's own error. When errInfo is
		// null, the placemark must not be null.
		NMapError error = errInfo != null ? errInfo : placemark.errInfo;
		events.add("onReverseGeocoderResponse: " + (error == null ? placemark + " (" + placemark.longitude + ", "
				+ placemark.latitude + ")" : "error " + error.code + " " + error.message));
	}

	/** An app's own overlay: a ring around a place, drawn where the projection puts it. */
	public static class RingOverlay extends NMapOverlay {
		private final NGeoPoint place;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Screen position from the latest non-shadow draw. It stays at (-1, -1) until the overlay
		 * has been drawn once.
		 */
		public final Point lastDrawnAt = new Point(-1, -1);

		public RingOverlay(NGeoPoint place) {
			this.place = place;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			paint.setColor(Color.RED);
		}

		@Override
		public void draw(Canvas canvas, NMapView mapView, boolean shadow) {
			// Draws only on the non-shadow pass, so the ring appears once per frame. The
			// projection writes the pixel position into lastDrawnAt, and the ring is centred there
			// with a 24 px radius.
			if (!shadow) {
				mapView.getMapProjection().toPixels(place, lastDrawnAt);
				canvas.drawCircle(lastDrawnAt.x, lastDrawnAt.y, 24, paint);
			}
		}
	}

	@Override
	public void onMapInitHandler(NMapView view, NMapError errorInfo) {
		// Set before the event is added, so a poll on initDone never sees the event list without
		// it.
		initDone = true;
		initError = errorInfo;
		events.add("onMapInitHandler: " + (errorInfo == null ? "no error" : errorInfo.code + " " + errorInfo.message));
	}

	@Override
	public void onMapCenterChange(NMapView view, NGeoPoint center) {
		events.add("onMapCenterChange: " + center.longitude + ", " + center.latitude);
	}

	@Override
	public void onMapCenterChangeFine(NMapView view) {
	}

	@Override
	public void onZoomLevelChange(NMapView view, int level) {
		events.add("onZoomLevelChange: " + level);
	}

	@Override
	public void onAnimationStateChange(NMapView view, int state, int animType) {
	}
}
