package com.nhn.android.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

/**
 * NMapActivity 는 NMapView 객체를 포함하는 Activity 에 대해 개별적인 생명주기
 * 관리를 할 수 있도록 지원하는 클래스이다. NMapContext 를 생성하여 간접적으로 NMapView
 * 와 연동한다.
 * 
 * @see NMapView
 * @see NMapContext
 * @see OnDataProviderListener
 */
public abstract class NMapActivity extends Activity {

	/**
	 * NMapContext 의 각종 이벤트 리스너
	 * 
	 * @see NMapContext
	 * @see NMapView
	 */
	public interface OnDataProviderListener {
		public void onReverseGeocoderResponse(NMapPlacemark placemark, NMapError errInfo);
	}

	private NMapContext mapContext;

	/**
	 * When a subclass sets this before onCreate, no map context is created. Every delegating
	 * method below then does nothing, and onDestroy skips the context teardown.
	 */
	protected boolean isFinishingOnCreation;

    private boolean touchDisabled;

	/**
	 * 지도 서비스에 대한 이벤트 리스너를 설치한다.
	 * 
	 * <p>
	 * findPlacemarkAtLocation() 호출의 응답 처리를 위해 필요하다.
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
	 *            이벤트 핸들러
	 */
	public void setMapDataProviderListener(OnDataProviderListener listener) {
		// Calls made before onCreate, or with creation skipped, are ignored rather than failing.
		if (mapContext != null) {
			mapContext.setMapDataProviderListener(listener);
		}
	}

	/**
	 * 좌표를 이용하여 주소 정보를 검색한다.
	 * 
	 * <p>
	 * 호출 결과는 OnDataProviderListener.onReverseGeocoderResponse() 메소드를 통하여 받을 수 있다.
	 * </p>
	 * 
	 * @param longitude
	 *            경도
	 * @param latitude
	 *            위도
	 * @see NMapPlacemark
	 * @see NMapError
	 */
	public void findPlacemarkAtLocation(double longitude, double latitude) {
		if (mapContext != null) {
			mapContext.findPlacemarkAtLocation(longitude, latitude);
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
		// Must come before setupMapView to replace the default provider.
		if (mapContext != null) {
			mapContext.setMapTileDataProvider(provider);
		}
	}
	
	/**
	 * 아무 동작도 하지 않는다.
	 */
	public void setHighestZoomLevelEnabled(boolean highestZoomLevelEnabled) {
	}

	/**
	 * 활동(Activity)의 최초 생성 시에 호출한다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform requires super.onCreate first, even when map setup is skipped.
		super.onCreate(savedInstanceState);
		
		if (isFinishingOnCreation)
			return;

		mapContext = new NMapContext(this);

		if (mapContext != null) {
			mapContext.onCreate(); // call once
		}
	}

	/**
	 * 활동(Activity)이 사용자와 상호작용이 가능한 상태로 복귀되었을 때 호출한다.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mapContext != null) {
			mapContext.onStart();
		}
	}

	/**
	 * 활동(Activity)이 중지되었다가 복귀되었을 때 onStart() 메소드 전에 호출한다.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 이 활동(Activity)이 다시 포커스로 돌아왔을 때 호출한다.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mapContext != null) {
			mapContext.onResume();
		}
	}

	/**
	 * 활동(Activity)이 리소스를 해제하고 시스템 자원을 아낄 수 있는 상태에 있음을 확인한다.
	 */
	@Override
	protected void onPause() {
		// The map context pauses and stops before the activity does, which is the reverse of the
		// start and resume order.
		if (mapContext != null) {
			mapContext.onPause();
		}

		super.onPause();
	}

	/**
	 * 이 활동(Activity)의 상태가 다시 사용자에게 보여질 때까지 필요없을 리소스를 해제한다.
	 */
	@Override
	protected void onStop() {
		if (mapContext != null) {
			mapContext.onStop();
		}

		super.onStop();
	}

	/**
	 * 활동(Activity)이 종료될 때 호출한다.
	 */
	@Override
	protected void onDestroy() {
		// Nothing was created, so only the platform teardown is needed.
		if (isFinishingOnCreation) {
			super.onDestroy();
			return;
		}
				
		if (mapContext != null) {
			mapContext.onDestroy(); // call once
		}

		super.onDestroy();
	}

	/**
	 * Activity 가 종료될 수도 있는 상태로 아무것을 하지 않는다.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Activity 가 종료 상태로부터 다시 시작될 때 아무것도 하지 않는다.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * These delegates are no-ops until onCreate has created the context.
	 */
	protected void initMapLevelAndBounds() {
		if (mapContext != null) {
			mapContext.initMapLevelAndBounds();
		}
	}
	
	protected void setupMapView(NMapView mapView) {
		if (mapContext != null) {
			mapContext.setupMapView(mapView);
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so no view in this activity sees touches while they
        // are disabled.
        return (touchDisabled)? true : super.dispatchTouchEvent(event);
    }

    /**
     * Touch starts enabled. Passing false blocks every touch until this is called with true.
     */
    public void enableTouchEvent(boolean enable) {
    	touchDisabled = ! enable;
    }
}
