/*
 * Type 1 reply handler. It parses the version reply and posts either a TileUrlInfo or a
 * ResponseMessage to uiHandler, with requestKey as what. There are four outcomes: a transport
 * error code, an unreadable reply, an error reply, or the tile URLs.
 */
package com.nhn.android.maps.opt;

import android.os.Message;

import java.io.InputStream;

import com.nhn.android.maps.nmapdata.VersionData;
import com.nhn.android.maps.nmapmodel.VersionResult;

class VersionDataRequest extends MapDataRequest {
	public VersionDataRequest() {
	}

	@Override
	public void callbackFunc(Object contentData, int mapViewId,
			int responseCode) {
		ResponseMessage msg;
		// Only code 1030 with a stream is parsed. Any other code is posted as the error code, and
		// a null stream with 1030 is posted as 1030 itself.
		if ((contentData != null) && (responseCode == 1030)) {
			InputStream in = (InputStream) contentData;
			VersionResult value = null;
			try {
				// The result is cast to VersionResult, so an unexpected type throws, is swallowed,
				// and ends in the 1125 branch. A failure in close after a good parse keeps the
				// value.
				XmlSaxParser parser = new XmlSaxParser(in, 1);
				value = (VersionResult) parser.parse();
				in.close();
			} catch (Exception e) {

			}
			if (value != null) {
				// The server answered with an error, so its code and message reach the UI in place
				// of URLs.
				if (value.errInfo != null) {
					msg = new ResponseMessage(value);
					android.os.Message message = android.os.Message.obtain(
							uiHandler, requestKey, msg);
					uiHandler.sendMessage(message);
				} else {
					TileUrlInfo data = toOverlayData(value);
					android.os.Message message = android.os.Message.obtain(
							uiHandler, requestKey, data);
					uiHandler.sendMessage(message);
				}
			} else {
				// Code 1125 is posted whenever no VersionResult was obtained.
				msg = new ResponseMessage(1125, null);
				android.os.Message message = android.os.Message.obtain(
						uiHandler, requestKey, msg);
				uiHandler.sendMessage(message);
			}
		} else {
			msg = new ResponseMessage(responseCode, null);
			android.os.Message message = android.os.Message.obtain(uiHandler,
					requestKey, msg);
			uiHandler.sendMessage(message);
		}
	}

	private TileUrlInfo toOverlayData(VersionResult result) {
		TileUrlInfo overlayUrlInfo = new TileUrlInfo();

		VersionData ret = result.versionData;
		// When resolveUrls returns false, the TileUrlInfo is still posted but every URL field is
		// null.
		if (ret.resolveUrls()) {
			overlayUrlInfo.urls.vectorHbUrls = TileUrlInfo.convertUrls(ret.blVcHbUrls);
			overlayUrlInfo.urls.overlayStHbUrls = TileUrlInfo.convertUrls(ret.olStHbUrls);
			overlayUrlInfo.urls.baseStBgUrls = TileUrlInfo.convertUrls(ret.blStBgUrls);
			overlayUrlInfo.urls.rtsUrls = TileUrlInfo.convertUrls(ret.rtsUrls);
			overlayUrlInfo.urls.overlayBcHbUrls = TileUrlInfo.convertUrls(ret.olBcHbUrls);
			overlayUrlInfo.urls.overlayPnRdUrls = TileUrlInfo.convertUrls(ret.olPnRdUrls);
			overlayUrlInfo.urls.path256Urls = TileUrlInfo.convertUrls(ret.path256Urls);
			overlayUrlInfo.urls.path512Urls = TileUrlInfo.convertUrls(ret.path512Urls);
			// Must come after the copies above, because it reads the fields they set.
			overlayUrlInfo.urls.assignVersionUrls();
		}

		return overlayUrlInfo;
	}
}
