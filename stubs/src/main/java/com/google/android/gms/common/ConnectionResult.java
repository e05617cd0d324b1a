/*
 * Stand-in for the class of the same name in the old location client library (outside code), which
 * is not available here. Only the member that FusedLocationManager reads is present: the SUCCESS
 * code that GooglePlayServicesUtil.isGooglePlayServicesAvailable answers with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
