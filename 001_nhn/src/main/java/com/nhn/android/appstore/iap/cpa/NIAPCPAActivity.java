/*
 * Shows the CPA goal page in a full-screen web view. onCreate takes the caller's listener from the
 * intent's bridge extra and sets up the CPA manager and web view. It then asks the manager for a
 * login-dependent URL, initializes the SDK info with the app code and loads the page inside a
 * login URL. Any CPAException is reported to the listener, when one was found, and the activity
 * closes.
 */
package com.nhn.android.appstore.iap.cpa;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.CPACommonManager;
import com.nhn.mgc.cpa.CPASDKErrorType;
import com.nhn.mgc.cpa.CPASDKInfo;
import com.nhn.mgc.cpa.common.config.CPAConfig;
import com.nhn.mgc.cpa.common.exception.CPAException;
import com.nhn.mgc.cpa.common.exception.CPASDKException;

public class NIAPCPAActivity extends Activity {
	
	// 주의 : 지연 초기화, 사용시 초기화 여부를 확인해야 함
	private CPACommonManager cpaManager;
	
	/**
	 * Passed as the SDK type to CPASDKInfo.initailize, beside the caller's app code.
	 */
	private static final String INAPP_SDK = "INAPP";
	
	private NIAPCPAWebView mWebView = null;
	
	
	// cpa entry시 key정보
	private String appCode;
	
	private CPACommonEventListener commonCpaGoalListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Must run first: it sets cpaManager and mWebView, and initCPAGoal uses both.
			initWebViewAndSetEventListener();
			
			initCPAGoal();
		} catch (CPAException e) {
			Log.e("InAppCpaActivity", "InAppCpaActivity onCreate() error has occured!", e);
			// When the bridge gave no listener, the failure is only logged before the activity
			// closes.
			if (commonCpaGoalListener != null) {
				commonCpaGoalListener.onError(e.toErrorResult());
			}
			finish();
		}
		
	}

	/**
	 * CPA 목표 페이지 진입
	 * @throws CPAException
	 */
	private void initCPAGoal() throws CPAException {
		
		
		appCode = getIntent().getStringExtra("appCode");
		
		// 로그인 판단해서 CPA페이지 열기 url을 호출
		String cpaUrl = cpaManager.getCPAGoalUrlAccordingToLogin();
		
		// An empty URL is turned into a CPASDKException, so onCreate reports it and finishes
		// instead of loading a blank page.
		if(cpaUrl.equals("")){
			throw new CPASDKException(CPASDKErrorType.INVALID_PARAMETERS, "InAppCpaActivity event listener is null!");
		} 
		
		
		// CPA SDK 초기화, cpa 진입하기 전에 호출
		CPASDKInfo.initailize(appCode, INAPP_SDK);
		
		// 네이버 CPA POP페이지 호출
		mWebView.loadUrl(getCPAGoalUrl(cpaUrl), CPASDKInfo.getWebViewHeaderMap(cpaUrl));
	}

	private void initWebViewAndSetEventListener() throws CPAException {
		commonCpaGoalListener = extractEventListenerFromBridge();
		
		if(commonCpaGoalListener == null)
			throw new CPASDKException(CPASDKErrorType.SDK_PROCESSING_ERROR, "InAppCpaActivity event listener is null!");
		
		// The manager must be given its implementation before getInstance is called.
		CPACommonManager.initailize(new NIAPCPACommonImpl());
		cpaManager = CPACommonManager.getInstance();
		
		mWebView = new NIAPCPAWebView(this, commonCpaGoalListener);
		mWebView.setVisibility(View.VISIBLE);

		setContentView(mWebView);
	}

	private CPACommonEventListener extractEventListenerFromBridge() {
		NIAPCPAActivityEventListenerBridge eventListenerBridge = getIntent().getParcelableExtra(NIAPCPAActivityEventListenerBridge.EVENT_LISTENER_BRIDGE_KEY);
		if (eventListenerBridge == null)
			return null;
		return eventListenerBridge.getEventListener();
	} 
	
	/**
	 * Puts the config's web host and then the given path after the fixed login prefix, with no
	 * encoding. For example, host "h" and url "/p" give the prefix followed by "h/p".
	 */
	public String getCPAGoalUrl(String url){
		// inApp에서의 POP페이지 호출 url 
		String webHost = CPAConfig.getInstance().getWebHost();
		return new StringBuilder("https://nid.naver.com/nidlogin.login?svctype=262144&url=").append(webHost).append(url).toString();
	}
	
	
}
