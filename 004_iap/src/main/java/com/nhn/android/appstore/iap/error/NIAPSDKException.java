/*
 * Checked exception that carries an NIAPSDKErrorType and can wrap an underlying cause.
 */
package com.nhn.android.appstore.iap.error;

public class NIAPSDKException extends Exception {
	private static final long serialVersionUID = -4854572985384921269L;
	private NIAPSDKErrorType errorType;
	
	public NIAPSDKException(NIAPSDKErrorType errorType) {
		this.errorType = errorType;
	}
	
	public NIAPSDKException(Throwable throwable, NIAPSDKErrorType errorType) {
		super(throwable);
		this.errorType = errorType;
	}
	
	public NIAPSDKErrorType getErrorType() {
		// Both constructors accept a null type, so this falls back to UNKNOWN and callers never
		// get null.
		if(errorType == null) {
			return NIAPSDKErrorType.UNKNOWN;
		}
		return errorType;
	}
}
