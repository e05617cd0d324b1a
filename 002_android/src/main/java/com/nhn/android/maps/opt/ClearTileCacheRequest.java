/*
 * Type-54 cleanup. When its callback runs, requestParam holds a map mode that selects one tile
 * database, and that database is then emptied.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.DataManager;
import com.nhn.android.maps.nmapdata.TileDbAdapter;

class ClearTileCacheRequest extends MapDataRequest {
	
	public ClearTileCacheRequest() {
		
	}

	@Override
	public void callbackFunc(Object resultData, int errorCode, int errorType) {
		// With no mode there is nothing to clear; the reply arguments are never used.
		if (requestParam == null) {
			return;
		}

		try {
			int mapMode = (Integer)requestParam;
			TileDbAdapter adapter = null;
			switch (mapMode) {
			case 0:
				adapter = (TileDbAdapter)DataManager.getInstance().getDBAdapter(0);
				break;
			case 1:
				adapter = (TileDbAdapter)DataManager.getInstance().getDBAdapter(1);
				break;
			case 2:
				adapter = (TileDbAdapter)DataManager.getInstance().getDBAdapter(2);
				break;
			// Mode 5 uses adapter 4, the same mapping as LocalRequestProcessor's tile lookup.
			// Modes 3, 4 and any other value clear nothing.
			case 5:
				adapter = (TileDbAdapter)DataManager.getInstance().getDBAdapter(4);
				break;
			default:
				break;
			}
			if (adapter != null) {
				adapter.clearTiles();
			}
		} catch (Exception e) {
			// A non-Integer param or a failing adapter is printed and swallowed, so the caller
			// sees a normal return.
			e.printStackTrace();
		}
	}

}
