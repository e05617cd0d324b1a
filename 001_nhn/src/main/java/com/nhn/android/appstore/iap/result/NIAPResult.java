/*
 * Holds the outcome of one in-app payment request, built either from a result Bundle or through
 * the error factory. The Bundle constructor turns the REQUEST_CODE and RESULT_CODE strings into
 * enum values and copies RESULT_VALUE and EXTRA_VALUE as they are. getValueFromJsonResult then
 * reads single keys out of the result text when that text holds JSON.
 */
package com.nhn.android.appstore.iap.result;

import android.os.Bundle;
import android.text.TextUtils;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.error.NIAPSDKErrorType;
import com.nhn.android.appstore.iap.error.NIAPSDKException;
import com.nhn.android.appstore.iap.util.SimpleJsonParser;

import org.json.JSONObject;

public class NIAPResult {

    private NIAPRequestType requestType;
    private String          result;
    private NIAPResultType  resultType;
    private String          extraValue;

    public NIAPResult(Bundle resultBundle) throws NIAPSDKException {
        this.requestType = NIAPRequestType.getObjFromCode(resultBundle.getString("REQUEST_CODE"));
        this.resultType = NIAPResultType.getObjFromCode(resultBundle.getString("RESULT_CODE"));
        // Only the request type is checked; a result type that comes back null is stored as is.
        if (requestType == null) {
            throw new NIAPSDKException(NIAPSDKErrorType.NOT_VALID_RESPONSE);
        }
        this.result = resultBundle.getString("RESULT_VALUE");
        this.extraValue = resultBundle.getString("EXTRA_VALUE");
    }

    public static NIAPResult error(NIAPRequestType requestType, String result) {
        return new NIAPResult(requestType, NIAPResultType.ERROR_RESULT, result);
    }

    /**
     * Only error() calls this constructor, and it leaves extraValue null.
     */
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

    public String getValueFromJsonResult(String key) {
        // A null or empty result yields "" without parsing. Otherwise malformed text or a missing
        // key also ends in "", because SimpleJsonParser logs the problem and falls back to an
        // empty object or string.
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        JSONObject jsonObj = SimpleJsonParser.readFromText(result);
        return SimpleJsonParser.getStringValue(jsonObj, key);
    }

}
