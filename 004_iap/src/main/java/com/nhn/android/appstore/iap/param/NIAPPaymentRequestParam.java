/*
 * Payment request that becomes valid once productCode, extra and paymentPrice are set. The
 * constructor already fills in the key and app code.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPPaymentRequestParam extends NIAPRequestParam {
	private static String[] NEED_API_KEYS = { "productCode", "extra", "paymentPrice" };
	
	public NIAPPaymentRequestParam(String iapKey, String appCode) {
		super(NIAPRequestType.REQUEST_PAYMENT, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
		put("appCode", appCode);
	}
}
