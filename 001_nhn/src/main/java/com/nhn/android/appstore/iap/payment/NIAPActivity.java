/*
 * Connects an app to the store's in-app payment service through a bound remote interface and turns
 * the service's result bundles into subclass callbacks on the UI thread. initialize binds the
 * service, and each request is built as a parameter bundle and queued on ExecuteDelegator until
 * the connection arrives. ApiRunnable then sends it from a worker thread, and the result comes
 * back as the return value, through niapServiceCallback, or through onActivityResult, and
 * onReceivedResult dispatches it by result type. Payment sequences are recorded in
 * LocalPurchasesProcessor so GetReceiptsApiRunnable can later recheck unconfirmed purchases
 * against receipts. The shared flags needAppstoreInstallOrUpdate, isInitialize, isBinding and
 * isPaymentProcessing gate every request, so initialize must run before any request.
 */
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
import com.nhn.android.appstore.iap.param.NIAPAppstoreLoggedInRequestParam;
import com.nhn.android.appstore.iap.param.NIAPChannelingPaymentRequestParam;
import com.nhn.android.appstore.iap.param.NIAPPaymentRequestParam;
import com.nhn.android.appstore.iap.param.NIAPProductInfosRequestParam;
import com.nhn.android.appstore.iap.param.NIAPProductLicensesRequestParam;
import com.nhn.android.appstore.iap.param.NIAPReceiptRequestParam;
import com.nhn.android.appstore.iap.param.NIAPRequestParam;
import com.nhn.android.appstore.iap.payment.listener.AppstoreLoginListener;
import com.nhn.android.appstore.iap.payment.listener.LocalStoredPurchasesListener;
import com.nhn.android.appstore.iap.payment.listener.PostProcessListener;
import com.nhn.android.appstore.iap.payment.support.LocalPurchasesProcessor;
import com.nhn.android.appstore.iap.payment.support.PurchaseStatus;
import com.nhn.android.appstore.iap.payment.support.PurchasedItem;
import com.nhn.android.appstore.iap.payment.support.StoredLocalPurchase;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.service.NIAPService;
import com.nhn.android.appstore.iap.service.NIAPServiceCallback;
import com.nhn.android.appstore.iap.util.AppstorePackageChecker;
import com.nhn.android.appstore.iap.util.ExecuteDelegator;
import com.nhn.android.appstore.iap.util.NIAPAlertDialog;
import com.nhn.android.appstore.iap.util.SimpleJsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Payment Activity 사용자가 NIAPActivity를 상속 받아 사용한다.
 * 
 */
public abstract class NIAPActivity extends Activity implements NIAPEventListener {

	private static final String TAG = "NIAP";
	/**
	 * Action of the intent that initialize binds with.
	 */
	private static final String NIAP_PAYMENT_SERVICE_IDENTIFIER = "com.nhn.android.appstore.iap.service.NIAPService";
	/**
	 * Passed to startIntentSenderForResult, and onActivityResult handles only results carrying
	 * this code.
	 */
	private static final int NIAP_REQUEST_CODE = 999;

	/**
	 * Compared with the "code" field of a non-receipt result in
	 * removeLocalPurchaseIfNotExistsReceipt, and a match deletes the local purchase record.
	 */
	private static final String NOT_EXISTS_RECEIPT_CODE = "ERV050";
	
	/**
	 * Set in onServiceConnected and nulled on disconnect or destroy. Worker threads call it, and
	 * they start only from callbacks that ExecuteDelegator releases after the connection is made.
	 */
	private NIAPService niapService;
	/**
	 * Becomes true once bindService reports success or the connection arrives, and onDestroy
	 * unbinds only while it is set.
	 */
	private boolean isBinding = false;
	/**
	 * Blocks a second payment while one is in flight. requestPayment sets it, and it is cleared on
	 * bind, unbind, activity result, error result and every failure path.
	 */
	private boolean isPaymentProcessing = false;
	/**
	 * Set only after initialize passes the store check. It lets sendRequest proceed and makes
	 * onResume rebind with the saved appCode and iapKey.
	 */
	private boolean isInitialize = false;
	
	private String appCode;
	private String iapKey;
	/**
	 * Once true, initialize skips binding and sendRequest returns without any callback, and
	 * nothing in this class resets it.
	 */
	private boolean needAppstoreInstallOrUpdate = false;
	
	/**
	 * A single slot that every sendRequest overwrites, including the no-op variants. Only the
	 * APPSTORE_LOGGEDIN_RESULT branch invokes it, so a later request sent before that result
	 * arrives changes who receives it.
	 */
	private PostProcessListener mNIAPPostProcessListener = null;
	private LocalStoredPurchasesListener mLocalStoredPurchasesListener = null; // 미확인 결제 내역 확인 요청용 callback
	
	private LocalPurchasesProcessor mLocalPurchasesProcessor = new LocalPurchasesProcessor(this);
	
	/**
	 * When a subclass sets this to true, the install and update check moves from onCreate to each
	 * initialize call.
	 */
	protected boolean lazyAppstoreAvailableCheck = false;
	
	protected AppstoreLoginHelper appstoreLoginHelper = new AppstoreLoginHelper();
	protected PurchasesHelper purchasesHelper = new PurchasesHelper();
	
	/**
	 * NIAPService Object의 Remote Connection 이 연결되었을 때 호출된다.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "Naver appstore service connected.");
			// Wraps the binder in the proxy that the worker threads call.
			niapService = NIAPService.Stub.asInterface(service);
			setValuesWhenServiceBinded();
			
			// Releases requests posted before the connection existed, and niapService must be
			// assigned first because those requests use it.
			ExecuteDelegator.getInstance().execute();
			
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Naver appstore service disconnected.");
			setValuesWhenServiceUnbinded();
			
			// Counterpart of execute() on connect, applied when the connection drops.
			ExecuteDelegator.getInstance().stop();
			
		}
	};

	/**
	 * NIAPServiceCallback Stub Object의 Remote Connection 이 연결 되었을 때 호출 된다.
	 */
	NIAPServiceCallback niapServiceCallback = new NIAPServiceCallback.Stub() {
		// Runs on a binder thread, so onReceivedResult posts each UI-facing callback with
		// runOnUiThread.
		@Override
		public void onReceiveResult(Bundle bundle) throws RemoteException {
			Log.d(TAG, "callback onReceiveResult!");
			onReceivedResult(bundle);
		}
	};

	/** 
	 * FLAG_ACTIVITY_BROUGHT_TO_FRONT 로 다시 실행된 경우 activity를 종료한다.
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An instance launched with this flag finishes before any store check or binding happens.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Log.i(TAG, "FLAG_ACTIVITY_BROUGHT_TO_FRONT. activity finish");
			finish();
			return;
		}
		
		// With the lazy check off, the install or update dialog can appear as soon as the activity
		// is created.
		if(!lazyAppstoreAvailableCheck) {
			Log.i(TAG, "check for appstore is available now..");
			checkAppstoreAppStatusAndShowDialog();
		}
		else {
			Log.i(TAG, "check for appstore is available later..");
		}
	}

	/**
	 * Shows the matching dialog and sets needAppstoreInstallOrUpdate when the store app is missing
	 * or needs an update. An installed, current store leaves the flag as it was.
	 */
	private void checkAppstoreAppStatusAndShowDialog() {
		if (AppstorePackageChecker.isAppStoreInstalled(this)) {
			Log.i(TAG, "appstore was installed already..");
			if (AppstorePackageChecker.needAppstoreUpdate(this)) {
				Log.i(TAG, "need to update appstore..");
				// iap를 지원하는 최신 버전 업데이트를 듣도록 안내
				NIAPAlertDialog.showAppstoreUpdate(NIAPActivity.this);
				needAppstoreInstallOrUpdate = true;
			}
		} else {
			Log.e(TAG, "appstore is not installed!!");
			// 앱 스토어 설치 없음
			NIAPAlertDialog.showAppstoreNotFound(NIAPActivity.this);
			needAppstoreInstallOrUpdate = true;
		}
	}

	/**
	 * service binding 되었다면 unbinding 한다.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinds only when a bind took place, because unbinding a connection that was never bound
		// throws IllegalArgumentException.
		if (isBinding) {
			unbindService(serviceConnection);
			// onServiceDisconnected is not called for an explicit unbindService, so the state is
			// reset here directly.
			setValuesWhenServiceUnbinded();
			
			ExecuteDelegator.getInstance().stop();
		
		}
	}

	/**
	 * 이전에 initialize 진행한 경우
	 * 왔다가 다시 들어온 경우라면 initialize를 다시 진행한다.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// After the user leaves and returns, this repeats the lazy store check if enabled and
		// binds again with the saved values.
		if (isInitialize) {
			initialize(appCode, iapKey);
		}
	}

	/**
	 * Naver NIAP  초기화를 진행한다.
	 * 최초 1회 기동시 진행하며, purchases 울 가져오려는 activity 내에서 정의해야 한다.
	 * 호출시 service 설치 여부 등 각종 행위가 발생할 수 있으므로 UI 작업 수행 전에 호출 할 것을 추천한다.
	 * 
	 * @param appCode
	 * @param iapKey
	 */
	public void initialize(final String appCode, final String iapKey) {

		// Posted to the UI thread so the dialogs and bindService run there whatever thread the
		// caller is on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(lazyAppstoreAvailableCheck) {
					Log.i(TAG, "initializing.. check for appstore is available now..");
					checkAppstoreAppStatusAndShowDialog();
				}
				
				// When the store is missing or outdated, nothing is saved and isInitialize stays
				// false.
				if(NIAPActivity.this.needAppstoreInstallOrUpdate) {
					Log.d(TAG, "need to install or update appstore! skip this initializing..");
					return;
				}
				
				NIAPActivity.this.appCode = appCode;
				NIAPActivity.this.iapKey = iapKey;
				// isInitialize is set before the parameter check, so empty values only log an
				// error and binding still goes ahead.
				NIAPActivity.this.isInitialize = true;
				
				if (TextUtils.isEmpty(iapKey) || TextUtils.isEmpty(appCode)) {
					Log.e(TAG, "NIAP SDK Initializing is failed. check parameters.");
				}
				Intent intent = new Intent(NIAP_PAYMENT_SERVICE_IDENTIFIER);
				// Android 5+ binds explicit service intents only: name the store's package.
				intent.setPackage("com.nhn.android.appstore");
				// The return value only says whether binding started, and the service proxy
				// arrives later in onServiceConnected.
				isBinding = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		});
	}

	/**
	 * request parameter 를 확인한다. 필요한 경우, 정의해서 사용한다.
	 * 
	 * @param requestParam
	 * @throws NIAPSDKException
	 */
	private void prepareRequest(NIAPRequestParam requestParam) throws NIAPSDKException {
		// The exception is caught in sendRequest's deferred callback and reported through onError.
		if (requestParam.isNotValidParams()) {
			throw new NIAPSDKException(NIAPSDKErrorType.NOT_VALID_PARAM);
		}
	}

	/**
	 * listener를 지정하여 request를 전송한다. 결과는 postProcessListener로 전달받을 수 있다.
	 * 
	 * @param requestParam
	 * @param postProcessListener 
	 */
	private void sendRequest(NIAPRequestParam requestParam, PostProcessListener postProcessListener) {
		// Used for the login check, whose result reaches the listener through
		// mNIAPPostProcessListener.
		sendRequest(requestParam, false, postProcessListener);
	}
	
	/**
	 * callback도, listener도 무효한 request를 전송한다.
	 * 
	 * @param requestParam
	 */
	private void sendRequest(NIAPRequestParam requestParam) {
		// Installs a no-op listener, which replaces any listener set by an earlier request.
		sendRequest(requestParam, false, new PostProcessListener() {
			@Override
			public void doProcess(final String result) {
				Log.w(TAG, "sendRequest do nothing!");
			}
		});

	}
	
	/**
	 * NIAPServiceCallback을 지정하여 request를 전송한다. callback으로 전달받을 수 있다.
	 * 
	 * @param requestParam
	 */
	private void sendRequestWithCallback(NIAPRequestParam requestParam) {
		// Passes withCallback as true, so the service also receives niapServiceCallback and may
		// answer through it later as well as through the returned bundle.
		sendRequest(requestParam, true, new PostProcessListener() {
			@Override
			public void doProcess(final String result) {
				Log.w(TAG, "sendRequestWithCallback do nothing!");
			}
		});
	}
	
	/**
	 * NIAPServiceCallback을 지정하거나 listener를 추가하여 사용할 수 있다.
	 * 
	 * 1. callback으로 전달 받을 경우는 callback 함수를 이용할 수 있다.
	 * 2. 1회성으로 callback을 받고 싶거나 사용자가 지정된 listener 구현 객체에서 받고 싶을 경우는 listener를 이용한다.
	 * 
	 * @param requestParam
	 * @param withCallback
	 * @param postProcessListener 
	 */
	private void sendRequest(final NIAPRequestParam requestParam, final boolean withCallback, PostProcessListener postProcessListener) {
		
		// Checked before isInitialize, and the caller receives no error callback here.
		if(needAppstoreInstallOrUpdate) {
			Log.e(TAG, "need to update or install appstore. it will show Updates Dialog and close current activity");
			return;
		}
		if (!isInitialize) {
			// init 호출 전에 결제를 시도하는 것은 잘못된 사용.
			makeErrorResult(requestParam.getBundle().getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_READY);
			return;
		}
		
		// Validation, the listener swap and the thread start all happen when the delegator runs
		// this callback, not at call time.
		ExecuteDelegator.getInstance().post(new ExecuteDelegator.ExecuteCallback() {
			@Override
			public void callback() {
				try {
					prepareRequest(requestParam);
					mNIAPPostProcessListener = postProcessListener;
					
					// The blocking binder call runs on its own thread to keep the UI thread free.
					Runnable r = new ApiRunnable(requestParam, withCallback);
					Thread thread = new Thread(r);
					thread.start();
					
				}catch (NIAPSDKException ne) {
					// Cleared so that a payment rejected during validation does not block the next
					// one.
					isPaymentProcessing = false;
					makeErrorResult(requestParam.getBundle().getString("REQUEST_CODE"), ne.getErrorType());
				}
				
			}
		});

	}
	
	/**
	 * onReceiveResult()가 호출되었을 때, 결과 구분에 따라서 callback 함수를 실행한다.
	 * 
	 * @param bundle
	 */
	private void onReceivedResult(Bundle bundle) {
		// Called from a worker thread (ApiRunnable), a binder thread (niapServiceCallback) and the
		// UI thread (onActivityResult). Local-store writes happen on the calling thread before the
		// UI callback is posted.
		try {
		    //resultBundle에 대한 NIAPResult 객체의 처리 파라미터.
			final NIAPResult result = new NIAPResult(bundle);
			Log.d(TAG, "onReceivedResult result type : " + result.getResultType());
			switch (result.getResultType()) {
			// The new payment sequence is stored before the subclass is told, so
			// GetReceiptsApiRunnable has a record to recheck if the payment never completes here.
			case PAYMENT_SEQ_RESULT:
				// step 1. 결제 시퀀스 발급 결과를 받았을 때
				mLocalPurchasesProcessor.saveNewPurchase(result.getValueFromJsonResult("paymentSeq"));
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onReceivedPaymentSeq(result);
					}
				});
				break;

			case PRODUCT_INFOS_RESULT:
				// Available products 요청 결과를 받았을 때
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onReceivedProductInfos(result);
					}
				});
				break;
			// The payment sequence is read from the JSON inside "receipt" and the signature from
			// the extra value, and the whole result text is saved with them as the completed
			// purchase.
			case PAYMENT_SUCCESS_RESULT:
				// step 3. 결제 성공 결과를 받았을 때
				final String purchaseSuccessPaymentSeq = SimpleJsonParser.getStringValueFromJsonText(result.getValueFromJsonResult("receipt"), "paymentSeq");
				final String signature = SimpleJsonParser.getStringValueFromJsonText(result.getExtraValue(), "signature");
				mLocalPurchasesProcessor.savePurchaseWhenCompleted(purchaseSuccessPaymentSeq, result.getResult(), signature);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPaymentCompleted(result);
					}
				});
				break;

			// Cancels the latest saved purchase rather than one named by the result, which relies
			// on the single in-flight payment that isPaymentProcessing enforces.
			case PAYMENT_CANCEL_RESULT:
				// 결제 취소 or 실패시
				// 로컬에 남긴 결제 시퀀스 정보를 취소 상태로 만들어준다.
				mLocalPurchasesProcessor.cancelLatestPurchase();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPaymentCanceled(result);
					}
				});
				break;

			case RECEIPT_RESULT:
				// 영수증 요청 결과를 받았을 때
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onReceivedReceipt(result);
					}
				});
				break;
				
			// The PendingIntent under "iapIntent" opens the store's payment screen. Its result
			// returns through onActivityResult with NIAP_REQUEST_CODE and is fed back into this
			// method, and isPaymentProcessing stays set until then.
			case PAYMENT_INTENT_RESULT:
				// Intent 수신 후 activity result 처리 부분으로 이어진다.
				PendingIntent pintent = (PendingIntent) bundle.getParcelable("iapIntent");

				try {
					startIntentSenderForResult(pintent.getIntentSender(), NIAP_REQUEST_CODE, null, 0, 0, 0);
				} catch (Exception e) {
					isPaymentProcessing = false;
					makeErrorResult(bundle.getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_VALID_RESPONSE);
				}
				break;
				
			case GET_LICENSES_RESULT:
				// 라이센싱 조회 결과를 받았을 때
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onReceivedLicenses(result);
					}
				});
				
				break;
				
			// The only branch that uses mNIAPPostProcessListener.
			case APPSTORE_LOGGEDIN_RESULT:
				// Naver appstore login 확인 결과를 받았을 때
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mNIAPPostProcessListener.doProcess(result.getResult());
					}
				});
				
				break;

			case ERROR_RESULT:
				// 에러 인터페이스
				isPaymentProcessing = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onError(result);
					}
				});
				break;
				
			// This result type is dropped without any callback.
			case USE_ONLY_CALLBACK:
				Log.i(TAG, "use only callback! skip this result processing.");
				break;

			// Any other result type is reported as NOT_VALID_RESPONSE.
			default:
				isPaymentProcessing = false;
				makeErrorResult(bundle.getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_VALID_RESPONSE);
			}
		} catch (NIAPSDKException sdkErrException) {
			isPaymentProcessing = false;
			makeErrorResult(bundle.getString("REQUEST_CODE"), sdkErrException.getErrorType());
		} catch (Exception e) {
			isPaymentProcessing = false;
			Log.e(TAG, "Unknown exception has occurred! check logcat please.", e);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult!");
		// Cleared for every request code, since returning here means the launched screen has
		// closed.
		isPaymentProcessing = false; // activity 에서 벗어났음으로 해제
		
		if (requestCode == NIAP_REQUEST_CODE) {
			try {
				// A null data intent throws and is caught and logged below.
				Bundle resultBundle = data.getExtras();
				onReceivedResult(resultBundle);
			} catch (Exception e) {
				Log.e(TAG, "onActivityResult has error occured!", e);
			}
		}

	}
	
	/**
	 * 주어진 productCodes의 각종 정보를 요청한다.
	 * 호출 응답은 onReceivedProductInfos()를 통해 수신확인한다.
	 * @param productCodes
	 */
	public void requestProductInfos(ArrayList<String> productCodes) {

		// Sent without callback, and the returned bundle is dispatched to onReceivedProductInfos.
		NIAPProductInfosRequestParam requestParam = new NIAPProductInfosRequestParam(iapKey, appCode);
		requestParam.put("productCodes", productCodes);
		sendRequest(requestParam);
	}
	
	/**
	 * 지정한 productCode의 결제 건을 요청한다.
	 * 결제가 진행 중이면 PROCESSING 에러를 전달한다.
	 *       
	 * @param productCode
	 * @param paymentPrice
	 * @param extra
	 */
	public void requestPayment(String productCode, int paymentPrice, String extra) {

		NIAPPaymentRequestParam requestPaymentParam = new NIAPPaymentRequestParam(iapKey, appCode);
		requestPaymentParam.put("productCode", productCode);
		requestPaymentParam.put("paymentPrice", paymentPrice);
		requestPaymentParam.put("extra", extra);
		
		// Refusal is checked after the parameters are built. The flag is set only when the request
		// goes ahead, and it is released by a cancel, error or activity result.
		if (isPaymentProcessing) {
			// callback을 안받기 때문에 requestCode를 강제로 지정.
			makeErrorResult(NIAPRequestType.REQUEST_PAYMENT.getCode(), NIAPSDKErrorType.PROCESSING);
			return;
		}

		isPaymentProcessing = true;
		sendRequestWithCallback(requestPaymentParam);
	}
	
	/**
	 * 지정한 productCode의 결제를 memberNo 와 함께 요청한다.
	 * 결제가 진행 중이면 PROCESSING 에러를 전달한다.
	 *       
	 * @param productCode
	 * @param paymentPrice
	 * @param extra
	 * @param memberNo
	 */
	protected void requestPayment(String productCode, int paymentPrice, String extra, int memberNo) {

		// Same flow as the public requestPayment, with memberNo added to the bundle.
		NIAPChannelingPaymentRequestParam requestPaymentParam = new NIAPChannelingPaymentRequestParam(iapKey, appCode);
		requestPaymentParam.put("productCode", productCode);
		requestPaymentParam.put("paymentPrice", paymentPrice);
		requestPaymentParam.put("memberNo", memberNo);
		requestPaymentParam.put("extra", extra);
		
		if (isPaymentProcessing) {
			// callback을 안받기 때문에 requestCode를 강제로 지정.
			makeErrorResult(NIAPRequestType.REQUEST_PAYMENT.getCode(), NIAPSDKErrorType.PROCESSING);
			return;
		}

		isPaymentProcessing = true;
		sendRequestWithCallback(requestPaymentParam);
	}
	
	/**
	 * 지정한 paymentSeq에 대한 영수증을 요청한다.
	 * 응답을 받으려면 onReceivedReceipt()를 구현하자.
	 * @param paymentSeq
	 */
	public void requestReceipt(String paymentSeq) {

		// Built with the key only, and the result arrives in onReceivedReceipt.
		NIAPReceiptRequestParam requestParam = new NIAPReceiptRequestParam(iapKey);
		requestParam.put("paymentSeq", paymentSeq);
		sendRequest(requestParam);

	}

	/**
	 * 등록된 모든 라이센스를 요청한다.
	 * onReceivedLicenses()를 통해 응답받을 수 있다.
	 */
	protected void requestAllProductLicenses() {

		NIAPProductLicensesRequestParam requestParam = new NIAPProductLicensesRequestParam(iapKey, appCode);
		
		ArrayList<String> all = new ArrayList<String>(); // empty list means all data.
		requestParam.put("productCodes", all);
		
		sendRequestWithCallback(requestParam);
	}
	
	/**
	 * 지정한 productCodes의 라이센스를 요청한다.
	 * onReceivedLicenses()를 통해 응답받을 수 있다.
	 */
	protected void requestProductLicenses(ArrayList<String> productCodes) {

		NIAPProductLicensesRequestParam requestParam = new NIAPProductLicensesRequestParam(iapKey, appCode);
		
		requestParam.put("productCodes", productCodes);
		sendRequestWithCallback(requestParam);
	}
	
	/**
	 * 설치된 개별 앱에 대한 결제한 이력 전체를 요청한다.
	 * onReceivedLicenses()를 통해 응답받을 수 있다.
	 */
	protected void requestProductLicensesHistory() {

		// Same request as requestAllProductLicenses plus a "filter" of "ALL".
		NIAPProductLicensesRequestParam requestParam = new NIAPProductLicensesRequestParam(iapKey, appCode);
		
		ArrayList<String> all = new ArrayList<String>(); // empty list means all data.
		requestParam.put("productCodes", all);
		
		// 필터로 ALL 지정.
		requestParam.put("filter", "ALL");
		
		sendRequestWithCallback(requestParam);
	}
		
	/**
	 * application 내에서 인지할 수 있는 exception 의 경우 직접 error bundle 을 날려준다.
	 * 
	 * @param requestCode
	 * @param errorType
	 */
	protected void makeErrorResult(String requestCode, final NIAPSDKErrorType errorType) {
		// Maps the string code back to a request type so the error result names the failed
		// request.
		NIAPRequestType requestType = NIAPRequestType.getObjFromCode(requestCode);

		// A locally built error goes to onError on the UI thread, the same as errors returned by
		// the service.
		final NIAPResult errorResult = NIAPResult.error(requestType, errorType.toJSONString());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onError(errorResult);
			}
		});
	}

	/**
	 * Runs on connection, so a payment flag left over from an earlier connection is cleared.
	 */
	private void setValuesWhenServiceBinded() {
		isPaymentProcessing = false;
		isBinding = true;
	}

	/**
	 * Also called from onDestroy, where no disconnect callback follows unbindService.
	 */
	private void setValuesWhenServiceUnbinded() {
		niapService = null;
		isPaymentProcessing = false;
		isBinding = false;
	}

	/**
	 * NIAPService로 Data 전송을 위해 분리한 Runnable (ANR 방지용)
	 */
	private class ApiRunnable implements Runnable {

		/**
		 * Taken from the parameter object at construction, before the thread starts.
		 */
		private Bundle paramBundle;
		private boolean withCallback;

		/**
		 * Runnable 생성
		 * 
		 * @param requestParam
		 *            파라미터 번들
		 * @param withCallback
		 *            콜백 유무
		 */
		public ApiRunnable(NIAPRequestParam requestParam, boolean withCallback) {
			this.paramBundle = requestParam.getBundle();
			this.withCallback = withCallback;
		}

		/**
		 * NIAPService에 Data 요청 처리
		 */
		@Override
		public void run() {
			try {
				Bundle resultBundle;
				if (withCallback) {
					// This call blocks until the service returns, and the callback may still
					// deliver further results afterwards.
					resultBundle = niapService.sendRequestWithCallback(paramBundle, niapServiceCallback);
				} else {
					resultBundle = niapService.sendRequest(paramBundle);
				}
				
				// A null reply is treated as an invalid response and releases the payment flag.
				if (resultBundle == null) {
					isPaymentProcessing = false;
					makeErrorResult(paramBundle.getString("REQUEST_CODE"), NIAPSDKErrorType.NOT_VALID_RESPONSE);
					return;
				}
				
				Log.d(TAG, "returns onReceiveResult!");
				// The returned bundle goes through the same dispatch as results delivered by the
				// callback.
				onReceivedResult(resultBundle);
				
			} catch (RemoteException e) {
				isPaymentProcessing = false;
				makeErrorResult(paramBundle.getString("REQUEST_CODE"), NIAPSDKErrorType.REMOTE);
			} catch (Exception e) {
				isPaymentProcessing = false;
				Log.e(TAG, "Unknown exception has occurred! check logcat please.", e);
			}
		}
	}
	
	protected class AppstoreLoginHelper {
		
		public void checkAppstoreLoggedIn(AppstoreLoginListener appstoreLoginListener) {
			NIAPAppstoreLoggedInRequestParam requestParam = new NIAPAppstoreLoggedInRequestParam(iapKey, appCode);
			sendRequest(requestParam, appstoreLoginListener);
		}
		
	}

	
    /**
     * 구매 상태가 검증되지 않은 Purchase에 대해 영수증 요청으로 재확인하는 Runnable (ANR 방지용)
     */
    private class GetReceiptsApiRunnable implements Runnable {

        @Override
        public void run() {
        	// Collects purchases confirmed in this pass, either from local COMPLETE records or
        	// from receipts fetched now.
        	List<PurchasedItem> purchasedItemSuccessList = new ArrayList<PurchasedItem>();
        	
        	try {
        		// Every stored sequence is visited in one pass. COMPLETE records are used without
        		// a service call, and all others get a synchronous receipt request.
        		Map<String, String> storedAllPurchases = mLocalPurchasesProcessor.getAllPurchases();
        		for (Map.Entry<String, String> purchase : storedAllPurchases.entrySet()) {
        			String paymentSeq = purchase.getKey();
                    
                    StoredLocalPurchase storedPurchase = mLocalPurchasesProcessor.getPurchase(paymentSeq);
                    if(storedPurchase.getStatus() == PurchaseStatus.COMPLETE) {
                    	
                    	Log.d(TAG, "GetReceiptsApiRunnable : paymentSeq (" +paymentSeq +") was completed already");
                    	
                    	purchasedItemSuccessList.add(new PurchasedItem(paymentSeq, storedPurchase.getSignature(), storedPurchase.getPurchaseResult()));
                    	
                    }else {
                    	
                    	Log.d(TAG, "GetReceiptsApiRunnable : recheck receipt of payment sequence number (" +paymentSeq+")");
                    	
                    	NIAPReceiptRequestParam requestParam = new NIAPReceiptRequestParam(iapKey);
                		requestParam.put("paymentSeq", paymentSeq);
                		
		                // One blocking binder call per unconfirmed purchase on this worker thread.
		                Bundle resultBundle = niapService.sendRequest(requestParam.getBundle());
		                if (resultBundle == null) {
		                    Log.e(TAG, "GetReceiptsApiRunnable : result's bundle is null!");
		                    // A null reply skips only this sequence, and its record stays for the
		                    // next pass.
		                    continue;
		                }else {
		                	final NIAPResult niapResult = new NIAPResult(resultBundle);
			                if (niapResult.getResultType() == NIAPResultType.RECEIPT_RESULT) {
	
			                	recheckNotCompltedPurchaseAndAddToList(paymentSeq, niapResult, purchasedItemSuccessList);
			                	
			                }else {
			                	Log.d(TAG, "GetReceiptsApiRunnable : payment sequence (" +paymentSeq+") received error result - " + niapResult.getResult());
			                	
			                	// A non-receipt result keeps the record unless its error code
			                	// matches NOT_EXISTS_RECEIPT_CODE.
			                	removeLocalPurchaseIfNotExistsReceipt(paymentSeq, niapResult);
			                }
		                }

                    }
                    
				}

                // Reached only when the whole loop finishes, even with an empty list. A
                // RemoteException from any sequence abandons the pass and reports REMOTE instead.
                doSuccessCallback(purchasedItemSuccessList);

            } catch (RemoteException e) {
            	NIAPActivity.this.isPaymentProcessing = false;
            	doErrorCallback(NIAPSDKErrorType.REMOTE);
            } catch (Exception e) {
            	NIAPActivity.this.isPaymentProcessing = false;
				Log.e(TAG, "Unknown exception has occurred! check logcat please.", e);
				doErrorCallback(NIAPSDKErrorType.UNKNOWN);
			} 

        }

		private void removeLocalPurchaseIfNotExistsReceipt(String paymentSeq, final NIAPResult niapResult) {
			String errorCode = niapResult.getValueFromJsonResult("code");
			
			// Only an exact match deletes the record, and any other error code leaves it for the
			// next pass.
			if(errorCode.equals(NOT_EXISTS_RECEIPT_CODE) ) {
				
				Log.d(TAG, "GetReceiptsApiRunnable : not exists receipt.. ");
				mLocalPurchasesProcessor.removePurchase(paymentSeq);
				
				
			}
		}

		private void recheckNotCompltedPurchaseAndAddToList(String paymentSeq, final NIAPResult niapResult, List<PurchasedItem> purchasedItemSuccessList) {
			String receiptJsonText = niapResult.getValueFromJsonResult("receipt");
			
			String receiptPaymentSeq = SimpleJsonParser.getStringValueFromJsonText(receiptJsonText, "paymentSeq");
			
			String signature = SimpleJsonParser.getStringValueFromJsonText(niapResult.getExtraValue(), "signature");
			
			// The receipt must name the same sequence that was requested, otherwise it is logged
			// and the record stays unconfirmed.
			if(receiptPaymentSeq.equals(paymentSeq)) {
									
				Log.e(TAG, "GetReceiptsApiRunnable : retrived data was success result! wow!! payment sequence (" +paymentSeq+")");
				
				// Marking the record COMPLETE lets later passes report it without asking the
				// service again.
				mLocalPurchasesProcessor.savePurchaseWhenCompleted(paymentSeq, niapResult.getResult(), signature);
				
				purchasedItemSuccessList.add(new PurchasedItem(paymentSeq, signature, niapResult.getResult()));
				
			}else {
				Log.e(TAG, "GetReceiptsApiRunnable : error response data!! receipt's payment sequence (" +receiptPaymentSeq+"), requested payment sequence ( "+paymentSeq+")");
			}
		}
		
		private void doSuccessCallback(final List<PurchasedItem> purchasedItemSuccessList) {
            Log.d(TAG, "GetReceiptsApiRunnable do callback!!");

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Without a listener, the items are neither reported nor removed.
                    if (mLocalStoredPurchasesListener != null) {
                        mLocalStoredPurchasesListener.onRetrivePurchasedItem(purchasedItemSuccessList);
                        // Runs after the listener returns, so only items the listener marked are
                        // deleted. Unmarked items stay in local storage and are reported again on
                        // the next call.
                        removeMarkedItem(purchasedItemSuccessList);
                    }

                }

                private void removeMarkedItem(List<PurchasedItem> purchasedItemSuccessList) {
                	for(PurchasedItem purchasedItem : purchasedItemSuccessList) {
                		if(purchasedItem.isMarkedToRemove()) {
                			mLocalPurchasesProcessor.removePurchase(purchasedItem.getPaymentSeq());
                		}
                	}
				}
            });
        }

        private void doErrorCallback(final NIAPSDKErrorType sdkErrorType) {
            Log.d(TAG, "GetReceiptsApiRunnable do callback!!");

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mLocalStoredPurchasesListener != null) {
                        // Passes the error type's code and description as separate values.
                        mLocalStoredPurchasesListener.onError(sdkErrorType.getCode(), sdkErrorType.getDesc());
                    }
                }
            });
        }

    }

    protected class PurchasesHelper {

        public void getLocalStoredPurchases(LocalStoredPurchasesListener localStoredPurchasesListener) {
        	// Queued on the delegator like ordinary requests, so recovery starts only once the
        	// service connection exists. The listener slot is replaced at that point, not at call
        	// time.
        	ExecuteDelegator.getInstance().post(new ExecuteDelegator.ExecuteCallback() {
				@Override
				public void callback() {
					NIAPActivity.this.mLocalStoredPurchasesListener = localStoredPurchasesListener;

	                Runnable r = new GetReceiptsApiRunnable();
	                Thread thread = new Thread(r);
	                thread.start();
				}
        	});
        }
    }

	
}
