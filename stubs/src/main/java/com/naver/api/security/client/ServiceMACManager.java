/*
 * Stand-in for the maker's URL-signing library, which is not available here. It signs a request
 * URL with its own scheme: the current time in milliseconds is appended as the query parameter
 * "sigts", and an HMAC-SHA256 over the URL including that parameter is appended, in lower-case
 * hex, as "sig". A server checks a request by cutting "&sig=..." off the end and computing the
 * same HMAC.
 *
 * The key is read from the system property servicemac.key, else from the environment variable
 * SERVICEMAC_KEY; with neither set, signing fails with an Exception that says so.
 */
package com.naver.api.security.client;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ServiceMACManager {

	private static final String KEY_PROPERTY = "servicemac.key";
	private static final String KEY_ENVIRONMENT = "SERVICEMAC_KEY";

	private static final String ALGORITHM = "HmacSHA256";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private ServiceMACManager() {
	}

	public static String getEncryptUrl(String url) throws Exception {
		String key = System.getProperty(KEY_PROPERTY);
		if (key == null || key.length() == 0) {
			key = System.getenv(KEY_ENVIRONMENT);
		}
		if (key == null || key.length() == 0) {
			throw new Exception("No URL-signing key: set the system property " + KEY_PROPERTY
					+ " or the environment variable " + KEY_ENVIRONMENT);
		}

		StringBuilder signed = new StringBuilder(url);
		signed.append(url.indexOf('?') < 0 ? '?' : '&');
		signed.append("sigts=").append(System.currentTimeMillis());

		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(key.getBytes(UTF8), ALGORITHM));
		byte[] digest = mac.doFinal(signed.toString().getBytes(UTF8));

		signed.append("&sig=");
		for (byte b : digest) {
			signed.append(Character.forDigit((b >> 4) & 0xf, 16));
			signed.append(Character.forDigit(b & 0xf, 16));
		}
		return signed.toString();
	}
}
