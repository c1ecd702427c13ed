package com.dalvirio.surya.android.strangecamera.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalvirio.surya.android.common.VersionUtils;

/**
 * The app's small utility that ActivitySplash calls.
 */
public class AppUtils {

    /** The app's version name. */
    public static String getVersionName(Context context) {
        return VersionUtils.getVersion(context);
    }

    /** Display width in pixels. */
    public static int getDisplayWidth(Context context) {
        return displayMetrics(context).widthPixels;
    }

    /** Display height in pixels. */
    public static int getDisplayHeight(Context context) {
        return displayMetrics(context).heightPixels;
    }

    /** Whether the terms of service must be agreed to before the app is used. */
    public static boolean isTermsAgreementRequired() {
        return true;
    }

    private static DisplayMetrics displayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
