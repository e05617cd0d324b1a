/*
 * Handles requests passed in by DataManager and serves tiles from the local tile databases.
 * processData dispatches on the request type. Type 8 goes to deliverTile only while
 * ApiConfig.enabled is set, types 12 and 54 only fire the request's callback, and every other type
 * returns false. deliverTile reads the tile held as the request's payload and hands the stored
 * bytes back through the tile's own callback.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.ApiConfig;
import com.nhn.android.data.DataManager;
import com.nhn.android.data.DataConstant;
import com.nhn.android.data.IDataObject;
import com.nhn.android.data.IDataProcess;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.TileEntry;

public class TileDataProcessor implements IDataProcess {

	private static TileDataProcessor instance = null;

	public static TileDataProcessor getInstance() {
		if (instance == null) {
			instance = new TileDataProcessor();
		}
		return instance;
	}

	@Override
	public boolean processData(Object dataObject, DataManager dataManager) {
		final IDataObject requestObject = (IDataObject) dataObject;
		boolean ret = false;

		switch (requestObject.getRequestType()) {

		case 8:
			if (ApiConfig.enabled) {
				ret = deliverTile(requestObject);
			}
			break;
		case 54:
		case 12:
			// Calls back with null data and zero arguments and reports the request as handled.
			requestObject.callbackFunc(null, 0, 0);
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * getTileX selects the database: 0, 1 and 2 use their own adapter, and 5 uses adapter 4. Any
	 * other value delivers nothing. getTileY is the row uid. Returns false on a miss.
	 */
	private boolean deliverTile(final IDataObject dataObject) {
		boolean dataDelivered = false;
		final MapDataRequest tileRequest = (MapDataRequest) dataObject;
		// The payload is the tile that setDelegate stored when TileDataProvider.loadTile submitted
		// the request.
		final NMapTileData tileData = (NMapTileData) tileRequest.payload;

		if (tileData != null) {

			TileDbAdapter tileDbAdapter = null;
			if ( tileData.getTileX() == 0 )
				tileDbAdapter = (TileDbAdapter) DataManager.getInstance()
					.getDBAdapter(0);
			else if ( tileData.getTileX() == 1 )
				tileDbAdapter = (TileDbAdapter) DataManager.getInstance()
					.getDBAdapter(1);
			else if ( tileData.getTileX() == 2 )
				tileDbAdapter = (TileDbAdapter) DataManager.getInstance()
					.getDBAdapter(2);
			else if ( tileData.getTileX() == 5 )
				tileDbAdapter = (TileDbAdapter) DataManager.getInstance()
					.getDBAdapter(4);

			if (tileDbAdapter != null) {
				TileEntry tileEntry = null;

				tileEntry = tileDbAdapter.selectTile(tileData.getTileY());
				if (tileEntry != null) {
					// The tile receives the stored body stream, the body's byte length and the
					// success code.
					tileData.callbackFunc(tileEntry.data, tileEntry.size, DataConstant.kRecvReturnSuccess);
					dataDelivered = true;
				}
			}
		}

		return dataDelivered;
	}
}
