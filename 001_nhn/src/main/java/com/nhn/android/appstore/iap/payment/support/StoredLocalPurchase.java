/*
 * Models one locally stored purchase and converts it to and from the JSON text saved in shared
 * preferences, using three fixed keys for status, purchase result and signature. The constructor
 * is private, so instances come only from the two factory methods: newInstanceWithStatus for a
 * fresh entry with empty fields, and newInstanceFromJson for a stored one.
 */
package com.nhn.android.appstore.iap.payment.support;

import android.text.TextUtils;

import com.nhn.android.appstore.iap.util.SimpleJsonParser;

import org.json.JSONObject;

/**
 * 로컬에 저장된 결제 내역을 표현하는 모델 클래스
 */
public class StoredLocalPurchase {

	/**
	 * These key names must match between toJsonText and newInstanceFromJson, or stored entries
	 * will no longer read back.
	 */
	private static final String STATUS_KEY = "status";
	private static final String PURCHASE_RESULT_KEY = "purchaseResult";
	private static final String SIGNATURE_KEY = "signature";

	private PurchaseStatus status;
	private String purchaseResult;
	private String signature;

	private StoredLocalPurchase(PurchaseStatus status, String purchaseResult, String signature) {
		this.status = status;
		this.purchaseResult = purchaseResult;
		this.signature = signature;
	}

	/**
	 * json 텍스트로부터 StoredLocalPurchase 객체를 만든다.
	 * @param jsonText json으로부터 entity를 구성
	 * @return StoredLocalPurchase 객체
	 */
	public static StoredLocalPurchase newInstanceFromJson(String jsonText) {
		JSONObject jsonObject = SimpleJsonParser.readFromText(jsonText);
		String status = SimpleJsonParser.getStringValue(jsonObject, STATUS_KEY);
		String receipt = SimpleJsonParser.getStringValue(jsonObject, PURCHASE_RESULT_KEY);
		String signature = SimpleJsonParser.getStringValue(jsonObject, SIGNATURE_KEY);
		// PurchaseStatus.valueOf throws IllegalArgumentException when the status text names no
		// constant, as with the empty string that toJsonText writes for a null status.
		return new StoredLocalPurchase(PurchaseStatus.valueOf(status), receipt, signature);
	}

	/**
	 * 해당 데이타를 json 텍스트 형태로 변환해서 제공한다.
	 * @return json text 형태로 변환한다.
	 */
	public String toJsonText() {
		JSONObject jsonObject = new JSONObject();
		// The status is stored by its enum name, so renaming a PurchaseStatus constant makes
		// previously stored entries unreadable by newInstanceFromJson.
		SimpleJsonParser.putStringValue(jsonObject, STATUS_KEY, this.status == null ? "" : this.status.name());
		SimpleJsonParser.putStringValue(jsonObject, PURCHASE_RESULT_KEY, TextUtils.isEmpty(this.purchaseResult) ? "" : this.purchaseResult);
		SimpleJsonParser.putStringValue(jsonObject, SIGNATURE_KEY, TextUtils.isEmpty(this.signature) ? "" : this.signature);

		return jsonObject.toString();
	}

	/**
	 * 초기 상태값만을 입력해서 새로운 StoredLocalPurchase 객체를 만들어낸다.
	 * @return StoredLocalPurchase 객체
	 */
	public static StoredLocalPurchase newInstanceWithStatus(PurchaseStatus status) {
		return new StoredLocalPurchase(status, "", "");
	}

	public PurchaseStatus getStatus() {
		return status;
	}

	public void setStatus(PurchaseStatus status) {
		this.status = status;
	}

	public void setPurchaseResult(String purchaseResult) {
		this.purchaseResult = purchaseResult;
	}

	public String getPurchaseResult() {
		return this.purchaseResult;
	}

	public String getSignature() {
		return this.signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
