/*
 * Keeps an ordered list of overlay and item pairs that are matched by reference identity on both
 * parts. The same item under two overlays therefore forms two separate entries. add and insert
 * allow duplicates, and indexOf and remove act on the first match.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.mapviewer.overlay.NMapPOIdataOverlay;

import java.util.ArrayList;

public class PoiOverlayItemList {
	private final ArrayList<OverlayItemPair> overlayItems;
	
	public PoiOverlayItemList() {
		overlayItems = new ArrayList<OverlayItemPair>();
	}
	
	public int size() {
		return overlayItems.size();
	}
	
	public OverlayItemPair get(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= overlayItems.size()) {
			return null;
		}
		return overlayItems.get(index);
	}
	
	public int indexOf(NMapPOIdataOverlay dataOverlay, NMapPOIitem itemObj) {
		int size = overlayItems.size();
		OverlayItemPair pair = null;
		for (int i = 0; i < size; i++) {
			pair = overlayItems.get(i);
			if (pair.getItem() == itemObj && pair.getOverlay() == dataOverlay) {
				return i;
			}
		}
		return -1;
	}

	public void add(NMapPOIdataOverlay dataOverlay, NMapPOIitem itemObj) {
		OverlayItemPair pair = new OverlayItemPair(dataOverlay, itemObj);
		overlayItems.add(pair);
	}
	
	/**
	 * index must be between 0 and size inclusive, or ArrayList.add throws.
	 */
	public void insert(NMapPOIdataOverlay dataOverlay, NMapPOIitem itemObj, int index) {
		OverlayItemPair pair = new OverlayItemPair(dataOverlay, itemObj);
		overlayItems.add(index, pair);
	}
	
	public boolean remove(NMapPOIdataOverlay dataOverlay, NMapPOIitem itemObj) {
		int size = overlayItems.size();
		OverlayItemPair pair = null;
		for (int i = 0; i < size; i++) {
			pair = overlayItems.get(i);
			if (pair.getItem() == itemObj && pair.getOverlay() == dataOverlay) {
				return removeAt(i);
			}
		}
		return false;
	}
	
	/**
	 * Unlike get, this relies on ArrayList.remove, which throws for an index outside 0 to size-1.
	 * Because add and insert always store a new pair, every valid index returns true.
	 */
	public boolean removeAt(int index) {
		OverlayItemPair pair = overlayItems.remove(index);
		if (pair != null) {
			return true;
		}
		return false;
	}
	
	public void clear() {
		overlayItems.clear();
	}
}
