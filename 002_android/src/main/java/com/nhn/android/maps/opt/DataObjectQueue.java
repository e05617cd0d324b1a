/*
 * Holds pending request objects for worker threads: producers call offer, a consumer blocks in
 * awaitNotEmpty and then calls takeHighestPriority, and the remove methods cancel queued work.
 * Each method locks the queue's own monitor, which offer also uses to wake waiting consumers.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.IDataObject;

import java.util.ArrayList;

public class DataObjectQueue {

	private final static int MAX_REQ_SIZE = 200;

	private final ArrayList<Object> items = new ArrayList<Object>();

	public DataObjectQueue(String s1) {

	}

	public synchronized boolean offer(Object obj) {
		// At 200 items the first queued user-map request, scanning from the front, is removed; if
		// there is none, the new item is rejected with false and the queue never grows past the
		// cap.
		if (items.size() == MAX_REQ_SIZE) {
			// drop one request of type 12 to make room
			for (int i = 0; i < items.size(); i++) {
				Object obj1 = items.get(i);
				if (obj1 instanceof IDataObject
						&& ((IDataObject) obj1).getRequestType() == LocalRequestProcessor.USER_MAP_REQUEST) {
					items.remove(i);
					break;
				}
			}

			// give up if cannot make space
			if (items.size() == MAX_REQ_SIZE) {
				return false;
			}
		}

		items.add(obj);
		notifyAll();

		return true;
	}

	public synchronized boolean awaitNotEmpty() throws InterruptedException {
		while (items.size() == 0) {
			wait();
		}
		return true;
	}

	/**
	 * The rest are scanned only when the head is an IDataObject, and a non-data head is taken as
	 * is; strict less-than keeps the earliest of equal priorities, so priorities 2, 5, 5 take
	 * index 1.
	 */
	public synchronized Object takeHighestPriority() {
		int size = items.size();
		if (size == 0) {
			return null;
		}

		int j = 0;
		Object obj = items.get(j);
		if (obj instanceof IDataObject) {
			IDataObject dataobject = (IDataObject) obj;
			int k = 1;
			int priority = dataobject.getPriority();
			while (k < size) {
				Object obj1 = items.get(k);
				if (obj1 instanceof IDataObject) {
					IDataObject dataobject1 = (IDataObject) obj1;
					if (priority < dataobject1.getPriority()) {
						priority = dataobject1.getPriority();
						j = k;
					}
				}
				k++;
			}

		}

		return items.remove(j);
	}

	public synchronized boolean removeByRequestKey(int i) {
		// Scanning from the end removes only the most recently added item with this key.
		for (int j = items.size() - 1; j >= 0; j--) {
			Object obj = items.get(j);
			if (obj instanceof IDataObject
					&& ((IDataObject) obj).getRequestKey() == i) {
				items.remove(j);
				return true;
			}
		}

		return false;
	}

	public synchronized void removeByRequestType(int i) {
		for (int j = items.size() - 1; j >= 0; j--) {
			Object obj = items.get(j);
			if (obj instanceof IDataObject
					&& ((IDataObject) obj).getRequestType() == i) {
				items.remove(j);
			}
		}

	}

	public synchronized void clear() {
		for (int i = items.size() - 1; i >= 0; i--) {
			items.remove(i);
		}

	}
}
