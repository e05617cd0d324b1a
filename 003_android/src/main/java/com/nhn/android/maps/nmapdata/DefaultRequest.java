package com.nhn.android.maps.nmapdata;

/**
 * Type 0: the plain request (twin of opt.PlainRequest). It has no reply to handle.
 */
class DefaultRequest extends MapDataRequest {
}
