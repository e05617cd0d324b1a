package com.nhn.mgc.cpa;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.nhn.mgc.cpa.common.config.CPAConfig;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;
import com.nhn.mgc.cpa.common.result.CPAIssueResult;

/**
 * <p>
 * {@link CPACommonManager} 클래스
 * 
 * <p>
 * cpa처리를 위한 common manager
 * 
 * <p>
 * 로그인 처리, 로그인 여부에 따른 url 처리,
 */
public class CPACommonManager {

	// static instance
	private static CPACommonManager instance = null;

	// 로그인 페이지로 이동할 때 사용하는 URL
	public static final String REQUEST_FOR_LOGIN_URL = "https://nid.naver.com/nidlogin.login?svctype=262144&url=";

	/**
	 * Empty string, not null, means "no URL"; test results with isEmpty rather than a null check.
	 */
	public static final String NOT_URL = "";

	public static final String CPA_TYPE_LOGIN = "LOGIN";

	public static final String CPA_TYPE_GOAL = "API";

	private static final String MILEAGE_TYPE = "MILEAGE";

	private static final String COUPON_TYPE = "COUPON";

	// cpa login redirect URL
	private final static String CPA_REQUEST_FOR_LOGIN_URL = "/cpa/CPARequestForLogin.nhn";

	// cpa goal redirect URL
	public final static String CPA_REQUEST_FOR_GOAL_URL = "/cpa/CPARequestForGoal.nhn";

	// cpa benefit result for sucess
	private static final String CPA_RESULTCODE_SUCCESS = "0";

	// common cpa interface
	private static CPACommonInterface cpaCommonInterface;

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong> initailize
	 * <p>
	 * <strong>Method 설명 :</strong> CPACommonInterface 객체를 가진다.
	 * <p>
	 * 
	 * <p>
	 * {@link CPACommonInterface}interface 참조. 각 모듈별로 CPACommonInterface를
	 * implements한다.
	 * 
	 * <p>
	 * CPACommonInterface를 구현한 객체를 저장하고 있는다.
	 * <p>
	 * 
	 */
	public static void initailize(CPACommonInterface cpaCommonImpl) {
		// Held in a static field shared by every instance, and a later call replaces it. It must
		// be set before the URL getters run, since they call it without a null check.
		cpaCommonInterface = cpaCommonImpl;
	}

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong> getInstance
	 * <p>
	 * <strong>Method 설명 :</strong> {@link CPACommonManager}
	 * instance가져오기 위해서 사용.
	 * <p>
	 * CPACommonManger hold static instance
	 * <p>
	 * 
	 * 
	 * @return CPACommonManager
	 */
	public static CPACommonManager getInstance() {
		// The class lock ensures only one instance is created even with concurrent first calls.
		// All state lives in static fields anyway.
		synchronized (CPACommonManager.class) {
			if (instance == null) {
				instance = new CPACommonManager();
			}
			return instance;
		}
	}

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong>getCPALoginUrlAccordingToLogin
	 * <p>
	 * <strong>Method 설명 :</strong> 로그인 여부에 따라 url을 결정하는 method
	 * <p>
	 * 로그인 상태일 경우 {@link CPACommonManager}.CPA_REQUEST_FOR_LOGIN_URL return
	 * <p>
	 * 로그인이 안 되어 있을 경우 {@link CPACommonManager}.NOT_URL return
	 * 
	 * @return String
	 */
	public String getCPALoginUrlAccordingToLogin() {

		// Both getters return a relative path or NOT_URL; the caller supplies the host.
		if (cpaCommonInterface.islogin()) {
			return CPACommonManager.CPA_REQUEST_FOR_LOGIN_URL;
		}

		return NOT_URL;
	}

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong>getCPAGoalUrlAccordingToLogin
	 * <p>
	 * <strong>Method 설명 :</strong> 로그인 여부에 따라 목표달성에 따른 url을 결정하는 method
	 * <p>
	 * 로그인 상태일 경우 {@link CPACommonManager}.CPA_REQUEST_FOR_GOAL_URL return
	 * <p>
	 * 로그인이 안 되어 있을 경우 {@link CPACommonManager}.NOT_URL return
	 * 
	 * @return String
	 */
	public String getCPAGoalUrlAccordingToLogin() {
		if (cpaCommonInterface.islogin()) {
			return CPACommonManager.CPA_REQUEST_FOR_GOAL_URL;
		}

		return NOT_URL;
	}

	/**
	 * Method ID : handlingCPABenefitResult Method 설명 : CPA benefit에 대한 결과값을 callback받고, 결과에
	 * 따라 처리를 해주는 메소드. 1. resultCode값이 0일 경우에만 Data를 넘겨줌 2. Data값을 CPAIssueResult
	 * type으로 변환.
	 */
	public void handlingCPABenefitResult(Uri uri, String resultCode,
			CPACommonEventListener commonEventListener) {
		CPAIssueResult cpaIssueResult = null;

		// Issue details are parsed only for code "0"; otherwise cpaIssueResult stays null. The
		// result code is compared null-safely.
		if (TextUtils.equals(resultCode, CPA_RESULTCODE_SUCCESS)) {
			cpaIssueResult = getCpaResult(uri);
		}

		handlingCPAResult(resultCode, cpaIssueResult, commonEventListener);
	}

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong> handlingCPAResult
	 * <p>
	 * <strong>Method 설명 :</strong> CPA 결과 처리.
	 * <p>
	 * resultCode에 따라서 CPA를 받았을 때 처리를 해주는 메소드.
	 * <p>
	 * 1. CPAResultTypeCode에 따라서 Failed, Sucess처리. 2. CPAIssueResult에 들어가는
	 * cpaType에 따라서 결과값이 달라짐
	 */
	private void handlingCPAResult(String resultCode,
			CPAIssueResult cpaIssueResult,
			CPACommonEventListener commonEventListener) {
		CPAErrorResult cpaResult = null;

		//  If resultCode is null or empty value, it is error value.

		if (TextUtils.isEmpty(resultCode)) {
			// A null or empty code is reported as INVALID_PARAMETER (105) without a lookup.
			cpaResult = CPAErrorResult.newInstance(
					CPAResultTypeCode.INVALID_PARAMETER.getCode(),
					CPAResultTypeCode.INVALID_PARAMETER.getDescription());

			commonEventListener.onError(cpaResult);
		} else {
			// Unmatched codes map to UNKNOWN_ERROR (999), so every non-empty code reaches a
			// listener callback.
			CPAResultTypeCode cpaResultTypeCode = CPAResultTypeCode
					.getCpaTypeCode(resultCode);

			// SUCCESS matches only code "0", the same value that made handlingCPABenefitResult
			// build cpaIssueResult.
			if (cpaResultTypeCode == CPAResultTypeCode.SUCCESS) {
				/**cpaResultText is occured issueResult 's value*/
				Bundle bundle = new Bundle();
				String cpaResultText = "";

				// Types other than MILEAGE or COUPON still succeed, with an empty message.
				if (MILEAGE_TYPE.equals(cpaIssueResult.getCpaType())) {
					cpaResultText = "축하합니다. 마일리지가 지급되었습니다.";
				} else if (COUPON_TYPE.equals(cpaIssueResult.getCpaType())) {
					cpaResultText = "축하합니다. 쿠폰이 지급되었습니다.";
				}

				bundle.putString("cpaResult", cpaResultText);
				commonEventListener.onSuccess(bundle);

			} else {
				cpaResult = CPAErrorResult.newInstance(
						cpaResultTypeCode.getCode(),
						cpaResultTypeCode.getDescription());

				commonEventListener.onError(cpaResult);
			}
		}
	}

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong> getCpaResult
	 * <p>
	 * <strong>Method 설명 :</strong> CPA benefit 결과값을 CPAIssueResult로 변환시켜주는 메소드.
	 */
	private CPAIssueResult getCpaResult(Uri uri) {
		// Absent query parameters become null fields; nothing is validated here.
		String cpaId = uri.getQueryParameter("cpaId");
		String appId = uri.getQueryParameter("appId");
		String givenAmount = uri.getQueryParameter("givenAmount");
		String cpaType = uri.getQueryParameter("cpaType");
		String cpaUsageType = uri.getQueryParameter("cpaUsageType");
		String cpaTitle = uri.getQueryParameter("cpaTitle");
		String cpaSummary = uri.getQueryParameter("cpaSummary");

        return new CPAIssueResult(cpaId, appId, givenAmount, cpaType, cpaUsageType, cpaTitle,
                cpaSummary);
	}

	/**
	 * 
	 * <p>
	 * <strong>Method ID :</strong> getUrlAccordingToCpaWebUrl
	 * <p>
	 * <strong>Method 설명 :</strong> CPA에서 받은 url에 따라서 모듈의 url을 생성해 내는 메소드.
	 * <p>
	 * 
	 * @param url
	 * @return String
	 */
	public String getUrlAccordingToCpaWebUrl(String url) {
		CPAWebToUrlHost cpaWebToUrlHost = CPAWebToUrlHost
				.getByCpaWebToUrl(url);

		if (cpaWebToUrlHost != null) {
      // The PROFILE_SAVE_FINISH URL is used as is; every other match gets the configured web host
      // prepended. Unmatched URLs give NOT_URL.
      if (cpaWebToUrlHost == CPAWebToUrlHost.PROFILE_SAVE_FINISH) {
        return cpaWebToUrlHost.getUrl();
      } else {
        String webHost = CPAConfig.getInstance().getWebHost();
        return webHost + cpaWebToUrlHost.getUrl();
      }
    } else {
      return NOT_URL;
    }
  }
}
