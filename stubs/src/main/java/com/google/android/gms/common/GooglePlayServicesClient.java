/*
 * Stand-in for the client callbacks of the old location client library (outside code), which are
 * not available here: the two listener interfaces that FusedLocationManager implements and hands
 * to LocationClient.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		/**
		 * The client is connected; requests may be made from here on.
		 */
		void onConnected(Bundle connectionHint);

		/**
		 * The connection was lost (not called for a disconnect the app asked for).
		 */
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
