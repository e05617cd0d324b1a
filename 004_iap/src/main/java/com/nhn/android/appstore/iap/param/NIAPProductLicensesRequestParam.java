/*
 * Builds the request for an app's product licences. It fixes the request type and the single
 * required API key, then stores the store key and the app code under their names.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPProductLicensesRequestParam extends NIAPRequestParam {
	/**
	 * An empty productCodes list asks for every licence; "filter" is optional.
	 */
	private static String[] NEED_API_KEYS = { "productCodes" };
	
	public NIAPProductLicensesRequestParam(String iapKey, String appCode) {
		super(NIAPRequestType.REQUEST_GET_LICENSES, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
		put("appCode", appCode);
	}
}
