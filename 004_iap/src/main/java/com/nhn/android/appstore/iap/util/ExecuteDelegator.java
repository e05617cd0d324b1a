/*
 * Runs posted callbacks one at a time, in queue order, on one background worker thread shared
 * through a process-wide singleton. post hands each callback to its own short-lived thread, which
 * waits to put it into a queue bounded at ten, so post returns at once. execute records one start
 * request, enables taking and starts the worker if none is running. stop undoes one request, and
 * only when the count reaches zero does it interrupt the worker, empty the queue and disable
 * taking. Callbacks posted before execute wait in the queue.
 */
package com.nhn.android.appstore.iap.util;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ExecuteDelegator {
	private static final String TAG = "NIAP/ExecuteDelegator";

	public interface ExecuteCallback {
		public abstract void callback();
	}

	private static final int MAX_QUEUE_SIZE = 10;

	private ExecuteHandler handler;

	/**
	 * Counts execute calls not yet matched by stop, so nested users keep the worker alive until
	 * the last one stops.
	 */
	private int executeCount = 0;
	private Thread handlerRunner;
	private BlockingQueue<ExecuteCallback> executeQueue = new ArrayBlockingQueue<ExecuteCallback>(MAX_QUEUE_SIZE);

	/**
	 * Read by the worker thread to decide whether to take; set by execute and cleared when the
	 * count reaches zero.
	 */
	boolean isPossibleExecute = false;

	private static ExecuteDelegator instance = new ExecuteDelegator();

	public static ExecuteDelegator getInstance() {
		return instance;
	}

	private ExecuteDelegator() {
		handler = new ExecuteHandler(executeQueue);
	}

	public void execute() {
		executeCount++;
		isPossibleExecute = true;
		Log.v(TAG, "[EXECUTE] now execute!, registered queue size : " + executeQueue.size());
		// Starts a fresh worker only if none exists, it has ended or it was interrupted, so
		// repeated execute calls share one thread.
		if (handlerRunner == null || !handlerRunner.isAlive() || handlerRunner.isInterrupted()) {
			Log.v(TAG, "[EXECUTE] initialize handler thread!");
			handlerRunner = new Thread(handler);
			handlerRunner.start();
		} else {
			Log.v(TAG, "[EXECUTE] handler thread is registered already!");
		}
	}

	public void stop() {
		executeCount--;
		// Clamped so surplus stops never go negative: two executes and three stops leave 0, not
		// -1.
		if (executeCount <= 0) {
			executeCount = 0;
			// Nothing to stop before the first execute(). The interrupted thread is dropped, so the
			// next execute() starts a new one even while this one is still ending.
			if (handlerRunner != null) {
				handlerRunner.interrupt();
				handlerRunner = null;
			}

			// Waiting callbacks are dropped rather than kept for a later execute.
			executeQueue.clear();
			Log.v(TAG, "[EXECUTE] is clear queue : " + executeQueue.isEmpty());
			isPossibleExecute = false;
		} else {
			Log.v(TAG, "[EXECUTE] not yet finish the execution, execute count : " + executeCount);
		}
	}

	/**
	 * Zeroing first makes stop's decrement give -1, which takes the shutdown branch however many
	 * executes are outstanding.
	 */
	public void forceClearAndStop() {
		executeCount = 0;
		stop();
	}

	public void post(ExecuteCallback callback) {
		Log.v(TAG, "[EXECUTE] register execute handler callback");
		registerCallback(callback);
	}

	/**
	 * The put runs on its own thread because put blocks while ten callbacks are already queued.
	 */
	private void registerCallback(final ExecuteCallback callback) { 
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					executeQueue.put(callback);
				} catch (InterruptedException e) {
					Log.e(TAG, "[EXECUTE] execute queue register error!", e);
				}
			}
		}).start();
	}

	class ExecuteHandler implements Runnable {
		ExecuteHandler(BlockingQueue<ExecuteCallback> queue) {
			this.queue = queue;
		}
		private final BlockingQueue<ExecuteCallback> queue;

		@Override
		public void run() {
			try {
				while (true) {
					// Ends the loop on an interrupt that arrives while the worker is not blocked
					// in take.
					if (Thread.currentThread().isInterrupted()) {
						Log.i(TAG, "[EXECUTE] exit execute handler, current queue size : " + queue.size());
						break;
					}
					if (isPossibleExecute) {
						Log.v(TAG, "take!!");
						// take blocks until a callback arrives, and the callback runs on this
						// worker thread before the next take.
						queue.take().callback();
					}
				}
			} catch (InterruptedException e) {
				// Reached when stop interrupts the worker while it waits in take; the thread then
				// ends.
				Log.i(TAG, "[EXECUTE] exit execute handler, current queue size : " + queue.size());
			}
		}
	}
}
