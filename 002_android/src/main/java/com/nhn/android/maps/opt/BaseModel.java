/*
 * errInfo starts null, and null means no error was recorded.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.nmapmodel.NMapError;

/**
 * Base of the parsed server results; errInfo is set when the reply carried an error.
 */
public class BaseModel {
	public NMapError errInfo;
}
