package com.nhn.android.appstore.iap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Modal prompts that send the user to install or update the store client. Every path out finishes
 * the hosting screen by casting context to Activity, so context must be an Activity.
 */
public class NIAPAlertDialog {
    private static final String TAG = "NIAP/dialog";
    private static final String APPSTORE_SCHEME       = "appstore://default";
    private static final String APPSTORE_DOWNLOAD_URL = "https://m.nstore.naver.com/appstore/downloadNaverAppStore.nhn";

    /**
     * <pre>
     * &ltp&gt 앱스토어 클라이언트가 설치되지 않았을 경우 앱스토어 설치를 유도하는 팝업을 띄웁니다.
     * 웹페이지에서 앱스토어 인앱 결제를 실행하기전에 클라이언트가 설치되었는지 체크({@link AppstorePackageChecker#isAppStoreInstalled(Context context)})하고 
     * 설치되지 않았다면 설치 유도 팝업을 띄워줄 수 있습니다.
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
    public static void showAppstoreNotFound(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage("네이버 앱스토어 설치 후 구매가 가능합니다.\n앱스토어 앱을 설치하시겠습니까?");
        alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets the view intent start outside the caller's task; the calling
                    // screen is finished right after.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.parse(APPSTORE_DOWNLOAD_URL);
                    intent.setData(uri);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
                catch (Exception e) {
                    // The calling screen is finished whether or not the launch succeeded.
                    Log.e(TAG, "앱스토어앱 설치 페이지 이동중 알 수 없는 오류가 발생하였습니다.", e);
                    ((Activity) context).finish();
                }
            }
        });
        alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "업데이트를 취소하였습니다. activity를 종료합니다.");
                ((Activity) context).finish();
            }
        });
        // Back cannot dismiss this dialog, so the user must pick one of the two buttons; both
        // finish the screen.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * <pre>
     * &ltp&gt 앱스토어 클라이언트 업데이트가 필요한 경우 앱스토어 업데이트를 유도하는 팝업을 띄웁니다.
     * 앱스토어 구버전에서는 IAP를 사용할 수 없으므로 {@link AppstorePackageChecker#needAppstoreUpdate(Context context)} 로
     * 업데이트 여부를 체크한 뒤 호출합니다.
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
    public static void showAppstoreUpdate(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("유료 상품을 구매하기 위해\n앱스토어 앱 업데이트가\n필요합니다");
        builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The custom scheme opens the installed store client directly, unlike the
                    // install dialog, which opens a web download page.
                    Uri uri = Uri.parse(APPSTORE_SCHEME);
                    intent.setData(uri);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
                catch (Exception e) {
                    Log.e(TAG, "앱스토어앱 업데이트중 알 수 없는 오류가 발생하였습니다.", e);
                    ((Activity) context).finish();
                }
            }
        });
        // This dialog has no negative button; cancelling is the only way out besides updating.
        AlertDialog alertDialog = builder.create();
        // Outside taps are ignored but back still cancels, and onCancel then finishes the screen
        // just as the button does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "업데이트를 취소하였습니다.");
                ((Activity) context).finish();
                return;
            }
        });
        alertDialog.show();
    }

    /** Older name of {@link #showAppstoreNotFound(Context)}. */
    public static void appstoreNotFound(final Context context) {
        showAppstoreNotFound(context);
    }

    /** Older name of {@link #showAppstoreUpdate(Context)}. */
    public static void needAppstoreUpdate(final Context context) {
        showAppstoreUpdate(context);
    }

}
