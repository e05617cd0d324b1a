/*
 * Turns the reverse-geocoding reply stream into a message for the UI handler.
 */
package com.nhn.android.maps.opt;

import android.os.Message;

import com.nhn.android.data.DataConstant;

import java.io.InputStream;

/**
 * Type 2: reverse geocoding. Posts an NMapPlacemark, or a ResponseMessage on failure, to uiHandler
 * with requestKey as Message.what.
 */
class PlacemarkRequest extends MapDataRequest {

	@Override
	public void callbackFunc(Object contentData, int size, int responseCode) {
		Object result = null;
		// Only a success code with a stream gets parsed. Any other code is posted unchanged as the
		// error code.
		if ((contentData != null) && (responseCode == DataConstant.kRecvReturnSuccess)) {
			InputStream in = (InputStream) contentData;
			try {
				result = new DomResponseParser(in, 2).parse();
				// result is set before close runs, so a close failure keeps the parsed placemark.
				// Only a failed parse leaves null and becomes kParsingFail.
				in.close();
			} catch (Exception e) {
			}
			if (result == null) {
				result = new ResponseMessage(DataConstant.kParsingFail, null);
			}
		} else {
			result = new ResponseMessage(responseCode, null);
		}
		// requestKey as what lets the handler match this reply to its request.
		Message message = Message.obtain(uiHandler, requestKey, result);
		uiHandler.sendMessage(message);
	}
}
