/*
 * Mutable code and message pair. The no-argument constructor leaves code at 0 and message null.
 */
package com.nhn.android.maps.nmapmodel;

/**
 * An error reported to the map's listeners: a code and its message.
 */
public class NMapError {
	public int code;
	public String message;

	public NMapError() {
	}

	public NMapError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
