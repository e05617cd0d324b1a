package com.nhn.android.appstore.iap.result;

import android.os.Bundle;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.error.NIAPSDKErrorType;
import com.nhn.android.appstore.iap.error.NIAPSDKException;

public class NIAPResult {
	private NIAPRequestType requestType;
	private NIAPResultType resultType;
	private String result;
	private String extraValue;
	
	/**
	 * Reads a response Bundle. Only the request type is validated, so a missing or unknown result
	 * code is not rejected here.
	 */
	public NIAPResult(Bundle bundle) throws NIAPSDKException {
		requestType = NIAPRequestType.getObjFromCode(bundle.getString("REQUEST_CODE"));
		resultType = NIAPResultType.getObjFromCode(bundle.getString("RESULT_CODE"));

		if (requestType == null) {
			throw new NIAPSDKException(NIAPSDKErrorType.NOT_VALID_RESPONSE);
		}
		
		// Absent RESULT_VALUE or EXTRA_VALUE keys leave these fields null.
		result = bundle.getString("RESULT_VALUE");
		extraValue = bundle.getString("EXTRA_VALUE");
	}
	
	/**
	 * Locally built error results carry no extra value, so getExtraValue returns null for them.
	 */
	public static NIAPResult error(NIAPRequestType requestType, String value) {
		return new NIAPResult(requestType, NIAPResultType.ERROR_RESULT, value);
	}

	private NIAPResult(NIAPRequestType requestType, NIAPResultType resultType, String result) {
		this.requestType = requestType;
		this.resultType = resultType;
		this.result = result;
	}
	
	public NIAPRequestType getRequestType() {
		return requestType;
	}

	public String getResult() {
		return result;
	}
	
	public NIAPResultType getResultType() {
		return resultType;
	}

	
	public String getExtraValue() {
		return extraValue;
	}

}
