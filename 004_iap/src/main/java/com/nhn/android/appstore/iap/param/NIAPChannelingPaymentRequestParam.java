/*
 * Payment request for the channeling flow. It uses the same request type as the ordinary payment,
 * but memberNo must also be set before isNotValidParams passes.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPChannelingPaymentRequestParam extends NIAPRequestParam {
	private static String[] NEED_API_KEYS = { "productCode", "extra", "paymentPrice", "memberNo" };
	
	public NIAPChannelingPaymentRequestParam(String iapKey, String appCode) {
		super(NIAPRequestType.REQUEST_PAYMENT, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
		put("appCode", appCode);
	}
}
