package com.nhn.android.maps.nmapdata;

/**
 * Type 54, clearing a tile database (handled by the opt type-54 request, TileDataRequest);
 * payload is the map mode. The reply is handed to that request, set up with this request's handler, key and type.
 */
class TypeFiftyFourRequest extends MapDataRequest {

	@Override
	public void callbackFunc(Object object, int x, int y) {
		com.nhn.android.maps.opt.MapDataRequest request = com.nhn.android.maps.opt.MapDataRequest.create(54);
		request.initBaseRequest(uiHandler, requestKey, requestType);
		request.requestParam = payload;
		request.callbackFunc(object, x, y);
	}
}
