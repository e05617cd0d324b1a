/*
 * Carries a listener through an Intent without serializing it. The constructor stores each new
 * bridge in a static field, writeToParcel writes nothing, and CREATOR returns that static field.
 * The receiving side therefore gets the most recently built bridge, which is not always the one
 * put in that intent.
 */
package com.nhn.android.appstore.iap.cpa;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.mgc.cpa.CPACommonEventListener;

// 리스너는 직렬화하지 않고 마지막으로 생성된 인스턴스를 static field로 전달
public class NIAPCPAActivityEventListenerBridge implements Parcelable {
	public static final String EVENT_LISTENER_BRIDGE_KEY = "EVENT_LISTENER_BRIDGE";
	
	/**
	 * Overwritten by every constructor call; it stays null until the first bridge is built.
	 */
	private static NIAPCPAActivityEventListenerBridge latestInstance = null;

	private CPACommonEventListener eventListener;

	public NIAPCPAActivityEventListenerBridge(CPACommonEventListener eventListener) {
		latestInstance = this;
		
		this.eventListener = eventListener;
	}
	
	public CPACommonEventListener getEventListener(){
		return eventListener;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	public static final Parcelable.Creator<NIAPCPAActivityEventListenerBridge> CREATOR = new Parcelable.Creator<NIAPCPAActivityEventListenerBridge>() {
		public NIAPCPAActivityEventListenerBridge createFromParcel(Parcel in) {
			// Ignores the parcel and returns latestInstance, which may be null or a bridge built
			// later.
			return latestInstance;
		}

		public NIAPCPAActivityEventListenerBridge[] newArray(int size) {
			return new NIAPCPAActivityEventListenerBridge[size];
		}
	};
}
