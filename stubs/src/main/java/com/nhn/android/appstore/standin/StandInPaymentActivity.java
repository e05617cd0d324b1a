/*
 * Stand-in for the store app's payment screen, started through the iapIntent that
 * StandInStoreService hands out. It takes no payment: it ends at once with the store's answer,
 * cancelled unless a test's own call made the stand-in answer paid.
 */
package com.nhn.android.appstore.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInPaymentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle answer = StandInStoreService.finishPayment(getIntent().getStringExtra(StandInStoreService.EXTRA_PAYMENT_SEQ));
		setResult("RES004".equals(answer.getString("RESULT_CODE")) ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(answer));
		finish();
	}
}
