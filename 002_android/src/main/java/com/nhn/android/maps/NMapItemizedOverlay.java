/*
 * Draws map markers supplied by a subclass and turns touch, trackball and tap input into per-item
 * pressed, selected and focused state bits. populate() asks for size() items through createItem(),
 * computes their bounding box in E6 units and replaces the state array; draw() and hit testing do
 * nothing until that array exists. draw() paints up to ten info layers, then pins from the last
 * draw position back to the first, holding back the focused pin so drawFocusedItem() can paint it
 * last. Touches go through handleTouch, which hit-tests visible on-screen markers, picks the one
 * whose centre is nearest, and sets pressed or selected state or calls onTap(index).
 */
package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.ValidationUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class NMapItemizedOverlay extends NMapOverlay
{
	/**
	 * Only the first min(10, size()) items get an info layer drawn or toggled.
	 */
	private static final int MAX_INFO_LAYERS = 10;
	/**
	 * Markers narrower or shorter than 10 px are grown around their centre to at least 10x10 for
	 * hitting and distance ranking.
	 */
	private static final int MIN_HIT_WIDTH = 10;
	private static final int MIN_HIT_HEIGHT = 10;

	// per-item state bits
	private static final int ITEM_STATE_PRESSED_MASK = 1;
	/**
	 * These bits are OR-ed into itemStates[index], and the combined value picks the drawable
	 * through item.getMarker(state).
	 */
	private static final int ITEM_STATE_SELECTED_MASK = 2;
	private static final int ITEM_STATE_FOCUSED_MASK = 4;

	private OnFocusChangeListener focusChangeListener;
	/**
	 * Set by populate() to left = min longitude, top = max latitude, right = max longitude, bottom
	 * = min latitude, so its top is numerically above its bottom.
	 */
	private final Rect boundsE6 = new Rect();
	private int latSpanE6, lonSpanE6;

	private final Drawable defaultMarker;
	/**
	 * One state word per item, indexed like items; null until populate() runs.
	 */
	private int[] itemStates;
	/**
	 * -1 means none. Changed only through updateStateFlag, so at most one item carries each of
	 * these bits.
	 */
	private int selectedIndex, pressedIndex;

	/**
	 * Bit set of input sources (1 trackball, 2 touch screen) whose current gesture began on an
	 * item. It is set on ACTION_DOWN and cleared on release or when a move turns into a pan.
	 */
	private int touchStateFlags;
	private int tappedIndex;

	/**
	 * Scratch objects reused on every call. expandToMinSize returns expandedBounds, so its result
	 * holds only until the next call.
	 */
	private final Rect expandedBounds = new Rect();
	/**
	 * The view's size as a rectangle; filled lazily from the view whenever it is still empty.
	 */
	private final RectF screenBounds = new RectF();
	/**
	 * Shared by drawItemAt and drawItem: drawItem reads the anchor its caller projected into it.
	 */
	private final Point pixelPoint = new Point();
	private final Point touchOffset = new Point();

	private boolean infoLayersVisible;
	/**
	 * Remembers the last setHiddenExceptEndItems state, so a repeated call returns false.
	 */
	private boolean endItemsHidden;
	private boolean drawFocusedItemEnabled = true;

	/**
	 * Reset by each draw(); holds the focused item's index for drawFocusedItem().
	 */
	private int focusedDrawIndex = -1;

	private final Rect itemBoundsTemp = new Rect();
	private ArrayList<NMapOverlayItem> items = null;

	public NMapItemizedOverlay(Drawable defaultMarker)
	{
		super();

		tappedIndex = -1;

		focusedItem = null;
		mLastFocusedIndex = -1;
		this.defaultMarker = defaultMarker;
	}

	protected abstract NMapOverlayItem createItem(int i);

	public abstract int size();

	/**
	 * Uses the item's marker, then the default marker, then the item's state-0 marker. If all are
	 * null, getBounds() throws NullPointerException.
	 */
	public Rect getItemBounds(NMapOverlayItem overlayItem)
	{
		Drawable marker = overlayItem.getMarker();
		if (marker == null)
		{
			marker = defaultMarker;
		}
		if (marker == null)
		{
			marker = overlayItem.getMarker(0);
		}
		return marker.getBounds();
	}

	/**
	 * Maps a draw position to an item index; identity here. Overrides must return valid indexes
	 * into items and itemStates.
	 */
	protected int getIndexToDraw(int i)
	{
		return i;
	}

	@Override
	public void draw(Canvas canvas, NMapView mapView, boolean shadow)
	{
		if(ValidationUtils.isNotNull(itemStates)){
			final int size = size();
			focusedDrawIndex = -1;
			if (size < 1)
			{
				return;
			}
			
			// draw infoLayers
			if (infoLayersVisible)
			{
				// With 25 items, only positions 0 to 9 get an info layer.
				final int count = Math.min(MAX_INFO_LAYERS, size);
				for (int i = 0; i < count; i++)
				{
					int index = getIndexToDraw(i);
					drawInfoLayerAt(canvas, mapView, shadow, index);
				}
			}
	
			// draw pins
			for (int i = size - 1; i >= 0; i--)
			{
				// Painting from the end means position 0 lands on top. A focused item is skipped
				// here; if several carried the bit, the lowest position would be kept.
				int index = getIndexToDraw(i);
				if ((itemStates[index] & ITEM_STATE_FOCUSED_MASK) == 0)
				{
					drawItemAt(canvas, mapView, shadow, index);
				}
				else
				{
					focusedDrawIndex = index;
				}
			}
		}
	}

	@Override
	public void drawFocusedItem(Canvas canvas, NMapView mapView, boolean shadow)
	{
		// Relies on focusedDrawIndex from the draw() pass that ran just before.
		if (drawFocusedItemEnabled && focusedDrawIndex >= 0)
		{
			drawItemAt(canvas, mapView, shadow, focusedDrawIndex);
		}
	}

	protected int getLatSpanE6()
	{
		return latSpanE6;
	}

	protected int getLonSpanE6()
	{
		return lonSpanE6;
	}

	public Rect getBoundsE6()
	{
		return boundsE6;
	}

	/**
	 * Rebuilds the item list and bounding box from size() and createItem(), and clears all
	 * pressed, selected and focused state bits by replacing itemStates, and their indexes with them.
	 */
	public final void populate()
	{
		final int size = size();
		// Each extreme starts at the opposite projection limit so the first visible item replaces
		// it. GONE items stay in the list but not in the box; with none visible, the spans come
		// from the limit points themselves.
		int top = MapProjection.MAX_GEO_POINT.getLatitudeE6();
		int bottom = MapProjection.MIN_GEO_POINT.getLatitudeE6();
		int left = MapProjection.MAX_GEO_POINT.getLongitudeE6();
		int right = MapProjection.MIN_GEO_POINT.getLongitudeE6();

		ArrayList<NMapOverlayItem> items = new ArrayList<NMapOverlayItem>(size);
		for (int i = 0; i < size; i++)
		{
			NMapOverlayItem item = createItem(i);
			items.add(item);
			if (item.getVisibility() != View.GONE)
			{
				NGeoPoint point = item.getPoint();
				top = Math.min(top, point.getLatitudeE6());// Y axis is opposite
				bottom = Math.max(bottom, point.getLatitudeE6());// to that of
				// latitude
				left = Math.min(left, point.getLongitudeE6());
				right = Math.max(right, point.getLongitudeE6());
			}
		}
		latSpanE6 = bottom - top;
		lonSpanE6 = right - left;
		boundsE6.set(left, bottom, right, top);

		this.items = items;
		this.itemStates = new int[size];
		selectedIndex = -1;
		pressedIndex = -1;
		mLastFocusedIndex = -1;

		touchStateFlags = 0;
	}

	public void updateMarkerForItem(NMapOverlayItem item)
	{
		if (item != null)
		{
			item.clearMarker();
		}
	}

	/**
	 * Moves the focus bit to index i but stores no focused item, so a set listener is told null if
	 * an item was focused.
	 */
	public void setLastFocusedIndex(int i)
	{
		changeFocus(i, null);
	}

	/**
	 * Searches by identity; an item not in the list leaves focus alone. A null item keeps the
	 * focus bit and index and only clears the focused item reference.
	 */
	public void setFocus(NMapOverlayItem item)
	{
		if (item == null)
		{
			changeFocus(mLastFocusedIndex, null);
			return;
		}
		int i = 0;
		for(NMapOverlayItem cur:items){
			if (cur == item)
			{
				changeFocus(i, cur);
				break;
			}
			i++;
		}
	}


	/**
	 * Does nothing without a focused item; showAllItems() reverses it.
	 */
	public void showFocusedItemOnly()
	{
		NMapOverlayItem item = getFocus();
		if (item == null)
		{
			return;
		}
		for(NMapOverlayItem cur : items){
			if (item == cur)
			{
				continue;
			}
			cur.setVisibility(View.GONE);
		}
	}

	public void showAllItems()
	{
		for(NMapOverlayItem item : items){
			item.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always keeps item 0, item size()-1 and showIndex. With 5 items and showIndex 2, only items 1
	 * and 3 change. Returns false when the state already matches.
	 */
	public boolean setHiddenExceptEndItems(boolean hidden, int showIndex)
	{
		if (endItemsHidden == hidden)
		{
			return false;
		}
		endItemsHidden = hidden;
		int size = size();
		int i = 0;
		for(NMapOverlayItem item : items){
			if (i == 0 || i == size - 1 || i == showIndex)
			{
			}
			else
			{
				if (hidden)
				{
					item.setVisibility(View.GONE);
				}
				else
				{
					item.setVisibility(View.VISIBLE);
				}
			}
			i++;
		}
		return true;
	}

	/**
	 * Returns false before populate(), with no items, or when the state already matches. It walks
	 * list order, not getIndexToDraw order. Showing skips items that are not VISIBLE or have an
	 * empty title, while hiding covers all of the first count items.
	 */
	public boolean showInfoLayers(boolean visible)
	{
		if (items == null)
		{
			ValidationUtils.isNotNull(items);
			return false;
		}
		final int count = Math.min(MAX_INFO_LAYERS, size());
		if (count < 1)
		{
			return false;
		}

		if (infoLayersVisible == visible)
		{
			return false;
		}
		infoLayersVisible = visible;

		int i = 0;
		for(NMapOverlayItem cur : items){
			if (visible)
			{
				if (cur.getVisibility() == View.VISIBLE && !cur.isTitleEmpty())
				{
					cur.setInfoLayerVisibility(View.VISIBLE);
				}
			}
			else
			{
				cur.setInfoLayerVisibility(View.GONE);
			}
			if (++i >= count)
			{
				break;
			}
		}
		return true;
	}

	public boolean isInfoLayersVisible()
	{
		return infoLayersVisible;
	}

	private NMapOverlayItem focusedItem;

	public NMapOverlayItem getFocus()
	{
		return focusedItem;
	}

	public final NMapOverlayItem getItem(int i)
	{
		return items.get(i);
	}

	public final NMapOverlayItem getPressedItem()
	{
		return pressedIndex > -1 ? items.get(pressedIndex) : null;
	}
	
	/**
	 * Reads the neighbour of the last focused index without changing focus. From -1 going forward,
	 * it returns item 0; past either end it returns null.
	 */
	protected NMapOverlayItem nextFocus(boolean forward)
	{
		final int nextIndex = forward ? mLastFocusedIndex + 1 : mLastFocusedIndex - 1;
		if(nextIndex >= 0 && nextIndex < items.size())
		{
			return getItem(nextIndex);
		}
		return null;
	}
	
	@Override
	public boolean onTap(int touchX, int touchY, NMapView mapView)
	{
		// A miss clears focus, resets the selection to -1 and returns false. A hit becomes the
		// selected item, and the subclass onTap(index) gives the result.
		int i = findNearestItem(touchX, touchY, mapView);
		// Only a miss clears the focus here. A hit is left to onTap(index), as on a touch tap:
		// focusing it first made the POI overlay's toggle see it focused and drop it at once.
		if (i == -1 && !setFocusIndex(i))
		{
			return false;
		}
		setSelectedIndex(i);
		if(i != -1)
		{
			return onTap(i);
		}
		return false;
	}

	protected int mLastFocusedIndex;

	protected final int getLastFocusedIndex()
	{
		return mLastFocusedIndex;
	}

	protected final NMapOverlayItem getSelectedItem()
	{
		return selectedIndex > -1 ? items.get(selectedIndex) : null;
	}

	// touch source flag 1: trackball
	@Override
	public boolean onTrackballEvent(MotionEvent ev, NMapView mapView)
	{
		// A trackball acts at the view centre.
		return handleTouch(true, 1, ev, mapView, mapView.getWidth() / 2,
				mapView.getHeight() / 2);
	}

	// touch source flag 2: touch screen
	@Override
	public boolean onTouchEvent(MotionEvent event, NMapView mapView)
	{
		return handleTouch(false, 2, event, mapView, (int) event.getX(),
				(int) event.getY());
	}

	/**
	 * hitX and hitY are offsets from the item's projected point, rotated into marker space when
	 * auto-rotate is on, so they compare directly with the marker's bounds.
	 */
	protected boolean hitTest(NMapOverlayItem item, Drawable marker, int hitX, int hitY)
	{
		return expandToMinSize(marker.getBounds()).contains(hitX, hitY);
	}

	/**
	 * By default a tap on an item is not consumed.
	 */
	protected boolean onTap(int index)
	{
		return false;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l)
	{
		focusChangeListener = l;
	}

	public interface OnFocusChangeListener
	{
		public void onFocusChanged(NMapItemizedOverlay overlay, NMapOverlayItem item);
	}

	protected void setDrawFocusedItem(boolean enabled)
	{
		drawFocusedItemEnabled = enabled;
	}

	/**
	 * Returns the hit indexes, highest first. Items are skipped when not VISIBLE, when their
	 * anchor is off screen, or when they are focused while the focused pin is not drawn.
	 */
	private ArrayList<Integer> findItemsAt(int x, int y, NMapView view){
		if(!ValidationUtils.isNotNull(itemStates))
		{
			// populate() has not been called yet
			return new ArrayList<Integer>(0);
		}
		
		ArrayList<NMapOverlayItem> currentItems = this.items;
		final int size = currentItems.size();
		ArrayList<Integer> itemsList = new ArrayList<Integer>(size);
		Point pixel = pixelPoint;
		Point touchOffset = this.touchOffset;
		
		NMapProjection projection = view.getMapProjection();
		if (screenBounds.isEmpty())
		{
			onSizeChanged(view.getWidth(), view.getHeight());
		}

		for (int i = size - 1; i >= 0; i--)
		{
			final int index = i;
			int state = itemStates[index];
			if (!drawFocusedItemEnabled && (state & ITEM_STATE_FOCUSED_MASK) != 0)
			{
				continue;
			}
			NMapOverlayItem item = currentItems.get(index);
			if (item.getVisibility() != View.VISIBLE)
			{
				continue;
			}
			projection.toPixels(item.getPointInUtmk(), pixel);
			if (!screenBounds.contains(pixel.x, pixel.y))
			{
				continue;
			}
			touchOffset.x = x - pixel.x;
			touchOffset.y = y - pixel.y;
			if (view.isAutoRotateEnabled())
			{
				view.mapPoint(touchOffset);
			}
			Drawable marker = getStateMarker(item, index);
			if (hitTest(item, marker, touchOffset.x, touchOffset.y))
			{
				itemsList.add(index);
			}
		}
		return itemsList;
	}
	
	/**
	 * touchOffset was overwritten by findItemsAt, so each offset is recomputed. Ranking uses
	 * squared distance to the centre of the expanded marker. For example, offset (3,-20) against
	 * centre (0,-15) gives 9+25=34. On a tie the earlier, higher index wins.
	 */
	private int findNearestItem(int x, int y, NMapView view)
	{
		ArrayList<Integer> hitIndexes = findItemsAt(x, y, view);
		
		int minDistance = Integer.MAX_VALUE;
		int result = -1;
		Point touchOffset = this.touchOffset;
				
		final Iterator<Integer> iter = hitIndexes.iterator();
		NMapProjection projection = view.getMapProjection();
		while(iter.hasNext())
		{
			final int index = iter.next();
			NMapOverlayItem item = this.items.get(index);
			projection.toPixels(item.getPointInUtmk(), pixelPoint);
			touchOffset.x = x - pixelPoint.x;
			touchOffset.y = y - pixelPoint.y;
			if (view.isAutoRotateEnabled())
			{
				view.mapPoint(touchOffset);
			}

			Drawable marker = getStateMarker(item, index);
			if(marker != null)
			{
				Rect bounds = expandToMinSize((marker.getBounds()));				
				int dx = bounds.centerX() - touchOffset.x;
				int dy = bounds.centerY() - touchOffset.y;
				int distance = dx * dx + dy * dy;
				
				if (distance < minDistance)
				{
					minDistance = distance;
					result = index;
				}
			}
		}
						
		tappedIndex = result;
		return tappedIndex;
	}
	
	/**
	 * The trackball selects the item it is over; a touch clears the selection. Example: DOWN on
	 * item 3 sets the flag and presses 3, then UP still over an item calls onTap on it and returns
	 * true. Actions other than down, move and up leave the flag and pressed index unchanged.
	 */
	private boolean handleTouch(boolean fromTrackball, final int touchFlag, MotionEvent event, NMapView view,
			int touchX, int touchY)
	{
		final int action = event.getAction();
		final boolean touchStart = (action == MotionEvent.ACTION_DOWN);
		final boolean down = touchStart || action == MotionEvent.ACTION_MOVE;
		int index = findNearestItem(touchX, touchY, view);
		final boolean tapping = (index != -1);
		setSelectedIndex(fromTrackball ? index : -1);
		if (touchStart)
		{
			if (tapping)
			{
				touchStateFlags |= touchFlag;
			}
			else
			{
				touchStateFlags &= ~touchFlag;
			}
		}
		boolean touching = (touchStateFlags & touchFlag) != 0;
		if(touching)
		{
			if (down)
			{
				setPressedIndex(index);
				// When the view pans on touch moves, a move off every item drops the press and
				// returns false so the map can pan.
				if(view.getPanWithTouchMoveEvent() && !tapping && action == MotionEvent.ACTION_MOVE)
				{
					setPressedIndex(-1);
					touchStateFlags &= ~touchFlag;
					return false;
				}
			}
			else if(action == MotionEvent.ACTION_UP)
			{
				setPressedIndex(-1);
				if (tapping)
				{
					onTap(index);
				}
				touchStateFlags &= ~touchFlag;
			}
		}
		
		return touching;
	}

	private void setSelectedIndex(int i)
	{
		selectedIndex = updateStateFlag(selectedIndex, i, ITEM_STATE_SELECTED_MASK);
	}

	private void setPressedIndex(int i){
		pressedIndex = updateStateFlag(pressedIndex, i, ITEM_STATE_PRESSED_MASK);
	}

	/**
	 * Moves a bit from the old index to the new one. Before populate() it only returns the new
	 * index, setting no bits. Both indexes must be -1 or within itemStates.
	 */
	private int updateStateFlag(int oldIndex, int newIndex, int flag)
	{
		if (oldIndex != newIndex)
		{
			if(!ValidationUtils.isNotNull(itemStates))
			{
				return newIndex;
			}

			if (oldIndex != -1)
			{
				itemStates[oldIndex] &= ~flag;
			}
			if (newIndex != -1)
			{
				itemStates[newIndex] |= flag;
			}
		}
		return newIndex;
	}

	private boolean setFocusIndex(int i){
		return changeFocus(i, i == -1 ? null : getItem(i));
	}

	/**
	 * The listener is checked before focusedItem changes, so it fires only when the item reference
	 * changes. Always returns true.
	 */
	private boolean changeFocus(int i, NMapOverlayItem item){
		final boolean focusChanged = focusedItem != item && focusChangeListener != null;
		mLastFocusedIndex = updateStateFlag(mLastFocusedIndex, i, ITEM_STATE_FOCUSED_MASK);
		focusedItem = item;
		if (focusChanged)
		{
			focusChangeListener.onFocusChanged(this, item);
		}
		return true;
	}

	/**
	 * Example: bounds (-3,-4,3,0) have centre (0,-2). Width becomes 10 with left -5, and height
	 * becomes 10 with top -7, giving (-5,-7,5,3). Large enough bounds are returned as the marker's
	 * own Rect.
	 */
	private Rect expandToMinSize(Rect bounds)
	{
		final int width = bounds.width();
		final int height = bounds.height();
		if (width < MIN_HIT_WIDTH || height < MIN_HIT_HEIGHT)
		{
			int cx = bounds.centerX();
			int cy = bounds.centerY();
			int w = Math.max(MIN_HIT_WIDTH, width);
			int l = cx - w / 2;
			int h = Math.max(MIN_HIT_HEIGHT, height);
			int t = cy - h / 2;
			expandedBounds.set(l, t, l + w, t + h);
			return expandedBounds;
		}
		else
		{
			return bounds;
		}
	}

	@Override
	public void onSizeChanged(int width, int height)
	{
		screenBounds.set(0, 0, width, height);
	}

	/**
	 * Only the anchor point is tested against the screen. Off-screen items still get their screen
	 * bounds updated but are not drawn.
	 */
	private void drawItemAt(Canvas canvas, NMapView mapView, boolean shadow, int index)
	{
		NMapOverlayItem item = getItem(index);
		if (item.getVisibility() != View.VISIBLE)
		{
			return;
		}
		NMapProjection projection = mapView.getMapProjection();
		projection.toPixels(item.getPointInUtmk(), pixelPoint);

		if (screenBounds.isEmpty()){
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}
		if (!screenBounds.contains(pixelPoint.x, pixelPoint.y)){
			item.setBoundsInScreen(itemBoundsTemp, pixelPoint);
			return;
		}

		drawItem(canvas, mapView, shadow, getStateMarker(item, index), item);
	}

	/**
	 * Expects pixelPoint to already hold this item's projected point. With auto-rotate on, the
	 * canvas is rotated by the negative map angle around that point and restored at the end.
	 */
	public void drawItem(Canvas canvas, NMapView mapView, boolean shadow, Drawable marker, NMapOverlayItem item){
		if(mapView.isAutoRotateEnabled())
		{
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			Matrix matrix = canvas.getMatrix();
			matrix.preRotate(-mapView.getRoateAngle(), pixelPoint.x, pixelPoint.y);
			canvas.setMatrix(matrix);
		}
		if(screenBounds.isEmpty())
		{
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}
		Rect bounds = item.setBoundsInScreen(marker.getBounds(), pixelPoint);
		if(!ValidationUtils.isNotNull(bounds))
		{
			return;
		}

		if(screenBounds.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom))
		{
			// The focus animation scales the canvas: saved and restored so that the scale
			// stays on this marker and does not reach later drawing.
			canvas.save();
			if(drawFocusedItemEnabled && focusedItem == item)
			{
				setFocusedItemAnimationMatrix(canvas, mapView, mapView.getDrawingTime(), pixelPoint.x, pixelPoint.y);
			}
			drawAt(canvas, marker, pixelPoint.x, pixelPoint.y, shadow);
			canvas.restore();
		}
		if(mapView.isAutoRotateEnabled())
		{
			canvas.restore();
		}
	}

	/**
	 * Needs the item and its info layer both VISIBLE, an on-screen anchor, and a non-null info
	 * layer drawable.
	 */
	private void drawInfoLayerAt(Canvas canvas, NMapView mapView, boolean shadow, int index)
	{
		NMapOverlayItem item = getItem(index);
		if (item.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (item.getInfoLayerVisibility() != View.VISIBLE)
		{
			return;
		}
		NMapProjection projection = mapView.getMapProjection();
		projection.toPixels(item.getPointInUtmk(), pixelPoint);

		if (screenBounds.isEmpty())
		{
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}

		if (!screenBounds.contains(pixelPoint.x, pixelPoint.y))
		{
			return;
		}

		Drawable infoLayer = item.getInfoLayer();
		if (infoLayer != null)
		{
			drawInfoLayer(canvas, mapView, shadow, infoLayer, item);
		}
	}

	private void drawInfoLayer(Canvas canvas, NMapView mapView, boolean shadow, Drawable marker, NMapOverlayItem item)
	{
		if(mapView.isAutoRotateEnabled())
		{
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			Matrix matrix = canvas.getMatrix();
			matrix.preRotate(-mapView.getRoateAngle(), pixelPoint.x, pixelPoint.y);
			canvas.setMatrix(matrix);
		}
		if(screenBounds.isEmpty())
		{
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}
		// setBounds for InfoLayer drawing
		Rect bounds = item.getInfoLayerBoundsInScreen(marker.getBounds(), pixelPoint);
		if(!ValidationUtils.isNotNull(bounds))
		{
			return;
		}

		if (screenBounds.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom))
		{
			drawAt(canvas, marker, pixelPoint.x, pixelPoint.y, shadow);
		}

		if (mapView.isAutoRotateEnabled())
		{
			canvas.restore();
		}
	}
	
	/**
	 * Returns null only before populate(). The shared default marker has this item's state applied
	 * each time before use, so it follows each item's own state when drawn.
	 */
	private Drawable getStateMarker(NMapOverlayItem item, int index){
		if(!ValidationUtils.isNotNull(itemStates))
		{
			return null;
		}
		
		int state = itemStates[index];
		Drawable marker = item.getMarker(state);
		if(marker == null)
		{
			marker = defaultMarker;
			if (marker == null)
			{
				throw new IllegalStateException("You should provide a Drawable for NMapOverlayItem.");
			}
			NMapOverlayItem.setState(marker, state);
		}
		return marker;
	}

	/**
	 * Called only for the focused item while focused drawing is on, between the save and restore
	 * in drawItem. The default does nothing.
	 */
	protected void setFocusedItemAnimationMatrix(Canvas canvas, NMapView view, long drawingTime, int x, int y)
	{
	}
}
