package com.nhn.android.appstore.iap.code;

import java.util.HashMap;
import java.util.Map;

public enum NIAPResultType {
	PAYMENT_SEQ_RESULT("RES001", "결제 일련번호"),
	PRODUCT_INFOS_RESULT("RES002", "아이템 정보"),
	PRODUCT_DETAIL_RESULT("RES003", "상품 상세"),
	PAYMENT_SUCCESS_RESULT("RES004", "결제 결과"),
	PAYMENT_CANCEL_RESULT("RES005", "결제 취소"),
	RECEIPT_RESULT("RES006", "결제 내역"),
	PAYMENT_INTENT_RESULT("RES007", "결제창 정보"),
	ERROR_RESULT("RES009", "오류"),
	UNKNOWN_RESULT("RES999", "알 수 없는 결과");
	
	String code;
	String desc;
	
	NIAPResultType(String code, String desc) {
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
	 * Filled once from values(); codes must stay unique or a later constant replaces an earlier
	 * one.
	 */
	private static final Map<String, NIAPResultType> NIAP_RESULT_TYPE = new HashMap<String, NIAPResultType>();
	static {
		for(NIAPResultType resultType:values()) {
			NIAP_RESULT_TYPE.put(resultType.getCode(), resultType);
		}
	}
	/**
	 * Returns null rather than UNKNOWN_RESULT when no code matches, including a null code.
	 */
	public static NIAPResultType getObjFromCode(String code) {
		return NIAP_RESULT_TYPE.get(code);
	}
	
}
