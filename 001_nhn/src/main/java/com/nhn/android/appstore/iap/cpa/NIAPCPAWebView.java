/*
 * Hosts the CPA pages with JavaScript enabled. Each navigation first goes through
 * NIAPCPACommonImpl for a possible CPA redirect, and then through the web-to-app scheme check.
 * Goal results from the page pass to an internal listener, which shows a toast, forwards the
 * result to the listener given at construction and closes the activity. Connection errors show a
 * dialog instead of the default handling.
 */
package com.nhn.android.appstore.iap.cpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.CPACommonManager;
import com.nhn.mgc.cpa.CPAResultTypeCode;
import com.nhn.mgc.cpa.CPASDKErrorType;
import com.nhn.mgc.cpa.CPAWebToUrlHost;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;
import com.nhn.mgc.cpa.common.util.CPAWebToAppUtils;

public class NIAPCPAWebView extends WebView {
	
	private Activity mActivity;
	/**
	 * The caller's listener; every outcome, including exceptions in shouldOverrideUrlLoading, is
	 * forwarded here.
	 */
	private CPACommonEventListener mEventListener = null;

	public NIAPCPAWebView(Activity activity, CPACommonEventListener eventListener) {
		super(activity);
		mActivity = activity;
		mEventListener = eventListener;

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);

		// Without this client the redirect and web-to-app checks below would never run.
		setWebViewClient(new CPAWebViewClient());
	}
	
	private class CPAWebViewClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			try {
				// REDIRECT_CPA means the CPA URL was already loaded with headers, so returning
				// true stops the WebView from also loading the original URL.
				String isRedirectCPA = NIAPCPACommonImpl.getInstance().isRedirectCPAPutHeader(mActivity, view, url);
				
				if (isRedirectCPA.equals(NIAPCPACommonImpl.REDIRECT_CPA)) {
					return true;
				}
				
				// Web To App 프로세스
				if (CPAWebToAppUtils.isWebToAppUrlScheme(url)) {
					processWeb2App(url);
					return true;
				}
			} catch (Exception e) {
				// Any exception during the checks is reported as SDK_PROCESSING_ERROR, and the
				// activity is closed.
				mEventListener.onError(CPAErrorResult.newInstance(
						CPASDKErrorType.SDK_PROCESSING_ERROR.getCode(),
						CPASDKErrorType.SDK_PROCESSING_ERROR.getDesc()));
				mActivity.finish();
				return false;
			}

			// Ordinary URLs fall through to the WebView's default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		private void processWeb2App(String url) {
			Uri uri = Uri.parse(url);
			// A null host, from an unknown or missing host name, ends processing silently.
			CPAWebToUrlHost host = CPAWebToUrlHost.getByCpaWebToHost(uri.getHost());
			
			if(host == null)
				return;

			switch (host) {
			case CPA_GIVE_GOAL:
				// The page's result code travels as the "resultCode" query parameter and is handed
				// to the manager together with the parsed URI.
				String resultGoalCode = uri.getQueryParameter("resultCode");
				
				// Results go to the internal listener below, which shows a toast, hands them on to the
				// caller's listener and finishes.
				CPACommonManager.getInstance().handlingCPABenefitResult(uri, resultGoalCode, commonCpaGoalListener);
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			// Only connection failures get the dialog; every other error keeps the default
			// behaviour.
			if(errorCode == ERROR_CONNECT){
				// 네트워크 에러 처리
				new AlertDialog.Builder(mActivity).setMessage("네트워크 연결 상태를 확인해주세요").setPositiveButton("확인", null).show();
			}else{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
	}
	
	/**
	 * CPA페이지이에서 전달 해준 결과를 callback으로 처리
	 * 
	 */
	private CPACommonEventListener commonCpaGoalListener = new CPACommonEventListener() {
		
		@Override
		public void onSuccess(Bundle result) {
			// The toast text is taken from the "cpaResult" key of the result bundle.
			Toast.makeText(mActivity, result.getString("cpaResult"), Toast.LENGTH_LONG).show();
			mEventListener.onSuccess(result);
			
			mActivity.finish();
		}
		
		@Override
		public void onError(CPAErrorResult errorResult) {
			
			// 취소가 아니면 error message를 노출 시킴
			if(!errorResult.getCode().equals(CPAResultTypeCode.CPA_CANCEL.getCode()))
				Toast.makeText(mActivity, errorResult.getMessage(), Toast.LENGTH_LONG).show();
			mEventListener.onError(errorResult);
			
			mActivity.finish();
		}
		
		@Override
		public void onCancel() {
			// Cancel shows nothing and only forwards the cancel before closing.
			mEventListener.onCancel();
			mActivity.finish();
		}
	};

}
