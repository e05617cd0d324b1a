/*
 * Forwards map view events to the registered listeners and delegate. Each of these may be null,
 * and in that case the event is simply not passed on. Center changes are split into coarse and
 * fine. A coarse change is reported once the center has moved farther than a zoom-dependent
 * distance from the last coarse report, and smaller moves are reported as fine. defer suspends the
 * distance check so that only fine notices go out, and resume runs one full check. reset zeroes
 * the stored centers, so the next check measures from (0,0).
 */
package com.nhn.android.maps.opt;

import android.view.MotionEvent;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;

public final class MapStateDispatcher {
	private final NMapView mapView;
	private final MapTileController mapController;
	
	/**
	 * Center at the last coarse report; the distance check measures from this point.
	 */
	private final NGeoPoint lastCenter = new NGeoPoint();
	/**
	 * Center at the last report of either kind, used to stay silent when the center has not moved.
	 */
	private final NGeoPoint tempCenter = new NGeoPoint();
	private boolean deferred = false;
	
	private NMapView.OnMapStateChangeListener stateListener;
	private NMapView.OnMapStateChangeSimpleListener simpleStateListener;
	private NMapView.OnMapViewTouchEventListener touchEventListener;
	private NMapView.OnMapViewDelegate delegate;

	public MapStateDispatcher(NMapView mapView, MapTileController mapController) {
		this.mapView = mapView;
		this.mapController = mapController;
		
		this.stateListener = null;
		this.touchEventListener = null;
		this.delegate = null;
	}

	public void setStateListener(NMapView.OnMapStateChangeListener listener) {
		stateListener = listener;
	}
	
	public void setSimpleStateListener(NMapView.OnMapStateChangeSimpleListener listener) {
		simpleStateListener = listener;
	}

	public void setTouchEventListener(NMapView.OnMapViewTouchEventListener listener) {
		touchEventListener = listener;
	}
	
	public void setDelegate(NMapView.OnMapViewDelegate object) {
		delegate = object;
	}
	
	public void defer() {
		this.deferred = true;
	}
	
	public void resume() {
		if (this.deferred == true) {
			this.deferred = false;
			notifyCenterChange();
		}
	}
	
	public void reset() {
		lastCenter.set(0, 0);
		tempCenter.set(0, 0);
	}

	/**
	 * Returns meters, matching distanceMeters. From zoom 1 to 12 the value halves at each level,
	 * for example zoom 3 gives 25600 and zoom 4 gives 12800. Zoom 0, zoom 13 and any unlisted
	 * level all give 25.
	 */
	private float getThresholdForZoom(int zoomLevel) {
		float threshold = 25;

		switch (zoomLevel) {
		case 0:
		case 13:
			threshold = 25;
			break;
		case 1:
			threshold = 102400;
			break;
		case 2:
			threshold = 51200;
			break;
		case 3:
			threshold = 25600;
			break;
		case 4:
			threshold = 12800;
			break;
		case 5:
			threshold = 6400;
			break;
		case 6:
			threshold = 3200;
			break;
		case 7:
			threshold = 1600;
			break;
		case 8:
			threshold = 800;
			break;
		case 9:
			threshold = 400;
			break;
		case 10:
			threshold = 200;
			break;
		case 11:
			threshold = 100;
			break;
		case 12:
			threshold = 50;
			break;
		}

		return threshold;
	}

	/**
	 * Compares the integer E6 coordinates, so points that differ only below that precision count
	 * as equal. A null on either side never matches.
	 */
	private boolean isSamePoint(final NGeoPoint prevPoint, final NGeoPoint currPoint) {
		if (prevPoint == null || currPoint == null) {
			return false;
		}
		if (prevPoint.getLongitudeE6() != currPoint.getLongitudeE6()) {
			return false;
		}
		if (prevPoint.getLatitudeE6() != currPoint.getLatitudeE6()) {
			return false;
		}
		return true;
	}
	
	public void notifyCenterChange() {
		// While deferred, every call sends a fine notice without a distance check and without
		// updating either stored center.
		if (deferred) {
			if (stateListener != null) {
				stateListener.onMapCenterChangeFine(mapView);
			}
			return;
		}
		
		// The simple listener is told of coarse changes even when no full listener is set.
		if (stateListener == null && simpleStateListener == null) {
			return;
		}
		int zoomLevel = mapController.getZoomLevel();
		NGeoPoint mapCenter = mapController.getCenterGeo();

		// A coarse center change is reported only after moving farther than the zoom-dependent threshold.
		float threshold = getThresholdForZoom(zoomLevel);
		// Example: at zoom 10 the threshold is 200. A center 150 m from lastCenter is a fine
		// change, and lastCenter stays where it is, so small moves add up until they pass 200 m.
		double dist = MapProjection.distanceMeters(lastCenter.longitude, lastCenter.latitude, 
				mapCenter.longitude, mapCenter.latitude);
		if (dist > threshold) {
			lastCenter.longitude = mapCenter.longitude;
			lastCenter.latitude = mapCenter.latitude;

			tempCenter.set(mapCenter);
			if (stateListener != null) {
				stateListener.onMapCenterChange(mapView, mapCenter);
			}

			if (simpleStateListener != null) {
				simpleStateListener.didChangeMapCenter(mapView);
			}
		} else {
			// If the center is unchanged since the last report, nothing is sent, so repeated calls
			// without movement stay silent.
			if (isSamePoint(tempCenter, mapCenter)) {
				return;
			}
			tempCenter.set(mapCenter);
			if (stateListener != null) {
				stateListener.onMapCenterChangeFine(mapView);
			}
		}
	}

	public void notifyZoomLevelChange(int zoomLevel) {
		if (stateListener != null) {
			stateListener.onZoomLevelChange(mapView, zoomLevel);
		}
		
		if (simpleStateListener != null) {
			simpleStateListener.didChangeMapLevel(mapView);
		}
	}
	
	public void notifyZoomLevelConstraint() {
		if (simpleStateListener != null) {
			simpleStateListener.didChangeZoomLevelConstraint(mapView);
		}
	}
	
	public void notifyAnimationStateChange(int animType, int animState) {
		if (stateListener != null) {
			stateListener.onAnimationStateChange(mapView, animType, animState);
		}
		
		// The simple listener hears only about finished animations, not about other animation
		// states.
		if (simpleStateListener != null && animState == NMapView.ANIMATION_STATE_FINISHED) {
			simpleStateListener.didFinishAnimation(mapView);
		}
	}

	protected void notifyLongPress(MotionEvent event) {
		if (touchEventListener != null) {
			touchEventListener.onLongPress(mapView, event);
		}
	}

	protected void notifyLongPressCanceled() {
		if (touchEventListener != null) {
			touchEventListener.onLongPressCanceled(mapView);
		}
	}

	public void notifyTouchDown(MotionEvent event) {
		if (touchEventListener != null) {
			touchEventListener.onTouchDown(mapView, event);
		}
	}
	
	public void notifyTouchUp(MotionEvent event) {
		if (touchEventListener != null) {
			touchEventListener.onTouchUp(mapView, event);
		}
	}
	
	public void notifyScroll(MotionEvent e1, MotionEvent e2) {
		if (touchEventListener != null) {
			touchEventListener.onScroll(mapView, e1, e2);
		}
	}
	
	protected void notifySingleTapUp(MotionEvent event) {
		if (touchEventListener != null) {
			touchEventListener.onSingleTapUp(mapView, event);
		}
	}	
	
	/**
	 * With no delegate set, location tracking is reported as off.
	 */
	public boolean isLocationTracking() {
		if (delegate != null) {
			return delegate.isLocationTracking();
		}
		return false;
	}
	
	public void notifyMapInitError(NMapError error) {
		if (stateListener != null) {
			stateListener.onMapInitHandler(mapView, error);
		}
	}
}
