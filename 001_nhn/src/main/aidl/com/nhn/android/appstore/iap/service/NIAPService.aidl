package com.nhn.android.appstore.iap.service;

import android.os.Bundle;
import com.nhn.android.appstore.iap.service.NIAPServiceCallback;

/** The store app's in-app purchase service, bound by NIAPActivity. */
interface NIAPService {
    Bundle sendRequest(in Bundle params);
    Bundle sendRequestWithCallback(in Bundle params, NIAPServiceCallback callback);
}
