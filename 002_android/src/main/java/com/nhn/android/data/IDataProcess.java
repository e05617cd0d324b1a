package com.nhn.android.data;

/**
 * Local step that DataManager's dispatcher runs on each queued object before the network.
 */
public interface IDataProcess {
	/**
	 * Returns true when the object was answered here; false sends it on to the network queue.
	 */
	public boolean processData(Object data, DataManager dataManager);
}
