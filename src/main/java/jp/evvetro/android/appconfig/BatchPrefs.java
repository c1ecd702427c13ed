/*
 * Keeps batch timing values as longs in the private "pp_batch_pref" file opened by getBatchPrefs.
 * Job run times go under one of two keys chosen by the network flag, per-batch dates go under the
 * batchType string used as the key, and getBatchDates reads three of those keys back. Missing
 * values read as 0.
 */
package jp.evvetro.android.appconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.util.Logger;

public final class BatchPrefs {
    public static final BatchPrefs INSTANCE = new BatchPrefs();

    private BatchPrefs() { }

    public static long getBatchJobDoTime(Context context, boolean network) {
        Intrinsics.checkNotNullParameter(context, "context");
        // network true reads "pp_network_batch_job_do_time", false reads
        // "pp_not_network_batch_job_do_time"; setBatchJobDoTime picks the key the same way, so a
        // time is read back only with the same flag.
        return getBatchPrefs(context).getLong(network ? "pp_network_batch_job_do_time" : "pp_not_network_batch_job_do_time", 0L);
    }

    /**
     * commit() writes synchronously, so the reset is persisted before return, while the other
     * setters use apply(). It is synchronized on the class and shares that lock with
     * updateBatchDate.
     */
    @SuppressLint({"ApplySharedPref"})
    public static synchronized void clearBatchFeedback(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        getBatchPrefs(context).edit().putLong("batch.feedback", 0L).commit();
    }

    public static void setS3ListRequestTime(Context context, long time) {
        Intrinsics.checkNotNullParameter(context, "context");
        Logger.instance.logDebug(Intrinsics.stringPlus("[setS3ListRequestTime] バッチ実行日時:", Long.valueOf(time)));
        getBatchPrefs(context).edit().putLong("pp_s3_list_request_time", time).apply();
    }

    public static void setBatchJobDoTime(Context context, long time, boolean network) {
        Intrinsics.checkNotNullParameter(context, "context");
        Logger logger = Logger.instance;
        logger.logDebug("[setBatchJobDoTime] network:" + network + ", バッチ実行日時:" + time);
        getBatchPrefs(context).edit()
                .putLong(network ? "pp_network_batch_job_do_time" : "pp_not_network_batch_job_do_time", time)
                .apply();
    }

    /**
     * batchType is stored as the key itself; getBatchDates only returns "batch.feedback",
     * "batch.date" and "batch.three.hour", so any other batchType is saved but not reported there.
     * Example: batchType "batch.date" with 42, then getBatchDates gives batch.date=42.
     */
    public static synchronized void updateBatchDate(Context context, String batchType, long date) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(batchType, "batchType");
        Logger.instance.logDebug("[updateBatchDate] batchType:" + batchType + ", date : " + date);
        getBatchPrefs(context).edit().putLong(batchType, date).apply();
    }

    /**
     * Builds a new map per call; a key never written appears with 0 rather than being absent.
     */
    public static HashMap<String, Long> getBatchDates(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        HashMap<String, Long> hashMap = new HashMap<>();
        hashMap.put("batch.feedback", Long.valueOf(getBatchPrefs(context).getLong("batch.feedback", 0L)));
        hashMap.put("batch.date", Long.valueOf(getBatchPrefs(context).getLong("batch.date", 0L)));
        hashMap.put("batch.three.hour", Long.valueOf(getBatchPrefs(context).getLong("batch.three.hour", 0L)));
        return hashMap;
    }

    public static long getS3ListRequestTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getBatchPrefs(context).getLong("pp_s3_list_request_time", 0L);
    }

    public static void clearS3ListRequestTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Logger.instance.logDebug("[setS3ListRequestTime] 前回S3リクエスト時間をクリア.");
        // Removing the key makes getS3ListRequestTime return its default 0.
        getBatchPrefs(context).edit().remove("pp_s3_list_request_time").apply();
    }

    private static SharedPreferences getBatchPrefs(Context context) {
        // Android hands back the same SharedPreferences object for the same file name within a
        // process, so opening it on every call does not split the data.
        SharedPreferences sharedPreferences = context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere…ME, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }
}
