/*
 * versionData starts as an empty VersionData, not null. VersionDataRequest checks errInfo before
 * it reads it.
 */
package com.nhn.android.maps.nmapmodel;

import com.nhn.android.maps.nmapdata.VersionData;

/**
 * What the version handler reads from a version reply. errInfo is set when the reply was an error.
 */
public class VersionResult {
	public NMapError errInfo;
	public VersionData versionData = new VersionData();
}
