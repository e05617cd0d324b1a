/*
 * Stand-in for the store app's in-app purchase service (package com.nhn.android.appstore), which
 * cannot be had here. It is an Android Service whose binder implements NIAPService.Stub and answers
 * each request code from its own state and the product catalogue file catalogue.json beside it.
 *
 * It answers unpaid: a payment goes through its iapIntent to StandInPaymentActivity, which ends
 * cancelled; no receipt exists (ERV050), there are no licences and nobody is logged in. Only a
 * test's own call to setPaid(...) or setLoggedIn(...) changes that; a paid purchase is then signed
 * (SHA1withRSA over RESULT_VALUE) with the private key that the test hands in.
 */
package com.nhn.android.appstore.standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.nhn.android.appstore.iap.service.NIAPService;
import com.nhn.android.appstore.iap.service.NIAPServiceCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInStoreService extends Service {

	public static final String STORE_PACKAGE = "com.nhn.android.appstore";
	public static final String SERVICE_ACTION = "com.nhn.android.appstore.iap.service.NIAPService";

	static final String EXTRA_PAYMENT_SEQ = "paymentSeq";

	private static PrivateKey signingKey;
	private static boolean loggedIn;
	private static long lastPaymentSeq = 100000;
	/** paymentSeq → {productCode, price}, for payments not yet finished on the payment screen. */
	private static final Map<String, JSONObject> pendingPayments = new LinkedHashMap<String, JSONObject>();
	/** paymentSeq → paid RESULT_VALUE text with its signature. */
	private static final Map<String, String[]> receipts = new LinkedHashMap<String, String[]>();

	/** A test's own call: later payments end paid, signed with this key (null: unpaid again). */
	public static synchronized void setPaid(PrivateKey key) {
		signingKey = key;
	}

	/** A test's own call: the store reports this login state. */
	public static synchronized void setLoggedIn(boolean isLoggedIn) {
		loggedIn = isLoggedIn;
	}

	/** Forgets every payment, receipt and setting. */
	public static synchronized void reset() {
		signingKey = null;
		loggedIn = false;
		pendingPayments.clear();
		receipts.clear();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final NIAPService.Stub binder = new NIAPService.Stub() {
		@Override
		public Bundle sendRequest(Bundle params) throws RemoteException {
			return answer(params, null);
		}

		@Override
		public Bundle sendRequestWithCallback(Bundle params, NIAPServiceCallback callback) throws RemoteException {
			return answer(params, callback);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	Bundle answer(Bundle params, final NIAPServiceCallback callback) {
		String requestCode = params.getString("REQUEST_CODE");
		if (params.getString("IAP_KEY") == null || params.getString("IAP_KEY").length() == 0) {
			return error(requestCode, "ERV001", "IAP_KEY is missing");
		}
		try {
			if ("REQ002".equals(requestCode)) {
				return result(requestCode, "RES002", productInfos(params.getStringArrayList("productCodes")).toString(), null);
			} else if ("REQ004".equals(requestCode)) {
				return payment(params, callback);
			} else if ("REQ005".equals(requestCode)) {
				return receipt(requestCode, params.getString("paymentSeq"));
			} else if ("REQ007".equals(requestCode)) {
				final Bundle licences = result(requestCode, "RES008", licences(params.getStringArrayList("productCodes"), "ALL".equals(params.getString("filter"))).toString(), null);
				later(callback, licences);
				return result(requestCode, "RES777", null, null);
			} else if ("REQ008".equals(requestCode)) {
				return result(requestCode, "RES011", String.valueOf(isLoggedIn()), null);
			}
			return error(requestCode, "ERV999", "unknown request " + requestCode);
		} catch (JSONException e) {
			return error(requestCode, "ERV999", e.getMessage());
		}
	}

	private JSONArray productInfos(List<String> productCodes) throws JSONException {
		JSONArray catalogue = catalogue();
		JSONArray infos = new JSONArray();
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject product = catalogue.getJSONObject(i);
			if (productCodes == null || productCodes.isEmpty() || productCodes.contains(product.getString("productCode"))) {
				infos.put(product);
			}
		}
		return infos;
	}

	private Bundle payment(Bundle params, NIAPServiceCallback callback) throws JSONException {
		String requestCode = params.getString("REQUEST_CODE");
		String productCode = params.getString("productCode");
		JSONArray found = productInfos(java.util.Collections.singletonList(productCode));
		if (productCode == null || found.length() == 0) {
			return error(requestCode, "ERV010", "unknown product " + productCode);
		}
		if (found.getJSONObject(0).getInt("productPrice") != params.getInt("paymentPrice")) {
			return error(requestCode, "ERV011", "price does not match the product");
		}
		String paymentSeq;
		synchronized (StandInStoreService.class) {
			paymentSeq = String.valueOf(++lastPaymentSeq);
			pendingPayments.put(paymentSeq, new JSONObject().put("productCode", productCode)
					.put("paymentPrice", params.getInt("paymentPrice")).put("extra", params.getString("extra"))
					.put("memberNo", params.getInt("memberNo", 0)));
		}
		Intent screen = new Intent(this, StandInPaymentActivity.class).putExtra(EXTRA_PAYMENT_SEQ, paymentSeq);
		Bundle intentResult = result(requestCode, "RES007", null, null);
		intentResult.putParcelable("iapIntent", PendingIntent.getActivity(this, (int) (lastPaymentSeq % 10000), screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		later(callback, intentResult);
		return result(requestCode, "RES001", new JSONObject().put("paymentSeq", paymentSeq).toString(), null);
	}

	/** The payment screen's answer: paid and signed if a test set a key, else cancelled. */
	static synchronized Bundle finishPayment(String paymentSeq) {
		JSONObject pending = pendingPayments.remove(paymentSeq);
		try {
			if (pending == null || signingKey == null) {
				return result("REQ004", "RES005", new JSONObject().put("paymentSeq", paymentSeq).toString(), null);
			}
			JSONObject receipt = new JSONObject(pending.toString()).put("paymentSeq", paymentSeq)
					.put("paymentTime", System.currentTimeMillis());
			String resultValue = new JSONObject().put("receipt", receipt).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(signingKey);
			signer.update(resultValue.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			receipts.put(paymentSeq, new String[] { resultValue, signature, pending.getString("productCode") });
			return result("REQ004", "RES004", resultValue, new JSONObject().put("signature", signature).toString());
		} catch (JSONException | GeneralSecurityException | IOException e) {
			return error("REQ004", "ERV999", e.getMessage());
		}
	}

	private static synchronized Bundle receipt(String requestCode, String paymentSeq) throws JSONException {
		String[] paid = receipts.get(paymentSeq);
		if (paid == null) {
			return error(requestCode, "ERV050", "no receipt for payment " + paymentSeq);
		}
		return result(requestCode, "RES006", paid[0], new JSONObject().put("signature", paid[1]).toString());
	}

	/** Owned products, one entry each; with history, every paid purchase. */
	private static synchronized JSONArray licences(List<String> productCodes, boolean history) throws JSONException {
		JSONArray licences = new JSONArray();
		List<String> owned = new ArrayList<String>();
		for (Map.Entry<String, String[]> paid : receipts.entrySet()) {
			String productCode = paid.getValue()[2];
			boolean asked = productCodes == null || productCodes.isEmpty() || productCodes.contains(productCode);
			if (asked && (history || !owned.contains(productCode))) {
				owned.add(productCode);
				licences.put(new JSONObject().put("productCode", productCode).put("paymentSeq", paid.getKey()));
			}
		}
		return licences;
	}

	private static synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	/** Answers through the callback after the request has returned, as the store app does. */
	private void later(final NIAPServiceCallback callback, final Bundle answer) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onReceiveResult(answer);
				} catch (RemoteException ignored) {
					// the app went away
				}
			}
		});
	}

	private static Bundle result(String requestCode, String resultCode, String value, String extraValue) {
		Bundle bundle = new Bundle();
		bundle.putString("REQUEST_CODE", requestCode);
		bundle.putString("RESULT_CODE", resultCode);
		bundle.putString("RESULT_VALUE", value);
		bundle.putString("EXTRA_VALUE", extraValue);
		return bundle;
	}

	private static Bundle error(String requestCode, String code, String message) {
		try {
			return result(requestCode, "RES009", new JSONObject().put("code", code).put("message", message).toString(), null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONArray catalogue() throws JSONException {
		InputStream in = StandInStoreService.class.getResourceAsStream("catalogue.json");
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			return new JSONArray(text.toString("UTF-8"));
		} catch (IOException e) {
			throw new JSONException(e.toString());
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
				// nothing to do
			}
		}
	}
}
