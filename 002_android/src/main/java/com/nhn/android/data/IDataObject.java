package com.nhn.android.data;

import android.os.Handler;

/**
 * Contract for a request object carried through DataManager's queues. It supplies a URL, key,
 * type, priority, cache value, cookie and flags, plus callbackFunc for reporting the result code.
 */
public interface IDataObject {
	
	public void callbackFunc(Object requestData, int requestType, int resultCode);
	public String getRequestUrl();
	
	public Handler getUIHandler();
	public int getRequestType();
	public int getRequestKey();
	public int getPriority();
	public long getCacheControl();
	public void setCacheControl(long currentValue);
	
	public boolean getValueLcsRequest();
	public boolean getValueSendBCookie();
	public boolean isSPLogRequest();
	public boolean isCancelRequest();
	
	public String getCookie();	
}
