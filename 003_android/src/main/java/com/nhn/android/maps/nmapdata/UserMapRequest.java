package com.nhn.android.maps.nmapdata;

/**
 * Type 12 (twin of opt.UserMapRequest): answered locally by TileDataProcessor with
 * callbackFunc(null, 0, 0). It has no reply to handle.
 */
class UserMapRequest extends MapDataRequest {
}
