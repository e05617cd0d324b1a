package com.nhn.android.appstore.iap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Modal prompts for a missing or outdated store app. The context must be an Activity, because
 * every exit path finishes it.
 */
public class NIAPAlertDialog {
	private static final String TAG = "NIAP/dialog";

	private static final String APPSTORE_SCHEME = "appstore://default";
	private static final String APPSTORE_DOWNLOAD_URL = "http://m.nstore.naver.com/appstore/downloadNaverAppStore.nhn";

	/**
	 * Offers the store download page. Either button finishes the Activity, and back cannot dismiss
	 * the dialog.
	 */
	public static void appstoreNotFound(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Message
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("네이버 앱스토어 설치 후 구매가 가능합니다.");
		sbMessage.append("\n앱스토어 앱을 설치하시겠습니까?");
		alertDialog.setMessage(sbMessage.toString());

		// 확인 버튼 클릭시 설정
		alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// NEW_TASK puts the opened page in its own task, since the Activity is
					// finished right after.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.parse(APPSTORE_DOWNLOAD_URL);
					intent.setData(uri);
					context.startActivity(intent);

					// UI컨트롤 중지
					((Activity) context).finish();
				} catch (Exception e) {
					Log.e(TAG, "앱스토어앱 설치 페이지 이동중 알 수 없는 오류가 발생하였습니다.", e);
					((Activity) context).finish();
				}
			}
		});

		// 취소 버튼 클릭시 설정
		alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "업데이트를 취소하였습니다. activity를 종료합니다.");
				((Activity) context).finish();
			}
		});

		// 백버튼으로 닫히지 않도록 설정
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Opens the store app through its scheme so it can be updated. There is no negative button:
	 * back cancels the dialog and also finishes the Activity.
	 */
	public static void needAppstoreUpdate(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Append Message
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("유료 상품을 구매하기 위해");
		sbMessage.append("\n앱스토어 앱 업데이트가");
		sbMessage.append("\n필요합니다");
		builder.setMessage(sbMessage.toString());

		// Append Button
		StringBuilder sbButton = new StringBuilder();
		sbButton.append("업데이트");
		builder.setPositiveButton(sbButton.toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.parse(APPSTORE_SCHEME);
					intent.setData(uri);
					context.startActivity(intent);
					((Activity)context).finish();
				} catch (Exception e) {
					Log.e(TAG, "앱스토어앱 업데이트중 알 수 없는 오류가 발생하였습니다.", e);
					((Activity)context).finish();
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		// Outside touches do not dismiss the dialog, but back still cancels it and triggers the
		// listener below.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "업데이트를 취소하였습니다.");
				((Activity)context).finish();
			}
		});
		alertDialog.show();
	}

}
