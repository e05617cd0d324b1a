/*
 * Stand-in for the listener of the old location client library (outside code), which is not
 * available here: the callback through which the stand-in LocationClient delivers fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
