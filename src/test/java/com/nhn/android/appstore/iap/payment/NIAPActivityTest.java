package com.nhn.android.appstore.iap.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.nhn.android.appstore.iap.result.NIAPResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NIAPActivityTest {

	/** An app's purchase screen that checks for the store only when it initializes. */
	public static class ShopActivity extends NIAPActivity {
		public ShopActivity() {
			lazyAppstoreAvailableCheck = true;
		}
		@Override public void onPaymentCompleted(NIAPResult result) {}
		@Override public void onPaymentCanceled(NIAPResult result) {}
		@Override public void onReceivedReceipt(NIAPResult result) {}
		@Override public void onReceivedProductInfos(NIAPResult result) {}
		@Override public void onReceivedPaymentSeq(NIAPResult result) {}
		@Override public void onReceivedLicenses(NIAPResult result) {}
		@Override public void onError(NIAPResult result) {}
	}

	@Test
	public void initializeWithoutStoreShowsInstallDialog() {
		ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		activity.initialize("APP_CODE", "IAP_KEY");
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("설치"));
	}
}
