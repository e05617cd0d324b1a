/*
 * Only picks opt type 1, so the reply goes to VersionDataRequest.
 */
package com.nhn.android.maps.nmapdata;

/**
 * Type 1, the map version (handled by the opt type-1 request, VersionDataRequest).
 */
class VersionRequest extends ForwardedRequest {

	VersionRequest() {
		super(1);
	}
}
