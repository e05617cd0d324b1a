/*
 * Tests the CPA goal flow from the app's call to the callback reaching its listener.
 * provideCPAGoalBenefit starts NIAPCPAActivity, and pageCallsBack builds that activity from the
 * started intent and checks that its WebView loaded the goal page. It then hands a callback URL to
 * the page's WebViewClient, as the page would. Every callback the listener receives is appended to
 * heard as text, so each test compares heard.toString() with the callbacks it expects.
 */
package com.nhn.android.appstore.iap.cpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NIAPCPAManagerTest {

	private final List<String> heard = new ArrayList<String>();

	private final CPACommonEventListener listener = new CPACommonEventListener() {
		@Override
		public void onSuccess(Bundle result) {
			// A missing cpaResult would print as "success null"; goalWithoutTypeStillSucceeds
			// expects "success ", so there the value is an empty string.
			heard.add("success " + result.getString("cpaResult"));
		}

		@Override
		public void onError(CPAErrorResult error) {
			heard.add("error " + error.getCode());
		}

		@Override
		public void onCancel() {
			heard.add("cancel");
		}
	};

	/** Opens the goal page as the app does and lets the page call back with this URL. */
	private NIAPCPAActivity pageCallsBack(String callback) {
		NIAPCPAManager.getInstance().provideCPAGoalBenefit(RuntimeEnvironment.getApplication(), "APP01", listener);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		NIAPCPAActivity activity = Robolectric.buildActivity(NIAPCPAActivity.class, started).setup().get();
		WebView page = (WebView) shadowOf(activity).getContentView();
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cpa/CPARequestForGoal.nhn"));
		// True means the client handled the callback URL itself instead of letting the WebView
		// load it, and this is what makes the listener get called.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		return activity;
	}

	@Test
	public void goalRewardReachesCallersListener() {
		// A zero resultCode with a MILEAGE type reaches onSuccess with the message shown, and the
		// screen finishes after reporting.
		NIAPCPAActivity activity = pageCallsBack("mgcweb2app://giveCPARequestForGoal?resultCode=0&cpaId=7&cpaType=MILEAGE&givenAmount=100");
		assertEquals("[success 축하합니다. 마일리지가 지급되었습니다.]", heard.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goalWithoutTypeStillSucceeds() {
		pageCallsBack("mgcweb2app://giveCPARequestForGoal?resultCode=0&cpaId=7");
		assertEquals("[success ]", heard.toString());
	}

	@Test
	public void refusedGoalReportsItsCode() {
		// A nonzero resultCode goes to onError with that same code, here 101.
		pageCallsBack("mgcweb2app://giveCPARequestForGoal?resultCode=101");
		assertEquals("[error 101]", heard.toString());
	}
}
