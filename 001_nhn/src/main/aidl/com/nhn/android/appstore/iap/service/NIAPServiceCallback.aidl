package com.nhn.android.appstore.iap.service;

import android.os.Bundle;

/** Answers of the store app that come after the request returned (payments, licences). */
interface NIAPServiceCallback {
    void onReceiveResult(in Bundle result);
}
