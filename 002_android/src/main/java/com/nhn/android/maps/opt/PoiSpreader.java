/*
 * Gathers the visible, spreadable POI items whose screen bounds overlap a chosen item, so the
 * group can be shown apart. spread seeds a layout list with the chosen item and a union rectangle.
 * It then scans every POI overlay from last to first and adds overlapping items. After that it
 * repeats resolveOverlap, which adds one more item touching the grown union on each pass, so
 * chains of overlaps are caught. checkCollision shrinks rectangles inward before testing them. A
 * group counts only with at least two members.
 */
package com.nhn.android.maps.opt;

import android.content.Context;
import android.graphics.Rect;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.mapviewer.overlay.NMapPOIdataOverlay;

import java.util.List;

public class PoiSpreader
{
  private final PoiOverlayItemList spreadLayout = new PoiOverlayItemList();
  private NMapPOIdataOverlay spreadOverlay;
  private NMapPOIitem spreadItem;
  private final Rect spreadBounds = new Rect();
  private final Rect neighborBounds = new Rect();

  private final Rect occupiedBounds = new Rect();

  /**
   * Reports whether the context's package name equals a fixed package name.
   */
  public static boolean isNaverMapApp(Context context) {
    if (context.getPackageName().equals("com.nhn.android.nmap")) {
      return true;
    }

    return false;
  }

  public PoiOverlayItemList getSpreadLayout() {
    return this.spreadLayout;
  }

  public NMapPOIdataOverlay getSpreadOverlay() {
    return this.spreadOverlay;
  }

  public NMapPOIitem getSpreadItem() {
    return this.spreadItem;
  }

  /**
   * Returns the group size, or 0 when there is no group of two or more. The layout is cleared even
   * when the item is rejected, but spreadOverlay and spreadItem then keep their earlier values.
   */
  public int spread(List<NMapOverlay> overlays, NMapPOIdataOverlay overlayContext, NMapPOIitem item) {
    this.spreadLayout.clear();

    if (!item.isSpreadable()) {
      return 0;
    }

    this.spreadOverlay = overlayContext;
    this.spreadItem = item;
    this.spreadLayout.add(overlayContext, item);
    this.occupiedBounds.set(item.getBoundsInScreen());

    for (int idx = overlays.size() - 1; idx >= 0; idx--) {
      NMapOverlay candidate = overlays.get(idx);
      if (candidate instanceof NMapPOIdataOverlay) {
        NMapPOIdataOverlay poiOverlay = (NMapPOIdataOverlay)candidate;
        NMapPOIdata poiData = poiOverlay.getPOIdata();
        int count = poiData.count();
        for (int i = 0; i < count; i++) {
          NMapPOIitem poi = poiData.getPOIitem(i);
          if ((poi != null) && (poi.isSpreadable()) && (poi.getVisibility() == 0))
          {
            // A result of 1 means the item is already listed, such as the chosen item itself; it
            // is removed and re-added so it is not listed twice. A result of 0 means it overlaps a
            // member. A result of -1 means it is skipped.
            int collisionState = checkCollision(poi);
            if (collisionState > 0) {
              this.spreadLayout.remove(poiOverlay, poi);
            }
            if (collisionState >= 0) {
              this.spreadLayout.add(poiOverlay, poi);
              this.occupiedBounds.union(poi.getBoundsInScreen());
            }
          }
        }
      }
    }

    while (resolveOverlap(overlays) > 0);
    if (this.spreadLayout.size() > 1) {
      return this.spreadLayout.size();
    }

    this.spreadLayout.clear();
    return 0;
  }

  /**
   * Adds the first item, scanning overlays from last to first, that intersects the union, is not
   * yet listed and overlaps a member after shrinking. It returns 1 after adding one item and 0
   * when none qualifies.
   */
  private int resolveOverlap(List<NMapOverlay> overlays)
  {
    for (int idx = overlays.size() - 1; idx >= 0; idx--) {
      NMapOverlay candidate = overlays.get(idx);
      if (candidate instanceof NMapPOIdataOverlay) {
        NMapPOIdataOverlay poiOverlay = (NMapPOIdataOverlay)candidate;
        NMapPOIdata poiData = poiOverlay.getPOIdata();

        int itemCount = poiData.count();
        for (int i = 0; i < itemCount; i++) {
          NMapPOIitem poi = poiData.getPOIitem(i);
          if ((poi != null) && (poi.isSpreadable()) && (poi.getVisibility() == 0)) {
            Rect bounds = poi.getBoundsInScreen();
            if ((this.occupiedBounds.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) && 
              (this.spreadLayout.indexOf(poiOverlay, poi) < 0) && 
              (checkCollision(poi) == 0)) {
              addSorted(poiOverlay, poi);
              this.occupiedBounds.union(poi.getBoundsInScreen());
              return 1;
            }
          }
        }
      }
    }

    return 0;
  }

  /**
   * Returns -1 for an empty layout or no overlap, 1 if the subject is already listed, and 0 if it
   * overlaps a listed item. For a 100x60 rectangle, left, top and right move in by 20 and bottom
   * by 20 when the anchor Y ratio is 0.5, else by 18.
   */
  private int checkCollision(NMapPOIitem subject) {
    int layoutSize = this.spreadLayout.size();
    if (layoutSize < 1) {
      return -1;
    }

    this.spreadBounds.set(subject.getBoundsInScreen());
    int paddingX = (int)(this.spreadBounds.width() * 0.2F);
    int paddingY = (int)(this.spreadBounds.height() * 0.3F);
    this.spreadBounds.left += paddingX;
    this.spreadBounds.top += paddingX;
    this.spreadBounds.right -= paddingX;
    this.spreadBounds.bottom -= (subject.getAnchorYRatio() == 0.5F ? paddingX : paddingY);

    for (int idx = 0; idx < layoutSize; idx++) {
      OverlayItemPair pair = this.spreadLayout.get(idx);
      NMapPOIitem neighbor = null;
      if (pair != null) {
        neighbor = pair.getItem();
        if (subject == neighbor) {
          return 1;
        }
        if (neighbor != null) {
          this.neighborBounds.set(neighbor.getBoundsInScreen());
        }
      }

      paddingX = (int)(this.neighborBounds.width() * 0.2F);
      paddingY = (int)(this.neighborBounds.height() * 0.3F);
      this.neighborBounds.left += paddingX;
      this.neighborBounds.top += paddingX;
      this.neighborBounds.right -= paddingX;
      this.neighborBounds.bottom -= (subject.getAnchorYRatio() == 0.5F ? paddingX : paddingY);

      if (this.spreadBounds.intersects(this.neighborBounds.left, this.neighborBounds.top, this.neighborBounds.right, this.neighborBounds.bottom)) {
        return 0;
      }
    }

    return -1;
  }

  /**
   * Inserts before the first entry of the same overlay with a larger orderId, ignoring entries of
   * other overlays, or appends. For example, with orderIds 3 and 7 listed, a new 5 goes in at 7's
   * index.
   */
  private void addSorted(NMapPOIdataOverlay overlay, NMapPOIitem item) {
    int size = this.spreadLayout.size();
    int insertAt = size;
    for (int i = 0; i < size; i++) {
      OverlayItemPair pair = this.spreadLayout.get(i);
      if ((pair == null) || (pair.getOverlay() != overlay))
        continue;
      if (item.getOrderId() < pair.getItem().getOrderId()) {
        insertAt = i;
        break;
      }
    }
    this.spreadLayout.insert(overlay, item, insertAt);
  }
}
