/*
 * Receipt request keyed by paymentSeq. Unlike the other requests, it carries only IAP_KEY and no
 * appCode.
 */
package com.nhn.android.appstore.iap.param;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

public class NIAPReceiptRequestParam extends NIAPRequestParam {
	private static String[] NEED_API_KEYS = { "paymentSeq" };
	
	public NIAPReceiptRequestParam(String iapKey) {
		super(NIAPRequestType.REQUEST_RECEIPT, NEED_API_KEYS);
		put("IAP_KEY", iapKey);
	}
}
