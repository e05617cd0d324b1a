/*
 * Lends a fixed set of SessionInfo objects: acquire takes the oldest free one, blocking while none
 * remain, and release appends one back and wakes all waiters.
 */
package com.nhn.android.maps.opt;

import android.util.Log;

import java.util.ArrayList;

public class SessionPool {

	private int poolSize = 5;

	private final ArrayList<SessionInfo> sessions;

	public SessionPool(int size) {
		poolSize = size;

		sessions = new ArrayList<SessionInfo>();
		fillPool();
	}

	private void fillPool() {
		for (int i = 0; i < poolSize; i++) {
			SessionInfo netSession = new SessionInfo();
			sessions.add(netSession);
		}
	}

	public SessionInfo acquire() {
		SessionInfo netSession = null;

		synchronized (sessions) {
			while (sessions.size() == 0) {
				try {
					sessions.wait();
				} catch (InterruptedException e) {
					Log.e("NwSessionPool", "poolArray can't wait~");
					return netSession;
				}
			}

			netSession = sessions.remove(0);
		}

		return netSession;
	}

	public void release(SessionInfo netSession) {
		synchronized (sessions) {
			sessions.add(netSession);
			sessions.notifyAll();
		}
	}

}
