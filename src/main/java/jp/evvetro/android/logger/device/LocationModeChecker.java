/*
 * Reads the system location mode setting and sorts it into on or off; the class is used through
 * INSTANCE, since the constructor is private. Both checks read the same setting but accept
 * different sets of mode values and handle failures differently.
 */
package jp.evvetro.android.logger.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

/**
 * {@link Settings.Secure#LOCATION_MODE} の確認を行うのに用います。
 */
public final class LocationModeChecker {
    private LocationModeChecker() {
    }

    /**
     * LOCATION_MODE が SENSORS_ONLY または HIGH_ACCURACY のとき
     *
     * @param context Context
     * @return 端末の設定状態を返却
     */
    @SuppressLint("ObsoleteSdkInt")
    public final boolean isLocationActive(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        boolean result = false;
        try {
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
            int mode = Settings.Secure.getInt(applicationContext.getContentResolver(), "location_mode");
            // Only modes 1 (sensors only) and 3 (high accuracy) give true; 0, 2 and any other
            // number give false. For example, mode 2 (battery saving) returns false here.
            return mode != 0 && (mode == 1 || mode != 2 && mode == 3) ? true : result;
        } catch (Settings.SettingNotFoundException e) {
            // 設定が無い場合は false を返す
        } catch (Exception e) {
            // Any other failure is logged and also gives false, so nothing past the null check
            // above is thrown to the caller.
            Logger.instance.log(LogHelper.newBuilder("Exception: ").append(e.getMessage()).toString());
        }
        return false;
    }

    /**
     * LOCATION_MODE_OFF 以外のとき
     *
     * @param context Context
     * @return 端末の設定状態を返却
     */
    @SuppressLint("ObsoleteSdkInt")
    public final boolean isLocationEnabled(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        boolean result = false;
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
            // Modes 1, 2 and 3 give true, and 0 or an unknown value stays false. Unlike
            // isLocationActive, exceptions other than a missing setting reach the caller.
            if (mode != 0 && (mode == 1 || mode == 2 || mode == 3)) {
                result = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            // 設定が無い場合は false を返す
        }
        return result;
    }

    public static final LocationModeChecker INSTANCE = new LocationModeChecker();
}
