/*
 * Each constant pairs a fixed error code with a Korean description. CPASDKException copies both
 * into a CPAErrorResult, so these strings are what the listener receives.
 */
package com.nhn.mgc.cpa;

/**
 * Errors raised by the CPA SDK itself, before or outside the reward page.
 */
public enum CPASDKErrorType {
	INVALID_PARAMETERS("SDK001", "파라미터 정보가 유효하지 않습니다."),
	SDK_PROCESSING_ERROR("SDK999", "처리 중 오류가 발생하였습니다.");

	private final String code;
	private final String desc;

	CPASDKErrorType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}
