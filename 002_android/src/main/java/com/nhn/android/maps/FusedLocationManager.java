package com.nhn.android.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Location Manager class with FusedLocationProviderService
 *
 */
public class FusedLocationManager
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
                   LocationListener
{
    /**
     * Not read anywhere in this class.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    // Constants that define the nature of the updates.
    public static final int MILLISECONDS_PER_SECOND = 1000;

    // The desired interval for location updates. Inexact. Updates may be
    // more or less frequent.
    public static final int UPDATE_INTERVAL_IN_SECONDS = 1;

    /**
     * Passed to setSmallestDisplacement, so it is in meters: a new fix less than 1.5 m from the
     * last delivered one is not reported.
     */
    public static final float LOCATION_UPDATE_MIN_DISTANCE = 1.5f;

    // A fast ceiling of update intervals
    public static final int FAST_CEILING_IN_SECONDS = 1;

    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
        * UPDATE_INTERVAL_IN_SECONDS;

    // A fast frequency ceiling in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
        MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    private final Context context;
    private LocationClient locationClient;
    private LocationRequest locationRequest;
    private final OnLocationListener listener;

    /**
     * Builds the request with a 1000 ms interval at high accuracy. The client is created here but
     * does not connect until start().
     */
    public FusedLocationManager(Context context, OnLocationListener l) {

        this.context = context;
        this.listener = l;

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setSmallestDisplacement(LOCATION_UPDATE_MIN_DISTANCE);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationClient = new LocationClient(this.context, this, this);
    }

    /**
     * Only changes the request object. Nothing here sends it again, so an active subscription is
     * not re-requested by this call.
     */
    public void setUpdateFrequency(long intervalInMillis, float smallestDisplacement) {
        locationRequest.setInterval(intervalInMillis);
        locationRequest.setSmallestDisplacement(smallestDisplacement);
    }

    public void start() {
        // Connect the client.
        if (!locationClient.isConnected() && !locationClient.isConnecting()) {
            locationClient.connect();
        }
    }

    public void stop() {
        // Updates are removed only on a connected client. disconnect() runs in either case.
        if (locationClient.isConnected()) {
            stopLocationUpdates();
        }
        locationClient.disconnect();
    }

    public Location getLastLocation() {
        // Returns null when Play services is unavailable. Callers must also expect null from the
        // client itself, since availability does not imply a connection.
        if (this.isPlayServicesAvailable()) {
            return locationClient.getLastLocation();
        }
        return null;
    }

    public void startUpdates() {
        if (this.isPlayServicesAvailable()) {
            startLocationUpdates();
        }
    }

    public void stopUpdates() {
        // Stop requesting periodic updates
        if (this.isPlayServicesAvailable()) {
            stopLocationUpdates();
        }
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean isPlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
            // Google Play services was not available for some reason
        } else {
            return false;
        }
    }

    /**
     * In response to a request to start updates, send a request to Location Services
     */
    private void startLocationUpdates() {
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    /**
     * In response to a request to stop updates, send a request to Location Services
     */
    private void stopLocationUpdates() {
        locationClient.removeLocationUpdates(this);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // The listener gets the last known fix, which may be null, before updates are requested.
        // No onLocationChanged from this connection can come before onConnected.
        this.listener.onConnected(this, this.getLastLocation());
        this.startLocationUpdates();
    }

    @Override
    public void onDisconnected() {
        this.listener.onDisconnected(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        this.listener.onConnectionFailed(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.listener.onLocationChanged(this, location);
    }

    /**
     * Each callback passes the manager, so one listener can serve several managers.
     */
    public interface OnLocationListener {
        public void onLocationChanged(FusedLocationManager locationManager, Location location);
        public void onConnected(FusedLocationManager locationManager, Location location);
        public void onDisconnected(FusedLocationManager locationManager);
        public void onConnectionFailed(FusedLocationManager locationManager);
    }
}
