/*
 * Manages the overlays drawn on one map view: it creates POI, path, location, radius and callout
 * overlays, keeps them ordered in the view's own overlay list, and reacts to focus and drag events
 * from POI overlays. When a POI item gains focus, the focus listener removes any old callout and
 * calls handleFocusSelection. That step adds either a callout View or a callout overlay, or, when
 * several items overlap at the tapped spot, pans the map and opens an overlapped-items handler.
 * The shared state (focusedOverlay, calloutOverlay, calloutView, overlappedHandler and the
 * pending/deferred flags) must be cleared in the order the methods use, so later callbacks see the
 * updated values.
 */
package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapItemizedOverlay;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.PoiOverlayItemList;
import com.nhn.android.maps.opt.PoiSpreader;
import com.nhn.android.maps.opt.RadiusOverlay;
import com.nhn.android.maps.opt.ValidationUtils;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.maps.overlay.NMapPathData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NMapOverlayManager {
	
	private interface OverlappedPresenter {
		public void present(PoiOverlayItemList list, NMapPOIdataOverlay poidataOverlay, NMapPOIitem focusedPOIitem);
	}
	
	private final Context context;
	private final NMapView mapView;
	/**
	 * Taken from mapView.getOverlays() in the constructor, so every add, insert and remove here
	 * changes the list the map view draws from.
	 */
	private final List<NMapOverlay> overlays;
	private NMapCalloutOverlay calloutOverlay;
	/**
	 * The POI overlay whose item currently owns the callout or overlapped view; null when nothing
	 * is focused.
	 */
	private NMapPOIdataOverlay focusedOverlay;
	private final NMapResourceProvider resourceProvider;
	private boolean focusedMoveToCenter;
	private boolean focusedHideCallout;
	private boolean focusedVisibleExclusively;
	private boolean overlayVisibleExclusively;
	private PoiSpreader overlapTracker;
	private final boolean overlappedSupported;
	private NMapOverlappedPOIdataHandler overlappedHandler;
	/**
	 * True from the moment present() starts the pan animation until it ends; clearing it early
	 * stops the animation callback from showing the handler.
	 */
	private boolean overlappedPending;
	private OnOverlappedItemsListener overlappedItemsListener;
	private OverlappedPresenter overlappedPresenter;
	/**
	 * Set when the overlapped-items listener refuses an immediate display; showOverlappedView
	 * later consumes it and presents the stored spread.
	 */
	private boolean overlappedViewDeferred;
	private OnCalloutOverlayListener calloutOverlayListener;
	private OnCalloutOverlayViewListener calloutOverlayViewListener;
	private View calloutView;
	/**
	 * Defaults to the opposite of overlappedSupported and decides whether a tap with no item and
	 * no callout ends focus handling.
	 */
	private boolean deselectByTap;
	
	/**
	 * Global switch: when true, overlays are ordered by z position on insert; when false, position
	 * rules based on list index and the callout overlay's index are used instead.
	 */
	public static boolean useOverlayZPosition = true;
	
	public interface CalloutOverlayViewInterface {
		public void adjustBounds(NMapView mapView, boolean repositionOverlay, boolean moveMapOnOverlay);
		public boolean isCalloutViewInVisibleBounds(NMapView mapView);
		public void setOnClickListener(NMapCalloutOverlay.OnClickListener onClickListener);
	}
	
	/**
	 * Routes clicks on a callout (overlay or View) back to the POI overlay that owns the clicked
	 * item; a null item is rejected with an exception.
	 */
	private final NMapCalloutOverlay.OnClickListener calloutClickListener = new NMapCalloutOverlay.OnClickListener() {
		@Override
		public void onClick(NMapCalloutOverlay nMapCalloutOverlay, NMapOverlay overlay, NMapOverlayItem item) {
			if (item == null) {
				throw new IllegalArgumentException("NMapCalloutOverlay.OnClickListener should have a valid overlayItem.");
			}
			if (overlay instanceof NMapPOIdataOverlay) {
				NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay)overlay;
				poiDataOverlay.notifyCalloutClick((NMapPOIitem)item);
			}
		}
	};
	
	/**
	 * Central focus handler for every POI overlay registered by attachListeners; it runs when an
	 * item gains focus and when focus is cleared.
	 */
	private final NMapItemizedOverlay.OnFocusChangeListener focusChangeListener = new NMapItemizedOverlay.OnFocusChangeListener() {
	    @Override
		public void onFocusChanged(NMapItemizedOverlay items, NMapOverlayItem item) {
			// A null item from an overlay that is not the focused one only reports its own
			// deselect and returns, leaving the current focus, callout and overlapped view
			// untouched.
			if (focusedOverlay != items && item == null) {
				if (items instanceof NMapPOIdataOverlay) {
					((NMapPOIdataOverlay)items).notifyFocusChanged((NMapPOIitem)item);
				}
				return;
			}
			
			// removed records whether a callout was really detached; handleFocusSelection uses it
			// as its default result.
			boolean removed = removeCallouts();
			// Re-focusing the same overlay while an overlapped view is open clears focusedOverlay
			// first, so the overlay is taken as newly focused below.
			if (overlappedHandler != null) {
				if (focusedOverlay == items && item != null) {
					focusedOverlay = null;
				}
				hideOverlappedView(); 
			}
			// Items that are not NMapPOIitem count as keep-selected; a POI item that is not kept
			// gets no callout and is deselected after notification.
			boolean keepSelected = true;
			if (item != null && item instanceof NMapPOIitem) {
				keepSelected = ((NMapPOIitem)item).isKeepSelected();
			}
			// Stays true when no callout is built (item null or not kept), so the change is always
			// reported and the view redrawn in that case.
			boolean stop = true;
			if (keepSelected && item != null) {
				stop = handleFocusSelection(items, item, removed);
			}
			// Remembered so the previous overlay can be deselected after focus moves to a
			// different overlay.
			NMapPOIdataOverlay beforeFocusedOverlay = focusedOverlay;
			if (item == null && overlappedHandler == null) {
				focusedOverlay = null;
			} else {
				focusedOverlay = (NMapPOIdataOverlay)items;
			}
			
			// Only a different overlay is deselected; the same overlay keeps its new focused item.
			if (beforeFocusedOverlay != null && beforeFocusedOverlay != items) {
				beforeFocusedOverlay.deselectFocusedPOIitem();
			}
			
			// A false result from handleFocusSelection suppresses the notification and the redraw.
			if (stop) {
				if (items instanceof NMapPOIdataOverlay) {
					NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay)items;
					poiDataOverlay.notifyFocusChanged((NMapPOIitem)item);
					if (!keepSelected) {
						poiDataOverlay.deselectFocusedPOIitem();
					}
				}
				mapView.invalidate();
			}
	    }
	};
	
	/**
	 * Hides the callout while an item is dragged and rebuilds it where the item lands.
	 */
	private final NMapPOIdataOverlay.OnDragItemChangeListener dragItemListener = new NMapPOIdataOverlay.OnDragItemChangeListener() {
		// Both the callout overlay and any callout View are removed; a redraw is posted only when
		// the overlay really left the list.
		@Override
		public void onDragStarted(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item) {
			// remove callout
			if (calloutOverlay != null) {
				if (removeOverlay(calloutOverlay)) {
					mapView.postInvalidate();
				}
				calloutOverlay = null;
			}
			removeCalloutView();
		}
		
		@Override
		public void onDragEnded(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item) {
			// create callout
			if (calloutOverlay == null && calloutView == null && item != null) {
				// A callout is rebuilt only when none exists and the item has a title. A View from
				// the view listener is tried first, and an overlay is built only if no View comes
				// back.
				Rect r = poiDataOverlay.getItemBounds(item);
				if (!item.isTitleEmpty()) {
					calloutView = createCalloutOverlayView(poiDataOverlay, item, r);
					if (calloutView == null) {
						calloutOverlay = createCalloutOverlay(poiDataOverlay, item, r);
					}
					mapView.postInvalidate();
				}
			}
		}
	};
	
	/**
	 * Opens the overlapped-items view for a spread group: it builds a handler, pans the map so the
	 * item sits at the handler's offset, and shows the handler once the pan ends.
	 */
	private final OverlappedPresenter overlappedPresenterImpl = new OverlappedPresenter() {
		@Override
		public void present(PoiOverlayItemList list, NMapPOIdataOverlay poiDataOverlay, NMapPOIitem focusedPOIitem) {
			Rect r = poiDataOverlay.getItemBounds(focusedPOIitem);
			overlappedHandler = new NMapOverlappedPOIdataHandler(mapView.getContext(), mapView, list, resourceProvider, NMapOverlayManager.this);
			

			// Pixel math is done in screen space when auto-rotate is on, then mapped back, so the
			// vertical offset follows the screen rather than the rotated map.
			Point p = mapView.getMapProjection().toPixels(focusedPOIitem.getPointInUtmk(), null);
			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPointToScreen(p);
			}
			// Example: a marker 40 px high with anchor ratio 1.0 moves p up 40 px, to the marker's
			// top; the handler's own Y offset is then subtracted as well.
			p.y -= r.height() * focusedPOIitem.getAnchorYRatio();
			p.y -= overlappedHandler.getOverlayOffsetY();
			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPointFromScreen(p);
			}
			NGeoPoint targetCenter = mapView.getMapProjection().fromPixels(p.x, p.y);
			// Set before animateTo so a hide or size change during the pan can cancel the display
			// by clearing this flag.
			overlappedPending = true;
			mapView.getMapController().animateTo(targetCenter, new Runnable() {
				@Override
				public void run() {
					// A cleared flag means the view was hidden or reset during the animation, so
					// the handler is not shown.
					if (!overlappedPending) {
						return;
					}
					overlappedPending = false;
					if (overlappedHandler != null) {
						overlappedHandler.show();
					}
				}
			});
		}
	};
	
	private void setOverlappedPresenter(OverlappedPresenter nextPresenter) {
		overlappedPresenter = nextPresenter;
	}
	
	public void setOnOverlappedItemsListener(OnOverlappedItemsListener listener) {
		overlappedItemsListener = listener;
	}
	
	/**
	 * Shows a deferred overlapped view by posting the presentation to the map view's queue from
	 * the spread overlay and item stored in the tracker. Returns true only when something was
	 * pending.
	 */
	public boolean showOverlappedView() {
		if (overlappedViewDeferred) {
			overlappedViewDeferred = false;
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					NMapPOIdataOverlay poiDataOverlay = overlapTracker.getSpreadOverlay();
					NMapPOIitem focusedPOIitem = overlapTracker.getSpreadItem();
					if (poiDataOverlay != null && focusedPOIitem != null) {
						overlappedPresenter.present(overlapTracker.getSpreadLayout(), poiDataOverlay, focusedPOIitem);
					}
				}}, 0);
			return true;
		}
		return false;
	}
	
	public void setFocusedPOIitemMoveToCenter(boolean moveToCenter) {
		this.focusedMoveToCenter = moveToCenter;
	}
	
	public boolean isFocusedPOIitemMoveToCenter() {
		return this.focusedMoveToCenter;
	}

	/**
	 * focused poi item 에 대해 callout 을 표시하지 않는다.
	 */
	public void setFocusedPOIitemHideCallout(boolean hide) {
		setFocusedPOIitemHideCallout(hide, false);
	}
	
	public boolean isFocusedPOIitemHideCallout() {
		return this.focusedHideCallout;
	}
	
	/**
	 * Does nothing when the value is unchanged. Turning hiding on closes the overlapped view
	 * without a deselect notification. Then it either drops the focused item entirely
	 * (hideAffectOverlappedItems) or only removes the callouts, keeping the selection. Turning it
	 * off does not rebuild a callout.
	 */
	public void setFocusedPOIitemHideCallout(boolean hideCallout, boolean hideAffectOverlappedItems) {
		if (this.focusedHideCallout == hideCallout) {
			return;
		}
		this.focusedHideCallout = hideCallout;
		
		if (this.focusedHideCallout) {
			hideOverlappedView(false);
			
			if (hideAffectOverlappedItems) {
				deselectFocusedItem();
			} else {
				removeCallouts();
			}
		}
	}
	
	/**
	 * true 일 경우, focused overlay 의 focused item 만 표시하고 나머지 overlay 는 숨긴다.
	 */
	public void setFocusedPOIitemVisibleExclusively(boolean select) {
		// Persistent overlays are always skipped.
		if (this.focusedVisibleExclusively == select) {
			return;
		}
		this.focusedVisibleExclusively = select;
		
		for (NMapOverlay ol : mapView.getOverlays()) {
			if (ol.isPersistent()) {
				continue;
			}
			if (!(ol instanceof NMapPOIdataOverlay)) {
				// Non-POI overlays stay hidden after select is turned off if
				// setOverlayVisibleExclusively is still active.
				ol.setHidden((select || overlayVisibleExclusively));
				continue;
			}
			// With select on, only the focused POI overlay stays visible, showing just its focused
			// item. With select off, each POI overlay is asked to show all items; setHidden is not
			// called on POI overlays in that branch.
			if (select) {
				if (ol != focusedOverlay) {
					ol.setHidden((select || overlayVisibleExclusively));
				} else {
					if (focusedOverlay != null) {
						focusedOverlay.showFocusedItemOnly();
					}
				}
			} else {
				NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay)ol;
				poiDataOverlay.showAllItems();
			}
		}
	}
	
	/**
	 * Hides or unhides every non-persistent overlay except the given one; repeated calls with the
	 * same value do nothing.
	 */
	public void setOverlayVisibleExclusively(NMapOverlay overlay, boolean select) {
		if (this.overlayVisibleExclusively == select) {
			return;
		}
		this.overlayVisibleExclusively = select;

		for (NMapOverlay ol : mapView.getOverlays()) {
			if (ol.isPersistent()) {
				continue;
			}
			if (ol == overlay) {
				continue;
			}
			ol.setHidden(select);
		}
	}
	
	/**
	 * Only POI overlays whose info layers are visible get the cleared notice; used before an
	 * overlay leaves the list.
	 */
	private void detachInfoLayers(NMapOverlay o) {
		if (!(o instanceof NMapPOIdataOverlay)) {
			return;
		}
		NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay)o;
		if (!poiDataOverlay.isInfoLayersVisible()) {
			return;
		}
		poiDataOverlay.notifyInfoLayersCleared();
	}
	
	/**
	 * 기본 Callout overlay({@link NMapCalloutCustomOverlay})를 사용하지 않으려면,
	 * 본 메서드를 이용해, 다른 Callout Overlay 를 생성한다.
	 */
	public void setOnCalloutOverlayListener(OnCalloutOverlayListener listener) {
		calloutOverlayListener = listener;
	}
	
	/**
	 * 기본 Callout overlay({@link NMapCalloutCustomOverlay})를 사용하지 않으려면,
	 * 본 메서드를 이용해, 다른 Callout View 를 직접 생성/반환하거나, <code>null</code> 을 반환한다.
	 */
	public void setOnCalloutOverlayViewListener(OnCalloutOverlayViewListener listener) {
		calloutOverlayViewListener = listener;
	}
	
	/**
	 * Returns the callout View only while it is still attached to a parent.
	 */
	public View getCalloutOverlayView() {
		return ((calloutView == null || calloutView.getParent() == null) ? null : calloutView);
	}
	
	public void populate() {
		mapView.invalidate();
	}
	
	/**
	 * POI data overlay 를 생성한다.
	 */
	public NMapPOIdataOverlay createPOIdataOverlay(NMapPOIdata poiData, Drawable marker) {
		return createPOIdataOverlay(poiData, marker, NMapOverlay.Z_POSITION_HIGH);
	}
	
	public NMapPOIdataOverlay createPOIdataOverlay(NMapPOIdata poiData, int zPosition) {
		return createPOIdataOverlay(poiData, null, zPosition);
	}
	
	/**
	 * Every POI overlay made here gets this manager's focus and drag listeners, so its selections
	 * drive the callout logic.
	 */
	public NMapPOIdataOverlay createPOIdataOverlay(NMapPOIdata poiData, Drawable marker, int zPosition) {
		NMapPOIdataOverlay overlay = new NMapPOIdataOverlay(poiData, marker, mapView.getMapController(), this);
		overlay.setZPosition(zPosition);
		addOverlayAndSetListener(overlay);
		return overlay;
	}
	
	/**
	 * Also usable for POI overlays built elsewhere, so they join the same focus and callout
	 * handling.
	 */
	public void addOverlayAndSetListener(NMapPOIdataOverlay poiDataOverlay) {
		addOverlay(poiDataOverlay);
		
		attachListeners(poiDataOverlay);
	}
	
	private void attachListeners(NMapPOIdataOverlay poiDataOverlay) {
		poiDataOverlay.setOnFocusChangeListener(focusChangeListener);
		poiDataOverlay.setOnDragItemChangeListener(dragItemListener);
	}
	
	/**
	 * NMapPathData 객체로부터 path overlay 를 생성한다.
	 */
	public NMapPathDataOverlay createPathDataOverlay(NMapPathData pathData) {
		return createPathDataOverlay(pathData, NMapOverlay.Z_POSITION_LOWEST);
	}
	
	/**
	 * Path overlays default to the lowest z position; with z ordering off they go to index 0 and
	 * are drawn beneath the rest.
	 */
	public NMapPathDataOverlay createPathDataOverlay(NMapPathData pathData, int zPosition) {
		NMapPathDataOverlay pathDataOverlay = new NMapPathDataOverlay(pathData, mapView.getMapController(), this);
		pathDataOverlay.setZPosition(zPosition);
		if (useOverlayZPosition) {
			addOverlay(pathDataOverlay);
		} else {
			insertOverlay(pathDataOverlay, 0);
		}
		return pathDataOverlay;
	}
	
	/**
	 * NMapPathData 객체로부터 path overlay 를 생성한다.
	 */
	public NMapPathDataOverlay createPathDataOverlay(List<NMapPathData> pathDataList) {
		return createPathDataOverlay(pathDataList, NMapOverlay.Z_POSITION_LOWEST);
	}
	
	public NMapPathDataOverlay createPathDataOverlay(List<NMapPathData> pathDataList, int zPosition) {
		NMapPathDataOverlay pathDataOverlay = new NMapPathDataOverlay(pathDataList, mapView.getMapController(), this);
		pathDataOverlay.setZPosition(zPosition);
		if (useOverlayZPosition) {
			addOverlay(pathDataOverlay);
		} else {
			insertOverlay(pathDataOverlay, 0);
		}
		return pathDataOverlay;
	}
	
	/**
	 * 수동으로 path 를 구성하여, path overlay 를 생성한다.
	 */
	public NMapPathDataOverlay createPathDataOverlay() {
		return createPathDataOverlay(NMapOverlay.Z_POSITION_LOWEST);
	}
	
	public NMapPathDataOverlay createPathDataOverlay(int zPosition) {
		NMapPathDataOverlay pathDataOverlay = new NMapPathDataOverlay(mapView.getMapController(), this);
		pathDataOverlay.setZPosition(zPosition);
		if (useOverlayZPosition) {
			addOverlay(pathDataOverlay);
		} else {
			insertOverlay(pathDataOverlay, 0);
		}
		return pathDataOverlay;
	}
	
	/**
	 * With z ordering off, the location overlay goes right after the last overlay drawn on
	 * snapshots. Example: [A(snap), B, C(snap), D] gives index 3, between C and D; with no such
	 * overlay it goes to index 0.
	 */
	public NMapMyLocationOverlay createMyLocationOverlay(NMapLocationManager locationManager,
			NMapCompassManager compassManager) {
		NMapMyLocationOverlay myLocationOverlay = new NMapMyLocationOverlay(context, mapView, locationManager,
				compassManager, resourceProvider);
		myLocationOverlay.setZPosition(NMapOverlay.Z_POSITION_MEDIUM);
		if (!useOverlayZPosition) {
			int index = 0;
			int i = 0;
			for (NMapOverlay o : mapView.getOverlays()) {
				if (o.isDrawnOnSnapshot()) {
					index = i+1;
				}
				i += 1;
			}
			insertOverlay(myLocationOverlay, index);
			return myLocationOverlay;
		}
		addOverlay(myLocationOverlay);
		return myLocationOverlay;
	}
	
	/**
	 * The overlay listener has priority. If only the view listener is set, no overlay is made,
	 * because the View path owns the callout. With neither, the default custom overlay is used.
	 */
	private NMapCalloutOverlay createCalloutOverlay(NMapOverlay poiDataOverlay, NMapOverlayItem focusedPOIitem, Rect r) {
		NMapCalloutOverlay calloutOverlay = null;
		if (calloutOverlayListener != null) {
			calloutOverlay = calloutOverlayListener.onCreateCalloutOverlay(poiDataOverlay, focusedPOIitem, r);
		} else if (calloutOverlayViewListener != null) {
			// do-nothing
		} else {
			calloutOverlay = new NMapCalloutCustomOverlay(poiDataOverlay, focusedPOIitem, r, resourceProvider);
		}
		
		if (calloutOverlay == null) {
			return null;
		}
		// With z ordering on, findZPositionIndex never finds a larger z than MAX_VALUE, so the
		// callout is appended and drawn on top.
		calloutOverlay.setZPosition(Integer.MAX_VALUE);
		addOverlay(calloutOverlay);
		calloutOverlay.setOnClickListener(calloutClickListener);
		return calloutOverlay;
	}
	
	/**
	 * Returns null when no view listener is set or it returns null, which makes callers fall back
	 * to a callout overlay.
	 */
	private View createCalloutOverlayView(NMapOverlay poiDataOverlay, NMapOverlayItem focusedPOIitem, Rect r) {
		View calloutView = null;
		if (calloutOverlayViewListener != null) {
			calloutView = calloutOverlayViewListener.onCreateCalloutOverlayView(poiDataOverlay, focusedPOIitem, r);
		}
		
		if (calloutView == null) {
			return null;
		}
		
		// A View the listener returns already attached is not added a second time.
		if (calloutView.getParent() == null) {
			mapView.addView(calloutView);
		}
		
		if (calloutView instanceof CalloutOverlayViewInterface) {
			((CalloutOverlayViewInterface)calloutView).setOnClickListener(calloutClickListener);
		}
		return calloutView;
	}
	
	public RadiusOverlay createRadiusSettingOverlay(NGeoPoint point) {
		RadiusOverlay radiusSettingOverlay = new RadiusOverlay(mapView, point);
		radiusSettingOverlay.setZPosition(NMapOverlay.Z_POSITION_LOWER);
		addOverlay(radiusSettingOverlay);
		return radiusSettingOverlay;
	}
	
	
	public boolean hasOverlay(NMapOverlay o) {
		int index = overlays.indexOf(o);
		if (index >= 0) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Skips null. With z ordering on, an overlay already in the list is ignored and the new one is
	 * inserted before the first overlay with a larger z, or appended. With z ordering off, it is
	 * inserted just before the callout overlay so the callout stays last.
	 */
	public void addOverlay(NMapOverlay o) {
		if (!ValidationUtils.isNotNull(o)) {
			return;
		}

		int index;
		if (useOverlayZPosition) {
			if (hasOverlay(o)) {
				return;
			}
			
			int size = overlays.size();
			// An index of -1 (no larger z found) falls through to the append below.
			index = findZPositionIndex(o);
			if (index >= 0 && index < size) {
				insertOverlay(o, index);
				return;
			}
		} else {
			if (calloutOverlay != null && (index = overlays.indexOf(calloutOverlay)) > -1) {
				insertOverlay(o, index);
				return;
			}
		}
		
		overlays.add(o);
		mapView.invalidate();
	}
	
	/**
	 * The comparison is strict, so equal z values keep insertion order. Example: z [10, 20, 20,
	 * 30] and a new 20 gives index 3.
	 */
	private int findZPositionIndex(NMapOverlay o) {
		int size = overlays.size();
		for (int i = 0; i < size; i++) {
			NMapOverlay current = overlays.get(i);
			
			// Re-checked each pass, so a list that is not already sorted yields the first larger
			// z, not the right sorted slot.
			if (o.getZPosition() < current.getZPosition()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Without an index this means sorted insertion when z ordering is on, or insertion at the
	 * front when it is off.
	 */
	public void insertOverlay(NMapOverlay o) {
		if (useOverlayZPosition) {
			addOverlay(o);
		} else {
			insertOverlay(o, 0);
		}
	}
	
	/**
	 * Any index outside 0..size-1, including size, appends. No duplicate check is done here.
	 */
	public void insertOverlay(NMapOverlay o, int at) {
		if (at < 0 || at >= overlays.size()) {
			overlays.add(o);
		} else {
			overlays.add(at, o);
		}
		mapView.invalidate();
	}
	
	/**
	 * Removing the focused overlay first closes the overlapped view and deselects its item, so no
	 * callout is left pointing at a removed overlay.
	 */
	public boolean removeOverlay(NMapOverlay o) {
		if (o == null) {
			return false;
		}
		
		if (focusedOverlay == o) {
			clearCalloutOverlay();
			focusedOverlay = null;
		}
		
		detachInfoLayers(o);
		return overlays.remove(o);
	}
	
	
	/**
	 * 현재 설정된 Overlay 중에서 Current my location Overlay 를 삭제한다.
	 */
	public void removeMyLocationOverlay() {
		// Removes only the first persistent NMapMyLocationOverlay found in the map view's overlay
		// list.
		for (Iterator<NMapOverlay> it = mapView.getOverlays().iterator(); it.hasNext();) {
			NMapOverlay o = it.next();
			if (o.isPersistent() && o instanceof NMapMyLocationOverlay) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * 현재 설정된 Overlay 중에서 persistent overlay 를 삭제한다.
	 */
	public void removePersistentOverlay() {
		// Stops after the first persistent overlay, so with several persistent overlays only one
		// is removed per call.
		for (Iterator<NMapOverlay> it = mapView.getOverlays().iterator(); it.hasNext();) {
			NMapOverlay o = it.next();
			if (o.isPersistent()) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * 현재 설정된 Overlay 를 모두 삭제한다. (단, persistent 가 true 인 overlay 는 제외)
	 */	
	public void clearOverlays() {
		// Callout and focus references are dropped first, because the list is emptied wholesale
		// below.
		removeCalloutView();
		calloutOverlay = null;
		focusedOverlay = null;
		// prepare persistent overlays
		List<NMapOverlay> persistentOverlays = new ArrayList<NMapOverlay>();
		// Non-persistent overlays get their info layers cleared before they leave the list.
		for (NMapOverlay o : mapView.getOverlays()) {
			if (o.isPersistent()) {
				persistentOverlays.add(o);
			} else {
				detachInfoLayers(o);
			}
		}
		// Persistent overlays are re-added through addOverlay, which re-sorts them by z when z
		// ordering is on.
		overlays.clear();
		if (persistentOverlays.size() > 0) {
			for (NMapOverlay o : persistentOverlays) {
				addOverlay(o);
			}
		}
		populate();
		hideOverlappedView();
	}

	public int sizeofOverlays() {
		return overlays.size();
	}
	/**
	 * 모두 삭제
	 */
	public void clearCalloutOverlay() {
		// Closes the overlapped view and drops the focused item together with its callout.
		hideOverlappedView();
		deselectFocusedItem();
	}
	/**
	 * 지정된 POI data overlay 가 focused 인 경우 callout 을 삭제
	 */
	public void clearCalloutOverlayWith(NMapPOIdataOverlay poiDataOverlay) {
		// The overlapped view is closed even when the given overlay is not the focused one.
		hideOverlappedView();
		if (poiDataOverlay == focusedOverlay) {
			deselectFocusedItem();
		}
	}
	
	/**
	 * setHidden 시, POI data overlay 는 다른 MapOverlay 와는 달리 callout 관련 처리를 해야할 필요가 있다.
	 * 그래서, 해당 메서드를 사용한다.
	 */
	public void setOverlayHidden(NMapOverlay overlay, boolean hidden) {
		// Deselecting first means hiding the focused overlay does not leave its callout on screen.
		if (overlay == null) {
			return;
		}
		
		if (overlay == focusedOverlay) {
			deselectFocusedItem();
		}
		
		overlay.setHidden(hidden);
	}
	
	/**
	 * An open overlapped view is closed on resize, and its item is selected again in its overlay
	 * so focus handling runs for the new size.
	 */
	public void onSizeChanged(int w, int h) {
		if (overlappedHandler != null) {
			NMapPOIdataOverlay poiDataOverlay = overlapTracker.getSpreadOverlay();
			NMapPOIitem poiItem = overlapTracker.getSpreadItem();
			overlappedPending = false;
			hideOverlappedView();
			if (poiDataOverlay != null && poiItem != null) {
				poiDataOverlay.selectPOIitem(poiItem, false, false);
			}
		}
	}
	
	/**
	 * True only once the handler exists and its pan animation has finished.
	 */
	public boolean hasOverlappedView() {
		if (overlappedHandler == null || overlappedPending) {
			return false;
		}
		return true;
	}
	
	/**
	 * The arguments are not consulted: this reports whether any overlapped view is open or
	 * deferred.
	 */
	public boolean isOverlappedItem(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item) {
		if (overlappedHandler == null && !overlappedViewDeferred) {
			return false;
		}
		return true;
	}
	
	/**
	 * While the pan is still pending, the handler is left in place and only the pending flag is
	 * cleared, which keeps the animation callback from showing it.
	 */
	public void hideOverlappedView(boolean notifyDeselect) {
		if (overlappedHandler != null && !overlappedPending) {
			NMapOverlappedPOIdataHandler handler = overlappedHandler;
			// The field is cleared before hide() runs, so any call back into this manager during
			// hide sees no open handler.
			overlappedHandler = null;
			handler.hide(notifyDeselect);
		}
		overlappedPending = false;
	}
	
	public void hideOverlappedView() {
		hideOverlappedView(true);
	}
	
	/**
	 * Does nothing when no overlay is focused.
	 */
	public void deselectFocusedItem() {
		if (focusedOverlay != null) {
			removeCallouts();
			NMapPOIdataOverlay poiDataOverlay = focusedOverlay;
			// Cleared before deselecting, so a focus callback with a null item from this overlay
			// takes the early-return path of the focus listener.
			focusedOverlay = null;
			poiDataOverlay.deselectFocusedPOIitem();
		}
	}
	
	/**
	 * Reference equality: true only for the exact focused overlay instance.
	 */
	public boolean hasFocusedPOIdataOverlay(NMapPOIdataOverlay poiDataOverlay) {
		if (focusedOverlay != null && focusedOverlay == poiDataOverlay) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when the overlay is focused and any existing callout overlay or callout View lies
	 * within the map's visible bounds. A focused overlay with no callout also gives true.
	 */
	public boolean hasCalloutOverlay(NMapPOIdataOverlay poiDataOverlay) {
		if (poiDataOverlay == null) {
			return false;
		}
		
		if (poiDataOverlay == focusedOverlay) {
			if (calloutOverlay != null && !calloutOverlay.isCalloutInVisibleBounds(mapView)) {
				return false;
			}
			if (calloutView != null && calloutView instanceof CalloutOverlayViewInterface) {
				if (!((CalloutOverlayViewInterface)calloutView).isCalloutViewInVisibleBounds(mapView)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Detaches the callout View from the map view if attached and always forgets it.
	 */
	private void removeCalloutView() {
		if (calloutView != null) {
			if (calloutView.getParent() != null) {
				mapView.removeView(calloutView);
			}
			calloutView = null;
		}
	}
	
	/**
	 * Returns true only if the callout overlay really left the list or the View was really
	 * detached; forgetting already detached callouts returns false.
	 */
	private boolean removeCallouts() {
		boolean removed = false;
		if (calloutOverlay != null) {
			if (removeOverlay(calloutOverlay)) {
				removed = true;
			}
			calloutOverlay = null;
		}
		
		if (calloutView != null) {
			if (calloutView.getParent() != null) {
				mapView.removeView(calloutView);
				removed = true;
			}
			calloutView = null;
		}
		return removed;
	}
	
	/**
	 * Overlay data should not be refreshed during a map animation or while an overlapped handler
	 * exists, even one waiting for its pan.
	 */
	public boolean canRefreshOverlayData() {
		if (mapView.getMapController().isAnimationSatate()) {
			return false;
		}
		if (overlappedHandler != null) {
			return false;
		}
		return true;
	}
	
	/**
	 * allAmenity also blocks a refresh while any callout overlay or View is shown.
	 */
	public boolean canRefreshOverlayData(boolean allAmenity) {
		if (allAmenity
				&& (calloutOverlay != null || calloutView != null)) {
			return false;
		}
		return canRefreshOverlayData();
	}
	
	/**
	 * overlappedSupported is decided once from the context; only then are the spread tracker and
	 * presenter created, and the overlap branches use them.
	 */
	public NMapOverlayManager(Context context, NMapView mapView, NMapResourceProvider resourceProvider) {
	    this.context = context;
		this.mapView = mapView;
		// The map view's list itself is kept, not a copy, so this manager and the view share one
		// overlay order.
		this.overlays = this.mapView.getOverlays();
		
		this.calloutOverlay = null;
		this.focusedOverlay = null;
		this.resourceProvider = resourceProvider;
		this.focusedMoveToCenter = false;
		this.focusedHideCallout = false;
		this.focusedVisibleExclusively = false;
		this.focusedVisibleExclusively = false;
		
		this.overlappedSupported = PoiSpreader.isNaverMapApp(context);
		if (overlappedSupported) {
			this.overlapTracker = new PoiSpreader();
			setOverlappedPresenter(overlappedPresenterImpl);
		}
		// Tap deselection defaults to on only when the overlapped-items feature is off.
		this.deselectByTap = !overlappedSupported;
	}
	
	/**
	 * Overrides the default set in the constructor.
	 */
	public void deselectFocusedItemByTap(boolean select) {
		this.deselectByTap = select;
	}
	
	/**
	 * Builds the UI for a newly focused item and returns whether focus handling is finished. It
	 * starts from removed and changes nothing when a callout already exists.
	 */
	private boolean handleFocusSelection(NMapItemizedOverlay itemizedOverlay, NMapOverlayItem item, boolean removed) {
		boolean stop = removed;
		if (calloutOverlay == null && calloutView == null && item != null) {
			Rect r = itemizedOverlay.getItemBounds(item);
			// Items with no title, or a map not yet laid out (width 0), get no callout and end
			// handling.
			if (item.isTitleEmpty() || mapView.getWidth() <= 0) {
				return true;
			}
			stop = false;
			// Overlap handling needs the feature, no auto-rotate, a POI overlay, and a focus that
			// did not come from a select call.
			if (overlappedSupported && !mapView.isAutoRotateEnabled() && itemizedOverlay instanceof NMapPOIdataOverlay) {
				NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay)itemizedOverlay;
				NMapPOIitem focusedPOIitem = (NMapPOIitem)item;
				// More than one item at the spot, as counted by the tracker, means the spread
				// group is shown instead of a callout.
				if (!poiDataOverlay.isFocusedBySelectItem() && overlapTracker.spread(overlays, poiDataOverlay, focusedPOIitem) > 1) {
					// If the listener declines, the view is deferred until showOverlappedView is
					// called; otherwise it is presented now. item is cleared so no callout is
					// built below.
					if (overlappedItemsListener != null && !overlappedItemsListener.willShowOverlappedView(poiDataOverlay, focusedPOIitem)) {
						overlappedViewDeferred = true;
					} else {
						overlappedPresenter.present(overlapTracker.getSpreadLayout(), poiDataOverlay, focusedPOIitem);
					}
					stop = true;
					item = null;
				} 
			}
			
			if (!stop) {
				// With callouts hidden, the map may still pan to the item when move-to-center is
				// on and the user, not a select call, focused it.
				if (focusedHideCallout) {
					if (itemizedOverlay instanceof NMapPOIdataOverlay) {
						NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay)itemizedOverlay;
						if (focusedMoveToCenter && !poiDataOverlay.isFocusedBySelectItem()) {
							mapView.getMapController().animateTo(item, true);
						}
					}
					stop = true;
				} else {
					// View first, then overlay, matching the listener priority in the two create
					// methods.
					calloutView = createCalloutOverlayView(itemizedOverlay, item, r);
					if (calloutView == null) {
						calloutOverlay = createCalloutOverlay(itemizedOverlay, item, r);
					}
					stop = true;
					// Bounds are adjusted only for focus from user input; focus from a select call
					// keeps the map where it is.
					if ((itemizedOverlay instanceof NMapPOIdataOverlay) && 
						!((NMapPOIdataOverlay)itemizedOverlay).isFocusedBySelectItem()) {
						if (calloutOverlay != null) {
							calloutOverlay.setCalloutAdjustToCenter(focusedMoveToCenter);
							calloutOverlay.adjustBounds(mapView, true);
						}
						if (calloutView != null && calloutView instanceof CalloutOverlayViewInterface) {
							// Without auto-rotate, the View stays invisible until the posted task
							// runs adjustBounds, so it is not shown at an unadjusted spot first.
							if (!mapView.isAutoRotateEnabled()) {
								calloutView.setVisibility(View.INVISIBLE);
							}
							// The task checks calloutView again because the callout may have been
							// removed before it runs.
							calloutView.post(new Runnable() {
								@Override
								public void run() {
									if (calloutView != null) {
										calloutView.setVisibility(View.VISIBLE);
										((CalloutOverlayViewInterface)calloutView).adjustBounds(mapView, !mapView.isAutoRotateEnabled(), focusedMoveToCenter);
									}
								}
							});
						}
					}
				}
			}				
		} else if (calloutOverlay == null && calloutView == null && item == null && deselectByTap) {
			// No callout, no item and tap-deselect on means the tap ends handling.
			stop = true;
		}
		return stop;
	}
	
	/**
	 * Supplies a replacement for the default callout overlay; a null return means no callout
	 * overlay for that item.
	 */
	public interface OnCalloutOverlayListener {
		public NMapCalloutOverlay onCreateCalloutOverlay(NMapOverlay overlay, NMapOverlayItem overlayItem, Rect itemBounds);
	}
	
	/**
	 * Supplies a callout View; a null return makes the manager fall back to a callout overlay.
	 */
	public interface OnCalloutOverlayViewListener {
		public View onCreateCalloutOverlayView(NMapOverlay overlay, NMapOverlayItem overlayItem, Rect itemBounds);
	}
	
	/**
	 * Return false to defer the overlapped view until showOverlappedView is called.
	 */
	public interface OnOverlappedItemsListener {
		public boolean willShowOverlappedView(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem poiItem);
	}
}
