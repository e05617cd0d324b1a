/*
 * Wraps one private shared-preferences file as a string key-value store keyed by payment sequence,
 * reached through a lazily created process-wide singleton. Each method reopens the file from the
 * context it is passed. insert and delete write with commit, which writes synchronously and
 * returns whether the write succeeded.
 */
package com.nhn.android.appstore.iap.payment.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * 내장 storage를 담당하는 classe
 */
public class LocalSharedPreferencesRepository {

	private static final String TAG = "NIAP";

	private static final String PREF_META_INFO = "NIAPPref.payment";

	private static LocalSharedPreferencesRepository instance;

	public static LocalSharedPreferencesRepository getInstance() {
		// Both the creation and the read happen inside the class lock, so concurrent first calls
		// get the same instance.
		synchronized (LocalSharedPreferencesRepository.class) {
			if (instance == null) {
				instance = new LocalSharedPreferencesRepository();
			}
			return instance;
		}
	}

	/**
	 * paymentSeq 값으로 데이타를 조회한다
	 * @param paymentSeq key가 되는 paymentSeq
	 * @return paymentSeq에 해당하는 data
	 */
	public String select(Context context, String paymentSeq) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_META_INFO, Context.MODE_PRIVATE);
		// A missing key yields an empty string, never null, and callers test for it with
		// TextUtils.isEmpty.
		return prefs.getString(paymentSeq, "");
	}

	/**
	 * 전체 데이타를 paymentSeq 순으로 정렬해서 제공한다.
	 */
	public TreeMap<String, String> selectAllOrdered(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_META_INFO, Context.MODE_PRIVATE);
		Map<String, ?> all = prefs.getAll();

		// Copying into a TreeMap sorts entries by the natural string order of the keys, so "10"
		// sorts before "9"; each value is turned into text with toString.
		TreeMap<String, String> convertedResult = new TreeMap<String, String>();
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			convertedResult.put(entry.getKey(), entry.getValue().toString());
		}

		Log.d(TAG, "[NIAP_LOCAL_REPOSITORY] retrived all datas : " + convertedResult);
		return convertedResult;
	}

	public boolean delete(Context context, String paymentSeq) {
		Log.d(TAG, "[NIAP_LOCAL_REPOSITORY] delete key : " + paymentSeq);

		SharedPreferences prefs = context.getSharedPreferences(PREF_META_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(paymentSeq);

		return editor.commit();
	}

	public boolean insert(Context context, String paymentSeq, String value) {
		Log.d(TAG, "[NIAP_LOCAL_REPOSITORY] insert key : " + paymentSeq + ", value : " + value);

		SharedPreferences prefs = context.getSharedPreferences(PREF_META_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(paymentSeq, value);

		return editor.commit();
	}
}
