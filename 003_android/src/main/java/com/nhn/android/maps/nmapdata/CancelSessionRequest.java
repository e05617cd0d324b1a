/*
 * Every cancel setting and the reply go to one opt CancelRequest made when this object is built,
 * so this twin keeps no filter of its own.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.opt.CancelRequest;

/**
 * Type 101 (twin of opt.CancelRequest): marks the matching network sessions finished. The filter
 * and the session check are opt.CancelRequest's.
 */
class CancelSessionRequest extends MapDataRequest {

	/**
	 * The result of create(101) is cast to CancelRequest. Any other type would throw while this
	 * object is being constructed.
	 */
	private final CancelRequest cancel = (CancelRequest) com.nhn.android.maps.opt.MapDataRequest.create(101);

	public void cancelAll() {
		cancel.setCancelAll();
	}

	public void cancelByKey(int key, boolean keep) {
		cancel.cancelByKey(key, keep);
	}

	public void cancelByType(int type, boolean keep) {
		cancel.cancelByType(type, keep);
	}

	@Override
	public boolean isCancelRequest() {
		return true;
	}

	@Override
	public void callbackFunc(Object object, int x, int y) {
		cancel.callbackFunc(object, x, y);
	}
}
