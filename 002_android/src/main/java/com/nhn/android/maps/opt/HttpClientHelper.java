/*
 * Sends an Apache HttpClient request after setting the shared identification headers.
 */
package com.nhn.android.maps.opt;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHelper {

	/**
	 * Runs the request on a new client, with the User-Agent and Referer that ServerConfig holds
	 * (the values the other senders use), when they are set.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		// setHeader replaces any header with the same name, so a User-Agent or Referer the caller
		// set is overwritten when ServerConfig has one.
		if (ServerConfig.getUserAgent() != null) {
			request.setHeader("User-Agent", ServerConfig.getUserAgent());
		}
		if (ServerConfig.getServiceName() != null) {
			request.setHeader("Referer", ServerConfig.getServiceName());
		}
		// A fresh DefaultHttpClient on every call, so no connections or cookies carry over between
		// requests.
		return new DefaultHttpClient().execute(request);
	}
}
