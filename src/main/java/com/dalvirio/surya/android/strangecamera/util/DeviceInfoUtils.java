package com.dalvirio.surya.android.strangecamera.util;

import android.os.Build;

public class DeviceInfoUtils {

    /** The device and system, e.g. "Google Pixel 8 / Android 15 (API 35)". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
