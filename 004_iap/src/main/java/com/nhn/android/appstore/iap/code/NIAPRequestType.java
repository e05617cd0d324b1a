package com.nhn.android.appstore.iap.code;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns null, not REQUEST_UNKNOWN, for an unmatched or null code.
 */
public enum NIAPRequestType {
	REQUEST_PAYMENT_SEQ("REQ001", "결제 일련번호 발급 요청"),
	REQUEST_PRODUCT_INFOS("REQ002", "아이템 정보 조회"),
	REQUEST_PRODUCT_DETAIL("REQ003", "상품 상세 조회"),
	REQUEST_PAYMENT ("REQ004", "결제 요청"),
	REQUEST_RECEIPT("REQ005", "결제 내역 확인"),
	REQUEST_UNKNOWN("REQ999", "알 수 없는 요청");
	
	String code;
	String desc;
	
	NIAPRequestType(String code, String desc) {
		this.code = code; 
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}
	
	public String getDesc() {
		return desc;
	}
	
	/**
	 * Filled once from values(); a repeated code would overwrite the earlier constant.
	 */
	private static final Map<String, NIAPRequestType> NIAP_REQUEST_TYPE = new HashMap<String, NIAPRequestType>();
	static {
		for(NIAPRequestType requestType:values()) {
			NIAP_REQUEST_TYPE.put(requestType.getCode(), requestType);
		}
	}
	public static NIAPRequestType getObjFromCode(String code) {
		return NIAP_REQUEST_TYPE.get(code);
	}
	
}
