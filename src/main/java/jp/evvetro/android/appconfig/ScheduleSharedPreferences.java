/*
 * Keeps a queue of scheduled send-log jobs as one JSON array string in the "pp_schedule"
 * preferences file under "pp_send_log_job_id_list". Each element is an object with jobID, logType
 * and sendTime. Every public method reads that string through loadSendLogJobJson and parses it.
 * saveSendLogJobId then rewrites the whole array with the new job appended, removeSendLogJobId
 * rewrites it filtered, and the two readers map it into lists. Parse and storage errors are caught
 * and logged inside each method, so callers never see an exception and get an unchanged store or a
 * partial or empty list instead.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.log.UploadState;
import jp.evvetro.android.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SendLogのJob情報を保存するSharedPreferencesManagerクラス
 *
 */
public final class ScheduleSharedPreferences {
    /**
     * The read-modify-write methods below are synchronized on the class, so concurrent
     * save and remove calls in one process cannot interleave and drop each other's entries.
     */
    public static final ScheduleSharedPreferences instance = new ScheduleSharedPreferences();

    private ScheduleSharedPreferences() {}

    /***
     * sendLogのジョブIdリストをリセットする
     * @param context Context
     */
    public static synchronized void clearSendLogJobIds(@NotNull Context context) {
        // Removes the whole key, so the readers return empty lists and the next saveSendLogJobId
        // starts a fresh array.
        SharedPrefsHelper.instance.remove(context, "pp_schedule", "pp_send_log_job_id_list");
    }

    /***
     * sendLogジョブIdの削除
     * @param context Context
     * @param jobId ジョブId
     */
    public static synchronized void removeSendLogJobId(@NotNull Context context, int jobId) {
        Logger.instance.logDebug("[PPScheduleSharedPreferences][removeSendLogJobId] start : " + jobId);

        try {
            // JobIdリストの読み出し
            String listJson = loadSendLogJobJson(context);
            Logger.instance.logDebug("[PPScheduleSharedPreferences][removeSendLogJobId] 削除前の保存リスト : " + listJson);

            // With no stored list there is nothing to filter and nothing is written, so the key
            // stays absent rather than becoming an empty array.
            if (!TextUtils.isEmpty(listJson)) {
                JSONArray jobList = new JSONArray(listJson);
                // 削除用のジョブキューデータを作成
                JSONArray overwriteList = new JSONArray();
                Logger.instance.logDebug("[PPScheduleSharedPreferences][removeSendLogJobId] 削除前の保存リストサイズ : " + jobList.length());
                // ジョブの長さ分繰り返し
                for (int i = 0; i < jobList.length(); i++) {
                    JSONObject job = jobList.getJSONObject(i);
                    // Jobが一致しない要素はキューとして残す
                    int savedJobId = job.optInt("jobID");
                    // Every matching entry is dropped, not just the first: stored ids 5, 7, 5 with
                    // jobId 5 leave only 7.
                    if (jobId != savedJobId) {
                        overwriteList.put(job);
                    }
                }
                Logger.instance.logDebug("[PPScheduleSharedPreferences][removeSendLogJobId] 削除後の保存リストサイズ : " + overwriteList.length());
                // The argument 3 is only the indent width for the readable debug dump; the stored
                // string is written compact.
                Logger.instance.logDebug("[PPScheduleSharedPreferences][removeSendLogJobId] 削除後の保存リスト : " + overwriteList.toString(3));
                // ジョブを上書きして保存
                SharedPrefsHelper.instance.setString(context, "pp_schedule", "pp_send_log_job_id_list", overwriteList.toString());

            }
        } catch (Exception e) {
            // A parse failure skips the write, leaving the stored string exactly as it was.
            Logger.instance.logError("[PPScheduleSharedPreferences][removeSendLogJobId] : " + e.getMessage(), e);
        }
    }

    /***
     * sendLogジョブIdの保存
     * @param context Context
     * @param jobId ジョブId
     * @param sendTime ログ送信予定時間
     * @param logType ログ種別
     */
    public static synchronized void saveSendLogJobId(@NotNull Context context, int jobId, long sendTime, String logType) {
        Logger.instance.logDebug("[PPScheduleSharedPreferences][saveSendLogJobId] start : " + jobId);
        JSONObject job = new JSONObject();

        try {
            // JobId保存用リストの読み出し
            String listJson = loadSendLogJobJson(context);
            JSONArray jobList;
            if (!TextUtils.isEmpty(listJson)) {
                jobList = new JSONArray(listJson);
            } else {
                jobList = new JSONArray();
            }

            // 新規Jobの追加
            job.put("jobID", jobId);
            // In org.json a null logType removes the key instead of storing it, so such a job has
            // no logType and getSendLogAllJobItem stops at it.
            job.put("logType", logType);
            job.put("sendTime", sendTime);
            // Appended without looking for an existing entry, so saving the same jobId twice
            // stores two entries, and removeSendLogJobId later removes both.
            jobList.put(job);
            Logger.instance.logDebug("[PPScheduleSharedPreferences][saveSendLogJobId] jobList : " + jobList.toString(3));

            // 保存
            SharedPrefsHelper.instance.setString(context, "pp_schedule", "pp_send_log_job_id_list", jobList.toString());
        } catch (Exception e) {
            // If the stored string is not a valid array, the constructor throws before the job is
            // added, so the new job is lost and the old string stays.
            Logger.instance.logError("[PPScheduleSharedPreferences][saveSendLogJobId] : " + e.getMessage(), e);
        }

        Logger.instance.logDebug("[PPScheduleSharedPreferences][saveSendLogJobId] end : " + jobId);
    }

    /***
     * sendLogのJobIdリストを取得する
     * @param context Context
     * @return JobIdリスト
     */
    public static synchronized List<Integer> getSendLogJobIdList(@NotNull Context context) {
        Logger.instance.logDebug("[PPScheduleSharedPreferences][getSendLogJobIdList] start");
        // Created before the try so that the ids collected before any failure are still returned.
        List<Integer> jobIdList = new ArrayList<>();

        try {
            // JobId保存用リストの読み出し
            String listJson = loadSendLogJobJson(context);
            Logger.instance.logDebug("[PPScheduleSharedPreferences][getSendLogJobIdList] JobIdリスト : " + listJson);
            JSONArray jobList;
            if (!TextUtils.isEmpty(listJson)) {
                jobList = new JSONArray(listJson);
            } else {
                jobList = new JSONArray();
            }

            // JobIdを一括取得
            for (int i = 0; i < jobList.length(); i++) {
                // If an element is not an object this throws and the loop ends: for [{jobID:3}, 9,
                // {jobID:4}] the result is [3].
                JSONObject job = jobList.getJSONObject(i);
                int jobId = job.optInt("jobID");
                jobIdList.add(jobId);
            }

        } catch (Exception e) {
            Logger.instance.logError("[PPScheduleSharedPreferences][getSendLogJobIdList] : " + e.getMessage(), e);
        }

        Logger.instance.logDebug("[PPScheduleSharedPreferences][getSendLogJobIdList] end");
        return jobIdList;
    }

    /***
     * Jobを取得する
     * @param context Context
     * @return 保存されている全Job
     */
    public static synchronized List<UploadState> getSendLogAllJobItem(@NotNull Context context) {
        Logger.instance.logDebug("[PPScheduleSharedPreferences][getSendLogAllJobItem] start");
        List<UploadState> allJobItems = new ArrayList<>();

        try {
            // JobId保存用リストの読み出し
            String listJson = loadSendLogJobJson(context);
            Logger.instance.logDebug("[PPScheduleSharedPreferences][getSendLogAllJobItem] JobIdリスト : " + listJson);
            JSONArray jobList;
            if (!TextUtils.isEmpty(listJson)) {
                jobList = new JSONArray(listJson);
            } else {
                jobList = new JSONArray();
            }

            // Jobを一括取得
            for (int i = 0; i < jobList.length(); i++) {
                JSONObject job = jobList.getJSONObject(i);
                // Fields map as jobID to status, logType to message and sendTime to timestamp.
                UploadState jobItem = new UploadState();
                // The strict getters throw on a missing or mistyped field, so one bad entry ends
                // the loop and only the items before it are returned.
                jobItem.setStatus(job.getInt("jobID"));
                jobItem.setMessage(job.getString("logType"));
                jobItem.setTimestamp(job.getLong("sendTime"));
                allJobItems.add(jobItem);
            }

        } catch (Exception e) {
            Logger.instance.logError("[PPScheduleSharedPreferences][getSendLogAllJobItem] : " + e.getMessage(), e);
        }

        Logger.instance.logDebug("[PPScheduleSharedPreferences][getSendLogAllJobItem] end");
        return allJobItems;
    }

    /***
     * sendLogジョブキューの読み出し
     * @param context Context
     */
    private static String loadSendLogJobJson(@NotNull Context context) {
        // The file and key named here must match the literals used by the writers and by
        // clearSendLogJobIds.
        return SharedPrefsHelper.instance.getString(context, "pp_schedule", "pp_send_log_job_id_list");
    }
}
