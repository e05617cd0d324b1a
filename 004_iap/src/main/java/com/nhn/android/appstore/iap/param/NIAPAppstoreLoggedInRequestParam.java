/*
 * Builds the parameters for a login-state check from the IAP key and the app code, passing an
 * empty required-key array to the base class.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPAppstoreLoggedInRequestParam extends NIAPRequestParam {
	private static String[] NEED_API_KEYS = {};
	
	public NIAPAppstoreLoggedInRequestParam(String iapKey, String appCode) {
		super(NIAPRequestType.REQUEST_IS_LOGGEDIN, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
		put("appCode", appCode);
	}
}
