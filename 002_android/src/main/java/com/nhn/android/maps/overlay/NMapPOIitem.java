package com.nhn.android.maps.overlay;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;

/**
 * POI 하나의 아이템을 표현한다.
 * 
 * 
 */
public class NMapPOIitem extends NMapOverlayItem {

	/** 고정 상태: 터치, 드래그 불가  */
	public static final int FLOATING_FIXED = 0x00;
	/** 터치 가능 */
	public static final int FLOATING_TOUCH = 0x04;
	/** 드래그 가능 */
	public static final int FLOATING_DRAG = 0x08;
	/** 멀티터치 이벤트 전달 */
	public static final int FLOATING_DISPATCH = 0x80;

	/** ResourceProvider */
	private ResourceProvider resourceProvider;

	/** marker definition id */
	private int markerId;

	/** normal marker */
	private Drawable normalMarker;

	/** focused marker */
	private Drawable focusedMarker;

	/** object tag */
	private Object tag;

	/** POI id */
	private int id;

	/** 우측 버튼 보이기/감추기 */
	private boolean rightButton;

	/** right accessory  */
	private boolean rightAccessory;

	/** right accessory id */
	private int rightAccessoryId;

	/** POI floating mode */
	private int floatingMode;

	/** true = spreadable, false = unspreadable */
	private boolean spreadable;

	/** order id */
	private int orderId;

	/** true = 현재 선택되어진 POI를 항상 확대 상태로 보여준다, false = 다른 POI가 선택될수 있고 이전에 선택된 POI 는 확대 상태를 해제된다. */
	private boolean keepSelected;

	public NMapPOIitem(NGeoPoint geoPoint, String title) {
		this(geoPoint, title, (Drawable) null, null, 0);
	}

	public NMapPOIitem(NGeoPoint geoPoint, String title, String description) {
		this(geoPoint, title, description, (Drawable) null, null, 0);
	}

	public NMapPOIitem(NGeoPoint geoPoint, String title, String description, Object tag, int id) {
		this(geoPoint, title, description, null, tag, id);
	}

	public NMapPOIitem(NGeoPoint geoPoint, String title, Drawable marker, Object tag, int id) {
		this(geoPoint, title, null, marker, tag, id);
	}

	public NMapPOIitem(NGeoPoint geoPoint, String title, int markerId, Object tag, int id) {
		this(geoPoint, title, null, null, tag, id);
		// Set after the delegated constructor because init resets markerId to 0.
		this.markerId = markerId;
	}

	public NMapPOIitem(NGeoPoint geoPoint, String title, String description, Drawable marker, Object tag, int id) {
		super(geoPoint, title, description, marker);
		init(tag, id);
	}

	private void init(Object tag, int id) {
		this.tag = tag;
		this.id = id;
		this.markerId = 0;
		this.resourceProvider = null;
		// New items are fixed, meaning they are not touchable, draggable or dispatchable until
		// setFloatingMode is called.
		this.floatingMode = FLOATING_FIXED;
		this.rightButton = false;
		this.rightAccessory = false;
		this.rightAccessoryId = 0;
		if (super.isTitleEmpty()) { // spreadable only for items with caption
			this.spreadable = false;
		} else {
			this.spreadable = true;
		}
		this.keepSelected = true;
	}

	public NMapPOIitem(NGPoint point, String title, String description, Drawable marker, Object tag, int id) {
		super(point, title, description, marker);
		init(tag, id);
	}

	public NMapPOIitem(double longitude, double latitude, String title, Drawable marker, Object tag, int id) {
		this(new NGeoPoint(longitude, latitude), title, null, marker, tag, id);
	}

	public NMapPOIitem(int posX, int posY, String title, Drawable marker, Object tag, int id) {
		this(new NGPoint(posX, posY), title, null, marker, tag, id);
	}

	public NMapPOIitem(int posX, int posY, String title, int markerId, Object tag, int id) {
		this(new NGPoint(posX, posY), title, null, null, tag, id);
		// Same ordering as above, because init clears markerId.
		this.markerId = markerId;
	}

	/**
	 * Protected so that NMapPOIdata, in the same package, can attach its provider at registration.
	 */
	protected void setResourceProvider(ResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	/**
	 * Returns the marker drawable of this POI item for the given state.
	 *
	 * @param state state of resource
	 * @return marker drawable
	 */
	@Override
	public Drawable getMarker(int state) {
		// The provider path needs both a positive marker id and a provider. Otherwise the base
		// marker is returned unchanged.
		if (markerId > 0 && resourceProvider != null) {
			Drawable marker = null;
			boolean isFocused = isFocusedState(state);
			// Focused and normal drawables are cached separately. The provider is asked only while
			// the cache for that state is empty, and it is asked again next time if it returned
			// null.
			marker = isFocused ? focusedMarker : normalMarker;
			if (marker != null) {
				// mMarker is swapped only when it differs, which keeps bounds set earlier. New
				// drawables without bounds get boundCenterBottom.
				if (marker != mMarker) {
					super.setMarker(marker);
					if (marker.getBounds().isEmpty()) {
						NMapOverlayItem.boundCenterBottom(marker);
					}
				}
				return super.getMarker(state);
			}

			marker = resourceProvider.getDrawable(markerId, state, this);
			if (marker != null) {
				if (isFocused) {
					focusedMarker = marker;
				} else {
					normalMarker = marker;
				}
			}

			if (marker != null && marker != mMarker) {
				super.setMarker(marker);
				if (marker.getBounds().isEmpty()) {
					NMapOverlayItem.boundCenterBottom(marker);
				}
			}
		}

		return super.getMarker(state);
	}

	@Override
	public Drawable getInfoLayer() {
		if (mInfoLayer == null) {
			// Called for its side effect of loading the marker, and a null result is only logged.
			if (getMarker(0) == null) {
				Log.i("NMapPOIitem", "getInfoLayer: getMarker() returns null.");
			}

			// Requires a resource provider. registerItem sets one only for positive marker ids, so
			// items with their own Drawable marker have none and no info layer from it.
			if (resourceProvider == null) {
				return super.getInfoLayer();
			}
			Drawable marker = resourceProvider.getDrawableForInfoLayer(this);
			if (marker != null && marker != mInfoLayer) {
				super.setInfoLayer(marker);
				if (marker.getBounds().isEmpty()) {
					NMapOverlayItem.boundCenterBottom(marker);
				}
			}
		}
		return super.getInfoLayer();
	}

	@Override
	public void clearMarker() {
		// Same precondition as getInfoLayer. The provider drops its cached drawable before the
		// base class clears its own.
		if (resourceProvider == null) {
			super.clearMarker();
			return;
		}
		resourceProvider.clearCachedDrawable(markerId, this);
		super.clearMarker();
	}

	/**
	 * return an object associated with this POI item.
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * return the POI id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * set marker drawable id
	 *
	 * @param markerId
	 */
	public void setMarkerId(int markerId) {
		this.markerId = markerId;
	}

	/**
	 * return marker drawable id
	 *
	 * @return marker id
	 */
	public int getMarkerId() {
		return markerId;
	}

	/**
	 * Right button 를 보여준다.
	 * 
	 * @param show 표시 여부
	 */
	public void setRightButton(boolean show) {
		rightButton = show;
	}

	/**
	 * Righ button 이 보여지는 상태이면 true, 아니면 false
	 *
	 * @return boolean true or false
	 */
	public boolean showRightButton() {
		return rightButton;
	}

	/**
	 * right accessory 를 설정한다.
	 *
	 * @param show 표시 여부
	 * @param id accessory resource id, 0이면 markerId 로 설정
	 */
	public void setRightAccessory(boolean show, int id) {
		rightAccessory = show;
		// Id 0 copies the markerId at call time, and a later setMarkerId does not update it.
		rightAccessoryId = id == 0 ? markerId : id;
	}

	/**
	 * accessory 가 설정되어 있으면 true, 아니면 false
	 *
	 * @return boolean true or false
	 */
	public boolean hasRightAccessory() {
		return rightAccessory;
	}

	/**
	 * right accessory id 반환
	 *
	 * @return right accessory id
	 */
	public int getRightAccessoryId() {
		return rightAccessoryId;
	}

	/**
	 * set overlay floating mode
	 *
	 * @param mode
	 */
	public void setFloatingMode(int mode) {
		this.floatingMode = mode;
	}

	/**
	 * Returns the floating mode.
	 */
	public int getFloatingMode() {
		return floatingMode;
	}

	/**
	 * return true if you can touch the overlay
	 *
	 * @return touch flag
	 */
	public boolean isTouchable() {
		// Modes are bit flags and can be combined, so FLOATING_TOUCH | FLOATING_DRAG is 0x0C.
		// FLOATING_FIXED sets no flag.
		return (((floatingMode & FLOATING_TOUCH) != 0) ? true : false);
	}

	/**
	 * return true if you can drag the overlay
	 *
	 * @return drag flag
	 */
	public boolean isDraggable() {
		return (((floatingMode & FLOATING_DRAG) != 0) ? true : false);
	}

	/**
	 * return true if the dispatch flag is set
	 *
	 * @return dispatch flag
	 */
	public boolean isDispatchable() {
		return (((floatingMode & FLOATING_DISPATCH) != 0) ? true : false);
	}

	/**
	 * set spreadable flag for this POI item
	 *
	 * @param spreadable spreadable flag
	 */
	public void setSpreadable(boolean spreadable) {
		this.spreadable = spreadable;
	}

	/**
	 * return spreadable flag
	 *
	 * @return boolean true or false
	 */
	public boolean isSpreadable() {
		return spreadable;
	}

	/**
	 * set order id
	 *
	 * @param orderId
	 */
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	/**
	 * return order id
	 *
	 * @return int order id
	 */
	public int getOrderId() {
		return orderId;
	}

	public boolean isKeepSelected() {
		return keepSelected;
	}

	public void setKeepSelected(boolean keepSelected) {
		this.keepSelected = keepSelected;
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		// An empty title turns spreading off, but a non-empty one never turns it back on.
		if (super.isTitleEmpty()) {
			this.spreadable = false;
		}
	}

	public interface ResourceProvider {
		Drawable getDrawable(int markerId, int state, NMapOverlayItem item);

		Drawable getDrawableForInfoLayer(NMapOverlayItem item);

		void clearCachedDrawable(int markerId, NMapOverlayItem item);
	}
}
