package com.nhn.android.mapviewer.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.example.OverlayExampleActivity;
import com.nhn.android.maps.MapTestSupport;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the overlay example screen and touches it. */
public final class OverlayTestSupport {

	private OverlayTestSupport() {
	}

	/** The overlay example screen at the given centre and zoom, its map initialised. */
	public static OverlayExampleActivity startOverlayMap(double longitude, double latitude, int zoom) throws Exception {
		MapTestSupport.server();
		final OverlayExampleActivity activity = Robolectric.buildActivity(OverlayExampleActivity.class).setup().get();
		MapTestSupport.waitFor(() -> activity.initDone);
		activity.mapView.getMapController().setMapCenter(longitude, latitude, zoom);
		return activity;
	}

	public static Point pixelOf(NMapView mapView, NGeoPoint point) {
		return mapView.getMapProjection().toPixels(point, null);
	}

	/** A finger down and up at (x, y), then the time a single tap needs to be confirmed. */
	public static void tap(NMapView mapView, int x, int y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			mapView.dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		setDrawingTime(mapView);
	}

	/**
	 * Sets the view's drawing time to now, as each frame of the platform would: drawing straight
	 * into a canvas leaves it at 0, which holds the callout's scale animation at its start.
	 */
	public static void setDrawingTime(View view) {
		try {
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(view);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
