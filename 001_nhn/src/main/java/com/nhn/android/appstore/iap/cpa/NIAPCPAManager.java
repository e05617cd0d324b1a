/*
 * Starts NIAPCPAActivity for an app code. The caller's listener goes along inside a bridge extra,
 * and the activity reads it back.
 */
package com.nhn.android.appstore.iap.cpa;

import android.content.Context;
import android.content.Intent;

import com.nhn.mgc.cpa.CPACommonEventListener;

public class NIAPCPAManager {
	private static final String APP_CODE = "appCode";
	private static NIAPCPAManager instance;
	
	/**
	 * 싱글톤
	 * @return
	 */
	public static NIAPCPAManager getInstance() {
		synchronized (NIAPCPAManager.class) {
			if (instance == null) {
				instance = new NIAPCPAManager(); 
	       }
		   return instance;
		}
	}
	
	/**
	 * CPA 목표 페이지 호출
	 * 
	 * @param pkgContext
	 * @param appCode
	 * @param commonCpaGoalListener
	 */
	public void provideCPAGoalBenefit(Context pkgContext, String appCode, CPACommonEventListener commonCpaGoalListener) {
		Intent cpaIntent = new Intent(pkgContext, NIAPCPAActivity.class);
		cpaIntent.putExtra(APP_CODE, appCode);
		// Building the bridge also stores it as the static latest instance, which is what the
		// activity actually receives.
		cpaIntent.putExtra(NIAPCPAActivityEventListenerBridge.EVENT_LISTENER_BRIDGE_KEY, new NIAPCPAActivityEventListenerBridge(commonCpaGoalListener));
		// Needed because pkgContext may not be an Activity, and starting an activity from such a
		// context requires a new task.
		cpaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		pkgContext.startActivity(cpaIntent);
	}
}
