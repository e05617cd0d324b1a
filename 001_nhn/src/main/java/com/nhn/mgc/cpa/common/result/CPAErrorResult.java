/*
 * Immutable code and message pair, built only through newInstance because the constructor is
 * private.
 */
package com.nhn.mgc.cpa.common.result;

/**
 * An error code with the message shown to the user.
 */
public class CPAErrorResult {
	private final String code;
	private final String message;

	private CPAErrorResult(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Returns a new object on every call and checks nothing, so a null code or message is passed
	 * through as given.
	 */
	public static CPAErrorResult newInstance(String code, String message) {
		return new CPAErrorResult(code, message);
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
