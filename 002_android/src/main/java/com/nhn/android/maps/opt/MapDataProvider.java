/*
 * Reference-counted, process-wide singleton between a map view and DataManager. Paired
 * startSession and endSession calls start DataManager, or TileLoader when VIA_DATA_MANAGER is off,
 * on the first session and stop it on the last. loadData fetches the tile URL and version info and
 * keeps it in static fields for 12 hours. Replies tagged with the MSG_ codes go to handleMessage,
 * which caches and applies version data, signals initialization or failure, and passes
 * reverse-geocoding results to the listener. findPlacemark works only after loadData has built
 * userAgentId.
 */
package com.nhn.android.maps.opt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.data.DataConstant;
import com.nhn.android.data.DataManager;
import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * NMapView로부터 전달되는 지도 데이터 관련 요청을 받아 서비스 서버에 요청하고, 처리 결과를 NMapView로 전달한다.
 */
public class MapDataProvider {

	/**
	 * msg.what codes for each kind of request, and handleMessage switches on them.
	 * cancelPlacemarkRequest also uses MSG_PLACEMARK as the key to remove.
	 */
	private static final int MSG_OFFLINE_STATUS = 0;
	private static final int MSG_TILEDATA = 1;
	private static final int MSG_PLACEMARK = 2;

	/**
	 * Static switches read on every call. VIA_DATA_MANAGER picks DataManager over TileLoader.
	 * TEST_DATA_CACHING turns on server debug, the tile DB adapter and the offline-status
	 * requests.
	 */
	private static boolean VIA_DATA_MANAGER = true;
	private static boolean TEST_DATA_CACHING = false;

	private static MapDataProvider mapDataProvider = null;

	private static final long DATA_SYNC_CYCLE = 43200000; // == 12 * 60 * 60 * 1000; // 12 hours

	public static MapDataProvider getInstance() {
		if (mapDataProvider == null) {
			mapDataProvider = new MapDataProvider();
		}

		return mapDataProvider;
	}

	/**
	 * The last version reply and the time it was stored, in ms since the epoch. A cachedTime of 0
	 * means nothing is cached.
	 */
	private static TileUrlInfo cachedData = null;
	private static long cachedTime = 0L;

	/**
	 * Counts nested startSession calls. Only the outermost start and end change DataManager or
	 * TileLoader.
	 */
	private int depth = 0;
	private boolean dataManagerShared = false;

	private static String userAgentId = null;

	private Context context = null;
	private String serviceKey = null;

	private MapDataProvider() {
		super();
	}

	public void startSession(Context context, NMapView parent) {
		// A cache older than DATA_SYNC_CYCLE is dropped so this session fetches fresh data. For
		// example, data stored at 1,000,000 ms and checked at 44,300,000 ms is 43,300,000 ms old,
		// which is more than 43,200,000, so it is cleared.
		if (cachedTime > 0L) {
			long currentTime = Calendar.getInstance().getTime().getTime();
			if ((currentTime - cachedTime) > DATA_SYNC_CYCLE) {
				cachedData = null;
				cachedTime = 0L;
			}
		}

		if (depth == 0) {
			if (VIA_DATA_MANAGER) {
				ServerConfig.setDebugEnabled(TEST_DATA_CACHING);
				TileDBAdapterProvider dbAdapterProvider = null;
				if (TEST_DATA_CACHING) {
					dbAdapterProvider = TileDBAdapterProvider.getInstance();
				}
				// DataManager is initialized only if it has no context yet. dataManagerShared=true
				// marks that it was already set up, so endSession leaves it running.
				if (DataManager.getInstance().isContextNull()) {
					DataManager.getInstance().initialize(context, LocalRequestProcessor.getInstance(), dbAdapterProvider, false);
					dataManagerShared = false;
				} else {
					dataManagerShared = true;
				}
			} else {
				TileLoader.getInstance().startLoader();
			}

			// The context is saved only on the outermost start. buildUserAgent and
			// loadDataForPackage read it later.
			this.context = context;
		}

		depth++;
	}

	public void endSession(NMapView parent) {
		// An endSession with no matching start is ignored, so depth never goes below zero.
		if (depth > 0) {
			depth--;
			if (depth == 0) {
				if (VIA_DATA_MANAGER) {
					if (!dataManagerShared) {
						DataManager.getInstance().destroy();
					}
				} else {
					TileLoader.getInstance().stopLoader();
				}
			}
		}
	}

	public NMapTileData.Provider getTileProvider() {
		if (VIA_DATA_MANAGER) {
			return TileDataProvider.getInstance();
		} else {
			return TileLoader.getInstance();
		}
	}

	/**
	 * Copies serviceKey into ServerConfig.sessionToken, so loadDataForPackage must store
	 * serviceKey before loadData reaches this method.
	 */
	protected void initTileSource(int serviceType, String label) {
		if (VIA_DATA_MANAGER) {
			ServerConfig.selectServer(serviceType, label);
			ServerConfig.sessionToken = this.serviceKey;
		}
	}

	private static final int SERVERTYPE_DEFAULT = 3;

	public void loadData(String agentUrl, Handler handler, NMapView parent, boolean reloadOnParentIfNot) {
		if (VIA_DATA_MANAGER) {
			// With cached data, the view is updated at once. A new version is requested only when
			// the cache is past DATA_SYNC_CYCLE, and that reply goes through handleMessage.
			if (cachedData != null) {
				applyMapVersion(cachedData, handler, parent, reloadOnParentIfNot);

				// check expire date and reload updated map version
				if (cachedTime > 0L) {
					long currentTime = Calendar.getInstance().getTime().getTime();
					if ((currentTime - cachedTime) > DATA_SYNC_CYCLE) {
						TileDataProvider.requestMapVersion(handler, MSG_TILEDATA, 0);
					}
				}
			} else {
				// Before startSession the context is null, so buildUserAgent returns the current
				// userAgentId, which may still be null.
				agentUrl = buildUserAgent(this.context, agentUrl);
				initTileSource(SERVERTYPE_DEFAULT, agentUrl);
				TileDataProvider.requestMapVersion(handler, MSG_TILEDATA, 0);
			}
		}
	}

	public void loadDataForPackage(String serviceKey, Handler handler, NMapView parent, boolean reloadOnParentIfNot) {
		// serviceKey is stored before the context check, so it is kept even on the early return.
		this.serviceKey = serviceKey;

		if (!ValidationUtils.isNotNull(this.context)) {
			return;
		}

		// The package name serves as both the API key and the agent string.
		ServerConfig.setApiKey(this.context.getPackageName());
		loadData(this.context.getPackageName(), handler, parent, reloadOnParentIfNot);
	}

	public void findPlacemark(double dwPosX, double dwPosY, Handler handler) {
		if (VIA_DATA_MANAGER) {
			// A non-null userAgentId shows that loadData has run with a context. Any earlier
			// placemark request is removed before the new one is sent.
			if (userAgentId != null) {
				cancelPlacemarkRequest();
				TileDataProvider.requestPlacemarkAtLocation(handler, MSG_PLACEMARK, dwPosX, dwPosY);
			} else {
				Log.e("NMapDataProvider", "findPlacemarkAtLocation: NMapView is not initialized yet.");
			}
		}
	}

	private void cancelPlacemarkRequest() {
		if (VIA_DATA_MANAGER) {
			DataManager.getInstance().removeRequest(MSG_PLACEMARK);
		}
	}

	private final String buildUserAgent(Context context, String agentUrl) {
		if (!ValidationUtils.isNotNull(context)) {
			return userAgentId;
		}

		// Built once per process, so later calls return the first value whatever agentUrl they
		// pass. If encoding fails, the raw agentUrl is used, and the version falls back to
		// "0.0.0". For example, a package "com.example.app" at version 1.2 gives
		// "android_com.example.app_1.2".
		if (userAgentId == null) {
			try {
				agentUrl = URLEncoder.encode(agentUrl, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			String agentVer;
			try {
				agentVer = URLEncoder.encode(
						context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				agentVer = "0.0.0";
			}

			StringBuilder sb = new StringBuilder();
			sb.append("android_");
			sb.append(agentUrl);
			sb.append("_");
			sb.append(agentVer);

			userAgentId = sb.toString();
		}

		return userAgentId;
	}

	private void applyMapVersion(TileUrlInfo mapURLInfo, Handler handler, NMapView parent,
			boolean setReloadOnParent) {
		// With no parent, nothing is applied, but cacheAndApply has still stored the data.
		if (parent != null) {
			TileUrlInfo.Urls urls = mapURLInfo.urls;

			if (MapTileType.debugEnabled) {
				parent.getMapController().setMapVersionMerged(urls.mergedVersion);
				parent.getMapController().setMapVersionMergedHD(urls.mergedVersionHD);
			}

			// The controller reloads only when setMapVersionUrl reports that the URLs changed.
			boolean mapUrlVersionUpdated = parent.getMapController().setMapVersionUrl(urls.tileUrl, urls.satelliteBaseSlot,
					urls.satelliteOverlaySlot, urls.trafficSlot, urls.satelliteUrl, urls.bicycleSlot);
			if (mapUrlVersionUpdated) {
				if (TEST_DATA_CACHING) {
					TileDataProvider.requestOfflineStatus(handler, MSG_OFFLINE_STATUS, 0);

					TileDataProvider.requestOfflineStatus(handler, MSG_OFFLINE_STATUS, 1);

					TileDataProvider.requestOfflineStatus(handler, MSG_OFFLINE_STATUS, 2);
				}

				parent.getMapController().reload();
			}

			// 초기 시작(start-up) 시 수행 설정
			if (setReloadOnParent) {
				// When set, handleMapInitialized is skipped. cacheAndApply sets this flag whenever
				// data was cached before, so only the first version signals initialization.
				return;
			}

			parent.handleMapInitialized(null);
		}
	}

	private ResponseMessage fillNetworkErrorMessage(ResponseMessage error) {
		// A message is filled in only when it is missing and the code lies within
		// kNetworkErrorStart..kNwErrorMax inclusive. The object is changed in place and returned.
		if (error.errorMessage == null) {
			if (error.errorCode < DataConstant.kNetworkErrorStart || error.errorCode > DataConstant.kNwErrorMax) {
				return error;
			}

			error.errorMessage = "Network error";
		}
		return error;
	}

	private void cacheAndApply(TileUrlInfo mapURLInfo, Handler handler, NMapView parent) {
		// This is read before cachedData is overwritten, because it records whether a version had
		// been cached earlier.
		boolean setReloadOnParent = (cachedData != null);
		cachedData = mapURLInfo;
		cachedTime = Calendar.getInstance().getTime().getTime();

		applyMapVersion(mapURLInfo, handler, parent, setReloadOnParent);
	}

	private void notifyReverseGeocoder(NMapPlacemark placemark, NMapError error,
			NMapActivity.OnDataProviderListener callback) {
		if (callback != null) {
			callback.onReverseGeocoderResponse(placemark, error);
		}
	}

	public boolean handleMessage(Message msg, Handler handler, NMapView parent,
			NMapActivity.OnDataProviderListener callback) {
		boolean needRefresh = false;

		// Returns true for the three MSG_ codes and false for any other what. A reply object of an
		// unexpected type is ignored but still counts as handled.
		switch (msg.what) {
		case MSG_OFFLINE_STATUS:
			needRefresh = true;
			break;
		case MSG_PLACEMARK:
			if (msg.obj instanceof NMapPlacemark) {
				notifyReverseGeocoder((NMapPlacemark) msg.obj, null, callback);
			} else if (msg.obj instanceof ResponseMessage) {
				ResponseMessage error = fillNetworkErrorMessage((ResponseMessage) msg.obj);

				NMapError placemarkError = new NMapError(error.errorCode, error.errorMessage);
				notifyReverseGeocoder(null, placemarkError, callback);
			}
			needRefresh = true;
			break;
		case MSG_TILEDATA:
			if (msg.obj instanceof TileUrlInfo) {
				cacheAndApply((TileUrlInfo) msg.obj, handler, parent);
			} else if (msg.obj instanceof ResponseMessage) {
				ResponseMessage error = fillNetworkErrorMessage((ResponseMessage) msg.obj);

				NMapError tileError = new NMapError(error.errorCode, error.errorMessage);
				// A version error counts as failed initialization only when there is no cached
				// version. With a cache, the view keeps using the cached data.
				if (parent != null && cachedData == null) {
					parent.handleMapInitialized(tileError);
				}
			}
			needRefresh = true;
			break;
		}

		return needRefresh;
	}

}
