/*
 * Reports an emulator only when Build.MODEL contains "sdk" and is not exactly "SHW-M110S", since
 * getDeviceType checks that model first and returns another code for it.
 */
package com.nhn.android.maps.opt;

import android.os.Build;

public class EmulatorDetector {

    public static boolean isEmulator() {
        if (getDeviceType() == 102) {
            return true;
        } else {
            return false;
        }
    }

    private static int getDeviceType() {
        if (Build.MODEL.equals("SHW-M110S")) {
        	return 101;
        } else if (Build.MODEL.contains("sdk")) {
        	return 102;
        }

        return 100;
    }

}
