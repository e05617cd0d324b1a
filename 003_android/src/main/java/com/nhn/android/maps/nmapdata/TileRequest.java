/*
 * Keeps no state. Every call casts payload to IDataObject, so the tile must be set before the
 * request is queued, or these calls throw.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.IDataObject;

/**
 * Type 8 (twin of opt.ChainedDataRequest): carries the tile set by setDelegate (kept in payload).
 * The reply goes to the tile, and the key and priority are the tile's.
 */
class TileRequest extends MapDataRequest {

	@Override
	public void callbackFunc(Object object, int x, int y) {
		((IDataObject) payload).callbackFunc(object, x, y);
	}

	@Override
	public int getRequestKey() {
		// The key is read from the tile on every call, not copied, so it always matches the tile.
		return ((IDataObject) payload).getRequestKey();
	}

	@Override
	public int getPriority() {
		return ((IDataObject) payload).getPriority();
	}
}
