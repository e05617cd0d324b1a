/*
 * Drives the in-app purchase SDK from one screen. onCreate initializes the SDK, the public methods
 * issue product, payment, receipt, licence, login and stored-purchase requests, and every callback
 * writes one line through show. Each callback adds exactly one entry to results, so a caller can
 * count entries to know how many answers have arrived. The payment-sequence callback keeps
 * lastPaymentSeq, which is later given to showReceipt, and the stored-purchase callback keeps
 * storedPurchases.
 */
package com.nhn.android.example;

import android.os.Bundle;
import android.widget.TextView;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.payment.listener.AppstoreLoginListener;
import com.nhn.android.appstore.iap.payment.listener.LocalStoredPurchasesListener;
import com.nhn.android.appstore.iap.payment.support.PurchasedItem;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An app's purchase screen: it initializes the purchase SDK and makes each of its calls, showing
 * every callback's result on screen and in {@link #results}.
 */
public class IapExampleActivity extends NIAPActivity {

	public static final String APP_CODE = "EXAMPLEAPP01";
	public static final String IAP_KEY = "example-iap-key";

	public final List<String> results = new ArrayList<String>();
	public String lastPaymentSeq;
	public List<PurchasedItem> storedPurchases;
	private TextView screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screen = new TextView(this);
		setContentView(screen);
		// Called after the text view exists, because callbacks append to it through show.
		initialize(APP_CODE, IAP_KEY);
	}

	public void showProducts() {
		requestProductInfos(new ArrayList<String>(Arrays.asList("gold100", "noads")));
	}

	public void buy(String productCode, int price) {
		// The order id is derived from the product code, so gold100 gives order-gold100 and every
		// purchase of one product reuses it.
		requestPayment(productCode, price, "order-" + productCode);
	}

	public void buyForMember(String productCode, int price, int memberNo) {
		// Same order id rule as buy; the member number is passed as the extra argument.
		requestPayment(productCode, price, "order-" + productCode, memberNo);
	}

	public void showReceipt(String paymentSeq) {
		requestReceipt(paymentSeq);
	}

	public void showLicences() {
		// Three separate requests: all licences, then only gold100, then the licence history.
		requestAllProductLicenses();
		requestProductLicenses(new ArrayList<String>(Arrays.asList("gold100")));
		requestProductLicensesHistory();
	}

	public void checkLogin() {
		appstoreLoginHelper.checkAppstoreLoggedIn(new AppstoreLoginListener() {
			@Override
			public void checkloggedIn(boolean isLoggedIn) {
				show("store logged in: " + isLoggedIn);
			}
		});
	}

	public void recoverPurchases() {
		purchasesHelper.getLocalStoredPurchases(new LocalStoredPurchasesListener() {
			@Override
			public void onRetrivePurchasedItem(List<PurchasedItem> purchasedItems) {
				storedPurchases = purchasedItems;
				StringBuilder seqs = new StringBuilder();
				for (PurchasedItem item : purchasedItems) {
					seqs.append(' ').append(item.getPaymentSeq());
				}
				// Each sequence is preceded by a space, so two items print as "stored purchases: 2
				// A B".
				show("stored purchases: " + purchasedItems.size() + seqs);
			}

			@Override
			public void onError(String code, String message) {
				show("stored purchases error: " + code + " " + message);
			}
		});
	}

	private void show(String line) {
		results.add(line);
		screen.append(line + "\n");
	}

	private void show(String callback, NIAPResult result) {
		// The line holds the callback name, result type and result, plus the extra value only when
		// it is non-null.
		show(callback + ": " + result.getResultType() + " " + result.getResult()
				+ (result.getExtraValue() == null ? "" : " " + result.getExtraValue()));
	}

	@Override
	public void onReceivedProductInfos(NIAPResult result) {
		show("onReceivedProductInfos", result);
	}

	@Override
	public void onReceivedPaymentSeq(NIAPResult result) {
		// Kept before logging, so a later showReceipt call can use the latest payment's sequence.
		lastPaymentSeq = result.getValueFromJsonResult("paymentSeq");
		show("onReceivedPaymentSeq", result);
	}

	@Override
	public void onPaymentCompleted(NIAPResult result) {
		show("onPaymentCompleted", result);
	}

	@Override
	public void onPaymentCanceled(NIAPResult result) {
		show("onPaymentCanceled", result);
	}

	@Override
	public void onReceivedReceipt(NIAPResult result) {
		show("onReceivedReceipt", result);
	}

	@Override
	public void onReceivedLicenses(NIAPResult result) {
		show("onReceivedLicenses", result);
	}

	@Override
	public void onError(NIAPResult result) {
		show("onError", result);
	}
}
