package com.nhn.android.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.opt.MapDataProvider;
import com.nhn.android.maps.opt.MapTile;
import com.nhn.android.maps.opt.MapTileController;

/**
 * NMapContext 는 NMapView 객체와 연관된 내부 서비스 처리에 대해 개별적인 생명주기 관리를 할 수 있도록 지원하는
 * 클래스이다. NMapContext 는 클라이언트가 직접 NMapView 와 연동하도록 하거나 NMapActivity 를 상속받아
 * Activity 생명주기와 연동하도록 지원한다.
 * 
 * <pre>
 * NMapActivity mapActivity = this; // 예제 활동(Activity) 클래스
 * NMapContext mapContext = new NMapContext(mapActivity);
 * mapContext.onCreate();
 * 
 * mapContext.setupMapView(mapView); // NMapView 객체 생성 후
 * mapContext.setMapDataProviderListener(onDataProviderListener);
 * </pre>
 * 
 * @see NMapView
 * @see NMapActivity.OnDataProviderListener
 */
public class NMapContext {

	/**
	 * Placemark replies are posted here. They are handled with whatever mapView and listener the
	 * fields hold when the message arrives.
	 */
	private final Handler handler;

	private final Context context;

	private NMapTileData.Provider tileDataProvider;

	/**
	 * True only after setupMapView started the built-in data session. Gates data loading in
	 * onStart.
	 */
	private boolean providerReady = false;

	/**
	 * False until the first onStart after setupMapView. Later onStart calls pass true to the load
	 * methods.
	 */
	private boolean dataLoaded = false;

	private NMapActivity.OnDataProviderListener dataProviderListener;

	private MapTileController mapEngine;

	private NMapView mapView;

	/**
	 * -1 means no connected network type is remembered.
	 */
	private int lastNetworkType;

	/**
	 * True while connectivityReceiver is registered: onResume registers it only once a view is set.
	 */
	private boolean receiverRegistered = false;

	/**
	 * 생성자
	 * 
	 * <p>
	 * Context 객체가 반드시 필요하다.
	 * </p>
	 * 
	 * @param context
	 *            App 의 컨텍스트
	 */
	public NMapContext(Context context) {
		this.handler = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				return MapDataProvider.getInstance().handleMessage(msg, handler, mapView,
						dataProviderListener);
			}

		});
		
		this.context = context;

		if (context == null) {
			throw new IllegalArgumentException(
					"NMapViewContext can only be created with an instances of Context.");
		}
	}

	/**
	 * 지도 서비스에 대한 이벤트 리스너를 설치한다.
	 * 
	 * <p>
	 * findPlacemarkAtLocation() 호출의 응답 처리를 위해 필요하다.
	 * </p>
	 * <p>
	 * 외부 지도 서비스 사용 시(setMapTileDataProvider() 메소드 사용 시) 이 리스너를 사용하지 않을 수도
	 * 있다.
	 * </p>
	 * 
	 * <pre>
	 * NMapActivity mapActivity = this; // 예제 활동(Activity) 클래스
	 * NMapContext mapContext = new NMapContext(mapActivity);
	 * mapContext.onCreate();
	 * 
	 * mapContext.setupMapView(mapView); // NMapView 객체 생성 후
	 * mapContext.setMapDataProviderListener(onDataProviderListener);
	 * </pre>
	 * 
	 * @see #findPlacemarkAtLocation(double, double)
	 * @param listener
	 *            데이터 프로바이더(Provider) 이벤트 리스너
	 */
	public void setMapDataProviderListener(NMapActivity.OnDataProviderListener listener) {
		this.dataProviderListener = listener;
	}

	/**
	 * 좌표를 이용하여 주소 정보를 검색한다.
	 * 
	 * <p>
	 * 사용하기 위해서는 클라이언트에서 setMapDataProviderListener() 메소드를 통해 이벤트 리스너가 설치되어야
	 * 한다. 그렇지 않다면 IllegalStateException 이 발생한다.
	 * </p>
	 * <p>
	 * 단, 외부 지도 서비스 사용 시(setMapTileDataProvider() 메소드 사용 시) 이 메소드를 사용하지 않을 수도 있다.
	 * </p>
	 * 
	 * @param longitude
	 *            경도
	 * @param latitude
	 *            위도
	 */
	public void findPlacemarkAtLocation(double longitude, double latitude) {
		// The reply can only be delivered through the listener, so a call without one throws
		// instead of being sent.
		if (dataProviderListener != null) {
			MapDataProvider dataProvider = MapDataProvider.getInstance();
			dataProvider.findPlacemark(longitude, latitude, handler);

		} else {
			throw new IllegalStateException(
					"findPlacemarkAtLocation() could not be invoked prior to setMapDataProviderListener().");
		}
	}

	/**
	 * 기본 지도 서비스 대신 외부 지도 서비스를 이용한다.
	 * <p>
	 * 외부 지도 서비스의 타일을 처리하는 TileDataProvider 를 연결하여 사용한다.
	 * </p>
	 * 
	 * <p>
	 * 사용자가 이 메소드를 호출하지 않았다면 기본 지도 서버로부터 자동으로 TileDataProvider 를 생성해서 지도서비스에
	 * 연결한다.
	 * </p>
	 * 
	 * <pre>
	 * import com.nhn.android.maps.mapcore.NMapTileData;
	 * ...
	 * 
	 * NMapActivity mapActivity = this; // 예제 활동(Activity) 클래스
	 * NMapContext mapContext = new NMapContext(mapActivity);
	 * mapContext.onCreate();
	 * 
	 * MyTileDataProvider tileDataProvider = new MyTileDataProvider();
	 * mapContext.setMapTileDataProvider(tileDataProvider);
	 * 
	 * mapContext.setupMapView(mapView); // NMapView 객체 생성 후
	 * </pre>
	 * 
	 * @param provider
	 *            TileDataProvider
	 * 
	 * @see NMapTileData.Provider
	 */
	public void setMapTileDataProvider(NMapTileData.Provider provider) {
		// Switching away from the built-in provider ends its session first.
		if (tileDataProvider != null
				&& tileDataProvider instanceof MapDataProvider) {
			MapDataProvider.getInstance().endSession(null);
			tileDataProvider = null;
		}

		tileDataProvider = provider;

		// May run before onCreate, so the controller is fetched here if still missing.
		if (mapEngine == null) {
			mapEngine = MapTileController.getInstance();
		}

		mapEngine.setTileProvider(provider);
	}

	/**
	 * 활동(Activity)의 최초 생성 시에 호출한다.
	 */
	public void onCreate() {
		// Matches the window pixel format to 32-bit tiles. This only applies when the context is
		// an Activity.
		if (MapTile.defaultConfig == Bitmap.Config.ARGB_8888) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.getWindow().setFormat(PixelFormat.RGBA_8888);
			}
		}

		setupController();
	}

	/**
	 * 활동(Activity)이 사용자와 상호작용이 가능한 상태로 복귀되었을 때 호출한다.
	 */
	public void onStart() {
		// Does nothing until setupMapView has attached a view.
		if (mapView == null) {
			return;
		}

		mapEngine.setTileListener(mapView.getMapRenderer());

		if (mapView.getMapProjection().applyScreenSize()) {
			mapView.getMapRenderer().refresh(true);
		}
		
		if (providerReady) {
			mapView.addAppControl();

			// The API key takes precedence over the app name. With neither, nothing is loaded, but
			// dataLoaded still becomes true.
			if (mapView.getApiKey() != null) {
				MapDataProvider.getInstance().loadDataForPackage(mapView.getApiKey(), handler,
						mapView, dataLoaded);

			} else if (mapView.getAppName() != null) {
				MapDataProvider.getInstance().loadData(mapView.getAppName(), handler, mapView,
						dataLoaded);
			}

			dataLoaded = true;
		}
	}

	/**
	 * 이 활동(Activity)이 다시 포커스로 돌아왔을 때 호출한다.
	 */
	public void onResume() {
		if (mapView == null) {
			return;
		}

		mapView.onResumeMap();
		mapView.getMapController().resetLazyLoading();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onPause.
		context.registerReceiver(connectivityReceiver, filter);
		receiverRegistered = true;
	}

	/**
	 * 활동(Activity)이 리소스를 해제하고 시스템 자원을 아낄 수 있는 상태에 있음을 확인한다.
	 */
	public void onPause() {
		if (mapView != null) {
			mapView.onPauseMap();
		}

		if (receiverRegistered) {
			context.unregisterReceiver(connectivityReceiver);
			receiverRegistered = false;
		}

		// Forgets the network, so the first connected broadcast after the next resume reloads the
		// map.
		lastNetworkType = -1;
	}

	/**
	 * 이 활동(Activity)의 상태가 다시 사용자에게 보여질 때까지 필요없을 리소스를 해제한다.
	 */
	public void onStop() {
		if (mapEngine != null && mapView != null) {
			mapEngine.removeTileListener(mapView.getMapRenderer());
		}
	}

	/**
	 * 활동(Activity)이 종료될 때 호출한다.
	 */
	public void onDestroy() {
		releaseResources();
	}

	/**
	 * 지도의 레벨과 범위를 초기화한다.
	 */
	public void initMapLevelAndBounds() {
		if (mapEngine != null) {
			mapEngine.updateZoomLimits();
			// Clears any bounds after recomputing zoom limits.
			mapEngine.setBounds(null, null, 0);
		}
	}

	private void setupController() {
		if (mapEngine == null) {
			mapEngine = MapTileController.getInstance();
		}

		initMapLevelAndBounds();
	}

	private void releaseResources() {
		if (mapEngine == null) {
			return;
		}

		mapEngine.releaseTileHold();

		// The listener is dropped and the session ended only when a provider was set.
		if (tileDataProvider != null) {
			dataProviderListener = null;
			MapDataProvider.getInstance().endSession(mapView);
			tileDataProvider = null;
		}
	}

	/**
	 * NMapView 를 연결하고 타일 데이터 제공자를 설정한다.
	 * 
	 * @param mapView
	 */
	public void setupMapView(NMapView mapView) {
		this.mapView = mapView;

		// The built-in provider is used when none was set or the set one is built-in. An external
		// provider leaves providerReady unchanged, so onStart does not load service data for it.
		if (tileDataProvider == null || tileDataProvider instanceof MapDataProvider) {
			MapDataProvider.getInstance().startSession(context.getApplicationContext(), mapView);

			tileDataProvider = MapDataProvider.getInstance().getTileProvider();

			// mapEngine is set in onCreate, so onCreate must run before this method.
			mapEngine.setTileProvider(tileDataProvider);

			providerReady = true;
			dataLoaded = false;
		}

		this.mapView.initComponents(mapEngine);

		if (providerReady) {
			this.mapView.loadBlankTileImage();
			this.mapView.recycleLogoImage();
		}
	}

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}

			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			int networkType = networkInfo.getType();
						
			if (networkInfo.isConnected()) {
				// Reloads only when the connected network type changes. Repeated broadcasts for
				// the same network are ignored.
				if (lastNetworkType == networkType) {
					return;
				}

				lastNetworkType = networkType;

				// 네트워크 연결 복귀
				mapView.getMapController().resetLazyLoading();
			} else {
				// Losing the remembered network clears it, so reconnecting to the same type
				// reloads the map.
				if (lastNetworkType == networkType) {
					lastNetworkType = -1;
				}
			}
		}
	};
}
