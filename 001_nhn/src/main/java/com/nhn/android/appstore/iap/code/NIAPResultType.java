/*
 * Lists the payment result kinds, each with a short code and a Korean description. A static
 * code-to-constant map is filled at class load so getObjFromCode can resolve incoming result
 * codes.
 */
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
	GET_LICENSES_RESULT("RES008", "상품 라이센스 정보"),
	APPSTORE_LOGGEDIN_RESULT("RES011", "앱스토어 네이버 로그인 여부"),
	ERROR_RESULT("RES009", "오류"),
	USE_ONLY_CALLBACK("RES777", "callback처리"), 
	UNKNOWN_RESULT("RES999", "알 수 없는 결과"),
	/**
	 * The order in which constants are declared does not matter to the lookup (RES011 comes before
	 * RES009); if two constants shared a code, the later one would replace the earlier in the map.
	 */
	;
	
	String code;
	String desc;
	
	private static final Map<String, NIAPResultType> NIAP_RESULT_TYPE = new HashMap<String, NIAPResultType>();
	
	static{
		for(NIAPResultType type : values()){
			NIAP_RESULT_TYPE.put(type.getCode(), type);
		}
	}
	
	private NIAPResultType(String code, String desc){
		this.code = code;
		this.desc = desc;
	}
	
	public String getCode(){
		return this.code;
	}
	
	public String getDesc(){
		return this.desc;
	}
	
	/**
	 * Gives null, not UNKNOWN_RESULT, for unlisted codes such as "RES010".
	 */
	public static NIAPResultType getObjFromCode(String code){
		return NIAP_RESULT_TYPE.get(code);
	}
	
}
