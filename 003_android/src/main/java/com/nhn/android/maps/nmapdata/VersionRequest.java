package com.nhn.android.maps.nmapdata;

/**
 * Type 1, the map version (handled by the opt type-1 request, OverlayDataCallback).
 * The reply is handed to that request, set up with this request's handler, key and type.
 */
class VersionRequest extends MapDataRequest {

	@Override
	public void callbackFunc(Object object, int x, int y) {
		com.nhn.android.maps.opt.MapDataRequest request = com.nhn.android.maps.opt.MapDataRequest.create(1);
		request.initBaseRequest(uiHandler, requestKey, requestType);
		request.callbackFunc(object, x, y);
	}
}
