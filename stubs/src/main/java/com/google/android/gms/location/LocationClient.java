/*
 * Stand-in for the LocationClient of the old location client library (outside code), which is not
 * available here. It hands the work on to Android's own LocationManager:
 *  - connect() reports onConnected on the main looper (the platform service is always there, so
 *    connecting does not fail);
 *  - requestLocationUpdates asks the best enabled provider (GPS, else network; network first when
 *    the request does not ask for high accuracy) for updates with the request's interval and
 *    smallest displacement, delivered on the main looper;
 *  - getLastLocation answers the newest last-known fix of all providers;
 *  - removeLocationUpdates and disconnect() stop the updates again.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private static final int DISCONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The platform listener registered for each listener of the app. */
	private final Map<LocationListener, android.location.LocationListener> updates =
			new HashMap<LocationListener, android.location.LocationListener>();

	private int state = DISCONNECTED;

	private final Runnable connectedReport = new Runnable() {
		@Override
		public void run() {
			if (state == CONNECTING) {
				state = CONNECTED;
				connectionCallbacks.onConnected(null);
			}
		}
	};

	/**
	 * The failure listener is accepted for the caller's sake; connecting to the platform service
	 * cannot fail, so it is never called.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	public boolean isConnected() {
		return state == CONNECTED;
	}

	public boolean isConnecting() {
		return state == CONNECTING;
	}

	public void connect() {
		if (state != DISCONNECTED) {
			return;
		}
		state = CONNECTING;
		mainHandler.post(connectedReport);
	}

	/**
	 * Drops every update this client registered. A connect still pending is not reported.
	 */
	public void disconnect() {
		mainHandler.removeCallbacks(connectedReport);
		for (android.location.LocationListener platformListener : updates.values()) {
			locationManager.removeUpdates(platformListener);
		}
		updates.clear();
		state = DISCONNECTED;
	}

	/**
	 * @return the newest last-known fix of all providers, or null if none has one
	 */
	public Location getLastLocation() {
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * A listener already registered is moved to the new request. With no enabled provider nothing
	 * is registered.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		// Works even when the client is not connected, whereas the library's LocationClient throws
		// IllegalStateException.
		removeLocationUpdates(listener);

		String provider = chooseProvider(request);
		if (provider == null) {
			return;
		}

		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		updates.put(listener, platformListener);
		locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
				platformListener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = updates.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}

	private String chooseProvider(LocationRequest request) {
		String first = LocationManager.GPS_PROVIDER;
		String second = LocationManager.NETWORK_PROVIDER;
		// Every priority other than high accuracy, no-power included, actively uses the network
		// provider here. In the library, a no-power request only receives fixes that other apps
		// ask for.
		if (request.priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
			first = LocationManager.NETWORK_PROVIDER;
			second = LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(first)) {
			return first;
		}
		if (locationManager.isProviderEnabled(second)) {
			return second;
		}
		return null;
	}
}
