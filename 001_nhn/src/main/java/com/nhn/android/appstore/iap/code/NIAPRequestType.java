/*
 * Lists the payment request kinds, each with a short code and a Korean description. A static map
 * from code to constant is built once at class load, so getObjFromCode can look a constant up by
 * its code string.
 */
package com.nhn.android.appstore.iap.code;

import java.util.HashMap;
import java.util.Map;

public enum NIAPRequestType {
	REQUEST_PAYMENT_SEQ("REQ001", "결제 일련번호 발급 요청"),
	REQUEST_PRODUCT_INFOS("REQ002", "아이템 정보 조회"),
	REQUEST_PRODUCT_DETAIL("REQ003", "상품 상세 조회"),
	REQUEST_PAYMENT("REQ004", "결제 요청"),
	REQUEST_RECEIPT("REQ005", "결제 내역 확인"),
	REQUEST_GET_LICENSES("REQ007", "유저의 인앱 구입 상품 라이센스 확인"),
	REQUEST_IS_LOGGEDIN("REQ008", "유저의 앱스토어앱 로그인 여부 확인"),
	REQUEST_UNKNOWN("REQ999", "알 수 없는 요청");
	
	String code;
	String desc;
	
	private static final Map<String, NIAPRequestType> NIAP_REQUEST_TYPE = new HashMap<String, NIAPRequestType>();
	
	static{
		for(NIAPRequestType type : values()){
			NIAP_REQUEST_TYPE.put(type.getCode(), type);
		}
	}
	
	private NIAPRequestType(String code, String desc){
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
	 * Returns null, not REQUEST_UNKNOWN, for any code missing from the map; for example "REQ006"
	 * has no constant and gives null.
	 */
	public static NIAPRequestType getObjFromCode(String code){
		return NIAP_REQUEST_TYPE.get(code);
	}
}
