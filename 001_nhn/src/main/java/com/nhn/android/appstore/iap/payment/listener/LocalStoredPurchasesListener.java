package com.nhn.android.appstore.iap.payment.listener;

import com.nhn.android.appstore.iap.payment.support.PurchasedItem;

import java.util.List;

/**
 * 로컬에 저장된 결제내역을 가져오기 위한 콜백 인터페이스
 */
public interface LocalStoredPurchasesListener {

	/**
	 * 정상적으로 결제 내역을 가져왓을 때 호출
	 * @param purchasedItems 저장된 결제 내역
	 */
	void onRetrivePurchasedItem(List<PurchasedItem> purchasedItems);

	/**
	 * 에러 발생시에 호출
	 * @param code 에러 코드
	 * @param message 에러 메시지
	 */
	void onError(String code, String message);
}
