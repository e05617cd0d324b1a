package com.nhn.android.maps.nmapdata;

/**
 * Type 2, reverse geocoding (handled by the opt type-2 request, RequestForType2).
 * The reply is handed to that request, set up with this request's handler, key and type.
 */
class CoordToAddrRequest extends MapDataRequest {

	@Override
	public void callbackFunc(Object object, int x, int y) {
		com.nhn.android.maps.opt.MapDataRequest request = com.nhn.android.maps.opt.MapDataRequest.create(2);
		request.initBaseRequest(uiHandler, requestKey, requestType);
		request.callbackFunc(object, x, y);
	}
}
