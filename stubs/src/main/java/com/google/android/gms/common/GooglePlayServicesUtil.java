/*
 * Stand-in for the availability check of the old location client library (outside code), which is
 * not available here. The stand-in LocationClient works on Android's own LocationManager, which
 * every device has, so the services always count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, unlike the library, which reports missing or outdated services.
		return ConnectionResult.SUCCESS;
	}
}
