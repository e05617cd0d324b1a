package com.nhn.mgc.cpa.common.util;

import android.net.Uri;
import android.text.TextUtils;

import com.nhn.mgc.cpa.common.config.CPAConfig;

/**
 * CPA Web에서 App으로 Call을 보낼 때 필요한 Utility
 */
public class CPAWebToAppUtils {
	
	private static final String WEB_TO_APP_SCHEME = "mgcweb2app";

	/**
	 * url의 scheme이 CPA web-to-app custom scheme인지 체크.
	 */
	public static boolean isWebToAppUrlScheme(String url) {
		Uri uri = Uri.parse(url);
		// A URL with no scheme gives false, and the comparison is case-sensitive.
		return TextUtils.equals(WEB_TO_APP_SCHEME, uri.getScheme());
	}
	

    public static String getUrl(String uri){
        
        String webHost = CPAConfig.getInstance().getWebHost();
        
        // uri needs its own leading "/", because nothing is inserted between the two parts.
        return webHost+uri;
    }

}
