/*
 * Supplies marker drawables for map overlay items; subclasses map a marker type and focus state
 * either to a resource id or to a drawable they build. getDrawable asks findResourceIdForMarker
 * first. A positive id is loaded from resources and cached by that id; otherwise
 * getDrawableForMarker is called, and its result is cached under a key derived from type and
 * focus. clearCachedDrawable repeats the same lookup to drop the entries for both focus states,
 * and every drawable returned passes through setBounds.
 */
package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.overlay.NMapPOIitem;

import java.util.HashMap;

public abstract class NMapResourceProvider implements NMapPOIitem.ResourceProvider, NMapCalloutCustomOverlay.ResourceProvider, 
	NMapMyLocationOverlay.ResourceProvider, NMapOverlappedPOIdataHandler.ResourceProvider {

	protected final Context mContext;

	private final HashMap<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();
	private final HashMap<Integer, Drawable> markerDrawableCache = new HashMap<Integer, Drawable>();
	
	/**
	 * Static and overwritten by each new provider with its context's display density; it is 0
	 * until one is built, so toPixelFromDIP returns 0 before then.
	 */
	protected static float mScaleFactor;
	
	public NMapResourceProvider(Context context) {
		this.mContext = context;
		mScaleFactor = context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dip at density 1.5 gives 4.5
	 * + 0.5 = 5 pixels.
	 */
	public static int toPixelFromDIP(float dip) {
		return (int) (dip * mScaleFactor + 0.5f);
	}
	
	public static float getScaleFactor() {
		return mScaleFactor;
	}
	
    @Override
	public Drawable getDrawable(int type, int state, NMapOverlayItem item) {
    	final boolean focused = NMapOverlayItem.isFocusedState(state);
    	final int drawableResId = findResourceIdForMarker(type, focused);
    	Drawable drawable = null;
    	
    	if (drawableResId > 0) {
    		if (drawableCache.containsKey(drawableResId)) {
    			drawable = drawableCache.get(drawableResId);
    		} else {
    			drawable = mContext.getResources().getDrawable(drawableResId);
    			// Null results are not cached, so the next call tries the resource again.
    			if (drawable != null) {
    				drawableCache.put(drawableResId, drawable);
    			}
    		}
		} else {
			if (isCacheableMarker(type)) {
				// Type 3 gives key 12 unfocused and 13 focused; distinct types never share a key
				// as long as type*4 does not overflow.
				final int cacheKey = type * 4 + (focused ? 1 : 0);
				if (markerDrawableCache.containsKey(cacheKey)) {
					drawable = markerDrawableCache.get(cacheKey);
				} else {
					drawable = getDrawableForMarker(type, focused, item);
					if (drawable != null) {
						markerDrawableCache.put(cacheKey, drawable);
					}
				}
			} else {
				// Non-cacheable types are rebuilt on every call.
				drawable = getDrawableForMarker(type, focused, item);
			}
		}

		if (drawable != null) {
			setBounds(drawable, type, item);
		}
		
		return drawable;
	}
	
	@Override
	public Drawable getDrawableForInfoLayer(NMapOverlayItem item) {
		return null;
	}
	
    @Override
	public void clearCachedDrawable(int type, NMapOverlayItem item) {
    	// Both focus states are cleared because each one is cached under its own id or key.
    	removeCachedDrawable(type, false);
		removeCachedDrawable(type, true);
	}

	private void removeCachedDrawable(int type, boolean focused) {
    	final int drawableResId = findResourceIdForMarker(type, focused);
    	if (drawableResId > 0) {
    		if (drawableCache.containsKey(drawableResId)) {
    			drawableCache.remove(drawableResId);
    		}
		} else {
			if (isCacheableMarker(type)) {
				final int cacheKey = type * 4 + (focused ? 1 : 0);
				if (markerDrawableCache.containsKey(cacheKey)) {
					markerDrawableCache.remove(cacheKey);
				}
			}
		}
	}
	
	protected boolean isCacheableMarker(int type) {
		return true;
	}

	protected abstract int findResourceIdForMarker(int type, boolean focused);
	protected abstract Drawable getDrawableForMarker(int type, boolean focused, NMapOverlayItem item);

	/**
	 * Only a drawable with empty bounds gets the default center-bottom placement, so bounds a
	 * subclass already set are kept. The item anchor is set to the horizontal middle and the
	 * bottom either way.
	 */
	protected void setBounds(final Drawable marker, int type, NMapOverlayItem item) {
		if (marker.getBounds().isEmpty()) {
			NMapOverlayItem.boundCenterBottom(marker);
		}
		if (item != null) {
			item.setAnchorRatio(0.5f, 1.0f);
		}
	}
}
