/*
 * Two constructors: a raw code and message, or values copied from a VersionResult's errInfo.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.nmapmodel.VersionResult;

/**
 * Error posted to the UI handler in place of a result: a network or server code and its message.
 */
public class ResponseMessage {
	public int errorCode;
	public String errorMessage;

	public ResponseMessage(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public ResponseMessage(VersionResult result) {
		// errInfo must be set, or this throws NullPointerException. VersionDataRequest calls it
		// only after its errInfo check.
		this(result.errInfo.code, result.errInfo.message);
	}
}
