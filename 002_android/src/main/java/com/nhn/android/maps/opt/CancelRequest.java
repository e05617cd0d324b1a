/*
 * Cancels pending sessions instead of fetching data. It is first set to one of three modes (all,
 * by request key, or by request type), and then callbackFunc gets a Vector of SessionInfo and sets
 * the cancelled flag on each session that matches.
 */
package com.nhn.android.maps.opt;

import java.util.Vector;

public class CancelRequest extends MapDataRequest {
	/**
	 * A value of -1 turns the filter off. shouldCancel compares against a filter only when it
	 * differs from -1.
	 */
	private int cancelKey = -1;
	private int cancelType = -1;
	private boolean keepPending;
	private boolean cancelAll;

	public void setCancelAll() {
		this.cancelAll = true;
	}

	public void cancelByKey(int key, boolean keep) {
		this.cancelKey = key;
		this.keepPending = keep;
	}

	public void cancelByType(int type, boolean keep) {
		this.cancelType = type;
		this.keepPending = keep;
	}

	@Override
	public boolean isCancelRequest() {
		return true;
	}

	@Override
	public void callbackFunc(Object data, int statusCode, int respCode) {
		if (!ValidationUtils.isNotNull(data)) {
			return;
		}

		Vector v = (Vector) data;
		// check canceling condition
		for (int i = (v.size() - 1); i >= 0; i--) {
			SessionInfo s = (SessionInfo) v.get(i);
			// A session cancelled by an earlier cancel would stop the search below before it
			// reaches the session this cancel is for.
			if (s.dataObject == null || s.cancelled) {
				continue;
			}

			if (shouldCancel(s)) {
				// A key or type cancel without keepPending stops at its first match, so only the
				// last matching session is cancelled. With cancelAll or keepPending, the loop goes
				// on and cancels every match.
				if (!this.cancelAll && !this.keepPending) {
					return;
				}
			}
		}
	}

	// check canceling condition
	private boolean shouldCancel(SessionInfo s) {
		if (this.cancelAll) {
			s.cancelled = true;
		}

		// The key and type checks are independent, so a match on either one cancels the session.
		if (this.cancelKey != -1) {
			if (s.dataObject.getRequestKey() == this.cancelKey) {
				s.cancelled = true;
			}
		}

		if (this.cancelType != -1) {
			if (s.dataObject.getRequestType() == this.cancelType) {
				s.cancelled = true;
			}
		}

		return s.cancelled;
	}

}
