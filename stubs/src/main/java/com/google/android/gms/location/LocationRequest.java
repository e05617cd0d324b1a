/*
 * Stand-in for the request class of the old location client library (outside code), which is not
 * available here. It holds what FusedLocationManager sets; the stand-in LocationClient reads it
 * when it asks Android's LocationManager for updates.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	/**
	 * Asks for the most precise source: GPS is preferred over the network provider.
	 */
	public static final int PRIORITY_HIGH_ACCURACY = 1;

	/** Shortest time between updates, in milliseconds. */
	long interval;
	/** Smallest move between updates, in meters. */
	float smallestDisplacement;
	int priority;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		// Any value is kept here, unlike the library, which rejects a negative interval.
		this.interval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		// PRIORITY_HIGH_ACCURACY is 1 in this stub but 100 in the library.
		this.priority = priority;
		return this;
	}
}
