/*
 * Checked exception that carries the underlying cause when Base64 text cannot be decoded.
 */
package com.nhn.android.appstore.iap.util;

/**
 * Thrown by {@link Base64#decode(String)} for text that is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
