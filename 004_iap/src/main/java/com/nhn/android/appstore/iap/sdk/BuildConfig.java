package com.nhn.android.appstore.iap.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
