/*
 * Plugs the in-app login and redirect behaviour into the CPA SDK. Login is always reported as
 * done. Page navigation is checked against the CPA manager: when the manager maps a URL to a CPA
 * URL, it is loaded with SDK headers and REDIRECT_CPA is returned, and otherwise BY_PASS is
 * returned.
 */
package com.nhn.android.appstore.iap.cpa;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.CPACommonInterface;
import com.nhn.mgc.cpa.CPACommonManager;
import com.nhn.mgc.cpa.CPASDKInfo;

public class NIAPCPACommonImpl implements CPACommonInterface{
	
	private static NIAPCPACommonImpl instance;
	
	private static final String BY_PASS = "byPass";
	/**
	 * Public because NIAPCPAWebView compares the result against it to decide whether the
	 * navigation was already handled.
	 */
	public static final String REDIRECT_CPA = "redirectCPA";
    
	/**
	 * 싱글톤
	 * @return
	 */
	public static NIAPCPACommonImpl getInstance() {
		synchronized (NIAPCPACommonImpl.class) {
			if (instance == null) {
				instance = new NIAPCPACommonImpl(); 
	       }
		   return instance;
		}
	}

	/**
	 * 로그인 여부 체크
	 */
	@Override
	public boolean islogin() {
		// Always true, so the login-dependent CPA URL is chosen as if the user were logged in;
		// doLogin does nothing.
		return true;
	}
    
	/**
	 * 로그인
	 */
	@Override
	public void doLogin(CPACommonEventListener cpaLoginEventListener) {
		
	}
	
	/**
     * 네이버 CPA 페이지의 URL 리다이렉션을 조건 처리
     * @return String
     * @throws Exception 
     */
	@Override
	public String isRedirectCPAPutHeader(Activity activity, final WebView view, String url) throws Exception {
		
		String cpaUrl = CPACommonManager.getInstance().getUrlAccordingToCpaWebUrl(url);
		
		// TextUtils.isEmpty counts both null and "" as no redirect.
		if (!TextUtils.isEmpty(cpaUrl)) {
			view.loadUrl(cpaUrl, CPASDKInfo.getWebViewHeaderMap(cpaUrl));
			return REDIRECT_CPA;
		} else {
			return BY_PASS;
		}
	}
}
