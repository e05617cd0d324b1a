/*
 * Product-detail request in which only productCode must be added by the caller, because IAP_KEY
 * and appCode are put at construction.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPProductDetailRequestParam extends NIAPRequestParam {
	private static String[] NEED_API_KEYS = { "productCode" };

	public NIAPProductDetailRequestParam(String iapKey, String appCode) {
		super(NIAPRequestType.REQUEST_PRODUCT_DETAIL, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
		put("appCode", appCode);
	}
}
