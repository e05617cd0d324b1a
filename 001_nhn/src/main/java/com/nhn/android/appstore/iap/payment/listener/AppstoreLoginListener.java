package com.nhn.android.appstore.iap.payment.listener;

/**
 * Appstore 로그인 체크를 위한 결과 콜백 함수
 */
public abstract class AppstoreLoginListener implements PostProcessListener {

	@Override
	public void doProcess(String resultMessage) {
		// Only "true", in any letter case, counts as logged in. Null or any other text gives
		// false.
		boolean isLoggedIn = Boolean.valueOf(resultMessage);
		this.checkloggedIn(isLoggedIn);
	}

	/**
	 * Appstore 로그인 여부에 따른 후처리 콜백
	 * @param isLoggedIn 로그인 여부
	 */
	public abstract void checkloggedIn(boolean isLoggedIn);
}
