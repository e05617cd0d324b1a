/*
 * Fetches an image with an HTTP GET and decodes it into a Bitmap. It returns null when the status
 * is not 200, when an IOException occurs, or when the data cannot be decoded. I/O errors are
 * logged instead of thrown, and the response entity is always consumed before returning.
 */
package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloader {

	public static Bitmap loadBitmap(String imageUrl) {
		Bitmap result = null;
		final HttpGet getRequest = new HttpGet(imageUrl);
		HttpEntity entity = null;

		try {
			HttpResponse response = HttpClientHelper.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			entity = response.getEntity();
			if (statusCode == 200) {
				InputStream inputStream = null;
				Closeable closeable = null;
				try {
					inputStream = entity.getContent();

					// decodeStream returns null for data it cannot decode, so result stays null in
					// that case.
					result = BitmapFactory.decodeStream(inputStream);
				} catch (IOException ioe) {
					Log.e("ImageUtilities", "Could not load image from " + imageUrl, ioe);
				} finally {
					// The content stream is closed here, and the outer finally consumes the entity
					// only after that.
					IoUtils.closeQuietly(inputStream);
					IoUtils.closeQuietly(closeable);
				}
			}
		} catch (IOException e) {
			Log.e("ImageUtilities", "Could not load image from " + imageUrl, e);
		} finally {
			// Runs in finally so the entity is consumed even when decoding fails or throws, and
			// after a status other than 200. A failure here is only logged.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e("ImageUtilities", "Could not load image from " + imageUrl, e);
				}
			}
		}

		return result;
	}

}
