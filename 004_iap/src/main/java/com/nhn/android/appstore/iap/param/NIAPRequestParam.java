/*
 * Base for request parameters, where subclasses fix the request type and the required keys.
 * Callers fill in values with chained put calls. isNotValidParams reports whether any required key
 * is missing, and getBundle exposes the collected values.
 */
package com.nhn.android.appstore.iap.param;

import android.os.Bundle;

import com.nhn.android.appstore.iap.code.NIAPRequestType;

import java.util.ArrayList;

public abstract class NIAPRequestParam {
	protected Bundle paramsBundle = new Bundle();
	private String[] needApiKeys;
	
	NIAPRequestParam(NIAPRequestType requestType, String[] needApiKeys) {
		paramsBundle.putString("REQUEST_CODE", requestType.getCode());
		this.needApiKeys = needApiKeys;
	}
	
	public NIAPRequestParam put(String key, String value) {
		paramsBundle.putString(key, value);
		return this;
	}
	
	public NIAPRequestParam put(String key, Integer value) {
		// The value is unboxed, so a null Integer throws NullPointerException here.
		paramsBundle.putInt(key, value);
		return this;
	}
	
	public NIAPRequestParam put(String key, ArrayList<String> value) {
		paramsBundle.putStringArrayList(key, value);
		return this;
	}
	
	public boolean isNotValidParams() {
		for(String key:needApiKeys) {
			// containsKey alone is not enough, because putString with null stores the key with a
			// null value, and that still counts as missing.
			if(!paramsBundle.containsKey(key) || paramsBundle.get(key) == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the live Bundle, so later changes the caller makes to it affect this request.
	 */
	public Bundle getBundle() {
		return paramsBundle;
	}
}
