/*
 * Maps elapsed time to a value between a start and an end value through an Interpolator, linear
 * when null is passed. Callers set the range, call start, then poll getValue and isExpired with
 * animation-clock times; started only records whether start was called more recently than stop.
 */
package com.nhn.android.maps.opt;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class ZoomInterpolator {
	private Interpolator interpolator;
	
	private long startTime;
	private long duration;
	private float startValue;
	private float endValue;
	
	private boolean started;
	
	public ZoomInterpolator(Interpolator interpolator, long duration) {
		// The 250 ms default is immediately replaced by setDuration below.
		this.duration = 250;

		this.interpolator = interpolator;
		if (this.interpolator == null) {
			this.interpolator = new LinearInterpolator();
		}

		setDuration(duration);
	}
	
	public void setRange(float startValue, float endValue) {
		this.startValue = startValue;
		this.endValue = endValue;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void start(boolean currentTicks) {
		if (currentTicks) {
			startTime = AnimationUtils.currentAnimationTimeMillis();
		} else {
			// With startTime 0, the times passed in later are read as elapsed time since start.
			startTime = 0;
		}
		
		started = true;
	}
	
	public boolean isExpired(long ticks) {
		// Expiry is strict: with startTime 1000 and duration 250, 1250 is not expired and 1251 is.
		if (ticks > startTime + duration) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isStopped() {
		return !started;
	}
	
	public void stop() {
		started = false;
	}
	
	public float getEndValue() {
		return endValue;
	}
	
	public float getValue(long current) {
		// The fraction is clamped to 0..1, e.g. startTime 1000, duration 250 and current 1125 give
		// 0.5, which a linear interpolator over the range 0..10 turns into 5.
		float value = (float)(current - startTime) * 1 / duration;

		if (value > 1) {
			value = 1;
		} else if (value < 0) {
			value = 0;
		}
		
		return interpolator.getInterpolation(value) * (endValue - startValue) + startValue;
	}
}
