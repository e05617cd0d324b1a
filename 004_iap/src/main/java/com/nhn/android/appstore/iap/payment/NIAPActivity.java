package com.nhn.android.appstore.iap.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.error.NIAPSDKErrorType;
import com.nhn.android.appstore.iap.error.NIAPSDKException;
import com.nhn.android.appstore.iap.param.NIAPChannelingPaymentRequestParam;
import com.nhn.android.appstore.iap.param.NIAPPaymentRequestParam;
import com.nhn.android.appstore.iap.param.NIAPProductInfosRequestParam;
import com.nhn.android.appstore.iap.param.NIAPReceiptRequestParam;
import com.nhn.android.appstore.iap.param.NIAPRequestParam;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.service.NIAPService;
import com.nhn.android.appstore.iap.service.NIAPServiceCallback;
import com.nhn.android.appstore.iap.util.AppstorePackageChecker;
import com.nhn.android.appstore.iap.util.ExecuteDelegator;
import com.nhn.android.appstore.iap.util.NIAPAlertDialog;

import java.util.ArrayList;

public abstract class NIAPActivity extends Activity implements NIAPEventListener {

	private final static String NIAP_PAYMENT_SERVICE_IDENTIFIER = "com.nhn.android.appstore.iap.service.NIAPService";
	private final static String NIAP_LOG_TAG = "NIAP";

	private final static int NIAP_REQUEST_CODE = 999;

	private NIAPService niapService;

	private String appCode, iapKey;

	private boolean isBinding = false, isPaymentProcessing = false, isInitialize = false, needAppstoreInstallOrUpdate = false;

	protected boolean lazyAppstoreAvailableCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(( getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Log.i(NIAP_LOG_TAG,"FLAG_ACTIVITY_BROUGHT_TO_FRONT. activity finish");
			this.finish();
			return;
		}

		if(lazyAppstoreAvailableCheck == false) {
			Log.i(NIAP_LOG_TAG,"check for appstore is available now..");
			this.checkAppstoreAppStatusAndShowDialog();
		} else {
			Log.i(NIAP_LOG_TAG,"check for appstore is available later..");
		}

	}

	private void checkAppstoreAppStatusAndShowDialog() {
		if (AppstorePackageChecker.isAppStoreInstalled(this)) {
			Log.i(NIAP_LOG_TAG,"appstore is installed already..");
			if (AppstorePackageChecker.needAppstoreUpdate(this)) {
				Log.i(NIAP_LOG_TAG,"need to update appstore..");
				NIAPAlertDialog.needAppstoreUpdate(this);
				this.needAppstoreInstallOrUpdate = true;
			}
		} else {
			Log.e(NIAP_LOG_TAG,"appstore is not installed!!");
			NIAPAlertDialog.appstoreNotFound(this);
			this.needAppstoreInstallOrUpdate = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isBinding) {
			unbindService(serviceConnection);
			setValuesWhenServiceUnbinded();

			ExecuteDelegator.getInstance().stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isInitialize) {
			initialize(appCode, iapKey);
		}
	}

	public void initialize(final String appCode, final String iapKey) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(lazyAppstoreAvailableCheck == true) {
					Log.i(NIAP_LOG_TAG,"initializing.. check for appstore is available now..");
					checkAppstoreAppStatusAndShowDialog();
				}

				if (needAppstoreInstallOrUpdate) {
					Log.d(NIAP_LOG_TAG, "need appstore install or update! skip this initializing..");
					return;
				}

				NIAPActivity.this.appCode = appCode;
				NIAPActivity.this.iapKey = iapKey;
				isInitialize = true;

				if (TextUtils.isEmpty(iapKey) || TextUtils.isEmpty(appCode)) {
					Log.e(NIAP_LOG_TAG, "NIAP SDK Initialize failed. check initialize parameters.");
				}

				Intent intent = new Intent(NIAP_PAYMENT_SERVICE_IDENTIFIER);
				isBinding = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		});
	}

	ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(NIAP_LOG_TAG, "Naver appstore service connected.");

			niapService = NIAPService.Stub.asInterface(binder);

			setValuesWhenServiceBinded();

			ExecuteDelegator.getInstance().execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(NIAP_LOG_TAG, "Naver appstore service disconnected.");

			setValuesWhenServiceUnbinded();

			ExecuteDelegator.getInstance().stop();
		}
	};

	private void prepareRequest(NIAPRequestParam requestParam) throws NIAPSDKException {
		if (requestParam.isNotValidParams()) {
			throw new NIAPSDKException(NIAPSDKErrorType.NOT_VALID_PARAM);
		}
	}

	private void sendRequest(final NIAPRequestParam requestParam) {
		sendRequest(requestParam, null);
	}

	private void sendRequest(final NIAPRequestParam requestParam, final NIAPServiceCallback callback) {
		if (needAppstoreInstallOrUpdate) {
			Log.e(NIAP_LOG_TAG, "need to update or install appstore. it will show Updates Dialog and close current activity");
			return;
		}

		if (!isInitialize) {
			makeErrorResult(requestParam.getBundle().getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_READY);
			return;
		}

		// Runs once the service is bound
		ExecuteDelegator.getInstance().post(new ExecuteDelegator.ExecuteCallback() {
			@Override
			public void callback() {
				try {
					prepareRequest(requestParam);
					ApiRunnable apiRunnable = new ApiRunnable(requestParam, callback);

					Thread thread = new Thread(apiRunnable);
					thread.start();

				} catch (NIAPSDKException e) {
					isPaymentProcessing = false;
					makeErrorResult(requestParam.getBundle().getString("REQUEST_CODE"), e.getErrorType());
				}
			}
		});
	}

	private class ApiRunnable implements Runnable {
		private Bundle paramBundle;
		private NIAPServiceCallback callback;

		public ApiRunnable(NIAPRequestParam requestParam, NIAPServiceCallback callback) {
			paramBundle = requestParam.getBundle();
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				Bundle resultBundle;
				if (callback == null) {
					resultBundle = niapService.sendRequest(paramBundle);
				} else {
					resultBundle = niapService.sendRequestWithCallback(paramBundle, callback);
				}

				if (resultBundle == null) {
					makeErrorResult(paramBundle.getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_VALID_RESPONSE);
				}

				onReceivedResult(resultBundle);
			} catch (RemoteException e) {
				isPaymentProcessing = false;
				makeErrorResult(paramBundle.getString("REQUEST_CODE"), NIAPSDKErrorType.REMOTE);
			} catch (Exception e) {
				isPaymentProcessing = false;
				Log.e(NIAP_LOG_TAG, "Unknown exception has occurred! check logcat please.", e);
			}
		}
	}

	NIAPServiceCallback niapServiceCallback = new NIAPServiceCallback.Stub() {
		@Override
		public void onReceiveResult(Bundle resultBundle) throws RemoteException {
			onReceivedResult(resultBundle);
		}
	};

	private void onReceivedResult(Bundle resultBundle) {
		try {
			final NIAPResult result = new NIAPResult(resultBundle);

			switch (result.getResultType()) {
			case PAYMENT_SEQ_RESULT:
				runOnUiThread(new Runnable() {
					public void run() {
						onReceivedPaymentSeq(result);
					}
				});
				break;

			case PRODUCT_INFOS_RESULT:
				runOnUiThread(new Runnable() {
					public void run() {
						onReceivedProductInfos(result);
					}
				});
				break;

			case PAYMENT_SUCCESS_RESULT:
				runOnUiThread(new Runnable() {
					public void run() {
						onPaymentCompleted(result);
					}
				});
				break;

			case PAYMENT_CANCEL_RESULT:
				runOnUiThread(new Runnable() {
					public void run() {
						onPaymentCanceled(result);
					}
				});
				break;

			case RECEIPT_RESULT:
				runOnUiThread(new Runnable() {
					public void run() {
						onReceivedReceipt(result);
					}
				});
				break;

			case PAYMENT_INTENT_RESULT:
				PendingIntent pendingIntent;
				pendingIntent = resultBundle.getParcelable("iapIntent");

				try {
					startIntentSenderForResult(pendingIntent.getIntentSender(), NIAP_REQUEST_CODE, null, 0, 0, 0);
				} catch (Exception e) {
					isPaymentProcessing = false;
					makeErrorResult(resultBundle.getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_VALID_RESPONSE);
				}
				break;

			case ERROR_RESULT:
				isPaymentProcessing = false;
				runOnUiThread(new Runnable() {
					public void run() {
						onError(result);
					}
				});
				break;

			default:
				isPaymentProcessing = false;
				makeErrorResult(resultBundle.getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_VALID_RESPONSE);
				break;
			}
		} catch (NIAPSDKException e) {
			isPaymentProcessing = false;
			makeErrorResult(resultBundle.getString("REQUEST_CODE"), e.getErrorType());
		} catch (Exception e) {
			isPaymentProcessing = false;
			Log.e(NIAP_LOG_TAG, "Unknown exception has occurred! check logcat please.", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isPaymentProcessing = false;

		if (requestCode == NIAP_REQUEST_CODE) {
			try {
				Bundle resultBundle = data.getExtras();
				onReceivedResult(resultBundle);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This method is request of method for query product information.
	 * 
	 * @param productCodes
	 *            Is collections of Product Codes
	 */
	public void requestProductInfos(ArrayList<String> productCodes) {
		final NIAPProductInfosRequestParam requestParam = new NIAPProductInfosRequestParam(iapKey, appCode);

		requestParam.put("IAP_KEY", iapKey);
		requestParam.put("appCode", appCode);
		requestParam.put("productCodes", productCodes);
		sendRequest(requestParam);
	}

	/**
	 * This aim of method is execute payment
	 * 
	 * @param productCode
	 *            Is product code
	 * @param paymentPrice
	 *            Is purchase price of product.
	 * @param extra
	 *            Is extra parameter for each developer needs.
	 */
	public void requestPayment(String productCode, int paymentPrice, String extra) {
		final NIAPPaymentRequestParam requestPaymentParam = new NIAPPaymentRequestParam(iapKey, appCode);

		requestPaymentParam.put("productCode", productCode);
		requestPaymentParam.put("paymentPrice", paymentPrice);
		requestPaymentParam.put("extra", extra);

		if (isPaymentProcessing) {
			makeErrorResult(NIAPRequestType.REQUEST_PAYMENT.getCode(), NIAPSDKErrorType.PROCESSING);

			return;
		}

		isPaymentProcessing = true;
		sendRequest(requestPaymentParam, niapServiceCallback);
	}

	/**
	 * This aim of method is execute payment
	 * 
	 * @param productCode
	 *            Is product code
	 * @param paymentPrice
	 *            Is purchase price of product.
	 * @param extra
	 *            Is extra parameter for each developer needs.
	 * @param memberNo
	 *            Is member identifying value of other web/mobile account.
	 */
	protected void requestPayment(String productCode, int paymentPrice, String extra, int memberNo) {
		final NIAPChannelingPaymentRequestParam requestPaymentParam = new NIAPChannelingPaymentRequestParam(iapKey, appCode);

		requestPaymentParam.put("productCode", productCode);
		requestPaymentParam.put("paymentPrice", paymentPrice);
		requestPaymentParam.put("memberNo", memberNo);
		requestPaymentParam.put("extra", extra);

		if (isPaymentProcessing) {
			makeErrorResult(NIAPRequestType.REQUEST_PAYMENT.getCode(), NIAPSDKErrorType.PROCESSING);

			return;
		}

		isPaymentProcessing = true;
		sendRequest(requestPaymentParam, niapServiceCallback);
	}

	/**
	 * This method is request method for verify purchase result. The result is delivered to onReceivedReceipt.
	 * 
	 * @param paymentSeq
	 *            Is payment unique number of purchased.
	 */
	public void requestReceipt(String paymentSeq) {
		final NIAPReceiptRequestParam requestParam = new NIAPReceiptRequestParam(iapKey);

		requestParam.put("paymentSeq", paymentSeq);
		sendRequest(requestParam);
	}

	protected void makeErrorResult(String requestCode, NIAPSDKErrorType errorType) {
		final NIAPRequestType requestType = NIAPRequestType.getObjFromCode(requestCode);
		final NIAPResult errorResult = NIAPResult.error(requestType, errorType.toJSONString());

		runOnUiThread(new Runnable() {
			public void run() {
				onError(errorResult);
			}
		});
	}

	private void setValuesWhenServiceBinded() {
		isPaymentProcessing = false;
		isBinding = true;
	}

	private void setValuesWhenServiceUnbinded() {
		niapService = null;
		isPaymentProcessing = false;
		isBinding = false;
	}
}
