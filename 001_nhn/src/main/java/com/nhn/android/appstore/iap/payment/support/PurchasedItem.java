/*
 * Holds one purchased item's payment sequence, signature and purchase result, plus a removal flag
 * that callers can set and read.
 */
package com.nhn.android.appstore.iap.payment.support;

/**
 * 구매된 하나의 아이템을 표현하는 모델 클래스
 */
public class PurchasedItem {

	private String paymentSeq;
	private String signature;
	private String purchaseResult;
	private boolean isMarkedToRemove = false;

	public PurchasedItem(String paymentSeq, String signature, String purchaseResult) {
		this.paymentSeq = paymentSeq;
		this.signature = signature;
		this.purchaseResult = purchaseResult;
	}

	public String getPaymentSeq() {
		return paymentSeq;
	}

	public void setPaymentSeq(String paymentSeq) {
		this.paymentSeq = paymentSeq;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPurchaseResult() {
		return purchaseResult;
	}

	public void setPurchaseResult(String purchaseResult) {
		this.purchaseResult = purchaseResult;
	}

	/**
	 * Only sets the flag, which starts false; nothing in this class deletes anything from storage.
	 */
	public void removeFromLocal() {
		this.isMarkedToRemove = true;
	}

	public boolean isMarkedToRemove() {
		return isMarkedToRemove;
	}

	@Override
	public String toString() {
		return "payment sequence : " + paymentSeq + ", purchase result : " + purchaseResult + ", signature : " + signature;
	}
}
