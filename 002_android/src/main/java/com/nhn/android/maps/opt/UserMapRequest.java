package com.nhn.android.maps.opt;

/**
 * Type 12 (user map): answered locally by LocalRequestProcessor, which calls callbackFunc(null, 0, 0).
 * It has no reply to handle.
 */
class UserMapRequest extends MapDataRequest {
}
