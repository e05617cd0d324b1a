/*
 * Keeps no state of its own and forwards three IDataObject calls to the wrapped tile.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.IDataObject;

/**
 * Type 8: carries a tile (the IDataObject set by initChainedRequest, kept in requestParam) through
 * DataManager. The reply goes to the tile, and the key and priority are the tile's, so cancelling
 * the tile by its key and the queue's priority order both see the tile.
 */
class ChainedDataRequest extends MapDataRequest {

	/**
	 * requestParam must already hold an IDataObject when any of these run; a null or wrong object
	 * throws at the cast.
	 */
	@Override
	public void callbackFunc(Object resultData, int size, int resultCode) {
		((IDataObject) requestParam).callbackFunc(resultData, size, resultCode);
	}

	@Override
	public int getRequestKey() {
		// The key is read from the tile on every call, not cached, so a change to the tile's key
		// shows at once.
		return ((IDataObject) requestParam).getRequestKey();
	}

	@Override
	public int getPriority() {
		return ((IDataObject) requestParam).getPriority();
	}
}
