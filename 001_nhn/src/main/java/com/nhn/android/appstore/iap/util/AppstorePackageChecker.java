package com.nhn.android.appstore.iap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppstorePackageChecker {
    private static final String TAG                            = "appstore/package_checker";

    private static final String APPSTORE_APP_PACKAGE           = "com.nhn.android.appstore";
    /**
     * Installed clients below this version code cannot run in-app payment. The check is a strict
     * less-than, so version code 352 itself counts as up to date.
     */
    private static final int    MINIMUM_VERSION_CODE_USING_IAP = 352;

    /**
     * <pre>
     * &ltp&gt 앱스토어 클라이언트 설치 여부를 체크합니다. 앱스토어 인앱 결제를 실행하기 위해서는 앱스토어 클라이언트가 설치되어 있어야 하기 때문에
     * 웹페이지에서 앱스토어 인앱 결제를 실행하기전에 앱스토어 클라이언트가 설치되었는지 체크해야 합니다. 
     * 만약 설치되어 있지 않다면 {@link NIAPAlertDialog#showAppstoreNotFound(Context context)} 를 호출하여
     * 앱스토어 클라이언트 설치하는 것을 유도할 수 있습니다.
     * 설치유도 팝업을 띄우는 예제 코드는 아래와 같습니다. 
     * <br/>
     * <br/>
     * <b>Code Sample</b> 
     * <code>
        if (!AppstorePackageChecker.isAppStoreInstalled(context)) {
            NIAPAlertDialog.showAppstoreNotFound(context);
            return;
        }
     * </code>
     * 
     * </pre>
     */
    public static boolean isAppStoreInstalled(Context context) {
        // getPackageInfo reports a missing package by throwing, so the catch below is the normal
        // "not installed" path.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(APPSTORE_APP_PACKAGE, 0);
            if (packageInfo == null) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "패키지 정보를 찾을 수 없습니다. 앱스토어앱 설치가 필요합니다.");
            return false;
        }
    }

    /**
     * <pre>
     * &ltp&gt 앱스토어 클라이언트가 설치되었을 경우 앱스토어 클라이언트의 업데이트 여부를 체크합니다.
     * 앱스토어 구버전에서는 IAP를 사용할 수 없습니다. IAP를 사용하기위해서 반드시 업데이트 여부 체크를 수행해야 하며
     * 앱스토어 업데이트가 필요한 경우 {@link NIAPAlertDialog#showAppstoreUpdate(Context context)} 을 호출하여
     * 앱스토어 업데이트를 유도할 수 있습니다.
     * 업데이트 유도 팝업을 띄우는 예제 코드는 아래와 같습니다. 
     * <br/>
     * <br/>
     * <b>Code Sample</b> 
     * <code>
     * if (AppstorePackageChecker.needAppstoreUpdate(context)) {
     *         NIAPAlertDialog.showAppstoreUpdate(this);
     *         return;
     *    }
     * </code>
     * 
     * </pre>
     */
    public static boolean needAppstoreUpdate(Context context) {
        // Looks up the package again on every call; nothing is cached between the two checks.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(APPSTORE_APP_PACKAGE, 0);
            if (packageInfo == null) {
                Log.e(TAG, "패키지 정보가 NULL입니다.");
            }
            if (packageInfo.versionCode < MINIMUM_VERSION_CODE_USING_IAP) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "패키지 정보를 찾을 수 없습니다. 앱스토어앱 설치가 필요합니다.");
            // A missing client also returns true, so a caller that skips isAppStoreInstalled would
            // show the update dialog, not the install one.
            return true;
        }
    }
}
