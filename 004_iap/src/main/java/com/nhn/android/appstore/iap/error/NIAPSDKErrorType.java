/*
 * Defines the SDK's error codes, each pairing a code string with a user-facing message. A static
 * map built from values() turns a received code back into its constant, and toJSONString renders
 * one constant as a small JSON object.
 */
package com.nhn.android.appstore.iap.error;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum NIAPSDKErrorType {
	NOT_READY("ERS001", "결제 준비가 되어있지 않습니다."),
	NOT_VALID_PARAM("ERS002", "파라미터 정보가 유효하지 않습니다."),	//requestParam의 key에 대한 값이 없음.
	NOT_VALID_RESPONSE("ERS003", "결과값이 유효하지 않습니다."),
	REMOTE("ERS008", "앱스토어 앱과 통신 중 오류가 발생하였습니다."),
	PROCESSING("ERS009", "다른 결제가 진행중입니다."),	//다른 결제가 진행중인 상태
	CHANNELING_AUTH("ERS010", "회원 정보 확인 중 오류가 발생하였습니다."),	//회원 정보 확인 오류
	CHANNELING_NOT_INITIALIZE("ERS011", "채널링 AuthManager를 초기화하지 않았습니다."),//채널링 초기화 필요
	UNKNOWN("ERS999", "알 수 없는 오류가 발생하였습니다.");
	
	String code;
	String desc;
	
	NIAPSDKErrorType(String code, String desc) {
		this.code = code; 
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}
	
	public String getDesc() {
		return desc;
	}
	
	private static final Map<String, NIAPSDKErrorType> NIAP_SDK_ERROR_TYPE = new HashMap<String, NIAPSDKErrorType>();
	static {
		for(NIAPSDKErrorType errorType:values()) {
			NIAP_SDK_ERROR_TYPE.put(errorType.getCode(), errorType);
		}
	}
	/**
	 * Returns null for any code not in the table, including a null code, since HashMap.get accepts
	 * a null key.
	 */
	public static NIAPSDKErrorType getObjFromCode(String code) {
		return NIAP_SDK_ERROR_TYPE.get(code);
	}
	
	public String toJSONString() {
		JSONObject errorDetail = new JSONObject();
		try {
			errorDetail.put("code", getCode());
			errorDetail.put("message", getDesc());
		} catch (JSONException e) {}
		return errorDetail.toString();
	}
}
