/*
 * Request for several products. productCodes can be supplied through the ArrayList put overload,
 * and validation only checks that a non-null value is present.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPProductInfosRequestParam extends NIAPRequestParam {
	private static String[] NEED_API_KEYS = { "productCodes" };
	
	public NIAPProductInfosRequestParam(String iapKey, String appCode) {
		super(NIAPRequestType.REQUEST_PRODUCT_INFOS, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
		put("appCode", appCode);
	}
}
