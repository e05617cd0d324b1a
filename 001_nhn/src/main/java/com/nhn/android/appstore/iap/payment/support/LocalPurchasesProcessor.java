/*
 * Keeps a small local log of purchases in shared preferences, one entry per payment sequence, each
 * stored as JSON holding a status, a purchase result and a signature. A purchase is registered
 * with saveNewPurchase in READY status. updateStatus can change its status, and
 * savePurchaseWhenCompleted adds its result and signature and sets COMPLETE; both updates do
 * nothing for a sequence that was never registered. All reads and writes go through the
 * LocalSharedPreferencesRepository singleton with the context given at construction. "Order" here
 * always means string order of the payment sequence keys, as kept by a TreeMap.
 */
package com.nhn.android.appstore.iap.payment.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * 로컬에 저장된 결제내역 정보 처리를 위한 클래스
 */
public class LocalPurchasesProcessor {

	private static final String TAG = "NIAP";

	// 최대 저장하는 스택 사이즈
	private static final int MAX_SAVING_STACK_SIZE = 20;

	/**
	 * Passed to every repository call; the repository reopens the preferences file from it each
	 * time.
	 */
	private Context context;

	public LocalPurchasesProcessor(Context context) {
		this.context = context;
	}

	/**
	 * 최근 결제내역을 저장한다.
	 * @param paymentSeq 결제 트랜젝션아이디
	 */
	public void saveNewPurchase(String paymentSeq) {
		Log.d(TAG, "[LocalPurchasesProcessor] save new payment sequence : " + paymentSeq);

		// Null or empty sequences are rejected before any storage access, so this method never
		// writes an entry under an empty key.
		if(TextUtils.isEmpty(paymentSeq)) {
			Log.e(TAG, "[LocalPurchasesProcessor] save new purchase has error occured! empty payment seq : " + paymentSeq);
			return;
		}

		// 이미 가져간 paymentSeq는 다시 취급하지 않는다.
		String existsValue = LocalSharedPreferencesRepository.getInstance().select(this.context, paymentSeq);
		// The repository returns an empty string for a missing key, so any non-empty value means
		// the sequence is already stored; its existing status and result are kept rather than
		// reset to READY.
		if(!TextUtils.isEmpty(existsValue)) {
			Log.w(TAG, "[LocalPurchasesProcessor] it has already got payment sequence! sequence : " + paymentSeq);
			return;
		}

		// New entries start in READY with an empty purchase result and signature, so toJsonText
		// writes empty strings for both.
		StoredLocalPurchase newPurchase = StoredLocalPurchase.newInstanceWithStatus(PurchaseStatus.READY);
		this.savePurchasedValue(paymentSeq, newPurchase);

		// 저장한 결과가 전체 사이즈가 MAX_SAVING_STACK_SIZE보다 크다면 resizing한다.
		this.resizeOredredPurchases();
	}

	/**
	 * Returns the sorted TreeMap of raw JSON texts keyed by payment sequence, exposed as a plain
	 * Map.
	 */
	public Map<String, String> getAllPurchases() {
		return LocalSharedPreferencesRepository.getInstance().selectAllOrdered(this.context);
	}

	/**
	 * 최대 저장 사이즈에 따라서 전체 내역의 크기를 조절한다. 먼저 추가된 인덱스부터 제거한다
	 */
	private void resizeOredredPurchases() {
		// paymentSeq 순으로 정렬되어 있다.
		TreeMap<String, String> allData = LocalSharedPreferencesRepository.getInstance().selectAllOrdered(this.context);

		Log.d(TAG, "[LocalPurchasesProcessor] current size : " + allData.size());
		// Order here is string order of the keys. With 22 entries, loopCount is 2 and the two keys
		// that sort lowest are deleted; the entry just saved is one of them if its key sorts
		// lowest.
		if(allData.size() > MAX_SAVING_STACK_SIZE) {
			Log.d(TAG, "[LocalPurchasesProcessor] do resizing!! original size : " + allData.size());

			int loopCount = allData.size() - MAX_SAVING_STACK_SIZE;
			for (int i = 0; i < loopCount; i++) {
				// 가장 처음 추가된 아이템부터 제거한다.
				Map.Entry<String, String> firstPurchase = allData.pollFirstEntry();
				// pollFirstEntry also drops the entry from the in-memory snapshot, which is why
				// the log after the loop shows the trimmed size; only removePurchase changes the
				// storage itself.
				this.removePurchase(firstPurchase.getKey());
			}

			Log.d(TAG, "[LocalPurchasesProcessor] after resized : " + allData.size());
		}
	}

	/**
	 * 해당 스토리지의 상태정보를 업데이트한다.
	 * @param paymentSeq paymentSeq값으로 어떤 결제건인지 판단한다
	 * @param status 상태값
	 */
	public void updateStatus(String paymentSeq, PurchaseStatus status) {
		Log.d(TAG, "[LocalPurchasesProcessor] update status for payment sequence : " + paymentSeq + ", status : " + status.name());

		// Reads the entry, changes it and rewrites the whole JSON value, replacing the previous
		// value under the same key.
		StoredLocalPurchase storedPurchase = this.getPurchase(paymentSeq);
		if(storedPurchase == null) {
			Log.w(TAG, "[LocalPurchasesProcessor] payment sequence is not exists, updating status is failed : " + paymentSeq);
			return;
		}

		storedPurchase.setStatus(status);
		this.savePurchasedValue(paymentSeq, storedPurchase);
	}

	/**
	 * 스토리지에 구매가 완료된 결과를 저장한다.
	 * @param paymentSeq paymentSeq값으로 어떤 결제건인지 판단한다
	 */
	public void savePurchaseWhenCompleted(String paymentSeq, String purchaseResult, String signature) {
		Log.d(TAG, "[LocalPurchasesProcessor] mark completed : " + paymentSeq + ", purchaseResult : " + purchaseResult);

		StoredLocalPurchase storedPurchase = this.getPurchase(paymentSeq);
		if(storedPurchase == null) {
			Log.w(TAG, "[LocalPurchasesProcessor] payment sequence is not exists, updating purchase result is failed : " + paymentSeq);
			return;
		}

		// 구매가 완료된 시점에는 pursache result를 저장한다.
		storedPurchase.setStatus(PurchaseStatus.COMPLETE);
		// The result and signature are stored as given; toJsonText turns null or empty values into
		// empty strings.
		storedPurchase.setPurchaseResult(purchaseResult);
		storedPurchase.setSignature(signature);
		this.savePurchasedValue(paymentSeq, storedPurchase);
	}

	private void savePurchasedValue(String paymentSeq, StoredLocalPurchase storedPurchase) {
		String purchaseJsonTextToSave = storedPurchase.toJsonText();
		Log.d(TAG, "[LocalPurchasesProcessor] saving data : " + purchaseJsonTextToSave);
		boolean isSuccess = LocalSharedPreferencesRepository.getInstance().insert(this.context, paymentSeq, purchaseJsonTextToSave);
		Log.d(TAG, "[LocalPurchasesProcessor] saving result : " + isSuccess);
	}

	/**
	 * 저장된 paymentSeq 내용을 제거한다.
	 */
	public void removePurchase(String paymentSeq) {
		Log.d(TAG, "[LocalPurchasesProcessor] remove purchase : " + paymentSeq);
		// The commit result is only logged and is not passed back to the caller.
		boolean isSuccess = LocalSharedPreferencesRepository.getInstance().delete(this.context, paymentSeq);
		Log.d(TAG, "[LocalPurchasesProcessor] removePurchase result : " + isSuccess);
	}

	/**
	 * 최근 저장된 결제 내역을 취소처리한다.
	 */
	public void cancelLatestPurchase() {
		TreeMap<String, String> all = LocalSharedPreferencesRepository.getInstance().selectAllOrdered(this.context);
		// The last key in string order is taken as the latest purchase; on an empty store
		// pollLastEntry returns null and nothing is cancelled.
		Map.Entry<String, String> pollLastEntry = all.pollLastEntry();
		if(pollLastEntry == null) {
			Log.w(TAG, "[LocalPurchasesProcessor] no stored purchase. skip cancel process..");
			return;
		}

		String lastestInsertedPaymentSeq = pollLastEntry.getKey();
		String lastestInsertedPaymentValue = pollLastEntry.getValue();
		Log.d(TAG, "[LocalPurchasesProcessor] latest payment sequence : " + lastestInsertedPaymentSeq);

		// 만약 status가 COMPLETE라면 이미 작업은 완료된 상태이므로 skip한다.
		StoredLocalPurchase lastestPurchase = StoredLocalPurchase.newInstanceFromJson(lastestInsertedPaymentValue);
		// Only a COMPLETE entry is kept; any other status, such as READY, leads to deletion.
		// newInstanceFromJson throws if the stored status text is not a PurchaseStatus name.
		if(lastestPurchase.getStatus() == PurchaseStatus.COMPLETE) {
			Log.w(TAG, "[LocalPurchasesProcessor] status was already completed. skip cancel process..");
			return;
		}

		boolean isSuccess = LocalSharedPreferencesRepository.getInstance().delete(this.context, lastestInsertedPaymentSeq);
		Log.d(TAG, "[LocalPurchasesProcessor] cancelLatestPurchase result : " + isSuccess);
	}

	/**
	 * 저장된 값 중에 paymentSeq에 해당하는 데이타를 제공한다.
	 */
	public StoredLocalPurchase getPurchase(String paymentSeq) {
		// An empty string from the repository means the key is absent, and null is returned;
		// updateStatus and savePurchaseWhenCompleted rely on this null to skip their update.
		String storedPurchaseJsonText = LocalSharedPreferencesRepository.getInstance().select(this.context, paymentSeq);
		if(TextUtils.isEmpty(storedPurchaseJsonText)) {
			Log.w(TAG, "[LocalPurchasesProcessor] payment sequence is not exists : " + paymentSeq);
			return null;
		}

		return StoredLocalPurchase.newInstanceFromJson(storedPurchaseJsonText);
	}
}
