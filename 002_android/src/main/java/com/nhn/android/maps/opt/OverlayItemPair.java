/*
 * Immutable pair whose references are fixed at construction. The constructor checks neither for
 * null.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.mapviewer.overlay.NMapPOIdataOverlay;

/**
 * One entry of the overlapped-items list: a POI item and the overlay that holds it.
 */
public class OverlayItemPair {
	private final NMapPOIdataOverlay overlay;
	private final NMapPOIitem item;

	public OverlayItemPair(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		this.overlay = overlay;
		this.item = item;
	}

	public NMapPOIdataOverlay getOverlay() {
		return overlay;
	}

	public NMapPOIitem getItem() {
		return item;
	}
}
