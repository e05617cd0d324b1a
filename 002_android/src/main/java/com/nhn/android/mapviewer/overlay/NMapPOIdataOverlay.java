/*
 * Map overlay that draws the items of an NMapPOIdata and manages focus, dragging and hand-off of
 * those items. Focus is changed by tap or by the selectPOIitem methods, which can also animate the
 * map to the item. A drawing hook scales a newly focused marker up when that is enabled. Touches
 * go first to handleDrag, then to the base overlay, and an accepted ACTION_DOWN may schedule a 250
 * ms dispatch or start a drag. createItem gathers the floating mode bits and the touchable item,
 * and reset clears them along with any drag or dispatch before repopulating. The listener
 * interfaces report focus changes, callout clicks, moved points, drag start and end, and dispatch
 * start.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapItemizedOverlay;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.ZoomInterpolator;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.MultiTouchHelper;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;

public class NMapPOIdataOverlay extends NMapItemizedOverlay {

	private final NMapPOIdata poiData;
	private final NMapController mapController;
	private final NMapOverlayManager overlayManager;

	private OnStateChangeListener stateChangeListener;
	private OnInfoLayersListener infoLayersListener;
	private OnFloatingItemChangeListener floatingItemChangeListener;
	private OnDragItemChangeListener dragItemChangeListener;
	private OnFloatingItemDispatchListener floatingItemDispatchListener;

	private boolean notifyMapCenterBeforeAnimEnd;

	/**
	 * Bitwise OR of the floating modes of the items passed through createItem. It is tested for
	 * FLOATING_DRAG on each accepted ACTION_DOWN.
	 */
	private int floatingMode;
	/**
	 * Last item passed through createItem that reports itself touchable. Taps that hit no item
	 * move it to the tapped spot.
	 */
	private NMapPOIitem touchablePoiItem;
	/**
	 * Non-null only while a drag is in progress. Such an item is drawn at dragPoint rather than at
	 * its own point.
	 */
	private NMapPOIitem draggingItem;
	/**
	 * Item and copied event waiting for dispatchRunnable. A non-null dispatchItem makes the next
	 * ACTION_DOWN cancel instead of schedule.
	 */
	private NMapPOIitem dispatchItem;
	private MotionEvent dispatchEvent;
	private ZoomInterpolator focusAnimation;
	/**
	 * Set on every focus change and cleared once the focus scaling finishes or is skipped.
	 */
	private boolean focusAnimating = false;
	private boolean focusedItemAnimationEnabled = false;

	/**
	 * True only while selectItem runs setSelectedIndex with a true selector flag, and read through
	 * isFocusedBySelectItem.
	 */
	private boolean focusedBySelect;

	/**
	 * Reused on every drag move to track the marker's old and new screen rectangles.
	 */
	private final Rect dirtyRect = new Rect();
	private final Rect itemBounds = new Rect();
	private final Point dragStartPixel = new Point();
	private final Point dragPoint = new Point();
	/**
	 * Screen position of the last ACTION_DOWN the base overlay accepted. Drag offsets are measured
	 * from it.
	 */
	private int downX;
	private int downY;

	/**
	 * Runs 250 ms after the press unless cancelled. When the listener has hidden the item,
	 * dispatchItem is cleared so the next press can schedule again. When the item is still
	 * visible, dispatchItem stays set and the next press cancels.
	 */
	private final Runnable dispatchRunnable = new Runnable() {

		@Override
		public void run() {
			if (dispatchItem != null) {
				startFloatingDispatch(dispatchItem, dispatchEvent);

				if (dispatchItem.getVisibility() != View.VISIBLE) {
					dispatchItem = null;
				}
			}
		}
	};

	public NMapPOIdataOverlay(NMapPOIdata poiData, Drawable defaultMarker, NMapController mapController,
			NMapOverlayManager overlayManager) {	
		super(defaultMarker);		
		
		// A default marker with empty bounds is given center-bottom bounds. The marker may be
		// null.
		if (defaultMarker != null) {
			Rect bounds = defaultMarker.getBounds();
			if (bounds.isEmpty()) {
				NMapOverlayItem.boundCenterBottom(defaultMarker);
			}
		}
		if (poiData == null) {
			throw new IllegalArgumentException(
					"NMapPOIdataOverlay cannot be created without instances of NMapPOIdata.");
		}

		if (mapController == null) {
			throw new IllegalArgumentException(
					"NMapPOIdataOverlay cannot be created without instances of NMapController.");
		}

		this.mapController = mapController;
		this.overlayManager = overlayManager;
		this.poiData = poiData;
		this.notifyMapCenterBeforeAnimEnd = false;
		this.stateChangeListener = null;
		
		reset();
	}

	public NMapPOIdata getPOIdata() {
		return poiData;
	}

	public NMapPOIitem getPOIitemAtIndex(int index) {
		return poiData.getPOIitem(index);
	}

	public boolean isFocusedBySelectItem() {
		return focusedBySelect;
	}

	/**
	 * Refreshes the item's marker, then has the overlay manager repopulate so the change is shown.
	 */
	public void updateMarkerForPOIitem(NMapPOIitem item) {
		if (item != null) {
			super.updateMarkerForItem(item);
			overlayManager.populate();
		}
	}	
	

	public void updateMarkerAtIndex(int index) {
		updateMarkerForPOIitem(poiData.getPOIitem(index));
	}

	/**
	 * Closes any overlapped list, then zooms the map to the bounds of all items at zoomLevel.
	 */
	public void showAllPOIdata(int zoomLevel) {
		if (overlayManager != null) {
			overlayManager.hideOverlappedView();
		}
		mapController.zoomToBoundsE6(super.getBoundsE6(), zoomLevel);
	}

	/**
	 * Compares in E6 integer degrees with strict inequalities, so a point lying exactly on an edge
	 * counts as outside. Latitude is tested against top as the upper bound and bottom as the lower
	 * one.
	 */
	public boolean isLocationInBounds(double longitude, double latitude) {
		Rect bounds = super.getBoundsE6();
		int longitudeE6 = NGeoPoint.toLongitudeE6(longitude);
		int latitudeE6 = NGeoPoint.toLatitudeE6(latitude);
		if ((longitudeE6 > bounds.left) && (longitudeE6 < bounds.right) && (latitudeE6 < bounds.top)
				&& (latitudeE6 > bounds.bottom)) {
			return true;
		}
		return false;
	}

	public void setNotifyMapCenterBeforeAnimEnd(boolean notifyMapCenterBeforeAnimEnd) {
		this.notifyMapCenterBeforeAnimEnd = notifyMapCenterBeforeAnimEnd;
	}

	public boolean hasNotifiedMapCenterBeforeAnimEnd() {
		return notifyMapCenterBeforeAnimEnd;
	}

	/**
	 * Selection by index always counts as made by the selector.
	 */
	public void selectPOIitem(int index, boolean animate) {
		NMapPOIitem item = poiData.getPOIitem(index);
		selectItem(item, index, animate, true);
	}

	/**
	 * A tag with no matching item (index -1) is ignored, and so is an unknown poiId below.
	 */
	public void selectPOIitemBy(Object tag, boolean animate) {
		int index = poiData.indexOfItemWith(tag);
		if (index > -1) {
			selectPOIitem(index, animate);
		}
	}

	public void selectPOIitemBy(int poiId, boolean animate) {
		int index = poiData.indexOfItemWith(poiId);
		if (index > -1) {
			selectPOIitem(index, animate);
		}
	}

	public void deselectFocusedPOIitem() {
		clearFocusedItem();
	}

	/**
	 * reset, which also drops focus, runs only when the data reports that something was removed.
	 * removeAllPOIdata resets unconditionally.
	 */
	public void removePOIitem(Object tag) {
		boolean result = poiData.removePOIitem(tag);
		if (result) {
			reset();
		}
	}

	public void removePOIitem(int index) {
		boolean result = poiData.removePOIitem(index);
		if (result) {
			reset();
		}
	}

	public void removePOIdata(int startIndex, int endIndex) {
		boolean result = poiData.removePOIdata(startIndex, endIndex);
		if (result) {
			reset();
		}
	}

	public void removeAllPOIdata() {
		poiData.removeAllPOIdata();
		reset();
	}

	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		stateChangeListener = onStateChangeListener;
	}

	public OnStateChangeListener getOnStateChangeListener() {
		return stateChangeListener;
	}

	public void notifyFocusChanged(NMapPOIitem item) {
		if (stateChangeListener != null) {
			stateChangeListener.onFocusChanged(this, item);
		}
	}

	public void notifyCalloutClick(NMapPOIitem item) {
		if (stateChangeListener != null) {
			stateChangeListener.onCalloutClick(this, item);
		}
	}

	public void setOnInfoLayersListener(OnInfoLayersListener infoLayersListener) {
		this.infoLayersListener = infoLayersListener;
	}

	protected void notifyInfoLayersCleared() {
		if (infoLayersListener != null) {
			infoLayersListener.onInfoLayersCleared(this);
		}
	}

	public void setOnFloatingItemChangeListener(OnFloatingItemChangeListener listener) {
		floatingItemChangeListener = listener;
	}

	protected void notifyFloatingItemChanged(NMapPOIitem item) {
		if (floatingItemChangeListener != null) {
			floatingItemChangeListener.onPointChanged(this, item);
		}
	}

	public void setOnFloatingItemDispatchListener(OnFloatingItemDispatchListener listener) {
		floatingItemDispatchListener = listener;
	}

	/**
	 * Does nothing without a listener. If the listener returns true, the item is hidden and the
	 * overlays repopulated.
	 */
	public void startFloatingDispatch(NMapPOIitem item, MotionEvent event) {
		if (floatingItemDispatchListener != null) {
			if (floatingItemDispatchListener.onDispatchStart(this, item, event)) {
				item.setVisibility(View.GONE);
				overlayManager.populate();
			}
		}
	}

	protected void setOnDragItemChangeListener(OnDragItemChangeListener listener) {
		this.dragItemChangeListener = listener;
	}

	/**
	 * A drag in progress takes the event first. A move is consumed there, and any other action
	 * ends the drag and then continues below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, NMapView mapView) {
		if (handleDrag(event, mapView)) {
			return true;
		}

		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		boolean result = super.onTouchEvent(event, mapView);
		if (result) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;

				// On a press, a dispatchable item schedules a delayed dispatch. If one is already
				// pending, this press cancels it instead.
				NMapPOIitem item = (NMapPOIitem) super.getPressedItem();
				if (dispatchItem == null) {
					if (item != null && item.isDispatchable()) {
						scheduleFloatingDispatch(mapView, item, event);
					}
				} else {
					cancelFloatingDispatch(mapView);
				}

				// dragging floating mode
				if ((floatingMode & NMapPOIitem.FLOATING_DRAG) != 0) {
					// startDrag begins a drag only when the pressed item is draggable, and
					// otherwise clears draggingItem.
					startDrag(mapView, (NMapPOIitem) super.getPressedItem());
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dispatchItem != null) {
					cancelFloatingDispatch(mapView);
				}
				break;
			}
		} else {
			// A touch the base overlay does not consume cancels any pending dispatch.
			if (dispatchItem != null) {
				cancelFloatingDispatch(mapView);
			}
		}

		return result;
	}

	@Override
	public boolean onTap(int x, int y, NMapView mapView) {
		boolean result = super.onTap(x, y, mapView);
		if (!result) {
			moveTouchableItemTo(x, y, mapView);
		}
		return result;
	}

	@Override
	public void drawItem(Canvas canvas, NMapView mapView, boolean shadow, Drawable itemDrawable,
			NMapOverlayItem overlayItem) {
		// The dragged item is drawn at the finger position. With auto-rotate, the canvas is first
		// rotated by the negative map angle around the drag point, and save and restore keep that
		// rotation to this one item.
		if (overlayItem == draggingItem) {
			if (mapView.isAutoRotateEnabled()) {
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				Matrix matrix = canvas.getMatrix();
				matrix.preRotate(-mapView.getRoateAngle(), dragPoint.x, dragPoint.y);
				canvas.setMatrix(matrix);
			}

			NMapOverlay.drawAt(canvas, itemDrawable, dragPoint.x, dragPoint.y, shadow);

			if (mapView.isAutoRotateEnabled()) {
				canvas.restore();
			}
		} else {
			super.drawItem(canvas, mapView, shadow, itemDrawable, overlayItem);
		}
	}

	@Override
	protected boolean onTap(int index) {
		if (mLastFocusedIndex != index) {
			setSelectedIndex(index);
		} else {
			setSelectedIndex(-1);
		}
		return true;
	}

	@Override
	protected NMapOverlayItem createItem(int index) {
		NMapPOIitem item = poiData.getPOIitem(index);

		if (item != null) {
			floatingMode |= item.getFloatingMode();
			if (item.isTouchable()) {
				touchablePoiItem = item;
			}
		}

		return item;
	}

	@Override
	public int size() {
		return poiData.count();
	}

	@Override
	public void setHidden(boolean hidden) {
		if (isHidden() == hidden) {
			return;
		}

		super.setHidden(hidden);

		if (hidden) {
			if (overlayManager.hasCalloutOverlay(this)) {
				overlayManager.clearCalloutOverlay();
			} else {
				deselectFocusedPOIitem();
			}
		}
	}

	/**
	 * Marker bounds moved to the item's pixel position and grown by one pixel on each side. For
	 * example, bounds (-10,-20,10,0) at (100,200) give (90,180,110,200), then (89,179,111,201).
	 */
	private void computeItemBounds(NMapPOIitem item, int px, int py, Rect out) {
		out.set(getItemBounds(item));
		out.offset(px, py);
		out.inset(-1, -1);
	}

	/**
	 * Posts dispatchRunnable to run after 250 ms. An item that is null or not dispatchable clears
	 * the pending state instead.
	 */
	private void scheduleFloatingDispatch(NMapView mapView, NMapPOIitem item, MotionEvent event) {
		if (item != null && item.isDispatchable()) {
			dispatchItem = item;
			// a copy: the framework recycles the event once its dispatch returns
			dispatchEvent = MotionEvent.obtain(event);
			mapView.postDelayed(dispatchRunnable, 250);
		} else {
			dispatchItem = null;
			dispatchEvent = null;
		}
	}

	private void cancelFloatingDispatch(NMapView mapView) {
		if (dispatchItem != null) {
			dispatchItem = null;
			dispatchEvent = null;
			mapView.removeCallbacks(dispatchRunnable);
		}
	}

	/**
	 * Records the item's screen position at the start of the drag, along with its initial bounds,
	 * then notifies the drag listener.
	 */
	private void startDrag(NMapView mapView, NMapPOIitem item) {
		if (item != null && item.isDraggable()) {
			draggingItem = item;
			mapView.getMapProjection().toPixels(draggingItem.getPointInUtmk(), dragStartPixel);
			computeItemBounds(draggingItem, dragStartPixel.x, dragStartPixel.y, itemBounds);
			dragPoint.set(dragStartPixel.x, dragStartPixel.y);

			if (dragItemChangeListener != null) {
				dragItemChangeListener.onDragStarted(this, draggingItem);
			}
		} else {
			draggingItem = null;
		}
	}

	/**
	 * The new position is the start pixel plus the finger's offset from ACTION_DOWN. For example,
	 * a start of (100,200), a press at (50,60) and a finger at (70,50) give (120,190). Returning
	 * false at the end of a drag lets that same event reach the base overlay.
	 */
	private boolean handleDrag(MotionEvent event, NMapView mapView) {
		if (draggingItem != null) {
			int action = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();

			dragPoint.x = dragStartPixel.x + (x - downX);
			dragPoint.y = dragStartPixel.y + (y - downY);

			if (action == MotionEvent.ACTION_MOVE) {
				// Only the union of the old and new marker rectangles is invalidated, except under
				// auto-rotate, where the whole view is redrawn.
				dirtyRect.set(itemBounds);
				computeItemBounds(draggingItem, dragPoint.x, dragPoint.y, itemBounds);
				dirtyRect.union(itemBounds);

				if (mapView.isAutoRotateEnabled()) {
					mapView.postInvalidate();
				} else {
					mapView.postInvalidate(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
				}
				return true;
			} else {
				// Any non-move action commits the drag: the pixel position becomes a map point,
				// then the floating and drag listeners are notified, in that order.
				NGeoPoint point = mapView.getMapProjection().fromPixels(dragPoint.x, dragPoint.y);
				draggingItem.setPoint(point);
				notifyFloatingItemChanged(draggingItem);

				if (dragItemChangeListener != null) {
					dragItemChangeListener.onDragEnded(this, draggingItem);
				}

				draggingItem = null;
			}
		}
		return false;
	}

	private void moveTouchableItemTo(int x, int y, NMapView mapView) {
		if (touchablePoiItem != null) {
			NGeoPoint point = mapView.getMapProjection().fromPixels(x, y);

			touchablePoiItem.setPoint(point);
			notifyFloatingItemChanged(touchablePoiItem);
			
			mapView.postInvalidate();
		}
	}

	public void selectPOIitem(NMapPOIitem item, boolean animate) {
		selectPOIitem(item, animate, true);
	}

	/**
	 * The index comes from indexOf, and byUser only sets the selector flag.
	 */
	public void selectPOIitem(NMapPOIitem item, boolean animate, boolean byUser) {
		if (byUser) {
			selectItem(item, poiData.indexOf(item), animate, true);
		} else {
			selectItem(item, poiData.indexOf(item), animate, false);
		}
	}

	/**
	 * A null item is ignored. The overlapped list is closed before focusing. focusedBySelect is
	 * restored to false right after setSelectedIndex, whatever was passed.
	 */
	private void selectItem(NMapPOIitem item, int index, boolean animate, boolean focusedbySelector) {
		if (item != null) {
			if (overlayManager != null) {
				overlayManager.hideOverlappedView();
			}

			focusedBySelect = focusedbySelector;
			setSelectedIndex(index);
			focusedBySelect = false;

			if (animate) {
				mapController.animateTo(item, notifyMapCenterBeforeAnimEnd);
			}
		}
	}

	/**
	 * Clears the item-derived and in-progress touch state before repopulating, then leaves no item
	 * focused.
	 */
	private void reset() {
		floatingMode = 0;
		touchablePoiItem = null;
		draggingItem = null;
		dispatchItem = null;
		dispatchEvent = null;

		super.populate();
		super.setLastFocusedIndex(-1);
	}

	/**
	 * When no item comes back for the index, as with the -1 passed to clear focus, the last
	 * focused index is set to -1 instead of focusing.
	 */
	private void setSelectedIndex(int index) {
		NMapPOIitem item = poiData.getPOIitem(index);
		if (item != null) {
			super.setFocus(item);
			focusAnimating = true;
		} else {
			setLastFocusedIndex(-1);
		}
	}

	private void clearFocusedItem() {
		if (mLastFocusedIndex > -1) {
			setSelectedIndex(-1);
		}
	}

	/**
	 * Linear scan by map distance. A tie keeps the earlier index, and with no items, or only null
	 * items, the result is 0.
	 */
	public int findClosestPoiIndex(NGeoPoint point) {
		int closestIndex = 0;
		double shortestDistance = Double.MAX_VALUE;

		for (int index = 0, count = size(); index < count; index++) {
			NMapPOIitem item = getPOIitemAtIndex(index);
			if (item != null) {
				double distance = MapProjection.distanceBetween(point, item.getPoint());
				if (distance < shortestDistance) {
					shortestDistance = distance;
					closestIndex = index;
				}
			}
		}
		return closestIndex;
	}

	public void setEnableFocusedItemAnimation(boolean enable) {
		focusedItemAnimationEnabled = enable;
	}

	@Override
	protected void setFocusedItemAnimationMatrix(Canvas canvas, NMapView mapView, long drawingTime, int px, int py) {
		// Scales the newly focused marker around its anchor across the range 0.5 to 1.0 over 300
		// ms, calling postInvalidate each frame to keep it running. The effect is skipped on
		// hardware-accelerated canvases, and when the animation is disabled.
		if (focusAnimating) {
			if (focusedItemAnimationEnabled) {
				if (MultiTouchHelper.getInstance().isHardwareAccelerated(canvas)) {
					focusAnimating = false;
					return;
				}

				if (focusAnimation == null) {
					focusAnimation = new ZoomInterpolator(new LinearInterpolator(), 300);
					focusAnimation.setRange(0.5f, 1.0f);
					focusAnimation.start(true);
				}

				if (focusAnimation.isExpired(drawingTime)) {
					focusAnimating = false;
					if (!focusAnimation.isStopped()) {
						focusAnimation.stop();
						focusAnimation = null;
					}
				} else {
					// scale the focused item around its anchor
					float factor = focusAnimation.getValue(drawingTime);
					final Matrix matrix = canvas.getMatrix();
					matrix.preScale(factor, factor, px, py);
					canvas.setMatrix(matrix);
					mapView.postInvalidate();
				}
			} else {
				focusAnimating = false;
			}
		}
	}

	public static interface OnStateChangeListener {
		public void onFocusChanged(NMapPOIdataOverlay overlay, NMapPOIitem item);

		public void onCalloutClick(NMapPOIdataOverlay overlay, NMapPOIitem item);
	}

	public static interface OnInfoLayersListener {
		public void onInfoLayersCleared(NMapPOIdataOverlay overlay);
	}

	public static interface OnFloatingItemChangeListener {
		public void onPointChanged(NMapPOIdataOverlay overlay, NMapPOIitem item);
	}

	protected static interface OnDragItemChangeListener {
		public void onDragStarted(NMapPOIdataOverlay overlay, NMapPOIitem item);

		public void onDragEnded(NMapPOIdataOverlay overlay, NMapPOIitem item);
	}

	/**
	 * Returning true hides the item and ends its normal handling here.
	 */
	public static interface OnFloatingItemDispatchListener {
		public boolean onDispatchStart(NMapPOIdataOverlay overlay, NMapPOIitem item, MotionEvent event);
	}

}
