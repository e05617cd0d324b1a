/*
 * Describes one data request handed to DataManager: a UI handler, a caller key, a numeric request
 * type, a URL, a payload and a priority, all read back through the IDataObject getters.
 * createRequest picks a subclass by type, and one of the init methods or setDelegate then fills
 * the fields. The version and coordinate-to-address initializers build an HTTP URL against the
 * open API host or the service host, depending on whether ApiConfig.customServer is set. They then
 * pass that URL through applyApiKey to finish it.
 */
package com.nhn.android.maps.nmapdata;

import android.os.Handler;

import com.naver.api.security.client.ServiceMACManager;
import com.nhn.android.data.ApiConfig;
import com.nhn.android.data.IDataObject;

public class MapDataRequest implements IDataObject {

	public Handler uiHandler;

	public int requestKey;

	public int requestType;

	public long cacheControl;

	public String requestUrl;

	public Object payload;

	public int priority;

	public boolean lcsRequest;
	
	/**
	 * With a custom server configured, its value is appended as a key parameter; otherwise the
	 * whole URL is replaced by what ServiceMACManager.getEncryptUrl returns. If that call throws,
	 * the trace is printed and requestUrl keeps the unsigned URL.
	 */
	private void applyApiKey() {
		if (ApiConfig.customServer != null) {
			StringBuilder http = new StringBuilder(requestUrl);
			http.append("&key=");
			http.append(ApiConfig.customServer);
			requestUrl = http.toString();
		} else {
			try {
				requestUrl = ServiceMACManager.getEncryptUrl(requestUrl);
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
	}
	
	public void initVersionRequest(final Handler handler, final int callerType, final int requestType, final int transId) {
		uiHandler = handler;
		requestKey = callerType;
		
		this.requestType = requestType;
		// The URL is built only when the passed type is 1; for any other type the handler, key and
		// type are still stored, but requestUrl stays as it was.
		if (requestType == 1) {
			StringBuilder http = new StringBuilder();
			http.append("http://");
			// A set customServer selects the open API host, which also needs the package name and
			// target parameters; both branches append the caller parameter.
			if (ApiConfig.customServer != null) {
				http.append(ApiConfig.openApiHost);
				http.append("/map/visMapInfo.xml?request=getVersion&apiVersion=2.0&device=android");
				http.append("&uri=");
				http.append(ApiConfig.getPackageName());
				http.append("&target=map&type=ANDROID");
			} else {
				http.append(ApiConfig.serverHost);
				http.append("/__extservice__/map/visMapInfo.xml?request=getVersion&apiVersion=2.0&device=android");
			}
			http.append("&output=xml&caller=");
			http.append(ApiConfig.serverName);
			
			requestUrl = http.toString();
			applyApiKey();
		}
	}
	
	public void initCoordToAddrRequest(final Handler handler, final int callerType, final int requestType, final double xDbl, final double yDbl) {
		uiHandler = handler;
		requestKey = callerType;
		
		this.requestType = requestType;
		// Same host choice as the version request; the coordinates are appended in Java's default
		// double text, e.g. 127.1 and 37.5 give coord=127.1,37.5.
		if (requestType == 2) {
			
			StringBuilder http = new StringBuilder();
			http.append("http://");
			if (ApiConfig.customServer != null) {
				http.append(ApiConfig.openApiHost);
				http.append("/map/searchCoordToAddr.xml?coord=");
				http.append(xDbl);
				http.append(",");
				http.append(yDbl);
				http.append("&uri=");
				http.append(ApiConfig.getPackageName());
				http.append("&target=map&type=ANDROID");
			} else {
				http.append(ApiConfig.serverHost);
				http.append("/__extservice__/map/searchCoordToAddr.xml?coord=");
				http.append(xDbl);
				http.append(",");
				http.append(yDbl);
			}
			http.append("&output=xml&caller=");
			http.append(ApiConfig.serverName);
			
			requestUrl = http.toString();
			applyApiKey();
		}
	}

	/**
	 * Keeps the wrapped object as payload; for type 8 the URL is copied from it at this point, so
	 * that object's URL has to be ready before the call.
	 */
	public void setDelegate(final int requestType, final IDataObject dataObject) {
		this.requestType = requestType;
		payload = dataObject;
		if ( requestType == 8 ) {
			requestUrl = dataObject.getRequestUrl();
		}
	}
	
	public void initBasicRequest(final Handler handler, final int callerType, final int requestType) {
		uiHandler = handler;
		requestKey = callerType;
		this.requestType = requestType;
	}
	
	public void initPriorityRequest(final Handler handler, final int callerType, final int requestType, final int priority) {
		uiHandler = handler;
		requestKey = callerType;
		this.requestType = requestType;
		this.priority = Integer.MAX_VALUE;
		this.payload = priority;
	}
	
	/**
	 * Returns null for any type other than 0, 1, 2, 8, 12, 54 and 101, so each caller checks the
	 * result before use.
	 */
	public static MapDataRequest createRequest(final int requestType) {
		MapDataRequest request = null;

		switch ( requestType ) {

		case 0:
			request = new DefaultRequest();
			break;
		case 1:
			request = new VersionRequest();
			break;
		case 2:
			request = new CoordToAddrRequest();
			break;
		case 8:
			request = new TileRequest();
			break;
		case 12:
			request = new UserMapRequest();
			break;
		case 54:
			request = new ClearTileCacheRequest();
			break;
		case 101:
			request = new CancelSessionRequest();
			break;
		default:
			break;

		}

		return request;
	}

	@Override
	public String getCookie() {
		return null;
	}

	@Override
	public long getCacheControl() {
		return cacheControl;
	}

	@Override
	public String getRequestUrl() {
		return requestUrl;
	}

	@Override
	public Handler getUIHandler() {
		return uiHandler;
	}

	@Override
	public void setCacheControl(final long timeStamp) {
		cacheControl = timeStamp;
	}

	@Override
	public int getRequestType() {
		return requestType;
	}

	@Override
	public int getRequestKey() {
		return requestKey;
	}

	@Override
	public void callbackFunc(Object object, int x, int y) {
		
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public boolean isCancelRequest() {
		return false;
	}

	@Override
	public boolean getValueLcsRequest() {
		return lcsRequest;
	}

	@Override
	public boolean getValueSendBCookie() {
		return false;
	}
	
	@Override
	public boolean isSPLogRequest() {
		return false;
	}
}
