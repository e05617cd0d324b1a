/*
 * Runs the purchase screen under Robolectric and plays the device's part: installing and binding
 * the store, running the payment screen and answering the reward page. It prints every line the
 * screen records. A first pass covers products, two payments, the receipt, licences, login and
 * stored purchases. It then switches StandInStoreService to signed paid answers, repeats the pass,
 * checks a stored purchase's signature, and finally drives the reward flow.
 */
package com.nhn.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import com.nhn.android.appstore.iap.cpa.NIAPCPAActivity;
import com.nhn.android.appstore.iap.cpa.NIAPCPAManager;
import com.nhn.android.appstore.iap.payment.StandInDevice;
import com.nhn.android.appstore.iap.payment.support.PurchasedItem;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;
import com.nhn.android.appstore.standin.StandInStoreService;
import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

/**
 * Runs {@link IapExampleActivity} under Robolectric against the stand-in store, doing only the
 * device's part (store installed and bound, payment screen run, reward page callback), and prints
 * what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
public class IapExampleLauncher {

	private IapExampleActivity shop;
	/**
	 * Index of the next results entry to print. It only grows, so each line is printed exactly
	 * once.
	 */
	private int printed;

	/**
	 * Blocks until the screen holds at least results entries in total, then prints the new ones
	 * tagged with job. The count is a running total, not the number of answers for this job.
	 */
	private void step(String job, int results) throws Exception {
		final int count = results;
		StandInDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shop.results.size() >= count;
			}
		});
		for (; printed < shop.results.size(); printed++) {
			System.out.println(job + "  " + shop.results.get(printed));
		}
	}

	@Test
	public void run() throws Exception {
		System.out.println("== purchase SDK example ==");
		StandInDevice.installStore(400);
		shop = Robolectric.buildActivity(IapExampleActivity.class).setup().get();
		shop.showProducts();
		step("P1 initialize + P2 product infos", 1);

		shop.buy("gold100", 1100);
		// The running count rises by one for the payment-sequence answer and by one more after the
		// payment screen runs.
		step("P3 payment", 1 + 1);
		StandInDevice.runPaymentScreen(shop);
		step("P3 payment", 3);
		shop.buyForMember("noads", 2500, 1234);
		step("P3 channelling payment", 4);
		StandInDevice.runPaymentScreen(shop);
		step("P3 channelling payment", 5);

		shop.showReceipt(shop.lastPaymentSeq);
		step("P4 receipt", 6);
		shop.showLicences();
		// Three licence requests, so the running count jumps from 6 to 9.
		step("P5 licences", 9);
		shop.checkLogin();
		step("P6 store login", 10);
		shop.recoverPurchases();
		step("P7 local purchases", 11);

		System.out.println("-- as a test, the launcher now sets the stand-in store to answer paid --");
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// From here on, paid purchases come back signed with this pair's private key, so the
		// public key can check them below.
		StandInStoreService.setPaid(keys.getPrivate());
		shop.buy("gold100", 1100);
		step("P3 payment", 12);
		StandInDevice.runPaymentScreen(shop);
		step("P3 payment", 13);
		shop.showReceipt(shop.lastPaymentSeq);
		step("P4 receipt", 14);
		shop.showLicences();
		step("P5 licences", 17);
		shop.recoverPurchases();
		step("P7 local purchases", 18);
		// The public key is given as unwrapped Base64 of its encoded form. The second check
		// changes the product code in the purchase text but keeps the original signature.
		String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		PurchasedItem item = shop.storedPurchases.get(0);
		System.out.println("P8 signature check  verify(purchase) = "
				+ AppstoreSecurity.verify(publicKey, item.getPurchaseResult(), item.getSignature())
				+ ", verify(tampered purchase) = "
				+ AppstoreSecurity.verify(publicKey, item.getPurchaseResult().replace("gold100", "gold500"), item.getSignature()));

		NIAPCPAManager.getInstance().provideCPAGoalBenefit(shop, IapExampleActivity.APP_CODE, new CPACommonEventListener() {
			@Override
			public void onSuccess(Bundle result) {
				System.out.println("P9 CPA goal reward  onSuccess: " + result.getString("cpaResult"));
			}

			@Override
			public void onError(CPAErrorResult error) {
				System.out.println("P9 CPA goal reward  onError: " + error.getCode() + " " + error.getMessage());
			}

			@Override
			public void onCancel() {
				System.out.println("P9 CPA goal reward  onCancel");
			}
		});
		// provideCPAGoalBenefit starts the reward activity. Its intent is taken from the shadow
		// and used to build that activity, whose content view is the reward page.
		Intent started = shadowOf(shop).getNextStartedActivity();
		NIAPCPAActivity reward = Robolectric.buildActivity(NIAPCPAActivity.class, started).setup().get();
		WebView page = (WebView) shadowOf(reward).getContentView();
		System.out.println("P9 CPA goal reward  page: " + shadowOf(page).getLastLoadedUrl());
		// Simulates the page redirecting to the app's custom scheme with a reward result; the
		// listener above prints what comes of it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"mgcweb2app://giveCPARequestForGoal?resultCode=0&cpaId=31&appId=EXAMPLEAPP01&givenAmount=500&cpaType=MILEAGE");
	}
}
