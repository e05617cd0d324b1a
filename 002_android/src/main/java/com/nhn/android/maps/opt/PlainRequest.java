package com.nhn.android.maps.opt;

/**
 * Type 0: the plain request. It has no reply to handle.
 */
class PlainRequest extends MapDataRequest {
}
