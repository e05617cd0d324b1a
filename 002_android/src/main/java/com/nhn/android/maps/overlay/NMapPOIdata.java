/*
 * Keeps an ordered list of POI items and offers adding, lookup, a proximity test and removal.
 * Every add overload builds an NMapPOIitem and passes it to registerItem. The item can be built
 * from a geo point, from int or double coordinates turned into an NGeoPoint, or from ints turned
 * into an NGPoint. registerItem attaches the marker and resource provider, stamps an order id and
 * applies the spread setting. Lookups by tag or id scan in list order and return the first match.
 * beginPOIdata and endPOIdata do nothing.
 */
package com.nhn.android.maps.overlay;

import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * 모빌리티 POI 데이터를 그려주기위한 데이터.
 * 
 * 
 */
public class NMapPOIdata {

	/** POI items */
	private final List<NMapPOIitem> items;

	/** ResourceProvider */
	private final NMapPOIitem.ResourceProvider resourceProvider;

	/** true = spreading disabled */
	private final boolean spreadDisabled;

	/**
	 * Spreading stays enabled by default, so each item keeps its own spreadable flag.
	 */
	public NMapPOIdata(int size, NMapPOIitem.ResourceProvider resourceProvider) {
		this(size, resourceProvider, false);
	}

	/**
	 * size is only the list's starting capacity; the list still grows past it.
	 */
	public NMapPOIdata(int size, NMapPOIitem.ResourceProvider resourceProvider, boolean spreadDisabled) {
		items = new ArrayList<NMapPOIitem>(size);
		this.resourceProvider = resourceProvider;
		this.spreadDisabled = spreadDisabled;
	}

	/**
	 * POI 의 개수를 반환한다.
	 */
	public int count() {
		return items.size();
	}

	/**
	 * 인덱스로 해당 POI를 반환한다. 잘못된 인덱스가 지정된 경우 null을 반환한다.
	 */
	public NMapPOIitem getPOIitem(int index) {
		// An out-of-range index gives null instead of the exception List.get would throw.
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	/**
	 * POI 위치를 반환한다.
	 */
	public int indexOf(NMapPOIitem item) {
		return items.indexOf(item);
	}

	/**
	 * 태그로 POI를 찾아서 반환한다.
	 */
	public NMapPOIitem findItemWith(Object tag) {
		int count = items.size();
		for (int index = 0; index < count; index++) {
			NMapPOIitem item = items.get(index);
			// Tags are compared by identity, so an equal but separate tag object does not match; a
			// null tag matches the first item added without a tag.
			if (item.getTag() == tag) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 아이디로 POI를 찾아서 반환한다.
	 */
	public NMapPOIitem findItemWith(int id) {
		int count = items.size();
		for (int index = 0; index < count; index++) {
			NMapPOIitem item = items.get(index);
			// Ids are not checked for uniqueness on add, and tag-based adds store id 0, so
			// findItemWith(0) returns the first such item.
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 태그로 위치를 찾아서 반환한다. 태그를 가진 POI가 없다면 -1을 반환한다.
	 */
	public int indexOfItemWith(Object tag) {
		// Two linear scans: one to find the item and one more in indexOf to get its position.
		NMapPOIitem item = findItemWith(tag);
		if (item != null) {
			return indexOf(item);
		}
		return -1;
	}

	/**
	 * 아이디로 위치를 찾아서 반환한다. 아이디를 가진 POI가 없다면 -1을 반환한다.
	 */
	public int indexOfItemWith(int id) {
		NMapPOIitem item = findItemWith(id);
		if (item != null) {
			return indexOf(item);
		}
		return -1;
	}

	/**
	 * 지정된 아이템이 지정한 거리안에 있는지 여부를 계산한다.
	 * 
	 * @param longitude
	 * @param latitude
	 * @param index
	 * @param radius
	 *            (in meters)
	 */
	public boolean isAdjacentLocation(double longitude, double latitude, int index, float radius) {
		// An invalid index gives false because getPOIitem returns null.
		NMapPOIitem item = getPOIitem(index);
		if (item != null) {
			NGeoPoint point = item.getPoint();
			float distance = (float) MapProjection.distanceMeters(point.longitude, point.latitude, longitude, latitude);
			// The radius is inclusive: a point exactly radius meters away counts as adjacent.
			if (distance <= radius) {
				return true;
			}
		}
		return false;
	}

	/**
	 * POI 등록 작업을 시작한다.
	 */
	public void beginPOIdata(int size) {
	}

	/**
	 * POI 를 추가한다.
	 * 
	 * @param geoPoint
	 * @param title
	 * @param marker
	 * @param tag
	 */
	public NMapPOIitem addPOIitem(NGeoPoint geoPoint, String title, Drawable marker, Object tag) {
		// Items added by tag get POI id 0.
		NMapPOIitem item = new NMapPOIitem(geoPoint, title, marker, tag, 0);
		return registerItem(item, marker);
	}

	public NMapPOIitem addPOIitem(NGeoPoint geoPoint, String title, Drawable marker, int id) {
		NMapPOIitem item = new NMapPOIitem(geoPoint, title, marker, null, id);
		return registerItem(item, marker);
	}

	public NMapPOIitem addPOIitem(NGeoPoint geoPoint, String title, int id, Object tag) {
		// Here the id argument becomes the item's marker id and its POI id is 0, so registerItem
		// attaches the resource provider when id is positive.
		NMapPOIitem item = new NMapPOIitem(geoPoint, title, id, tag, 0);
		return registerItem(item, null);
	}

	public NMapPOIitem addPOIitem(NGeoPoint geoPoint, String title, int normalMarkerResId, int selectedMarkerResId) {
		// normalMarkerResId becomes the marker id and selectedMarkerResId is stored in the item's
		// id field, which is what findItemWith(int) matches on.
		NMapPOIitem item = new NMapPOIitem(geoPoint, title, normalMarkerResId, null, selectedMarkerResId);
		return registerItem(item, null);
	}

	public NMapPOIitem addPOIitem(NGeoPoint geoPoint, String title, int normalMarkerResId, Object tag, int selectedMarkerResId) {
		NMapPOIitem item = new NMapPOIitem(geoPoint, title, normalMarkerResId, tag, selectedMarkerResId);
		return registerItem(item, null);
	}

	/**
	 * POI 를 추가한다.
	 * 
	 * @param geoPointX
	 * @param geoPointY
	 * @param title
	 * @param marker
	 * @param tag
	 */
	public NMapPOIitem addPOIitemE6(int geoPointX, int geoPointY, String title, Drawable marker, Object tag) {
		// The E6 overloads only wrap the ints in an NGeoPoint and call the matching NGeoPoint
		// overload.
		NGeoPoint geoPoint = new NGeoPoint(geoPointX, geoPointY);
		return addPOIitem(geoPoint, title, marker, tag);
	}

	public NMapPOIitem addPOIitemE6(int geoPointX, int geoPointY, String title, Drawable marker, int id) {
		NGeoPoint geoPoint = new NGeoPoint(geoPointX, geoPointY);
		return addPOIitem(geoPoint, title, marker, id);
	}

	public NMapPOIitem addPOIitemE6(int geoPointX, int geoPointY, String title, int id, Object tag) {
		NGeoPoint geoPoint = new NGeoPoint(geoPointX, geoPointY);
		return addPOIitem(geoPoint, title, id, tag);
	}

	public NMapPOIitem addPOIitemE6(int geoPointX, int geoPointY, String title, int normalMarkerResId, int selectedMarkerResId) {
		NGeoPoint geoPoint = new NGeoPoint(geoPointX, geoPointY);
		return addPOIitem(geoPoint, title, normalMarkerResId, selectedMarkerResId);
	}

	public NMapPOIitem addPOIitem(double longitude, double latitude, String title, Drawable marker, Object tag) {
		NGeoPoint geoPoint = new NGeoPoint(longitude, latitude);
		return addPOIitem(geoPoint, title, marker, tag);
	}

	public NMapPOIitem addPOIitem(double longitude, double latitude, String title, Drawable marker, int id) {
		NGeoPoint geoPoint = new NGeoPoint(longitude, latitude);
		return addPOIitem(geoPoint, title, marker, id);
	}

	public NMapPOIitem addPOIitem(double longitude, double latitude, String title, int id, Object tag) {
		NGeoPoint geoPoint = new NGeoPoint(longitude, latitude);
		return addPOIitem(geoPoint, title, id, tag);
	}

	public NMapPOIitem addPOIitem(double longitude, double latitude, String title, int normalMarkerResId, int selectedMarkerResId) {
		NGeoPoint geoPoint = new NGeoPoint(longitude, latitude);
		return addPOIitem(geoPoint, title, normalMarkerResId, selectedMarkerResId);
	}

	public NMapPOIitem addPOIitem(double longitude, double latitude, String title, int normalMarkerResId, Object tag, int selectedMarkerResId) {
		NGeoPoint geoPoint = new NGeoPoint(longitude, latitude);
		return addPOIitem(geoPoint, title, normalMarkerResId, tag, selectedMarkerResId);
	}

	/**
	 * POI 를 추가한다.
	 * 
	 * @param posX
	 * @param posY
	 * @param title
	 * @param marker
	 * @param tag
	 */
	public NMapPOIitem addPOIitem(int posX, int posY, String title, Drawable marker, Object tag) {
		// These int overloads build the item from an NGPoint instead of an NGeoPoint.
		NMapPOIitem item = new NMapPOIitem(posX, posY, title, marker, tag, 0);
		return registerItem(item, marker);
	}

	public NMapPOIitem addPOIitem(int posX, int posY, String title, Drawable marker, int id) {
		NMapPOIitem item = new NMapPOIitem(posX, posY, title, marker, null, id);
		return registerItem(item, marker);
	}

	public NMapPOIitem addPOIitem(int posX, int posY, String title, int id, Object tag) {
		NMapPOIitem item = new NMapPOIitem(posX, posY, title, id, tag, 0);
		return registerItem(item, null);
	}

	public NMapPOIitem addPOIitem(int posX, int posY, String title, int normalMarkerResId, int selectedMarkerResId) {
		NMapPOIitem item = new NMapPOIitem(posX, posY, title, normalMarkerResId, null, selectedMarkerResId);
		return registerItem(item, null);
	}

	public NMapPOIitem addPOIitem(int posX, int posY, String title, int normalMarkerResId, Object tag, int selectedMarkerResId) {
		NMapPOIitem item = new NMapPOIitem(posX, posY, title, normalMarkerResId, tag, selectedMarkerResId);
		return registerItem(item, null);
	}

	/**
	 * POI 등록 작업을 끝낸다.
	 */
	public void endPOIdata() {
	}

	/**
	 * 태그로 해당 POI를 삭제한다.
	 */
	public boolean removePOIitem(Object tag) {
		NMapPOIitem item = findItemWith(tag);
		if (item != null) {
			return removeItem(item);
		}
		return false;
	}

	/**
	 * 위치로 해당 POI를 삭제한다.
	 */
	public boolean removePOIitem(int index) {
		// An out-of-range index throws IndexOutOfBoundsException rather than returning false.
		NMapPOIitem item = items.remove(index);
		if (item != null) {
			return true;
		}
		return false;
	}

	/**
	 * POI 목록을 삭제한다.
	 * 
	 * @param indexFrom
	 * @param indexTo
	 */
	public boolean removePOIdata(int indexFrom, int indexTo) {
		// Each pass removes at indexFrom because later items shift down. For example, indexFrom 2
		// and indexTo 5 remove the three items first at 2, 3 and 4; indexTo itself is kept.
		for (int index = indexFrom; index < indexTo; index++) {
			NMapPOIitem item = items.remove(indexFrom);
			if (item == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * POI 목록을 모두 삭제한다.
	 */
	public void removeAllPOIdata() {
		items.clear();
	}

	/**
	 * POI 목록 전체에서 지정된 POI를 삭제한다.
	 */
	private boolean removeItem(NMapPOIitem item) {
		// List.remove(Object) drops only the first element equal to the item.
		return items.remove(item);
	}

	/**
	 * POI를 등록한다.
	 * 
	 * @param item
	 * @param marker
	 */
	private NMapPOIitem registerItem(NMapPOIitem item, Drawable marker) {
		// A null item is not added but is still returned as null.
		if (item != null) {
			if (marker != null) {
				item.setMarker(marker);
				// A marker without bounds is anchored at bottom center, so its tip sits on the POI
				// position.
				if (marker.getBounds().isEmpty()) {
					NMapOverlayItem.boundCenterBottom(marker);
				}
			}
			// Only positive marker ids get the provider, which the item needs to load its marker
			// drawables.
			if (item.getMarkerId() > 0) {
				item.setResourceProvider(resourceProvider);
			}
			items.add(item);
			// The order id is the 1-based list size at insertion; later removals do not renumber
			// existing items.
			item.setOrderId(items.size());
			// When spreading is disabled for the whole list, it overrides any item's own
			// spreadable default.
			if (spreadDisabled) {
				item.setSpreadable(false);
			}
		}
		return item;
	}
}
