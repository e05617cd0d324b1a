package com.nhn.android.appstore.iap.payment;

import com.nhn.android.appstore.iap.result.NIAPResult;

/**
 * 결제 및 상품 관련 결과를 받을 수 있는 인터페이스
 */
public interface NIAPEventListener {

	/**
	 * 결제가 정상 처리된 후 호출
	 */
	void onPaymentCompleted(NIAPResult result);

	/**
	 * 사용자가 결제 화면에서 취소를 했을 때 호출됨
	 */
	void onPaymentCanceled(NIAPResult result);

	/**
	 * 구매한 상품의 영수증 받기 기능이 정상적으로 처리되었으면 호출
	 */
	void onReceivedReceipt(NIAPResult result);

	/**
	 * 결제할 상품 정보 조회 기능이 정상적으로 처리되었으면 호출
	 */
	void onReceivedProductInfos(NIAPResult result);

	/**
	 * 구매 트랜젝션 아이디값 얻기 기능이 정상적으로 처리되었으면 호출
	 */
	void onReceivedPaymentSeq(NIAPResult result);

	/**
	 * 보유 라이센스 정보가 정상적으로 처리되었으면 호출
	 */
	void onReceivedLicenses(NIAPResult result);

	/**
	 * 에러 발생시에 호출
	 */
	void onError(NIAPResult result);

}
