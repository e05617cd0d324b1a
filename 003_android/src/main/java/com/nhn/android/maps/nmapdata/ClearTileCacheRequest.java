/*
 * Only picks opt type 54; ForwardedRequest does all the work.
 */
package com.nhn.android.maps.nmapdata;

/**
 * Type 54, clearing a tile database (handled by the opt type-54 request, ClearTileCacheRequest);
 * payload is the map mode.
 */
class ClearTileCacheRequest extends ForwardedRequest {

	ClearTileCacheRequest() {
		super(54);
	}
}
