/*
 * Only picks opt type 2; all reply handling is forwarded.
 */
package com.nhn.android.maps.nmapdata;

/**
 * Type 2, reverse geocoding (handled by the opt type-2 request, PlacemarkRequest).
 */
class CoordToAddrRequest extends ForwardedRequest {

	CoordToAddrRequest() {
		super(2);
	}
}
