/*
 * Keeps lists of route paths and circle sets, draws the ones that overlap the visible map area,
 * and can zoom the map to fit them all. Data comes in through the constructors or through
 * addPathData and addCircleData, and both add methods post a redraw. draw reads the screen bounds
 * from the map projection into the shared viewBounds field and tests each item against them. It
 * flags each item as rendered or not and passes the visible ones to PathRenderer or
 * CircleOverlayRenderer. hasPathData fills the same viewBounds field before running the same
 * visibility test.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.opt.CircleOverlayRenderer;
import com.nhn.android.maps.opt.ScreenRect;
import com.nhn.android.maps.opt.PathRenderer;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.overlay.NMapCircleData;
import com.nhn.android.maps.overlay.NMapCircleStyle;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NMapPathDataOverlay extends NMapOverlay {
	private final NMapOverlayManager overlayManager;
	private final NMapController controller;
	
	/**
	 * Null until a path with segments is added, unless the list constructor supplied one; every
	 * loop over it checks for null first.
	 */
	private List<NMapPathData> pathDataList;
	/**
	 * The circle list, style and renderer are all created by the first accepted addCircleData
	 * call, so circleRenderer is set whenever draw finds a circle list to walk.
	 */
	private List<NMapCircleData> circleDataList = null;
	
	private NMapPathLineStyle pathLineStyle;
	private NMapCircleStyle circleStyle = null;
	
	private PathRenderer pathRenderer;
	private CircleOverlayRenderer circleRenderer = null;
	
	private Rect viewBounds = new Rect();
	
	private boolean hasVisibleData;
	
	/**
	 * Optional; draw calls it for an in-view item that has no segments or no circles, passing the
	 * item itself, before drawing that item.
	 */
	private OnLoadDataDelegate loadDataDelegate = null;

	public interface OnLoadDataDelegate {
		void loadPathData(Object data);
	}
	
	public void setOnLoadDataDelegate(OnLoadDataDelegate delegate) {
		this.loadDataDelegate = delegate;
	}
	
	public NMapPathDataOverlay(NMapPathData pathData, NMapController controller, NMapOverlayManager overlayManager) {
		this.controller = controller;
		this.overlayManager = overlayManager;
		
		// A null or segment-less path leaves pathDataList null, so the overlay starts empty.
		if (pathData != null && pathData.countOfPathSegments() > 0) {
			this.pathDataList = new CopyOnWriteArrayList<NMapPathData>();
			this.pathDataList.add(pathData);
		}
		
		initRenderers();
	}

	public NMapPathDataOverlay(List<NMapPathData> pathDataList, NMapController controller, NMapOverlayManager overlayManager) {
		this.controller = controller;
		this.overlayManager = overlayManager;
		
		// The caller's list is kept by reference, so later changes the caller makes to it show up
		// on the next draw.
		this.pathDataList = pathDataList;
		
		initRenderers();
	}

	public NMapPathDataOverlay(NMapController controller, NMapOverlayManager overlayManager) {
		this.controller = controller;
		this.overlayManager = overlayManager;
		
		initRenderers();
	}
	
	/**
	 * Creates the line style and path renderer only if they are missing; the circle style and
	 * renderer are left to addCircleData.
	 */
	private void initRenderers() {
		if (pathLineStyle == null) {
			pathLineStyle = new NMapPathLineStyle(controller.getMapView().getContext());
		}
		
		if (pathRenderer == null) {
			pathRenderer = new PathRenderer();
		}
		
		// With this flag set, draw skips every frame in which the controller reports a zoom
		// animation.
		mIsDrawnOnSnapshot = true;
	}
	
	public void addPathData(NMapPathData pathData) {
		// Null and segment-less paths are dropped here, so an empty path can reach the list only
		// through the list constructor.
		if (pathData == null || pathData.countOfPathSegments() < 1) {
			return;
		}
		
		if (pathDataList == null) {
			pathDataList = new CopyOnWriteArrayList<NMapPathData>();
		}

		pathDataList.add(pathData);
		
		// postInvalidate() lets this be called off the UI thread; a list this overlay made is
		// copied on write, so draw() goes on iterating the one it started with.
		controller.getMapView().postInvalidate();		
	}
	
	public void addCircleData(NMapCircleData circleData) {
		if (circleData == null || circleData.count() < 1) {
			return;
		}
		
		if (circleDataList == null) {
			circleDataList = new CopyOnWriteArrayList<NMapCircleData>();
		}
		
		circleDataList.add(circleData);
		
		if (circleStyle == null) {
			circleStyle = new NMapCircleStyle(controller.getMapView().getContext());
		}
		
		if (circleRenderer == null) {
			circleRenderer = new CircleOverlayRenderer();
		}
		
		controller.getMapView().postInvalidate();
	}
	
	/**
	 * Changes the style that draw reads but posts no redraw, so the new width shows on the next
	 * repaint.
	 */
	public void setLineWidth(float lineWidth) {
		if (pathLineStyle != null) {
			pathLineStyle.setLineWidth(lineWidth);
		}
	}

	public void setLineColor(int lineColor, int alpha) {
		if (pathLineStyle != null) {
			pathLineStyle.setLineColor(lineColor, alpha);
		}
	}
	
	public void showAllPathData(int padding) {
		if (overlayManager != null) {
			overlayManager.hideOverlappedView();
		}
		
		boolean hasData = false;
		// The union starts inverted (left at the largest x, right at the smallest, top at the
		// smallest y, bottom at the largest), so the first bound replaces it outright. After that,
		// top keeps the largest y and bottom the smallest: paths spanning y 20..50 and 40..90 give
		// top 90 and bottom 20.
		NGPoint min = MapProjection.MIN_POINT;
		NGPoint max = MapProjection.MAX_POINT;
			
		Rect bound = new Rect(max.px, min.py, min.px, max.py);
		if (pathDataList != null) {
			for (NMapPathData pathData : pathDataList) {
				Rect pathBound = pathData.getBounds();
				
				bound.bottom = Math.min(bound.bottom, pathBound.bottom);
				bound.top = Math.max(bound.top, pathBound.top);
				bound.left = Math.min(bound.left, pathBound.left);
				bound.right = Math.max(bound.right, pathBound.right);
				
				hasData = true;
			}
		}
		
		if (circleDataList != null) {
			for (NMapCircleData circleData : circleDataList) {
				Rect boundData = circleData.getBounds();

				bound.bottom = Math.min(bound.bottom, boundData.bottom);
				bound.top = Math.max(bound.top, boundData.top);
				bound.left = Math.min(bound.left, boundData.left);
				bound.right = Math.max(bound.right, boundData.right);

				hasData = true;
			}
		}
		
		// With no items the map stays where it is, although overlapped views were already hidden
		// above.
		if (hasData) {
			controller.zoomToBounds(bound, padding);
		}
	}
	
	/**
	 * Returns at the first path or circle set that overlaps the bounds, so the cost grows with the
	 * number of items before the first visible one.
	 */
	private boolean hasDataInBounds(Rect viewBounds) {
		if (pathDataList != null) {
			for (NMapPathData pathData : pathDataList) {
				if (PathRenderer.isPathVisible(pathData, viewBounds)) {
					return true;
				}
			}
		}
		
		if (circleDataList != null) {
			for (NMapCircleData circleData : circleDataList) {
				if (CircleOverlayRenderer.isInBounds(circleData, viewBounds)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean hasAnyData() {
		if ((pathDataList != null && pathDataList.size() > 0)
				|| (circleDataList != null && circleDataList.size() > 0)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean hasPathData() {
		boolean hasData = hasAnyData();
		if (hasData) {
			NMapView mapView = controller.getMapView();
			
			if (mapView != null) {
				// top is taken from the bottom edge and bottom from the top, the same top/bottom
				// orientation as the item bounds these are tested against.
				ScreenRect screenRect = mapView.getMapProjection().getScreenBoundsInUtmk();
				viewBounds.left = screenRect.getLeft();
				viewBounds.top = screenRect.getBottomEdge();
				viewBounds.right = screenRect.getRightEdge();
				viewBounds.bottom = screenRect.getTop();
				
				return hasDataInBounds(viewBounds);
			}
		}
				
		// Reached with true only when the controller has no map view; data is then reported
		// present without a visibility test.
		return hasData;
	}

	@Override
	public void draw(Canvas canvas, NMapView mapView, boolean shadow) {
		// Guards run in order: zoom animation, shadow pass, missing renderer, no data, nothing in
		// view; the last two also clear hasVisibleData.
		if (mIsDrawnOnSnapshot && controller.isZoomingAnimation()) {
			return;
		}
		
		if (shadow) {
			return;
		}
		
		if (pathRenderer == null) {
			return;
		}
		
		if (!hasAnyData()) {
			hasVisibleData = false;
			return;
		}
				
		ScreenRect screenRect = mapView.getMapProjection().getScreenBoundsInUtmk();
		viewBounds.left = screenRect.getLeft();
		viewBounds.top = screenRect.getBottomEdge();
		viewBounds.right = screenRect.getRightEdge();
		viewBounds.bottom = screenRect.getTop();
		
		if (!hasDataInBounds(viewBounds)) {
			hasVisibleData = false;
			return;
		}
		
		hasVisibleData = true;
		
		// The restore after both loops returns the canvas to the state saved here.
		canvas.save();
		if (pathDataList != null) {
			for (NMapPathData pathData : pathDataList) {
				if (!PathRenderer.isPathVisible(pathData, viewBounds)) {
					// Off-screen items are flagged as not rendered and skipped.
					pathData.setRendered(false);
					continue;
				}
				
				// The delegate runs synchronously, and drawing then goes on with whatever the item
				// holds when it returns.
				if (pathData.countOfPathSegments() < 1 && loadDataDelegate != null) {
					loadDataDelegate.loadPathData(pathData);
				}
				
				pathData.setRendered(true);
				pathRenderer.drawPath(pathData, pathLineStyle, canvas, mapView, 
						mIsDrawnOnSnapshot, mIsDrawingOnSanpshot);
			}
		}
		
		if (circleDataList != null) {
			for (NMapCircleData circleData : circleDataList) {
				if (!CircleOverlayRenderer.isInBounds(circleData, viewBounds)) {
					circleData.setRendered(false);
					continue;
				}
				
				if (circleData.count() < 1 && loadDataDelegate != null) {
					loadDataDelegate.loadPathData(circleData);
				}
				
				circleData.setRendered(true);				
				circleRenderer.drawCircles(circleData, circleStyle, canvas, mapView, 
						mIsDrawnOnSnapshot, mIsDrawingOnSanpshot);
			}
		}	
		canvas.restore();
	}
	
	/**
	 * Forwards the new view size to every path and circle item.
	 */
	@Override
	public void onSizeChanged(int w, int h) {
		if (pathDataList != null) {
			for (NMapPathData pathData : pathDataList) {
				pathData.onSizeChanged(w, h);
			}
		}
		
		if (circleDataList != null) {
			for (NMapCircleData circleData : circleDataList) {
				circleData.onSizeChanged(w, h);
			}
		}
	}
}
