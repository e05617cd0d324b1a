/*
 * Fetches an image with an HTTP GET and decodes the response body into a Bitmap. The result is
 * null on a non-200 status, on an IOException while executing or reading, or when BitmapFactory
 * cannot decode the data.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nhn.android.maps.opt.HttpClientHelper;
import com.nhn.android.maps.opt.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class BitmapDownloader {

	/**
	 * Runs synchronously on the calling thread, because the response is read before returning.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;

		HttpGet getRequest = new HttpGet(url);
		HttpResponse response = null;
		HttpEntity entity = null;

		try {
			response = HttpClientHelper.execute(getRequest);
			entity = response.getEntity();
			// Only a 200 response is decoded; any other status falls through and returns null.
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				InputStream in = null;
				Closeable closeable = null;
				try {
					in = entity.getContent();

					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					Log.e("ImageUtilities", "Could not load image from " + url, e);
				} finally {
					// The stream is closed even when decoding throws.
					IoUtils.closeQuietly(in);
					IoUtils.closeQuietly(closeable);
				}
			}
		} catch (IOException e) {
			Log.e("ImageUtilities", "Could not load image from " + url, e);
		} finally {
			// The entity is consumed on every path where it was obtained, including after a decode
			// failure and a status other than 200.
			try {
				if (entity != null)
					entity.consumeContent();
			} catch (IOException ioe) {
				Log.e("ImageUtilities", "Could not load image from " + url, ioe);
			}
		}

		return bitmap;
	}

}
