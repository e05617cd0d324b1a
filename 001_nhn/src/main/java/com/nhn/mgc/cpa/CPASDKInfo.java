/*
 * Builds and caches the sdkInfo header value, which names the store, app code and SDK type, and
 * attaches it to outgoing HTTP requests and WebView header maps. initailize should run before the
 * first getSDKInfoHeader call. The built string is cached in a static field and is not rebuilt
 * when initailize later changes the code or type.
 */
package com.nhn.mgc.cpa;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.methods.HttpRequestBase;

public class CPASDKInfo {
    public static final String SDK_INFO_HEADER_KEY = "sdkInfo";
    private static final String TAG = "SDKInfo";

    private static String sdkInfoHeader            = null;
    private static String inAppCode                = "";
    private static String inAppSdkType             = "";
    private static final String INAPP_STORETYPE    = "NAVER";
    private static final String SDK_VERSION        = "1.0";

    public static void initailize(String appCode, String sdkType) {
        inAppCode = appCode;
        inAppSdkType = sdkType;
    }

    /**
     * If makeSDKInfoHeader fails it returns "", which leaves the cache empty, so the next call
     * tries again.
     */
    public static String getSDKInfoHeader() {
        if (TextUtils.isEmpty(sdkInfoHeader)) {
            sdkInfoHeader = makeSDKInfoHeader();
        }
        return sdkInfoHeader;
    }

    /**
     * Each entry becomes key="value" with no separator between entries, in HashMap iteration
     * order. With appCode "A" and sdkType "B" the result is store="NAVER", appCode="A" and
     * sdkType="B" joined in some order.
     */
    public static String makeSDKInfoHeader() {
        try {
            Map<String, String> sdkInfo = new HashMap<String, String>();
            sdkInfo.put("store", INAPP_STORETYPE);
            sdkInfo.put("appCode", inAppCode);
            sdkInfo.put("sdkType", inAppSdkType);

            StringBuilder sdkInfoStringBuilder = new StringBuilder();
            Iterator<Entry<String, String>> iter = sdkInfo.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, String> entry = iter.next();
                sdkInfoStringBuilder.append(new StringBuilder(entry.getKey()).append("=\"").append(entry.getValue()).append("\"").toString());
            }

            return sdkInfoStringBuilder.toString();
        }
        catch (Exception e) {
            Log.e(TAG, "make sdk info error. set empty string.", e);
            return "";
        }
    }

    public static void insertSDKInfoHeader(HttpRequestBase httpRequest) {
        httpRequest.addHeader(SDK_INFO_HEADER_KEY, getSDKInfoHeader());
    }

    /**
     * Returns a new map with the single sdkInfo entry, in the form WebView.loadUrl(url, headers)
     * accepts.
     */
    public static Map<String, String> getWebViewHeaderMap(String url) {
        Map<String, String> webViewHeaderMap = new HashMap<String, String>();
        webViewHeaderMap.put(SDK_INFO_HEADER_KEY, getSDKInfoHeader());
        return webViewHeaderMap;
    }

}
