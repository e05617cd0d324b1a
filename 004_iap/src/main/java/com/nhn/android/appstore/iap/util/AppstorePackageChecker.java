package com.nhn.android.appstore.iap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppstorePackageChecker {
	private static final String TAG = "appstore/package_checker";
	private static final String APPSTORE_APP_PACKAGE = "com.nhn.android.appstore";
	/**
	 * Installed store builds with a version code below this are reported as needing an update.
	 */
	private static final int MINIMUM_VERSION_CODE_USING_IAP = 308;

	public static boolean isAppStoreInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = packageManager.getPackageInfo(APPSTORE_APP_PACKAGE, 0);
			if (pInfo == null) {
				return false;
			} else {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "패키지 정보를 찾을 수 없습니다. 앱스토어앱 설치가 필요합니다.");
			return false;
		}
	}

	/**
	 * Returns true when the installed version code is below 308, and also when the package cannot
	 * be found, so a missing store app counts as needing an update.
	 */
	public static boolean needAppstoreUpdate(Context context) {
		PackageInfo pInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			pInfo = packageManager.getPackageInfo(APPSTORE_APP_PACKAGE, 0);
			if (pInfo == null) {
				Log.e(TAG, "패키지 정보가 NULL입니다.");
			}
			if (pInfo.versionCode < MINIMUM_VERSION_CODE_USING_IAP) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "패키지 정보를 찾을 수 없습니다. 앱스토어앱 설치가 필요합니다.");
		}
		
		// Exception case, don't know what package version is.
		return true;
	}
	
}
