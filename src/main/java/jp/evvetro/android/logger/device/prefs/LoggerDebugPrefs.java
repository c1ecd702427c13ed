/*
 * Keeps debug records in the "logger_debug" preferences: job start times stored as longs under
 * keys the caller gives, plus two growing text histories of sends and area fixes. For each
 * history, the stored string is read, one entry is added after a "|" separator, and the whole
 * string is written back. Failures are caught: most are logged, but send-history failures are
 * dropped silently.
 */
package jp.evvetro.android.logger.device.prefs;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.logger.database.LocationStore;
import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

/**
 * ロガー関連で使用するデバッグ用の SharedPreferences です。
 */
public final class LoggerDebugPrefs extends PrefsBase {

    public static final Companion Companion = new Companion(null);

    /**
     * コンストラクタです。
     * SharedPreferences に指定された名称で作成します。
     */
    public LoggerDebugPrefs(Context context) {
        // super opens the preferences before this null check runs, so PrefsBase's own check on
        // context comes first.
        super(context, "logger_debug");
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    private final String getSendLogHistory() {
        return getString("send_log_history");
    }

    private final String getAreaLogHistory() {
        return getString("area_log_history");
    }

    /**
     * Returns 0 when the key was never written, when the preferences could not be opened, or when
     * the read fails, for example because the key holds a value that is not a long.
     */
    public final long getJobStartDate(String jobKey) {
        Intrinsics.checkParameterIsNotNull(jobKey, "JobKey");
        long jobDate = 0;
        try {
            jobDate = getLong(jobKey, 0);
        } catch (Exception e) {
            Logger.instance.log(LogHelper.newBuilder("##### [getJobStartDate]error : ").append(e.getLocalizedMessage()).toString());
        }
        return jobDate;
    }

    /**
     * Appends an entry of the form time_status_success. With "t1_200_true" stored and arguments
     * "t2", 500, false, the saved value becomes "t1_200_true|t2_500_false".
     */
    public final void setSendLogHistory(String sendTime, int sendStatus, boolean isSuccess) {
        Intrinsics.checkParameterIsNotNull(sendTime, "sendTime");
        try {
            String oldStr = getSendLogHistory();
            Logger.instance.log("##### [setSendLogHistory] oldStr:" + oldStr);
            StringBuilder sb = new StringBuilder();
            // An empty or absent history gets no leading separator, so the first entry stands
            // alone.
            if (!TextUtils.isEmpty(oldStr)) {
                sb.append(oldStr);
                sb.append("|");
            }
            sb.append(sendTime);
            sb.append("_");
            sb.append(sendStatus);
            sb.append("_");
            sb.append(isSuccess);
            Logger.instance.log("##### [setSendLogHistory] stringBuilder:" + sb);
            String history = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(history, "stringBuilder.toString()");
            putString2("send_log_history", history);
        } catch (Exception unused) {
        }
    }

    /**
     * Overwrites any earlier start time stored under the same key; getJobStartDate reads it back.
     */
    public final void setJobStartDate(String jobKey, long jobDate) {
        Intrinsics.checkParameterIsNotNull(jobKey, "JobKey");
        try {
            Logger.instance.log("##### [setJobStartDate] [" + jobKey + "] jobDate : " + jobDate);
            putLong2(jobKey, jobDate);
        } catch (Exception e) {
            Logger.instance.log(LogHelper.newBuilder("##### [setJobStartDate]error : ").append(e.getLocalizedMessage()).toString());
        }
    }

    /**
     * With a record, appends latitude_longitude_provider_created_now, where now is the current
     * epoch milliseconds and result is not stored. With null, it appends null_now_result instead.
     */
    public final void setAreaLogHistory(LocationStore.LocationRecord locationRecord, boolean result) {
        String str;
        try {
            StringBuilder sb = new StringBuilder();
            String areaLogHistory = getAreaLogHistory();
            if (!TextUtils.isEmpty(areaLogHistory)) {
                sb.append(areaLogHistory);
                sb.append("|");
            }
            if (locationRecord != null) {
                sb.append(locationRecord.getLatitude());
                sb.append("_");
                sb.append(locationRecord.getLongitude());
                sb.append("_");
                sb.append(locationRecord.getProvider());
                sb.append("_");
                sb.append(locationRecord.getCreated());
                sb.append("_");
                sb.append(new Date().getTime());
                str = sb.toString();
                Intrinsics.checkExpressionValueIsNotNull(str, "sb.toString()");
            } else {
                sb.append("null");
                sb.append("_");
                Date date = new Date();
                sb.append(date.getTime());
                sb.append("_");
                sb.append(result);
                str = sb.toString();
                Intrinsics.checkExpressionValueIsNotNull(str, "sb.toString()");
            }
            putString2("area_log_history", str);
        } catch (Exception e) {
            Logger.instance.logError(LogHelper.newBuilder("[PPLoggerDebugPrefsPreferences][setAreaLogHistory]: ").append(e.getMessage()).toString(), e);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
