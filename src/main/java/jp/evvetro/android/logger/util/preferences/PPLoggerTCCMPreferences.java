/*
 * Stores the UUID, an error-log stop flag and a log reset flag in the "tccm.cfg" preference file.
 * Each getter and setter maps one fixed key onto the base class helpers.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerTCCMPreferences extends PPLoggerSharedPreferences {

    public static final String PREF_NAME = "tccm.cfg";

    /**
     * PP_UUIDの保持用
     */
    public static final String KEY_UUID = "uuid";

    /**
     * エラーログの送信をストップするためのフラグ
     * **/
    public static final String KEY_ERROR_LOG = "error_log";

    public static final String KEY_LOG_RESET = "vl_log_reset";

    public PPLoggerTCCMPreferences(Context context) {
        super(context, PREF_NAME);
    }

    public void commitPutPPUUID(String uuid) {
        commitPutString(KEY_UUID, uuid);
    }

    public String getPPUUID() {
        return getString(KEY_UUID);
    }

    /**
     * Defaults to false, so error logs are not stopped until a true value is committed.
     */
    public boolean getStopFlagOfErrorLog() {
        return getBoolean(KEY_ERROR_LOG, false);
    }

    public void commitPutStopErrorLog(boolean ig) {
        commitPutBoolean(KEY_ERROR_LOG, ig);
    }

    /**
     * Unlike the error-log flag, this defaults to true when the key has never been written.
     */
    public boolean getResetVLLog() {
        return getBoolean(KEY_LOG_RESET, true);
    }

    public void commitPutResetVLLog(boolean reset) {
        commitPutBoolean(KEY_LOG_RESET, reset);
    }

}
