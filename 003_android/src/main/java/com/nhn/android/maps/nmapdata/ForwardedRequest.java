/*
 * Links each request of this package to the opt request type that handles its reply.
 */
package com.nhn.android.maps.nmapdata;

/**
 * A request whose reply is handled by the running opt request of the given type: the reply is
 * handed to that request, set up with this request's handler, key, type and payload.
 */
abstract class ForwardedRequest extends MapDataRequest {

	private final int optType;

	ForwardedRequest(int optType) {
		this.optType = optType;
	}

	@Override
	public void callbackFunc(Object object, int x, int y) {
		// A new opt request is made for every reply, so no state carries over from one reply to
		// the next.
		com.nhn.android.maps.opt.MapDataRequest request = com.nhn.android.maps.opt.MapDataRequest.create(optType);
		request.initBaseRequest(uiHandler, requestKey, requestType);
		// The opt handlers read payload as requestParam, for example the map mode that type 54
		// uses.
		request.requestParam = payload;
		request.callbackFunc(object, x, y);
	}
}
