/*
 * Classifies raw touch events into moves, single taps, double taps and long presses: onTouchEvent
 * updates per-gesture state and schedules a long-press callback on the given handler. Callers must
 * read isMoved and isSingleTap right after each event, since those flags are reset at the start of
 * every call.
 */
package com.nhn.android.maps.opt;

import android.os.Handler;
import android.view.MotionEvent;

public class TouchClickDetector {

	private final Handler handler;
	private final Runnable longPressRunnable;
	private Runnable pendingAction;

	private boolean moved;
	private boolean singleTap;
	@SuppressWarnings("unused")
	private boolean doubleTap;
	private boolean pressed;
	private boolean longPressed;

	private float downX;
	private float downY;
	private float prevDownX;
	private float prevDownY;
	private float lastX;
	private float lastY;
	private long downTime;
	private long prevDownTime;
	@SuppressWarnings("unused")
	private float deltaX;
	@SuppressWarnings("unused")
	private float deltaY;

	public TouchClickDetector(Handler handler) {
		this.handler = handler;

		this.longPressRunnable = new Runnable() {

			@Override
			public void run() {
				onLongPress();
			}

		};
	}

	private void onLongPress() {
		longPressed = true;
		if (pendingAction != null) {
			pendingAction.run();
		}
	}

	/* Handles MotionEvent */
	public void onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final float x = event.getX();

		moved = false;
		singleTap = false;
		doubleTap = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;

			prevDownX = downX;
			prevDownY = downY;
			downX = x;
			downY = y;

			prevDownTime = downTime;
			downTime = event.getDownTime();

			pressed = true;
			longPressed = false;
			handler.removeCallbacks(longPressRunnable);
			// The long press fires 1500 ms after the down time unless a lift or a large move
			// removes the callback first.
			handler.postAtTime(longPressRunnable, downTime + 1500L);
			break;

		case MotionEvent.ACTION_UP:
			if (longPressed) {
				longPressed = false;
			} else {
				if (pressed) {
					long eventTime = event.getEventTime();
					// A lift within 600 ms of the previous down is a double tap, otherwise within
					// 300 ms of this down a single tap; for downs at 0 and 1000 and a lift at
					// 1200, 1200 is not under 600 but 200 is under 300, so it is a single tap.
					if (eventTime - prevDownTime < 600L) {
						doubleTap = true;
					} else if (eventTime - downTime < 300L) {
						singleTap = true;
					}
				}
				handler.removeCallbacks(longPressRunnable);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (longPressed) {
				break;
			}

			deltaX = lastX - x;
			deltaY = lastY - y;
			lastX = x;
			lastY = y;

			// Distance is |dx| + |dy|; a move of 3 and 4 pixels gives 7, which ends the press and
			// cancels the long press.
			int d = (int) (Math.abs(x - downX) + Math.abs(y - downY));
			if (d > 5) {
				pressed = false;
				handler.removeCallbacks(longPressRunnable);
			}
			moved = true;
			break;
		}
	}

	public boolean isMoved() {
		return moved;
	}

	public boolean isSingleTap() {
		return singleTap;
	}

}
