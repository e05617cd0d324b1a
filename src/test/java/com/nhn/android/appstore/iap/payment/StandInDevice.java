/*
 * Holds what the device does for the purchase tests and the example. installStore registers the
 * store package with the package manager, resets StandInStoreService and routes the store's bind
 * intent to a freshly set-up instance. It must run before an activity that binds to the store is
 * built. waitFor pumps the main looper until a condition holds. runPaymentScreen takes the
 * activity's last intent-sender request, runs the payment screen from the intent saved in it and
 * returns that screen's result through onActivityResult.
 */
package com.nhn.android.appstore.iap.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.nhn.android.appstore.standin.StandInPaymentActivity;
import com.nhn.android.appstore.standin.StandInStoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** The device's part for purchase tests and the example: the store installed and bound, its payment screen run. */
public final class StandInDevice {

	private StandInDevice() {
	}

	/** Installs the store package at this version code and serves its bind intent by the stand-in. */
	public static void installStore(int versionCode) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo store = new PackageInfo();
		store.packageName = StandInStoreService.STORE_PACKAGE;
		store.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(store);
		// The reset runs on every install, so each test starts from the service's reset state
		// whatever setPaid or setLoggedIn were given earlier.
		StandInStoreService.reset();
		StandInStoreService service = Robolectric.setupService(StandInStoreService.class);
		Intent bind = new Intent(StandInStoreService.SERVICE_ACTION).setPackage(StandInStoreService.STORE_PACKAGE);
		// A bindService call with this action and package now gets this service's binder, without
		// a real service connection.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(StandInStoreService.STORE_PACKAGE, StandInStoreService.class.getName()), service.onBind(bind));
	}

	/** Runs the main looper until the condition holds (the SDK answers from worker threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 5 s of wall-clock time, and passing it throws an AssertionError that
		// fails the test.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the SDK");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One more idle after the condition holds runs anything posted together with the answer
		// that made it true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the payment screen that the activity asked for and hands its result back. */
	public static void runPaymentScreen(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		// The intent saved in the pending intent behind the sender is the payment screen the
		// activity asked to start.
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		StandInPaymentActivity payment = Robolectric.buildActivity(StandInPaymentActivity.class, screen).setup().get();
		ShadowActivity paymentShadow = shadowOf(payment);
		// The request code comes from the activity's own request, and the result code and data are
		// what the payment screen set during setup().
		shadow.callOnActivityResult(request.requestCode, paymentShadow.getResultCode(), paymentShadow.getResultIntent());
	}
}
