package com.dalvirio.surya.android.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

    /** The app's version name, "" when the package can't be read. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
