/*
 * Decodes Base64 text with the platform decoder. The decoder's unchecked error for malformed input
 * becomes a checked one, so callers must handle bad input.
 */
package com.nhn.android.appstore.iap.util;

/**
 * Base64 decoding for keys and signatures, with a checked error for bad input.
 */
public class Base64 {

	public static byte[] decode(String text) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("bad Base64 input", e);
		}
	}
}
