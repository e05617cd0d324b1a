/*
 * Shows a list of map items that overlap one another as a child view of the map, and passes a
 * tapped row on to the callout listener of the overlay that owns that item. The constructor
 * inflates the list, has the ResourceProvider size it to the visible frame, records its bottom
 * edge, and attaches an adapter that reads rows straight from the shared overlapped item list.
 * show adds the list to the map view and wires its listeners. hide or dismiss take it off again.
 */
package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.opt.OverlayItemPair;
import com.nhn.android.maps.opt.PoiOverlayItemList;
import com.nhn.android.maps.overlay.NMapPOIitem;

public class NMapOverlappedPOIdataHandler {

	private final NMapView mapView;
	private final NMapOverlayManager overlayManager;
	private final LayoutInflater inflater;
	private final ResourceProvider resourceProvider;

	private final PoiOverlayItemList overlappedItems;
	private View overlappedView;
	private ListView listView;
	/**
	 * Bottom edge of the list in map view pixels (layout py plus height), set once in
	 * createListView and read by getOverlayOffsetY.
	 */
	private int listViewBottom;

	public NMapOverlappedPOIdataHandler(Context context, NMapView mapView, PoiOverlayItemList overlappedItems,
			ResourceProvider resourceProvider, NMapOverlayManager overlayManager) {
		this.mapView = mapView;
		this.overlappedItems = overlappedItems;
		this.resourceProvider = resourceProvider;
		this.overlayManager = overlayManager;
		inflater = LayoutInflater.from(context);

		// Must run before setAdapter, because createListView is what assigns listView.
		createListView();
		listView.setAdapter(new OverlappedItemAdapter(context));
	}

	/**
	 * Distance in pixels from the visible map center down to the list's bottom edge. For example,
	 * a bottom of 400 and a centerY of 300 give 100. With auto-rotate, centerY is made relative to
	 * the visible frame by subtracting frame.top. With location tracking, the frame's own visible
	 * center is used instead.
	 */
	public int getOverlayOffsetY() {
		NMapController mapController = mapView.getMapController();
		int centerY = mapController.getVisibleCenterY();
		if (mapView.isAutoRotateEnabled()) {
			Rect frame = mapController.getViewFrameVisible();
			centerY -= frame.top;
		} else if (mapController.isLocationTracking()) {
			centerY = mapController.getViewFrameVisibleCenterY();
		}

		return listViewBottom - centerY;
	}

	/**
	 * Listeners are attached and focus is requested before the list is added to the map view.
	 */
	public void show() {
		attachListeners();
		listView.requestFocus();
		listView.requestFocusFromTouch();
		mapView.addView(overlappedView);
	}

	/**
	 * The parent check lets this be called when the list is not attached. clearFocus deselects the
	 * focused item even in that case.
	 */
	public void hide(boolean clearFocus) {
		if (overlappedView.getParent() != null) {
			mapView.removeView(overlappedView);
		}
		if (clearFocus) {
			overlayManager.deselectFocusedItem();
		}
	}

	/**
	 * Unlike hide, this does nothing when the list is not attached. When it is attached, it always
	 * deselects the focused item and hands focus back to the map view.
	 */
	protected void dismiss() {
		if (overlappedView.getParent() != null) {
			mapView.removeView(overlappedView);
			overlayManager.deselectFocusedItem();
			mapView.requestFocus();
			mapView.requestFocusFromTouch();
		}
	}

	protected void createListView() {
		// Inflated with no parent; its size and position come from setOverlappedListViewLayout
		// below.
		listView = (ListView) inflater.inflate(resourceProvider.getLayoutIdForOverlappedListView(), null);
		listView.setDivider(null);
		overlappedView = listView;

		Rect rect = mapView.getMapController().getViewFrameVisible();
		resourceProvider.setOverlappedListViewLayout(listView, overlappedItems.size(), rect.width(), rect.height());

		// The cast needs the provider to have set NMapView.LayoutParams on the list, or a
		// ClassCastException is thrown here.
		NMapView.LayoutParams layoutParams = (NMapView.LayoutParams) listView.getLayoutParams();
		listViewBottom = layoutParams.py + layoutParams.height;
	}

	private void attachListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				notifyCalloutClick(position);
			}
		});

		// createListView sets overlappedView to listView, so this branch runs only when an
		// override of createListView wraps the list in another view. Tapping that outer view, or
		// giving it focus, then dismisses the list.
		if (overlappedView != listView) {
			overlappedView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			overlappedView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						dismiss();
					}
				}
			});
		}
	}

	/**
	 * Looks up the entry by list position. A missing pair, overlay, listener or item makes the
	 * click a silent no-op.
	 */
	public void notifyCalloutClick(int itemIndex) {
		OverlayItemPair pair = overlappedItems.get(itemIndex);
		if (pair != null) {
			NMapPOIdataOverlay overlay = pair.getOverlay();
			if (overlay != null) {
				NMapPOIdataOverlay.OnStateChangeListener listener = overlay.getOnStateChangeListener();
				if (listener != null) {
					NMapPOIitem item = pair.getItem();
					if (item != null) {
						listener.onCalloutClick(overlay, item);
					}
				}
			}

		}
	}

	/**
	 * Supplies every layout id, view id and size used for the list and its rows.
	 * setOverlappedItemResource is called once per bound row to set that row's marker image.
	 */
	public static interface ResourceProvider {
		public int getParentLayoutIdForOverlappedListView();

		public int getOverlappedListViewId();

		public int getLayoutIdForOverlappedListView();

		public void setOverlappedListViewLayout(ListView listView, int numListItems, int screenWidth, int screenHeight);

		public int getListItemLayoutIdForOverlappedListView();

		public int getListItemTextViewId();

		public int getListItemTailTextViewId();

		public int getListItemImageViewId();

		public int getListItemDividerId();

		// callback
		public void setOverlappedItemResource(NMapPOIitem item, ImageView markerView);
	}

	/**
	 * The rows are backed directly by overlappedItems, so the count and contents follow that list.
	 */
	class OverlappedItemAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public OverlappedItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return overlappedItems.size();
		}

		@Override
		public Object getItem(int position) {
			return overlappedItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// New rows are inflated once and their child views cached in a ViewHolder stored as
			// the tag. Recycled rows reuse the cached views.
			if (convertView == null) {
				convertView = inflater.inflate(resourceProvider.getListItemLayoutIdForOverlappedListView(), null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(resourceProvider.getListItemTextViewId());
				holder.tailView = (TextView) convertView.findViewById(resourceProvider.getListItemTailTextViewId());
				holder.imageView = (ImageView) convertView.findViewById(resourceProvider.getListItemImageViewId());
				holder.dividerView = (ImageView) convertView.findViewById(resourceProvider.getListItemDividerId());

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			OverlayItemPair pair = overlappedItems.get(position);
			if (pair != null) {
				NMapPOIitem item = pair.getItem();
				if (item != null) {
					holder.titleView.setText(item.getTitle());
					String tailText = item.getTailText();
					if (!TextUtils.isEmpty(tailText)) {
						holder.tailView.setText(tailText);
					} else {
						// Clears tail text that a recycled row may still hold from an earlier
						// item.
						holder.tailView.setText(null);
					}

					// The divider is hidden only on the last row. For example, with 3 items,
					// position 2 gets GONE and positions 0 and 1 get VISIBLE.
					if (overlappedItems.size() == position + 1) {
						holder.dividerView.setVisibility(View.GONE);
					} else {
						holder.dividerView.setVisibility(View.VISIBLE);
					}
					resourceProvider.setOverlappedItemResource(item, holder.imageView);
				}
			}

			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView tailView;
			ImageView imageView;
			ImageView dividerView;
		}
	}
}
