/*
 * Connects the map core's tile requests to DataManager. Each request method creates a
 * MapDataRequest of a fixed type, fills it and posts it through onHandlerMessage. Tile loads post
 * with no UI handler, while version, address and auxiliary requests pass the caller's handler.
 * Constructing the instance registers a factory with DataManager that builds type-101 cancel
 * requests for all sessions, for one key or for one type.
 */
package com.nhn.android.maps.nmapdata;

import android.os.Handler;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.IDataObject;
import com.nhn.android.maps.mapcore.NMapTileData;

public class TileDataProvider implements NMapTileData.Provider {

	/**
	 * Each method creates a fresh type-101 request and returns null if createRequest yields none;
	 * cancelOneMore is passed through unchanged.
	 */
	private final DataManager.CancelSessionRequestCreator cancelCreator = new DataManager.CancelSessionRequestCreator() {

		@Override
		public IDataObject createCancelAllNetworkSessionRequest() {

			CancelSessionRequest cancelSessionRequest = (CancelSessionRequest) MapDataRequest
					.createRequest(101);
			if (cancelSessionRequest != null) {
				cancelSessionRequest.cancelAll();
			}

			return cancelSessionRequest;
		}

		@Override
		public IDataObject createCancelNetworkSessionRequestWithKey(int key, boolean cancelOneMore)  {
			CancelSessionRequest cancelSessionRequest = (CancelSessionRequest) MapDataRequest
					.createRequest(101);
			if (cancelSessionRequest != null) {
				cancelSessionRequest.cancelByKey(key, cancelOneMore);
			}

			return cancelSessionRequest;
		}

		@Override
		public IDataObject createCancelNetworkSessionRequestWithType(int type, boolean cancelOneMore) {
			CancelSessionRequest cancelSessionRequest = (CancelSessionRequest) MapDataRequest
					.createRequest(101);
			if (cancelSessionRequest != null) {
				cancelSessionRequest.cancelByType(type, cancelOneMore);
			}

			return cancelSessionRequest;
		}
	};

	private static TileDataProvider instance = null;

	/**
	 * The static request methods never construct an instance, so the cancel factory is registered
	 * only once the constructor or getInstance has run.
	 */
	public TileDataProvider() {
		DataManager.getInstance().setCancelRequestCreator(cancelCreator);
	}

	public static TileDataProvider getInstance() {
		if (instance == null) {
			instance = new TileDataProvider();
		}
		return instance;
	}

	/**
	 * Always returns true, even when no request could be created or DataManager is null.
	 */
	public static boolean requestVersionInfo(final Handler handler, final int callerType, final int transId) {

		MapDataRequest request = MapDataRequest.createRequest(1);

		if (request != null) {
			request.initVersionRequest(handler, callerType, 1, transId);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null)
				dataManager.onHandlerMessage(handler, 1, request);
		}

		return true;
	}

	public static boolean requestAddressFromCoord(final Handler handler, final int callerType, final double xDbl, final double yDbl) {

		MapDataRequest request = MapDataRequest.createRequest(2);

		if (request != null) {
			request.initCoordToAddrRequest(handler, callerType, 2, xDbl, yDbl);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null)
				dataManager.onHandlerMessage(handler, 2, request);
		}

		return true;
	}

	@Override
	public void loadTile(NMapTileData tile) {
		// The tile itself is tagged with type 8 and becomes the request's payload, so
		// TileDataProcessor can route it and call it back.
		tile.setRequestType(8);

		MapDataRequest request = MapDataRequest.createRequest(8);
		if (request != null) {
			request.setDelegate(8, tile);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null)
				dataManager.onHandlerMessage(null, 8, request);
		}
	}

	@Override
	public void cancelLoadingTile(int requestKey, boolean removeCaller) {
		DataManager dataManager = DataManager.getInstance();
		// With removeCaller set the request is removed from DataManager; otherwise it is only
		// cancelled.
		if (removeCaller == true) {
			dataManager.removeRequest(requestKey);
		} else {
			dataManager.cancelRequest(requestKey);
		}
	}
	
	@Override
	public void cancelAllLoadingTiles() {
		DataManager dataManager = DataManager.getInstance();
		// Acts on every tile request at once, selected by type 8 rather than by key.
		dataManager.cancelRequestAndSession(8);
	}

	@Override
	public void loadOfflineTile(int tileX, int tileY,
			NMapTileData tileData) {

	}
	
	public static boolean requestAuxiliaryData(final Handler handler, final int type, final int transId) {

		MapDataRequest request = MapDataRequest.createRequest(54);

		if (request != null) {
			// The type argument becomes the request key, and transId goes in as
			// initPriorityRequest's priority argument.
			request.initPriorityRequest(handler, type, 54, transId);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null)
				dataManager.onHandlerMessage(handler, 54, request);
		}

		return true;
	}

}
