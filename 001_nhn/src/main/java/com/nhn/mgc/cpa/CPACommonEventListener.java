package com.nhn.mgc.cpa;

import android.os.Bundle;

import com.nhn.mgc.cpa.common.result.CPAErrorResult;

/**
 * <p>
 * CPA{@link CPACommonEventListener} 클래스
 * <p>
 * cpa이벤트를 통해서 사용자가 이벤트 대상인지 확인하기 위해서 사용하는 CPACommonEventListener클래스
 * <p>
 * - 로그인 체크 - 마일리지 적립확인 - 쿠폰지급 확인 - 취소 이벤트 처리 - 오류 처리 - CPA Web Call back 처리
 */
public interface CPACommonEventListener {

	/**
	 * On success the bundle carries the message under the "cpaResult" key.
	 */
	public void onSuccess(Bundle bundle);

	public void onCancel();

	public void onError(CPAErrorResult cpaErrorResult);
}
