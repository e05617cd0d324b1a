/*
 * Tests NIAPActivity's store checks and the purchase flows of IapExampleActivity against
 * StandInStoreService. storeDialogText installs a given store version, or none, initializes a
 * ShopActivity and returns the text of the dialog that appears. The purchase tests open
 * IapExampleActivity with store version 400, call its actions and read its numbered results
 * through next, which waits because the answers come from worker threads.
 * StandInDevice.runPaymentScreen plays the payment screen between a payment request and its
 * outcome. storedEntries follows the local record that a pending payment leaves in the
 * NIAPPref.payment preferences.
 */
package com.nhn.android.appstore.iap.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;
import com.nhn.android.appstore.standin.StandInStoreService;
import com.nhn.android.example.IapExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NIAPActivityTest {

	/** An app's purchase screen that checks for the store only when it initializes. */
	public static class ShopActivity extends NIAPActivity {
		public ShopActivity() {
			// It is set in the constructor, so it is already in place when setup() drives
			// onCreate, and the check waits for initialize.
			lazyAppstoreAvailableCheck = true;
		}
		/**
		 * These callbacks stay empty because the dialog tests only look at what initialize shows.
		 */
		@Override public void onPaymentCompleted(NIAPResult result) {}
		@Override public void onPaymentCanceled(NIAPResult result) {}
		@Override public void onReceivedReceipt(NIAPResult result) {}
		@Override public void onReceivedProductInfos(NIAPResult result) {}
		@Override public void onReceivedPaymentSeq(NIAPResult result) {}
		@Override public void onReceivedLicenses(NIAPResult result) {}
		@Override public void onError(NIAPResult result) {}
	}

	/**
	 * A version of 0 installs nothing, and any positive value installs the store at that version
	 * code. idle lets the dialog posted by initialize show before it is read.
	 */
	private static String storeDialogText(int storeVersion) {
		if (storeVersion > 0) {
			StandInDevice.installStore(storeVersion);
		}
		ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
		activity.initialize("APP_CODE", "IAP_KEY");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void initializeWithoutStoreShowsInstallDialogThatOpensTheDownloadPageOverHttps() {
		assertTrue(storeDialogText(0).contains("설치"));
		// Clicking the positive button and idling must start an activity whose URL has the https
		// scheme.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https", opened.getData().getScheme());
	}

	@Test
	public void initializeWithOldStoreShowsUpdateDialog() {
		// With version 351 the dialog offers an update, while openShop's version 400 shows no
		// dialog and goes on to the purchase flows.
		assertTrue(storeDialogText(351).contains("업데이트"));
	}

	/**
	 * openShop sets this field and next's condition reads it; JUnit builds a new test instance for
	 * every method, so it never carries over between tests.
	 */
	private IapExampleActivity shop;

	private IapExampleActivity openShop() {
		StandInDevice.installStore(400);
		shop = Robolectric.buildActivity(IapExampleActivity.class).setup().get();
		return shop;
	}

	/**
	 * count is 1-based: next(2) waits for at least two results and returns results.get(1). Calling
	 * it again with the same count returns at once with the same entry, which is why the tests
	 * call it twice, once for the message and once for the check.
	 */
	private String next(final int count) throws Exception {
		StandInDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shop.results.size() >= count;
			}
		});
		return shop.results.get(count - 1);
	}

	/**
	 * The private key goes to the store service so that later payments complete and are signed
	 * with it, and the caller keeps the public key to verify those signatures.
	 */
	private KeyPair payWithNewKey() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		StandInStoreService.setPaid(keys.getPrivate());
		return keys;
	}

	private static int storedEntries() {
		// All entries in the file are counted, so the tests see a pending payment's record appear
		// and go away.
		return RuntimeEnvironment.getApplication().getSharedPreferences("NIAPPref.payment", Context.MODE_PRIVATE).getAll().size();
	}

	@Test
	public void initializeBindsStoreAndProductInfosArrive() throws Exception {
		openShop().showProducts();
		String infos = next(1);
		assertTrue(infos, infos.startsWith("onReceivedProductInfos: PRODUCT_INFOS_RESULT"));
		// The product list must hold gold100 and noads but not gold500.
		assertTrue(infos.contains("gold100") && infos.contains("noads") && !infos.contains("gold500"));
	}

	@Test
	public void unpaidPaymentIsCancelledAndItsLocalRecordDropped() throws Exception {
		openShop().buy("gold100", 1100);
		assertTrue(next(1).startsWith("onReceivedPaymentSeq"));
		// Receiving the payment sequence leaves one stored record, and the cancelled screen
		// removes it again, going from 1 to 0.
		assertEquals(1, storedEntries());
		StandInDevice.runPaymentScreen(shop);
		assertTrue(next(2), next(2).startsWith("onPaymentCanceled: PAYMENT_CANCEL_RESULT"));
		assertEquals(0, storedEntries());
	}

	@Test
	public void channellingPaymentGoesThroughTheSameScreen() throws Exception {
		openShop().buyForMember("noads", 2500, 77);
		next(1);
		StandInDevice.runPaymentScreen(shop);
		assertTrue(next(2).startsWith("onPaymentCanceled"));
	}

	@Test
	public void paymentErrors() throws Exception {
		openShop();
		// A null third argument to requestPayment is answered with ERS002.
		shop.requestPayment("gold100", 1100, null);
		assertTrue(next(1), next(1).contains("ERS002"));
		shop.buy("unknown", 1100);
		assertTrue(next(2), next(2).startsWith("onError") && next(2).contains("ERV010"));
		// Two buys in a row with no payment screen between them make the third result carry
		// ERS009.
		shop.buy("gold100", 1100);
		shop.buy("noads", 2500);
		assertTrue(next(3), next(3).contains("ERS009"));
	}

	@Test
	public void paidPaymentHasReceiptLicenceAndValidSignature() throws Exception {
		openShop();
		KeyPair keys = payWithNewKey();
		shop.buy("gold100", 1100);
		next(1);
		StandInDevice.runPaymentScreen(shop);
		assertTrue(next(2), next(2).startsWith("onPaymentCompleted: PAYMENT_SUCCESS_RESULT"));
		shop.showReceipt(shop.lastPaymentSeq);
		assertTrue(next(3).startsWith("onReceivedReceipt: RECEIPT_RESULT"));
		shop.showLicences();
		// showLicences adds results four to six, and next(6) waits for all of them; the fourth
		// result, at index 3, holds the licence list with gold100.
		next(6);
		assertTrue(shop.results.toString(), shop.results.get(3).contains("GET_LICENSES_RESULT [{\"productCode\":\"gold100\""));

		shop.recoverPurchases();
		assertEquals("stored purchases: 1 " + shop.lastPaymentSeq, next(7));
		// The public key is Base64-encoded without line breaks, the form passed to
		// AppstoreSecurity.verify. Verification must fail once the amount in the purchase changes
		// from 1100 to 11, and also with an empty signature.
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		String purchase = shop.storedPurchases.get(0).getPurchaseResult();
		String signature = shop.storedPurchases.get(0).getSignature();
		assertTrue(AppstoreSecurity.verify(key, purchase, signature));
		assertFalse(AppstoreSecurity.verify(key, purchase.replace("1100", "11"), signature));
		assertFalse(AppstoreSecurity.verify(key, purchase, ""));
	}

	@Test
	public void unpaidStoreHasNoReceiptAndNoLicences() throws Exception {
		// Asking for the receipt of sequence 100001 while nothing is paid gives ERV050, and the
		// licence list that follows is empty.
		openShop().showReceipt("100001");
		assertTrue(next(1), next(1).startsWith("onError") && next(1).contains("ERV050"));
		shop.showLicences();
		assertTrue(next(2), next(2).endsWith("GET_LICENSES_RESULT []"));
	}

	@Test
	public void storeLoginIsReported() throws Exception {
		openShop().checkLogin();
		assertEquals("store logged in: false", next(1));
		StandInStoreService.setLoggedIn(true);
		shop.checkLogin();
		assertEquals("store logged in: true", next(2));
	}

	@Test
	public void recoveryDropsPurchaseWithoutReceipt() throws Exception {
		// The purchase is left without a receipt, so recovery reports none and deletes its stored
		// record, going from 1 to 0.
		openShop().buy("gold100", 1100);
		next(1);
		assertEquals(1, storedEntries());
		shop.recoverPurchases();
		assertEquals("stored purchases: 0", next(2));
		assertEquals(0, storedEntries());
	}
}
