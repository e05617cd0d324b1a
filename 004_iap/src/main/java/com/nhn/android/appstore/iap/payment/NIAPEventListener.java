package com.nhn.android.appstore.iap.payment;

import com.nhn.android.appstore.iap.result.NIAPResult;

public interface NIAPEventListener {
	public void onPaymentCompleted(NIAPResult result);

	public void onPaymentCanceled(NIAPResult result);

	public void onReceivedReceipt(NIAPResult result);

	public void onReceivedProductInfos(NIAPResult result);

	public void onReceivedPaymentSeq(NIAPResult result);

	public void onError(NIAPResult result);
}
