/*
 * Version, placemark and offline-status requests are static helpers. Each creates a request of its
 * type, initializes it with the caller's Handler and what code, and passes it to
 * DataManager.onHandlerMessage. Nothing is sent when creation returns null. Tile loads use the
 * Provider methods with a null handler and the NMapTileData chained into the request. Building the
 * instance gives DataManager factories for the three cancel modes.
 */
package com.nhn.android.maps.opt;

import android.os.Handler;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.IDataObject;
import com.nhn.android.maps.mapcore.NMapTileData;

/**
 * NMapTileData.Provider backed by DataManager. Each request wraps a MapDataRequest of its type and
 * hands it to DataManager.
 */
public class TileDataProvider implements NMapTileData.Provider {

	/**
	 * Created lazily. The cancel factories are registered only once an instance exists.
	 */
	private static TileDataProvider tileDataProvider = null;

	public TileDataProvider() {
		// cancelCreator is an instance field whose initializer runs before this body, so the
		// creator registered here is already set.
		DataManager.getInstance().setCancelRequestCreator(cancelCreator);
	}

	public static TileDataProvider getInstance() {
		if (tileDataProvider == null) {
			tileDataProvider = new TileDataProvider();
		}

		return tileDataProvider;
	}

	/**
	 * Returns true whether or not the request was created or sent. MapDataProvider passes 0 for
	 * requesttype.
	 */
	public static boolean requestMapVersion(Handler handler, int msgwhat, int requesttype) {
		MapDataRequest dataObj = MapDataRequest.create(LocalRequestProcessor.VERSION_REQUEST);
		if (dataObj != null) {
			dataObj.initVersionRequest(handler, msgwhat, LocalRequestProcessor.VERSION_REQUEST, requesttype);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null) {
				dataManager.onHandlerMessage(handler, LocalRequestProcessor.VERSION_REQUEST, dataObj);
			}
		}

		return true;
	}

	public static boolean requestPlacemarkAtLocation(Handler handler, int msgwhat, double dwPosX, double dwPosY) {
		MapDataRequest dataObj = MapDataRequest.create(LocalRequestProcessor.PLACEMARK_REQUEST);
		if (dataObj != null) {
			dataObj.initCoordToAddrRequest(handler, msgwhat, LocalRequestProcessor.PLACEMARK_REQUEST, dwPosX, dwPosY);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null) {
				dataManager.onHandlerMessage(handler, LocalRequestProcessor.PLACEMARK_REQUEST, dataObj);
			}
		}

		return true;
	}

	@Override
	// request call for server tile
	public void loadTile(NMapTileData tileData) {
		// The tile data records the request type before it is chained into the request.
		tileData.setRequestType(LocalRequestProcessor.TILE_REQUEST);
		MapDataRequest dataObj = MapDataRequest.create(LocalRequestProcessor.TILE_REQUEST);
		if (dataObj != null) {
			dataObj.initChainedRequest(LocalRequestProcessor.TILE_REQUEST, tileData);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null) {
				// Sent with a null handler, unlike the static helpers.
				dataManager.onHandlerMessage(null, LocalRequestProcessor.TILE_REQUEST, dataObj);
			}
		}
	}

	@Override
	public void cancelLoadingTile(int requestid, boolean nonpending) {
		// cancel request
		DataManager dataManager = DataManager.getInstance();
		// nonpending chooses removeRequest over cancelRequest for the same id.
		if (nonpending) {
			dataManager.removeRequest(requestid);
		} else {
			dataManager.cancelRequest(requestid);
		}
	}

	@Override
	public void cancelAllLoadingTiles() {
		DataManager dataManager = DataManager.getInstance();
		// Cancels by the TILE_REQUEST type instead of by single ids.
		dataManager.cancelRequestAndSession(LocalRequestProcessor.TILE_REQUEST);
	}

	@Override
	public void loadOfflineTile(int offlineDBId, int offlineDBVersion, NMapTileData tileData) {
	}

	/**
	 * MapDataProvider calls this with mapMode 0, 1 and 2, all on MSG_OFFLINE_STATUS.
	 */
	public static boolean requestOfflineStatus(Handler handler, int msgwhat, int mapMode) {
		// The same handler and what code are used for every mapMode, so the replies differ only by
		// their content.
		MapDataRequest dataObj = MapDataRequest.create(LocalRequestProcessor.OFFLINE_TILE_REQUEST);
		if (dataObj != null) {
			dataObj.initPriorityRequest(handler, msgwhat, LocalRequestProcessor.OFFLINE_TILE_REQUEST, mapMode);
			DataManager dataManager = DataManager.getInstance();
			if (dataManager != null) {
				dataManager.onHandlerMessage(handler, LocalRequestProcessor.OFFLINE_TILE_REQUEST, dataObj);
			}
		}

		return true;
	}

	/**
	 * Each factory casts MapDataRequest.create(101) to CancelRequest and returns null if creation
	 * failed.
	 */
	private final DataManager.CancelSessionRequestCreator cancelCreator = new DataManager.CancelSessionRequestCreator() {
		@Override
		public IDataObject createCancelAllNetworkSessionRequest() {
			// Sets the cancel-all mode, which marks every session the request is given.
			CancelRequest cancel = (CancelRequest) MapDataRequest.create(101);
			if (cancel != null) {
				cancel.setCancelAll();
			}

			return cancel;
		}

		@Override
		public IDataObject createCancelNetworkSessionRequestWithKey(int requestKey, boolean keepPending) {
			// keepPending is passed through unchanged. In CancelRequest, false stops at the first
			// matching session.
			CancelRequest cancel = (CancelRequest) MapDataRequest.create(101);
			if (cancel != null) {
				cancel.cancelByKey(requestKey, keepPending);
			}

			return cancel;
		}

		@Override
		public IDataObject createCancelNetworkSessionRequestWithType(int requestType, boolean keepPending) {
			// Cancels by request type, which CancelRequest compares against each session's
			// getRequestType.
			CancelRequest cancel = (CancelRequest) MapDataRequest.create(101);
			if (cancel != null) {
				cancel.cancelByType(requestType, keepPending);
			}

			return cancel;
		}
	};

}
