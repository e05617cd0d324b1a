/*
 * Holds three address parts and a coordinate; toString joins the parts that are neither null nor
 * blank with single spaces.
 */
package com.nhn.android.maps.nmapmodel;

import android.text.TextUtils;

import com.nhn.android.maps.opt.BaseModel;

public class NMapPlacemark extends BaseModel {

	/**
	 * 도
	 */
	public String doName;

	/**
	 * 시/군/구
	 */
	public String siName;

	/**
	 * 동읍면
	 */
	public String dongName;

	/**
	 * 경도
	 */
	public double longitude;

	/**
	 * 위도
	 */
	public double latitude;

	public String toString() {
		StringBuilder address = new StringBuilder();
		// The blank check uses the trimmed value but appends the untrimmed one, so doName " A"
		// with siName "B" gives " A B".
		if (null != doName && !TextUtils.isEmpty(doName.trim())) {
			address.append(doName);
		}
		if (null != siName && !TextUtils.isEmpty(siName.trim())) {
			if (address.length() > 0) {
				address.append(" ");
			}
			address.append(siName);
		}
		if (null != dongName && !TextUtils.isEmpty(dongName.trim())) {
			if (address.length() > 0) {
				address.append(" ");
			}
			address.append(dongName);
		}
		return address.toString();
	}

}
