/*
 * Single-method callback that hands the implementer one result string.
 */
package com.nhn.android.appstore.iap.payment.listener;

/**
 * 요청 결과(RESULT_VALUE)를 받아 후처리하는 콜백
 */
public interface PostProcessListener {

	void doProcess(String result);
}
