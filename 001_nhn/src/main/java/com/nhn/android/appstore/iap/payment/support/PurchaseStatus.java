/*
 * Two constants only, so by declaration order READY has ordinal 0 and COMPLETE has ordinal 1.
 */
package com.nhn.android.appstore.iap.payment.support;

/**
 * State of a locally stored purchase, saved under its name: READY once a paymentSeq is issued,
 * COMPLETE once the payment or its receipt is confirmed.
 */
public enum PurchaseStatus {
	READY,
	COMPLETE
}
