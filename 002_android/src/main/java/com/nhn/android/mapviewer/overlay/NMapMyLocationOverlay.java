/*
 * Draws the device's last location fix as a dot, with an accuracy circle and an optional compass
 * arrow. It registers itself with the location manager and, if one is given, the compass manager.
 * onLocationChanged stores the new geo point and the manager's last fix and asks for a redraw when
 * the dot is or was on screen, and draw renders from those stored values. For 4 seconds after the
 * first draw that follows a new fix, the dot alternates between two provider frames every 400 ms,
 * with redraws every 200 ms. Compass changes either rotate the map or trigger a redraw, depending
 * on auto-rotate.
 */
package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.ValidationUtils;

/**
 * 지도 화면에 현재 위치와 방향을 표시한다.
 * 
 */
public class NMapMyLocationOverlay extends NMapOverlay implements NMapCompassManager.OnCompassChangeListener,
		NMapLocationManager.OnLocationChangeListener {

    
    /**
     * getLocationDot must give at least two frames, because frame 1 is used while the dot pulses.
     * The first frame sets the dot radius used for taps and for the accuracy circle.
     */
    public interface ResourceProvider {

        Drawable[] getLocationDot();

        Drawable getDirectionArrow();
    }

	/**
	 * All redraw requests from the listener callbacks go to this view.
	 */
	private final NMapView mapView;

	private final NMapCompassManager compassManager;
	private final NMapLocationManager locationManager;

	/**
	 * Last reported geo point and fix; both must be non-null for anything to be drawn.
	 */
	private NGeoPoint lastGeoPoint;
	private Location lastLocation;

	private final ResourceProvider resourceProvider;

	private Drawable arrowDrawable;
	private Drawable[] locationDots;
	/**
	 * Half the larger side of the first dot frame, set lazily by getCurrentDot; it stays 0 until
	 * the dots load.
	 */
	private int dotRadius;
	/**
	 * Index of the dot frame to show: 0 normally, and 0 or 1 while pulsing.
	 */
	private int dotFrame;

	/**
	 * Whether the dot's center was on screen at the last draw; onSensorChanged ignores heading
	 * changes while it is false.
	 */
	private volatile boolean dotVisible;

	/**
	 * Scratch rect and points reused by drawing, tapping and the on-screen checks.
	 */
	private final Rect screenRect;
	private final Point dotPoint;
	private final Point arrowPoint;

	private Paint fillPaint = null;
	private Paint strokePaint = null;
	private Paint outlinePaint = null;

	/**
	 * Draw time of the first draw after the latest fix; the pulse window starts here.
	 */
	private long lastFixTime;

	/**
	 * Set by onLocationChanged and cleared at the end of drawLocation, so lastFixTime is taken
	 * only from the first draw after each fix.
	 */
	private volatile boolean locationChanged;
	/**
	 * While true, the accuracy circle and the pulse are hidden.
	 */
	private boolean locationUpdatesStopped = false;

	private boolean compassHeadingVisible;

	public NMapMyLocationOverlay(Context context, NMapView mapView, NMapLocationManager locationManager,
			NMapCompassManager compassManager, ResourceProvider resourceProvider) {
		this.screenRect = new Rect();
		this.dotPoint = new Point();
		this.arrowPoint = new Point();
		this.mapView = mapView;
		this.lastFixTime = 0;
		this.locationChanged = false;
		this.dotVisible = true;
		dotFrame = 0;
		lastGeoPoint = null;
		lastLocation = null;

		this.locationManager = locationManager;
		// The location manager is required, since it is dereferenced here; a null compass manager
		// only disables the arrow.
		this.locationManager.setOnLocationChangeListener(this);

		this.compassManager = compassManager;
		if (this.compassManager != null) {
			this.compassManager.setOnCompassChangeListener(this);
		}

		this.resourceProvider = resourceProvider;

		// A missing provider fails construction because the dot and arrow come only from it.
		if (this.resourceProvider == null) {
			throw new IllegalArgumentException("NMapMyLocationOverlay.ResourceProvider should be provided on creation of NMapMyLocationOverlay.");
		}
		locationDots = null;
		arrowDrawable = null;

		compassHeadingVisible = false;

		mIsPersistent = true;
	}

	public void refresh() {
		mapView.postInvalidate();
	}

	public void setCompassHeadingVisible(boolean visible) {
		compassHeadingVisible = visible;

		refresh();
	}

	public boolean isCompassHeadingVisible() {
		return compassHeadingVisible;
	}

	@Override
	public boolean draw(Canvas canvas, NMapView mapView, boolean shadow, long when) {
		if (shadow) {
			return false;
		}

		boolean compassEnabled;

		// The arrow needs an enabled compass that reports a valid heading.
		if (compassManager == null || !compassManager.isCompassEnabled() || !compassManager.isHeadingValid()) {
			compassEnabled = false;
		} else {
			compassEnabled = true;
		}

		// Nothing is drawn until the first fix arrives; draw returns false in every case.
		if (lastGeoPoint == null || lastLocation == null) {
			return false;
		}

		drawLocation(canvas, mapView, lastLocation, lastGeoPoint, compassEnabled, when);

		return false;
	}

	protected void drawLocation(Canvas canvas, NMapView mapView, Location location, NGeoPoint geoPoint,
			boolean compassEnabled, long when) {
		boolean pulse;
		Drawable currentDot;
		float dotPixelRadius;

		if (location == null || geoPoint == null) {
			return;
		}

		NMapProjection projection = mapView.getMapProjection();
		projection.toPixels(geoPoint, dotPoint);

		arrowPoint.set(dotPoint.x, dotPoint.y);

		if (locationChanged) {
			lastFixTime = when;
		}

		// The pulse lasts 4000 ms from lastFixTime, e.g. a fix first drawn at when = 10000 pulses
		// through when = 13999.
		pulse = (when < lastFixTime + 4 * 1000L);

		if (locationUpdatesStopped) {
			pulse = false;
		}

		// updateFrame must run before getCurrentDot, which indexes locationDots by dotFrame.
		// getCurrentDot must run before dotRadius is read, because it loads the dots and sets the
		// radius.
		updateFrame(pulse, when);

		currentDot = getCurrentDot();
		dotPixelRadius = dotRadius;

		// The accuracy circle is drawn only while updates run and only when it is wider than the
		// dot. Vector mode outlines it with a blue stroke; other modes use white.
		if (location.hasAccuracy() && !locationUpdatesStopped) {
			Paint paint;
			float accPixelRadius;

			accPixelRadius = projection.metersToPixels(geoPoint, location.getAccuracy());

			if (accPixelRadius > dotPixelRadius) {
				if (mapView.getMapController().getMapViewMode() == NMapView.VIEW_MODE_VECTOR) {
					paint = getStrokePaint();
				} else {
					paint = getOutlinePaint();
				}

				canvas.drawCircle(dotPoint.x, dotPoint.y, accPixelRadius, getFillPaint());
				canvas.drawCircle(dotPoint.x, dotPoint.y, accPixelRadius, paint);
			}
		}

		// The arrow is drawn before the dot so the dot sits on top.
		if (compassHeadingVisible && compassEnabled) {
			drawDirection(canvas, compassManager.getHeading());
		}

		if (currentDot != null) {
			drawAt(canvas, currentDot, dotPoint.x, dotPoint.y, false);
		}

		int width = mapView.getWidth();
		int height = mapView.getHeight();

		screenRect.set(0, 0, width, height);

		dotVisible = screenRect.contains(dotPoint.x, dotPoint.y);

		// While the dot pulses on screen, another frame is requested in 200 ms. dotFrame is
		// nonzero here only when pulsing off screen, and then an immediate redraw is posted.
		if (dotVisible && pulse) {
			this.mapView.postInvalidateDelayed(200);

		} else {
			if (dotFrame != 0) {
				this.mapView.postInvalidate();
			}
		}

		// Cleared last so later redraws keep the same lastFixTime.
		locationChanged = false;
	}

	protected void drawDirection(Canvas canvas, float heading) {
		Drawable arrow;

		arrow = getArrowDrawable();

		if (arrow == null) {
			return;
		}

		canvas.save();
		canvas.translate(arrowPoint.x, arrowPoint.y);

		// Under auto-rotate the map itself turns with the heading, so the arrow is turned back by
		// the map's angle; otherwise it is turned by the heading.
		if (mapView.isAutoRotateEnabled()) {
			canvas.rotate(-mapView.getRoateAngle());
		} else {
			canvas.rotate(heading);
		}

		drawAt(canvas, arrow, 0, 0, false);
		canvas.restore();
	}

	@Override
	public boolean hasPathData() {
		// A visible accuracy circle counts as path data; otherwise the inherited flag decides.
		if (lastLocation != null && lastLocation.hasAccuracy() && !locationUpdatesStopped) {
			return true;
		}

		return mHasPathData;
	}

	public void didStopLocationUpdates() {
		locationUpdatesStopped = true;

		// Redraws only when the last dot is on screen, which removes its circle and pulse.
		if (lastGeoPoint != null) {
			if (isDotOnScreen(mapView, lastGeoPoint)) {
				mapView.postInvalidate();
			}
		}
	}

	public void didStartLocationUpdates() {
		locationUpdatesStopped = false;
	}

	@Override
	public boolean onLocationChanged(NMapLocationManager locationManager, NGeoPoint geoPoint) {
		boolean dotOnScreen;
		boolean lastDotOnScreen;

		// Both on-screen checks run before lastGeoPoint is replaced, so the old position can still
		// be tested.
		if (geoPoint != null) {
			dotOnScreen = isDotOnScreen(mapView, geoPoint);
		} else {
			dotOnScreen = false;
		}

		if (lastGeoPoint != null) {
			lastDotOnScreen = isDotOnScreen(mapView, lastGeoPoint);
		} else {
			lastDotOnScreen = false;
		}

		locationChanged = true;

		lastGeoPoint = geoPoint;
		// The Location comes from the manager rather than the callback, and it supplies the
		// accuracy for the circle.
		lastLocation = this.locationManager.getLastLocationFix();

		// With updates stopped, either the old or the new position being on screen triggers
		// invalidate(). Otherwise only a new on-screen position posts a redraw.
		if (locationUpdatesStopped) {
			if (dotOnScreen || lastDotOnScreen) {
				mapView.invalidate();
			}
		} else {
			if (dotOnScreen) {
				mapView.postInvalidate();
			}
		}

		return true;
	}

	@Override
	public void onLocationUpdateTimeout(NMapLocationManager locationManager) {
		// do nothing
	}

	@Override
	public void onLocationUnavailableArea(NMapLocationManager locationManager, NGeoPoint geoPoint) {
		// do nothing
	}

	/**
	 * Handles tapping near the current location dot. Calls onDotTapped() when
	 * the tap falls within the dot radius.
	 * 
	 * @param geoPoint
	 *            geopoint of the tap
	 * @param mapView
	 *            the map view
	 * @return true if the dot was tapped, false otherwise
	 */
	public boolean onTap(NGeoPoint geoPoint, NMapView mapView) {
		// Both points are projected to pixels and the squared distance is compared with the dot
		// radius. With dotRadius 20 and offsets (12, 15), 144 + 225 = 369 < 400 counts as a hit.
		// While dotRadius is 0, no tap hits.
		if (lastGeoPoint != null) {
			mapView.getMapProjection().toPixels(lastGeoPoint, dotPoint);

			long dotX = dotPoint.x;
			long dotY = dotPoint.y;

			mapView.getMapProjection().toPixels(geoPoint, dotPoint);

			long dx = Math.abs(dotX - dotPoint.x);
			long dy = Math.abs(dotY - dotPoint.y);

			float radius = dotRadius;

			if (dx * dx + dy * dy < radius * radius) {
				onDotTapped();
				return true;
			}
		}

		return false;
	}

	/**
	 * Handles tapping on the user location dot. Override this method to handle
	 * tapping on the user location dot.
	 * 
	 */
	protected boolean onDotTapped() {
		return false;
	}

	@Override
	public boolean onSensorChanged(NMapCompassManager compassManager, float heading) {
		// With auto-rotate on, the map turns by the negative heading; otherwise only a redraw is
		// posted.
		if (dotVisible) {
			if (mapView.isAutoRotateEnabled()) {
				mapView.setRotateAngle(-heading);
			} else {
				mapView.postInvalidate();
			}
		}

		return true;
	}

	/**
	 * The screen rect is widened by one dot width and height on each side, so a partly visible dot
	 * counts. On a 480x800 view with a 40x40 dot, any center from (-40, -40) to (519, 839)
	 * qualifies. Under auto-rotate the projected point is mapped to screen coordinates first.
	 */
	private boolean isDotOnScreen(NMapView mapView, NGeoPoint geoPoint) {
		mapView.getMapProjection().toPixels(geoPoint, dotPoint);

		screenRect.set(0, 0, mapView.getWidth(), mapView.getHeight());

		Drawable currentDot = getCurrentDot();

		if (currentDot != null) {
			int width = currentDot.getIntrinsicWidth();
			int height = currentDot.getIntrinsicHeight();

			screenRect.inset(-width, -height);
		}

		Rect r = screenRect;

		int x;
		int y;

		if (mapView.isAutoRotateEnabled()) {
			mapView.mapPointToScreen(dotPoint);
		}

		x = dotPoint.x;
		y = dotPoint.y;

		return r.contains(x, y);
	}

	/**
	 * The frame alternates every 400 ms since the fix: 500 ms gives 500 / 400 % 2 = 1, and 900 ms
	 * gives 2 % 2 = 0.
	 */
	private void updateFrame(boolean pulse, long when) {
		if (!pulse) {
			dotFrame = 0;
		} else {
			long timeChanged = when - lastFixTime;

			dotFrame = (int) (timeChanged / 400 % 2);
		}
	}

	/**
	 * Each paint is built once on first use; the fill is a faint blue at alpha 30 of 255.
	 */
	private Paint getFillPaint() {
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setColor(0xFF46A6F8);
			fillPaint.setAlpha(30);
			fillPaint.setStyle(Paint.Style.FILL);
		}

		return fillPaint;
	}

	private Paint getStrokePaint() {
		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setColor(0xFF1374E1);
			strokePaint.setAlpha(127);
			// The stroke width is 2 times NMapResourceProvider's scale factor.
			float strokeWidth = NMapResourceProvider.getScaleFactor() * 2;
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
		}

		return strokePaint;
	}
	
	private Paint getOutlinePaint() {
		if(outlinePaint == null)
		{
			outlinePaint = new Paint();
			outlinePaint.setColor(0xFFFFFFFF);
			outlinePaint.setAlpha(127);
			float strokeWidth = NMapResourceProvider.getScaleFactor() * 2.0f;
			outlinePaint.setStrokeWidth(strokeWidth);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setAntiAlias(true);
		}
		
		return outlinePaint;
	}

	/**
	 * Loads the dot frames on first use and derives dotRadius from frame 0, e.g. 40x30 gives 20.
	 * It returns null when ValidationUtils.isNotNull rejects the array.
	 */
	private Drawable getCurrentDot() {
		if (locationDots == null) {
			locationDots = resourceProvider.getLocationDot();
			if (!ValidationUtils.isNotNull(locationDots)) {
				return null;
			}
			dotRadius = Math.max(locationDots[0].getIntrinsicWidth(), locationDots[0].getIntrinsicHeight()) / 2;
		}

		return locationDots[dotFrame];
	}

	/**
	 * The arrow is fetched on first use. While the provider returns null it is asked again on each
	 * call, and drawDirection draws nothing.
	 */
	private Drawable getArrowDrawable() {
		if (arrowDrawable == null) {
			arrowDrawable = resourceProvider.getDirectionArrow();
		}

		return arrowDrawable;
	}
}
