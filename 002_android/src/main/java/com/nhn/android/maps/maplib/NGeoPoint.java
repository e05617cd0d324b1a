/*
 * Stores a longitude/latitude pair as doubles and converts to and from E6 integers, the double
 * scaled by one million. The int overloads of the constructor and set take E6 input, while the
 * double overloads store values as given.
 */
package com.nhn.android.maps.maplib;

import com.nhn.android.maps.opt.MapProjection;

public class NGeoPoint {
	/** This is the longitude */
	public double longitude;
	/** This is the latitude */
	public double latitude;

	// Constructor
	public NGeoPoint() {
		init();
	}

	public void init() {
		set(0.0, 0.0);
	}

	/**
	 * A point is valid only when neither coordinate is exactly zero, so the default (0, 0) and any
	 * point with one zero coordinate report false.
	 */
	public boolean isValid() {
		return (longitude != 0 && latitude != 0) ? true : false;
	}

	/**
	 * @param longitude
	 *            This is the longitude
	 * @param latitude
	 *            This is the latitude
	 */
	// Constructor
	public NGeoPoint(double longitude, double latitude) {
		set(longitude, latitude);
	}

	// Constructor
	public NGeoPoint(int longitude, int latitude) {
		set(longitude, latitude);
	}

	// This method sets the longitude and latitude as double coordinates
	public void set(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * The int overload treats its arguments as E6 values: set(127000000, 37500000) stores 127.0
	 * and 37.5, so whole numbers passed as ints become tiny values.
	 */
	public void set(int longitude, int latitude) {
		this.longitude = toLongitude(longitude);
		this.latitude = toLatitude(latitude);
	}

	public void set(NGeoPoint geoPt) {
		set(geoPt.longitude, geoPt.latitude);
	}

	public int getLatitudeE6() {
		return toLatitudeE6(latitude);
	}

	public int getLongitudeE6() {
		return toLongitudeE6(longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(longitude);
		buf.append(",");
		buf.append(latitude);

		return buf.toString();
	}

	public static double toLongitude(int longitudeE6) {
		return longitudeE6 / 1E6;
	}

	public static double toLatitude(int latitudeE6) {
		return latitudeE6 / 1E6;
	}

	/**
	 * The cast truncates toward zero: 127.1234567 becomes 127123456 and -0.0000005 becomes 0.
	 * Values past the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
	 */
	public static int toLongitudeE6(double longitude) {
		return (int) (longitude * 1E6);
	}

	public static int toLatitudeE6(double latitude) {
		return (int) (latitude * 1E6);
	}

	public static double getDistance(NGeoPoint pt1, NGeoPoint pt2) {
		return MapProjection.distanceBetween(pt1, pt2);
	}

}
