/*
 * Holds one map data request's parameters as public fields and exposes them through the
 * IDataObject getters used by the queueing and processing code. The init methods set the handler,
 * key and type, and for certain types they build the request URL from ServerConfig and then sign
 * it. create picks a subclass from a numeric type code. The URL form depends on whether
 * ServerConfig holds a session token. With a token, the URL uses the open API host and API key and
 * has the token appended. Without one, it uses the server host and is rewritten by
 * ServiceMACManager.
 */
package com.nhn.android.maps.opt;

import android.os.Handler;

import com.naver.api.security.client.ServiceMACManager;
import com.nhn.android.data.IDataObject;

public class MapDataRequest implements IDataObject {
	public int requestType; 
	public int requestKey; 
	public String requestUrl;
	public long cacheControl; 
	public int priority; 
	public Handler uiHandler;
	public Object requestParam; 
	public boolean lcsRequest;
	
    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public Handler getUIHandler() {
        return uiHandler;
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
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean isCancelRequest() {
        return false;
    }
    
    /**
     * requestUrl must already hold a full URL that has a query string, because the key is added
     * with "&". If getEncryptUrl throws, the unsigned URL stays in requestUrl.
     */
    private void signRequestUrl() {
        // Appends the session token to the request url if one is set.
        // Otherwise, signs the url with ServiceMACManager.
        if (ServerConfig.sessionToken != null) {
            StringBuilder urlBuilder = new StringBuilder(requestUrl);
            urlBuilder.append("&key=");
            urlBuilder.append(ServerConfig.sessionToken);
            requestUrl = urlBuilder.toString();
        } else {
            try {
                requestUrl = ServiceMACManager.getEncryptUrl(requestUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean getValueLcsRequest() {
        return lcsRequest;
    }

    @Override
    public boolean getValueSendBCookie() {
        return false;
    }
	
    public void initVersionRequest(Handler uiHandler, int requestKey, int requestType, int mapLayerType) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.requestType = requestType;
        
        if (requestType == 1) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://");
            if (ServerConfig.sessionToken != null) {
                urlBuilder.append(ServerConfig.openApiHost);
                urlBuilder.append("/map/visMapInfo.xml?request=getVersion&apiVersion=2.0&device=android");
                urlBuilder.append("&uri=");
                urlBuilder.append(ServerConfig.getApiKey());
                urlBuilder.append("&target=map&type=ANDROID");
            } else {
                urlBuilder.append(ServerConfig.serverHost);
                urlBuilder.append("/__extservice__/map/visMapInfo.xml?request=getVersion&apiVersion=2.0&device=android");
            }
            urlBuilder.append("&output=xml");
            urlBuilder.append("&caller=");
            urlBuilder.append(ServerConfig.serverName);
            
            requestUrl = urlBuilder.toString();
            
            signRequestUrl();
        }
    }

    public void initCoordToAddrRequest(Handler uiHandler, int requestKey, int requestType, double longitude, double latitude) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.requestType = requestType;
        
        // Same pattern for type 2. The coordinates use Java's default double formatting, longitude
        // first, so 127.1 and 37.5 give "coord=127.1,37.5".
        if (requestType == 2) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://");
            if (ServerConfig.sessionToken != null) {
                urlBuilder.append(ServerConfig.openApiHost);
                urlBuilder.append("/map/searchCoordToAddr.xml?coord=");
                urlBuilder.append(longitude);
                urlBuilder.append(",");
                urlBuilder.append(latitude);
                urlBuilder.append("&uri=");
                urlBuilder.append(ServerConfig.getApiKey());
                urlBuilder.append("&target=map&type=ANDROID");
            } else {
                urlBuilder.append(ServerConfig.serverHost);
                urlBuilder.append("/__extservice__/map/searchCoordToAddr.xml?coord=");
                urlBuilder.append(longitude);
                urlBuilder.append(",");
                urlBuilder.append(latitude);        
            }
            urlBuilder.append("&output=xml");
            urlBuilder.append("&caller=");
            urlBuilder.append(ServerConfig.serverName);
            
            requestUrl = urlBuilder.toString();
            
            signRequestUrl();
        }
    }
    
    /**
     * requestParam keeps the first request so the processor can reach it, and type 8 reuses its
     * URL unchanged. The handler and key are not set here and keep their earlier values.
     */
    public void initChainedRequest(int chainedRequestType, IDataObject firstRequest) {
        this.requestType = chainedRequestType;
        this.requestParam = firstRequest;
        
        if (chainedRequestType == 8) {
            requestUrl = firstRequest.getRequestUrl();
        }
    }
    
    public void initBaseRequest(Handler uiHandler, int requestKey, int requestType) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.requestType = requestType;
    }
    
    public void initPriorityRequest(Handler uiHandler, int requestKey, int requestType, int mapMode) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.requestType = requestType;
        // Integer.MAX_VALUE is the largest value getPriority can report. mapMode is boxed into
        // requestParam for the processor to read.
        this.priority = Integer.MAX_VALUE;
        this.requestParam = Integer.valueOf(mapMode);
    }
	
	/**
	 * Returns null for any code not listed, so callers must check the result. Codes 1, 2 and 8
	 * match the types for which the init methods build URLs.
	 */
	public static MapDataRequest create(int type) {
		MapDataRequest dataRequest = null;
		switch (type) {
		case 0:
			dataRequest = new PlainRequest();
			break;
		case 1:
			dataRequest = new VersionDataRequest();
			break;
		case 2:
			dataRequest = new PlacemarkRequest();
			break;
		case 8:
			dataRequest = new ChainedDataRequest();
			break;
		case 12:
			dataRequest = new UserMapRequest();
			break;
		case 54:
			dataRequest = new ClearTileCacheRequest();
			break;
		case 101:
			dataRequest = new CancelRequest();
			break;
		default:
			break;
		}
		return dataRequest;
	}
	
	@Override
	public void callbackFunc(Object resultData, int errorCode, int errorType) {
		
	}
	
	@Override
	public long getCacheControl() {
		return cacheControl;
	}

	@Override
	public void setCacheControl(long cacheControl) {
		this.cacheControl = cacheControl;
	}

    @Override
	public boolean isSPLogRequest() {
        return false;
    }

    @Override
    public String getCookie() {
        return null;
    }

}
