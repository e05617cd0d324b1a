/*
 * Reads the orientation sensor, corrects the raw azimuth for screen orientation and rotation,
 * smooths it with a moving average and hands the result to registered listeners. enableCompass
 * registers this object for sensor events and disableCompass unregisters it and clears the state.
 * The heading stays NaN, and isHeadingValid false, until the first accepted sample. The
 * synchronized methods guard the listener list and the filter, while the volatile flags let the
 * plain getters read from other threads. A listener that returns false from its callback is
 * removed.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 나침반을 동작시키는 클래스
 */
public class NMapCompassManager implements SensorEventListener {

	/**
	 * 나침반 각도 이벤트 인터페이스
	 */
	public interface OnCompassChangeListener {
		/**
		 * 각도 변경이 발생하면 호출된다.
		 * 
		 * @param manager
		 *            나침반 객체
		 * @param heading
		 *            각도
		 * @return 계속해서 이벤트 수신을 할 것인지 결정 (false 반환 시 이벤트 수신을 중지)
		 */
		boolean onSensorChanged(NMapCompassManager manager, float heading);
	}

	/**
	 * 이동평균 필터 클래스
	 */
	public static class MovingAverage {

		private final float[] samples;

		private final int capacity;

		private int index;

		private int count;
		
		public MovingAverage(int capacity) {
			this.capacity = capacity;
			samples = new float[capacity];
			reset();
		}

		void reset() {
			index = 0;
			count = 0;
		}

		/**
		 * Stores the value and returns the mean of the stored samples; with capacity 10, adding 10
		 * then 20 gives 30 / 2 = 15.
		 */
		float addSample(float value) {
			storeSample(value);
			return sumSamples() / count;
		}

		/**
		 * Writes into a ring buffer; the eleventh sample in a capacity of 10 overwrites slot 0,
		 * and count stays at 10.
		 */
		private void storeSample(float value) {
			samples[index] = value;
			index++;

			if (index >= capacity) {
				index = 0;
			}

			count++;

			if (count > capacity) {
				count = capacity;
			}
		}

		/**
		 * Before the first wrap the first count slots are exactly the filled ones; after it count
		 * equals capacity, so every slot is summed.
		 */
		private float sumSamples() {
			float sum = 0;
			for (int i = 0; i < count; i++) {
				sum += samples[i];
			}
			return sum;
		}
	}

	private final Activity activity;

	private final List<OnCompassChangeListener> listeners = new LinkedList<OnCompassChangeListener>();

	/**
	 * Volatile because isCompassEnabled and getHeading read these fields without the lock.
	 */
	private volatile boolean compassEnabled;

	private volatile float heading;

	/**
	 * The window is the last 10 accepted headings.
	 */
	private final MovingAverage headingFilter = new MovingAverage(10);

	private float lastHeading;

	private int lastOrientation;

	private int lastDisplayRotation;

	/**
	 * 생성자
	 * 
	 * @param activity 나침반을 사용할 Activity 객체
	 */
	public NMapCompassManager(Activity activity) {
		this.activity = activity;
		resetState();
	}

	private void resetState() {
		compassEnabled = false;
		heading = Float.NaN;
		headingFilter.reset();
	}

	/**
	 * 나침반 센서 이벤트 리스너를 등록한다.
	 * 
	 * @param listener
	 */
	public synchronized void setOnCompassChangeListener(OnCompassChangeListener listener) {
		// Adding a listener that is already in the list does nothing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 나침반을 사용 중인지 확인한다.
	 * 
	 * @return 사용중이면 true 를 반환
	 */
	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	/**
	 * 나침반을 사용하도록 한다.
	 * 
	 * @return 활성화가 되었다면 true 를 반환
	 */
	public synchronized boolean enableCompass() {
		// Returns false only when no SensorManager is available; a second call while enabled just
		// returns true.
		if (!compassEnabled) {
			SensorManager sensorManager = (SensorManager) activity
					.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				try {
					Sensor sensor = sensorManager
							.getDefaultSensor(Sensor.TYPE_ORIENTATION);
					sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_GAME);
				} catch (Exception e) {
					e.printStackTrace();
				}
				compassEnabled = true;
			} else {
				Log.w("NMapCompassManager", "enableCompass: Compass SensorManager was unavailable.");
			}
		}
		return compassEnabled;
	}

	/**
	 * 나침반을 열려있던 센서를 종료하여 비활성화 상태로 변경한다.
	 */
	public synchronized void disableCompass() {
		if (compassEnabled) {
			SensorManager sensorManager = (SensorManager) activity
					.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				try {
					sensorManager.unregisterListener(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Clears heading and the filter, but lastHeading and the last orientation values are
			// kept.
			resetState();
		}
	}

	/**
	 * 나침반 각도를 확인한다.
	 * 
	 * @return 나침반 각도
	 */
	public float getHeading() {
		return heading;
	}

	/**
	 * 나침반 각도가 유효한 값을 가지고 있는지 확인한다.
	 * 
	 * @return 각도 정보가 유효하다면 true 를 반환
	 */
	public boolean isHeadingValid() {
		return !Float.isNaN(heading);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		if (!compassEnabled)
			return;

		// For the orientation sensor, values[0] is the azimuth and values[2] the roll, both in
		// degrees.
		float h = event.values[0];
		float roll = event.values[2];

		int curorientation = activity.getResources().getConfiguration().orientation;
		int curDisplayOrientation = activity.getWindowManager()
				.getDefaultDisplay().getOrientation();

		// With rotation 0, a roll beyond 30 degrees either way is taken as the device lying on its
		// side: the orientation flips, and the rotation becomes 270 for negative roll or 90 for
		// positive roll.
		if (curorientation == Configuration.ORIENTATION_PORTRAIT) {
			if (curDisplayOrientation == Surface.ROTATION_0) {
				if (roll < -30.0f) {
					curorientation = Configuration.ORIENTATION_LANDSCAPE;
					curDisplayOrientation = Surface.ROTATION_270; // Landscape
				} else if (roll > 30.0f) {
					curorientation = Configuration.ORIENTATION_LANDSCAPE;
					curDisplayOrientation = Surface.ROTATION_90; // Reverse
				}
			}
		} else if (curorientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (curDisplayOrientation == Surface.ROTATION_0) {
				if (roll < -30.0f) {
					curorientation = Configuration.ORIENTATION_PORTRAIT;
					curDisplayOrientation = Surface.ROTATION_270; // Landscape
				} else if (roll > 30.0f) {
					curorientation = Configuration.ORIENTATION_PORTRAIT;
					curDisplayOrientation = Surface.ROTATION_90; // Reverse
					// Landscape
				}
			}
		}

		// When the orientation or rotation differs from the previous event, the sample is dropped,
		// so a heading is reported only once two events in a row agree.
		if (curorientation != lastOrientation
				|| curDisplayOrientation != lastDisplayRotation) {
			lastOrientation = curorientation;
			lastDisplayRotation = curDisplayOrientation;
			return;
		}

		lastOrientation = curorientation;
		lastDisplayRotation = curDisplayOrientation;

		// Adds the rotation offset to the raw heading; for example 300 at rotation 90 becomes 390,
		// and the wrap below brings it to 30.
		switch (curorientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			switch (curDisplayOrientation) {
			default:
			case Surface.ROTATION_0:
				break;

			case Surface.ROTATION_90:
				h += 90.0f;
				break;

			case Surface.ROTATION_180:
				h += 180.0f;
				break;

			case Surface.ROTATION_270:
				h -= 90.0f;
				break;
			}
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			switch (curDisplayOrientation) {
			default:
			case Surface.ROTATION_0:
				break;

			case Surface.ROTATION_90:
				h += 90.0f;
				break;

			case Surface.ROTATION_180:
				h += 180.0f;
				break;

			case Surface.ROTATION_270:
				h -= 90.0f;
				break;
			}
			break;

		default:
			break;
		}

		if (h > 180.0f) {
			h -= 360.0f;
		}

		// A jump of more than 180 degrees, such as 179 to -179 (diff -358), resets the filter;
		// otherwise the two would average to a meaningless 0.
		final float diff = h - lastHeading;
		if (diff > 180.0f || diff < -180.0f) {
			headingFilter.reset();
		}

		lastHeading = h;

		final float filteredHeading = headingFilter.addSample(h);

		notifyListeners(filteredHeading);
	}

	/**
	 * Runs under the lock of onSensorChanged, so listeners cannot be added while the list is
	 * iterated; removal goes through the iterator to avoid a ConcurrentModificationException.
	 */
	private void notifyListeners(float h) {
		heading = h;

		final Iterator<OnCompassChangeListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			final boolean keepListener = iter.next().onSensorChanged(this, heading);
			if (!keepListener) {
				iter.remove();
			}
		}
	}
}
