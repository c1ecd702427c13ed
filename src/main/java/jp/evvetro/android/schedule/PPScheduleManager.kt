/*
 * Registers and cancels this SDK's background work through two platform schedulers: persisted
 * JobScheduler jobs run by a job service named by class string, and wall-clock AlarmManager
 * broadcasts sent to PPScheduleReceiver. A single instance, built from the first context passed,
 * keeps that context for every call. scheduleBatchJob registers two 15-minute periodic batch jobs
 * plus a one-minute alarm and a one-hour check alarm. checkBatchJob later compares the run times
 * stored in BatchPrefs against an eight-hour limit and re-registers everything when either is
 * stale. One-shot log-send jobs are keyed by log type, and their ids are kept in
 * ScheduleSharedPreferences so cancelAllSendAdjustLogJob can find them; every public method that
 * schedules or cancels a job is synchronized on the instance.
 */
package jp.evvetro.android.schedule

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle

import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.appconfig.ScheduleSharedPreferences

import java.util.Date

/**
 * スケジュールマネージャ（JobSchedulerとAlarmManagerを管理する）.
 */
internal class PPScheduleManager
/**
 * スケジュールマネージャ.
 *
 * @param context コンテキスト
 */
private constructor(/** コンテキスト.  */
        private val context: Context) {

    companion object {

        /** スケジュールマネージャ.  */
        @SuppressLint("StaticFieldLeak")
        private var instance: PPScheduleManager? = null

        /**
         * インスタンス取得.
         *
         * @param context コンテキスト
         * @return スケジュールマネージャ
         */
        /** The service controller's name for the companion. */
        @JvmField
        val Companions: Companion = this

        /** The task scheduler's name for getInstance. */
        fun instanceFor(context: Context): PPScheduleManager = getInstance(context)

        /**
         * Synchronized on the companion, so concurrent first calls create one instance; the
         * context of that first call is stored and any later context argument is ignored.
         */
        @Synchronized
        fun getInstance(context: Context): PPScheduleManager {
            if (null == instance) {
                instance = PPScheduleManager(context)
            }
            return instance as PPScheduleManager
        }
    }

    /**
     * 定期実行のJobScheduleを登録する.
     *
     * @param jobId        jobId
     * @param periodMillis 期間
     * @param isWithNet    ネットワーク接続の有無
     * @param params       JobScheduler に渡す引数バンドル
     * @return 登録結果
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun schedulePeriodicJob(jobId: Int,
                                    periodMillis: Long,
                                    isWithNet: Boolean,
                                    params: PersistableBundle?): Int {
        // Returns JobScheduler's result code: 1 (RESULT_SUCCESS) when the job is accepted, and 0
        // for RESULT_FAILURE, for a missing scheduler service and for any exception, so callers
        // test for 1 only.
        var result: Int
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: run {
                result = 0
                Logger.logDebug("[PPScheduleManager][schedulePeriodicJob] scheduler is null")
                return result
            }

            // IDとComponentNameを指定
            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.schedule.PPJobService"))
            // 端末再起動後もJobSchedulerを維持
            builder.setPersisted(true)

            // APIバージョン別にセット
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 24以上はflex時間(5分)も指定する
                builder.setPeriodic(periodMillis, 300000L)
            } else {
                // Before API 24 only the interval is set; the branch above adds a 300000 ms
                // (5-minute) flex, which lets a 900000 ms job run anywhere in the last 5 minutes
                // of each 15-minute period.
                builder.setPeriodic(periodMillis)
            }

            // NETWORK_TYPE_ANY makes the job wait for any connection, while NETWORK_TYPE_NONE adds
            // no network requirement, so the other job may run with or without connectivity.
            if (isWithNet) {
                // ネットワークありの条件をセット
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                // ネットワークなしの条件をセット
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            }

            // Extras must be a PersistableBundle, the form JobInfo can keep with a persisted job;
            // with null the job carries no extras.
            if (params != null) {
                // パラメータ引数指定
                builder.setExtras(params)
            }

            // JobSchedulerを登録
            result = scheduler.schedule(builder.build())
        } catch (e: Exception) {
            // Persisting a job needs the RECEIVE_BOOT_COMPLETED permission; that and any other
            // scheduler exception end here and are reported as 0.
            Logger.logError("[PPScheduleManager][schedulePeriodicJob] : " + e.message, e)
            result = 0
        }
        return result
    }

    /**
     * Requst codeを返します.
     *
     * @param sendLogType ログタイプ
     * @return request code
     */
    private fun getSendLogRequestCode(sendLogType: String?): Int {
        if (null == sendLogType) {
            return -359
        }
        return if ("IMP" == sendLogType) {
            -354
        } else if ("CLICK" == sendLogType) {
            -349
        } else {
            -349
        }
    }

    /**
     * 前回実行から8時間経過したか判断する.
     *
     * @param lastJobDoTime JOB前回実行時刻
     * @param nowTime       現在時刻
     * @return true:8時間以上経過,false:8時間未満
     */
    private fun isEightHoursPassed(lastJobDoTime: Long, nowTime: Long): Boolean {
        // 28800000 ms is 8 hours and the comparison is strict, so a stored time of 0 always counts
        // as passed; e.g. last 1,000,000 with now 29,800,001 gives true, with now 29,800,000
        // false.
        return lastJobDoTime + 28800000L < nowTime
    }

    /**
     * 一度限りの実行のJobScheduleを登録する.
     *
     * @param jobId      jobId
     * @param delay      遅延時間
     * @param isWithNet  ネットワーク接続の有無
     * @param jobEntries JobSchedulerの引数バンドル
     * @return 登録結果
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleOneTimeJob(jobId: Int,
                                   delay: Long,
                                   isWithNet: Boolean,
                                   jobEntries: PersistableBundle?): Int {
        // Same result convention as schedulePeriodicJob; delay is only a minimum wait, and with no
        // deadline the job runs once it has elapsed and the network condition holds.
        var result: Int
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: run {
                result = 0
                Logger.logDebug("[PPScheduleManager][scheduleOneTimeJob] scheduler is null")
                return result
            }

            // IDとComponentNameを指定
            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.schedule.PPJobService"))
            // 端末再起動後もJobSchedulerを維持
            builder.setPersisted(true)
            // ジョブを実行するまでの最低遅延時間(ミリ秒)
            builder.setMinimumLatency(delay)
            if (isWithNet) {
                // ネットワークありの条件をセット
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                // ネットワークなしの条件をセット
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            }

            if (jobEntries != null) {
                // パラメータ引数指定
                builder.setExtras(jobEntries)
            }

            // JobSchedulerを登録
            result = scheduler.schedule(builder.build())
        } catch (e: Exception) {
            Logger.logError("[PPScheduleManager][scheduleOneTimeJob] : " + e.message, e)
            result = 0
        }
        return result
    }

    /**
     * JobScheduleをキャンセルする.
     *
     * @param jobId jobId 対象のJobScheduleのID
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun cancelScheduleJob(jobId: Int) {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: run {
                Logger.logDebug("[PPScheduleManager][cancelScheduleJob] scheduler is null")
                return
            }
            // Cancelling an id with no pending job does nothing, so this can be called for ids
            // that were never scheduled or have already run.
            scheduler.cancel(jobId)
        } catch (e: Exception) {
            Logger.logError("[PPScheduleManager][cancelScheduleJob] : " + e.message, e)
        }
    }

    /**
     * ログ送信をAlarm Managerに登録する
     *
     * @param sendLogType ログの種別（imp or click）
     * @param alarmTime ログ送信するタイミング時刻
     */
    private fun setSendLogAlarm(sendLogType: String?, alarmTime: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "send_log_alarm"
        intent.setPackage(context.packageName)
        // The log type goes into both the intent type and an extra; PendingIntent matching
        // compares action, type, package and component but not extras, so each type gets its own
        // alarm and a repeat call for the same type overwrites the earlier one.
        intent.type = sendLogType
        intent.putExtra("intent_key_send_log_type", sendLogType)
        val pi = PendingIntent.getBroadcast(context, getSendLogRequestCode(sendLogType), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set may be delivered
        // inexactly on newer platform versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi)
    }

    /**
     * リセット系アラームを登録する.<br></br>
     * 既に登録がある場合は上書きされる.<br></br>
     *
     * @param alarmTime   登録時刻
     */
    private fun resetBatchAlarm(alarmTime: Long) {
        Logger.logDebug("[PPScheduleManager][resetBatchAlarmManagerIntent] time:" + DateUtil.formatDate(Date(alarmTime), "yyyy/MM/dd HH:mm:ss"))

        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "jp.pp.android.schedulemanager.update.time"
            intent.setPackage(context.packageName)

            // Request code -334 plus this action identify one PendingIntent, so a new call
            // replaces the pending alarm instead of adding a second.
            val pi = PendingIntent.getBroadcast(context, -334, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi)
        } catch (e: Exception) {
            // Failures are only logged; the caller gets no signal.
            Logger.logError("[PPScheduleManager][resetBatchAlarmManagerIntent] : " + e.message, e)
        }

    }

    /**
     * すべてのバッチJobScheduleをキャンセル.
     */
    @Synchronized
    private fun cancelBatchJob() {
        Logger.logDebug("[PPScheduleManager][cancelBatchJob]")
        Logger.logDebug("[PPScheduleManager][cancelBatchJob] バッチJobScheduleをキャンセル.")
        this.cancelScheduleJob(PPJobService.PP_JOB_ID_NOT_NETWORK_BATCH)
        this.cancelScheduleJob(PPJobService.PP_JOB_ID_NETWORK_BATCH)

        Logger.logDebug("[PPScheduleManager][cancelBatchJob] バッチJobSchedule実行時間をクリア.")
        // Zeroing both stored run times marks the batch as unscheduled: scheduleBatchJob treats 0
        // as needing registration, so after this it always re-registers.
        BatchPrefs.setBatchJobDoTime(context, 0L, false)
        BatchPrefs.setBatchJobDoTime(context, 0L, true)
    }

    /**
     * バッチJob実行漏れチェック用Alarmを登録する.<br></br>
     * 既に登録がある場合は上書きされる.<br></br>
     * 登録時刻:今から1時間後
     */
    private fun registerBatchJobCheckAlarm() {
        Logger.logDebug("[PPScheduleManager][registerBatchJobCheckAlarmManager] バッチJob実行確認アラームを登録 ")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "jp.pp.android.schedulemanager.batch.job.check"
        intent.setPackage(context.packageName)

        val pi = PendingIntent.getBroadcast(context, -324, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // 3600000 ms is one hour from now; request code -324 with this action means only the
        // latest registration stays pending.
        alarmManager.set(AlarmManager.RTC_WAKEUP, Date().time + 3600000L, pi)
    }

    /**
     * すべてバッチJobをキャンセルする.<br></br>
     **/
    @Synchronized
    fun cancelAllBatchJob() {
        Logger.logDebug("[PPScheduleManager][cancelAllBatchJob]")
        // Batch jobs are cancelled only while the SDK start permission is off; the log-send jobs
        // below are cancelled in both cases.
        if (!PermissionPrefs.isStartPermissionsPpsdk(context)) {
            // SDK停止の場合のみバッチJobをキャンセル
            Logger.logDebug("[PPScheduleManager][cancelAllBatchJob] SDK停止はバッチJobScheduleをキャンセル.")
            cancelBatchJob()
        } else {
            // リモート全停止はバッチキャンセルしない
            Logger.logDebug("[PPScheduleManager][cancelAllBatchJob] リモート全停止はバッチJobScheduleをキャンセルしない.")
        }

        // ログ送信JobScheduleをキャンセル
        Logger.logDebug("[PPScheduleManager][cancelAllBatchJob] ログ送信JobScheduleをキャンセル.")
        cancelAllSendAdjustLogJob()
    }

    /**
     * 即時ログの送信のJobScheduleをキャンセルする.
     *
     * @param sendLogJobId 即時ログJobschedule
     */
    @Synchronized
    fun cancelSendAdjustLogJob(sendLogJobId: Int) {
        Logger.logDebug("[PPScheduleManager][cancelSendAdjustLogJob] jobId : $sendLogJobId")
        this.cancelScheduleJob(sendLogJobId)
        // The id is removed from the stored list together with the job, so the list tracks only
        // sends still expected to run.
        ScheduleSharedPreferences.removeSendLogJobId(context, sendLogJobId)
    }

    /**
     * バッチスケジュール処理.<br></br>
     * @param nowTime 現在時刻
     */
    @Synchronized
    fun scheduleBatchJob(nowTime: Long) {
        Logger.logDebug("[PPScheduleManager][scheduleBatchJob] バッチスケジュール処理 : $nowTime")

        // JobScheduler登録
        Logger.logDebug("[PPScheduleManager][scheduleBatchJob] 5系以上のためJobSchedulerでバッチ登録.")

        // スケジュール登録済みならリセットしない
        var lastDoTime = BatchPrefs.getBatchJobDoTime(context, false)
        // The decision and the stored times use this fresh clock reading; the nowTime argument is
        // shadowed and appears only in the first log line.
        val nowTime = Date().time
        Logger.logDebug("[PPScheduleManager][scheduleBatchJob] 登録チェック lastJobDoTime:" + lastDoTime + ", nowTime:" + nowTime)
        // Registers when the stored no-network time is 0 (never set or cleared), over 8 hours old,
        // or later than the clock; e.g. stored 1,000,000 with now 30,000,000 exceeds 29,800,000
        // and registers, while stored 10,000,000 skips.
        if (0L == lastDoTime || lastDoTime + 28800000L < nowTime || lastDoTime > nowTime) {
            Logger.logDebug("[PPScheduleManager][scheduleBatchJob] バッチJobSchedule新規登録 or 前回Job実行から8時間以上経過 or 前回Job実行が未来時間.")

            // 期間定期実行のJobScheduleを登録
            val paramsNet = PersistableBundle()
            paramsNet.putInt(PPJobService.BUNDLE_JOB_TASK_NETWORK_FLAG, PPJobService.JOB_NETWORK_FLAG_TRUE)
            // 900000 ms is 15 minutes, the smallest period JobScheduler accepts on recent
            // versions; each job's extras carry its own network flag.
            val resultNet = this.schedulePeriodicJob(PPJobService.PP_JOB_ID_NETWORK_BATCH, 900000L, true, paramsNet)
            // 期間定期実行のJobScheduleを登録
            val paramsNoNet = PersistableBundle()
            paramsNoNet.putInt(PPJobService.BUNDLE_JOB_TASK_NETWORK_FLAG, PPJobService.JOB_NETWORK_FLAG_FALSE)
            val resultNoNet = this.schedulePeriodicJob(PPJobService.PP_JOB_ID_NOT_NETWORK_BATCH, 900000L, false, paramsNoNet)
            // Follow-up alarms and stored times are set only when both jobs were accepted; on
            // failure the stored times stay as they were, so a later call meets the same condition
            // and tries again.
            if (1 == resultNoNet && 1 == resultNet) {
                Logger.logDebug("[PPScheduleManager][scheduleBatchJob] 各バッチJobSchedule登録成功")
                // JobScheduler登録後、ログ送信のために1分後にバッチ実行させる
                Logger.logDebug("[PPScheduleManager][scheduleBatchJob] JobScheduler登録の1分後、ログ送信のためにバッチ実行をセット")
                // 60000 ms later the batch update-time alarm fires, one minute after registration.
                this.resetBatchAlarm(Date().time + 60000L)
                // バッチ実行漏れチェックアラーム登録（1時間後）
                this.registerBatchJobCheckAlarm()

                // 実行日時初期化
                BatchPrefs.setBatchJobDoTime(context, nowTime, true)
                // Both stored times start at this clock reading, so checkBatchJob's eight-hour
                // test counts from this registration.
                BatchPrefs.setBatchJobDoTime(context, nowTime, false)
            } else {
                Logger.logDebug("[PPScheduleManager][scheduleBatchJob] バッチJobSchedule登録失敗")
            }
        } else {
            Logger.logDebug("[PPScheduleManager][scheduleBatchJob] バッチJobSchedule登録済のため、リセット不要.")
        }
    }

    /**
     * 即時ログ
     *
     * @param sendLogType 送信ログタイプ
     * @param alarmTime ログ送信のフラグ時間
     */
    @Synchronized
    fun scheduleSendAdjustLogJob(sendLogType: String?, alarmTime: Long) {
        Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信スケジュール処理")
        Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] sendLogType : $sendLogType, time : $alarmTime")
        // sendLogJobIdを取得
        val sendLogJobId: Int
        // Only "IMP" selects the IMP job id; "CLICK", null or any other value use the CLICK id,
        // and scheduling an id with a pending job replaces that job, so each id has at most one
        // pending send.
        sendLogJobId = if ("IMP" == sendLogType) {
            PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_IMP
        } else {
            PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_CLICK
        }

        val nowTime = Date().time  // 1/1000s
        // The delay is the gap to alarmTime in milliseconds; e.g. alarmTime = now + 120000 gives a
        // 2-minute minimum latency, and a past alarmTime gives a negative value.
        val delayTime = alarmTime - nowTime
        Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] 現在時刻:$nowTime, 送信時刻:$alarmTime")
        Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信までの時間:$delayTime")

        // 送信ログタイプをparamsにセットする
        val params = PersistableBundle()
        params.putString("intent_key_send_log_type", sendLogType)

        Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] sendLogJobId:$sendLogJobId")
        val result = this.scheduleOneTimeJob(sendLogJobId, delayTime, true, params)
        // Only accepted jobs are recorded with their alarm time and type, so
        // cancelAllSendAdjustLogJob sees just those.
        if (1 == result) {
            Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信のJobSchedule登録成功")
            // jobIdをSharedprefへ登録する
            ScheduleSharedPreferences.saveSendLogJobId(
                    context, sendLogJobId, alarmTime, sendLogType)
        } else {
            Logger.logDebug("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信のJobSchedule登録失敗")
        }
    }

    /**
     * 保持しているすべての即時ログ送信JobScheduleをキャンセルする
     */
    @Synchronized
    fun cancelAllSendAdjustLogJob() {
        Logger.logDebug("[PPScheduleManager][cancelAllSendAdjustLogJob]")
        Logger.logDebug("[PPScheduleManager][cancelAllSendAdjustLogJob] ログ送信JobScheduleをキャンセル.")
        // The stored list is the only source of ids here; each listed job is cancelled, the whole
        // list is then cleared, and jobs whose ids were never saved are left alone.
        val sendLogJobIds = ScheduleSharedPreferences.getSendLogJobIdList(context)
        Logger.logDebug("[PPScheduleManager][cancelAllSendAdjustLogJob] jobIdList.size:" + sendLogJobIds.size)
        for (jobId in sendLogJobIds) {
            Logger.logDebug("[PPScheduleManager][cancelAllSendAdjustLogJob] キャンセルjobId:$jobId")
            this.cancelScheduleJob(jobId)
        }
        //共通のSharedprefの中身もクリア
        ScheduleSharedPreferences.clearSendLogJobIds(context)
    }

    /**
     * reset系アラームを登録する.<br></br>
     * 既に登録がある場合は上書きされる.<br></br>
     *
     * @param alarmTime   登録時刻
     */
    fun registerDetectResetAlarm(alarmTime: Long): Boolean {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "detect_reset_alarm"
            intent.setPackage(context.packageName)


            // Request code -344 and the detect_reset_alarm action identify one alarm that each
            // call overwrites; false is returned only when an exception is caught, e.g. when the
            // alarm service cast fails.
            val pi = PendingIntent.getBroadcast(context, -344, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi)
        } catch (e: Exception) {
            Logger.logError("[PPScheduleManager][registerDetectResetAlarmManager] : " + e.message, e)
            return false
        }

        return true
    }

    /**
     * バッチJob実行漏れチェック.
     * バッチ実行時間が前回実行から8時間以上経過
     * した場合に再度JobScheduleを登録する.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Synchronized
    fun checkBatchJob() {
        try {
            // バッチJob実行漏れをチェック
            val nowTime = Date().time
            // Job を再設定するかどうかを判断
            var isReschedule = false

            // バッチJobの前回実行日時取得
            val lastJobNetDoTime = BatchPrefs.getBatchJobDoTime(context, true)
            val lastJobNoNetDoTime = BatchPrefs.getBatchJobDoTime(context, false)
            Logger.logDebug("[PPScheduleManager][checkBatchJob] PPSDKJob(ネットワーク有), lastJobDoTime:" +
                    DateUtil.formatMillis(lastJobNetDoTime, "yyyy/MM/dd HH:mm:ss.SSS"))
            Logger.logDebug("[PPScheduleManager][checkBatchJob] PPSDKJob(ネットワーク無), lastJobDoTime:" +
                    DateUtil.formatMillis(lastJobNoNetDoTime, "yyyy/MM/dd HH:mm:ss.SSS"))

            // Either job's stored time being over 8 hours old triggers re-registration, and a
            // cleared time of 0 does too; e.g. a network time 9 hours back triggers it even if the
            // no-network time is recent.
            if (isEightHoursPassed(lastJobNetDoTime, nowTime) || isEightHoursPassed(lastJobNoNetDoTime, nowTime)) {
                Logger.logDebug("[PPScheduleManager][checkBatchJob] 前回のJob実行から8時間以上経過")
                isReschedule = true
            }

            // Job を再設定
            if (isReschedule) {
                Logger.logDebug("[PPScheduleManager][checkBatchJob] Jobを再登録")
                // キャンセル処理
                this.cancelBatchJob()
                // バッチスケジュール処理
                this.scheduleBatchJob(nowTime)
            }
            // 再セットを行ったあとに、チェックJob自体を再設定
            this.registerBatchJobCheckAlarm()
        } catch (e: Exception) {
            Logger.logError("[PPScheduleManager][checkBatchJob] : " + e.message, e)
        }

    }

    /**
     * S3定期取得アラームを登録する.<br></br>
     * 登録時刻:最終リクエスト時刻+更新間隔
     *
     * @return 登録結果
     */
    fun registerGetS3ListAlarm(): Boolean {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "get_s3_list_alarm"
            intent.setPackage(context.packageName)

            val pi = PendingIntent.getBroadcast(context, -364, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Alarm time is the last S3 list request time plus the configured interval, e.g.
            // 10,000,000 + 3,600,000 = 13,600,000; AlarmManager delivers an alarm whose time has
            // already passed right away.
            val requestTime = BatchPrefs.getS3ListRequestTime(context) + AppConfigSharedPreferences.getS3ListUpdateInterval(context)

            Logger.logDebug("[PPScheduleManager][registerGetS3ListAlarmManager] S3定期取得アラーム時間:" +
                    DateUtil.formatMillis(requestTime, "yyyy/MM/dd HH:mm:ss.SSS"))
            alarmManager.set(AlarmManager.RTC_WAKEUP, requestTime, pi)
        } catch (e: Exception) {
            Logger.logError("[PPScheduleManager][registerGetS3ListAlarmManager] : " + e.message, e)
            // Request code -364 means each successful call replaces the pending S3 alarm; false is
            // returned only when an exception is caught.
            return false
        }

        return true
    }
}
