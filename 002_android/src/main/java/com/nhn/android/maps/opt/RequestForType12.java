package com.nhn.android.maps.opt;

/**
 * Type 12 (user map): answered locally by TileDataProcessor2, which calls callbackFunc(null, 0, 0).
 * It has no reply to handle.
 */
class RequestForType12 extends MapDataRequest {
}
