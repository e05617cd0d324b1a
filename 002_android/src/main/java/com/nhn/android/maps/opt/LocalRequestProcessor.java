/*
 * Runs before the network for each queued request. User-map and offline-tile requests (types 12
 * and 54) are answered at once through their own callback. Tile requests (type 8) are answered
 * from a local tile database only when debugging is on and the tile is stored. Returning true ends
 * the request here, and false lets DataManager send it over the network. Every other type, version
 * and placemark included, always returns false.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.DataConstant;
import com.nhn.android.maps.nmapdata.TileDbAdapter;
import com.nhn.android.data.IDataObject;
import com.nhn.android.data.IDataProcess;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.TileEntry;

public class LocalRequestProcessor implements IDataProcess {

	/**
	 * Request type codes used by TileDataProvider and MapDataRequest.create.
	 */
	static final int VERSION_REQUEST = 1;
	static final int PLACEMARK_REQUEST = 2;
	static final int TILE_REQUEST = 8;
	static final int USER_MAP_REQUEST = 12;
	static final int OFFLINE_TILE_REQUEST = 54;

	private static LocalRequestProcessor tileDataProcessor = null;

	/**
	 * The processor holds no state, so a single shared instance is enough.
	 */
	public static LocalRequestProcessor getInstance() {
		if (tileDataProcessor == null) {
			tileDataProcessor = new LocalRequestProcessor();
		}

		return tileDataProcessor;
	}

	// IDataProcess implementation
	@Override
	public boolean processData(Object data, DataManager dataManager) {
		// Starts as false, so unmatched types fall through to the network.
		boolean bContinue = false;

		IDataObject dataObj = (IDataObject) data;
		int requestType = dataObj.getRequestType();
		switch (requestType) {
		case USER_MAP_REQUEST:
		case OFFLINE_TILE_REQUEST:
			// For type 54 this call is the cache clear in ClearTileCacheRequest.callbackFunc,
			// which ignores the zero arguments. Type 12 gets no data at all.
			dataObj.callbackFunc(null, 0, 0);
			bContinue = true;
			break;
		case TILE_REQUEST:
			// The local tile lookup runs only while ServerConfig.debugEnabled is set.
			if (ServerConfig.debugEnabled && processTile(dataObj)) {
				bContinue = true;
			}
			break;
		}

		return bContinue;
	}

	// answers a tile request from the local tile database, if it has the tile
	private boolean processTile(IDataObject dataObj) {
		// Stays false when the tile has no param, its X selects no database, or the database lacks
		// the entry; in each case the tile then goes to the network.
		boolean bContinue = false;

		// Assumes a type-8 request is a MapDataRequest that holds an NMapTileData in requestParam.
		// Any other object throws here.
		MapDataRequest callbackBase = (MapDataRequest) dataObj;
		NMapTileData tileData = (NMapTileData) callbackBase.requestParam;

		if (tileData != null) {
			TileDbAdapter adapter = null;
			// Tile X selects the database. 0, 1 and 2 use their own adapter, 5 (the bicycle layer)
			// uses adapter 4, as the type-54 cleanup does, and any other value gives no lookup.
			if (tileData.getTileX() == 0) {
				adapter = (TileDbAdapter) DataManager.getInstance().getDBAdapter(0);
			} else if (tileData.getTileX() == 1) {
				adapter = (TileDbAdapter) DataManager.getInstance().getDBAdapter(1);
			} else if (tileData.getTileX() == 2) {
				adapter = (TileDbAdapter) DataManager.getInstance().getDBAdapter(2);
			} else if (tileData.getTileX() == 5) {
				adapter = (TileDbAdapter) DataManager.getInstance().getDBAdapter(4);
			}

			if (adapter != null) {
				TileEntry resultSet = null;
				// Tile Y is the entry key in the selected database.
				resultSet = adapter.selectTile(tileData.getTileY());

				if (resultSet != null) {
					// The tile receives the stored stream with kRecvReturnSuccess, the same call
					// it gets for a network reply.
					tileData.callbackFunc(resultSet.data, resultSet.size, DataConstant.kRecvReturnSuccess);
					bContinue = true;
				}
			}
		}

		return bContinue;
	}

}
