package com.nhn.android.maps.opt;

import android.os.Message;

import java.io.InputStream;

/**
 * Type 2: reverse geocoding. Posts an NMapPlacemark, or a ResponseMessage on failure, to uiHandler
 * with requestKey as Message.what.
 */
class RequestForType2 extends MapDataRequest {

	@Override
	public void callbackFunc(Object contentData, int size, int responseCode) {
		Object result = null;
		if ((contentData != null) && (responseCode == 1030)) {
			InputStream in = (InputStream) contentData;
			try {
				result = new DomResponseParser(in, 2).parse2();
				in.close();
			} catch (Exception e) {
			}
			if (result == null) {
				result = new ResponseMessage(1125, null);
			}
		} else {
			result = new ResponseMessage(responseCode, null);
		}
		Message message = Message.obtain(uiHandler, requestKey, result);
		uiHandler.sendMessage(message);
	}
}
