/*
 * Schedules and runs the periodic batch jobs held by PPTaskScheduler, and keeps each batch's last
 * registration time in BatchPrefs. Creating the single instance through getInstance triggers
 * updateAlarm, which decides for each batch whether to register it again; if so, it builds the
 * matching PeriodicTask and hands it to the scheduler under a wake lock. Later,
 * executeScheduledJobs and executeJobsForKeys pull due jobs from the scheduler and pass them to
 * TaskExecutor. stopAlarm cancels the tasks and zeroes their stored dates, so the next updateAlarm
 * registers them again. Four companion arrays share one index order: preference key, task name,
 * add flag and job class.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.WakeLockUtils
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

class BatchTaskManager private constructor(context: Context) {

    /**
     * This is a var because getInstance swaps in the newest caller's Context on every call after
     * the first.
     */
    private var mContext: Context = context
    private val mJobExecutor: TaskExecutor = TaskExecutor()

    /**
     * This runs while getInstance holds LOCK_BATCH, so batches are registered once per created
     * instance, and again after resetInstance clears it.
     */
    init {
        synchronized(LOCK) {
            // バッチ間隔が切れたら設定日時を更新してバッチを立ち上げる
            initialBatch()
        }
    }

    @Synchronized
    fun executeScheduledJobs() {
        // When the service start flag is off, the daily tasks are cancelled first, but due jobs
        // are still fetched and run afterwards.
        if (false == PermissionPrefs.isServiceStartFlag(mContext)) {
            stopAlarm(mContext)
        }

        // 実行すべきバッチリストを取得
        val now = Date()
        val taskList =
            PPTaskScheduler.getInstance(mContext).executeJobList(now)
        Logger.instance.logDebug("[PPBatchTaskManager][executeScheduleManagerDate] jobList:" + taskList.size)
        // Every due task is copied across; none is filtered out here.
        val jobListCanDoStop = java.util.ArrayList<PeriodicTask>()
        for (task in taskList) {
            Logger.instance.logDebug("doJob:" + task.name + " job.canDoOnStop:" + task.isOneShot())
            jobListCanDoStop.add(task)
        }

        // バッチを実行
        mJobExecutor.executeJobs(mContext, jobListCanDoStop)
    }

    @Synchronized
    fun executeJobsForKeys(taskKeyList: List<String>): Boolean {
        Logger.instance.logDebug("[PPBatchTaskManager][executeScheduleJob] taskKey:$taskKeyList")
        // Only tasks among the given keys that the scheduler reports as runnable at the current
        // time come back; the method always returns true whatever that list holds.
        val jobList = PPTaskScheduler.getInstance(mContext).executeJobList(taskKeyList, Date())
        Logger.instance.logDebug("[PPBatchTaskManager][executeScheduleJob] 実行可能バッチ:$jobList")
        mJobExecutor.executeJobs(mContext, jobList)
        return true
    }

    private fun initialBatch() {
        Logger.instance.logDebug("initialBatch")
        updateAlarm(mContext, Date())
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var INSTANCE: BatchTaskManager? = null
        /**
         * Index i in this array, DATE_BATCH_TASK_KEYS, DATE_BATCHS, JOB_CLASSES and the intervals
         * in updateAlarm all describe the same batch, so any addition must go into each of them at
         * the same position.
         */
        private val DATE_BATCH_KEYS = arrayOf("batch.feedback", "batch.date", "batch.three.hour") // 日単位バッチ達
        private val DATE_BATCH_TASK_KEYS = arrayOf(
            "prepare.send.feedback.task",
            "prepare.user.authentication.task",
            "prepare.three.hour.batch.task"
        ) //　日単位バッチタスク達
        private val DATE_BATCHS = booleanArrayOf(false, false, false) // trueの場合、タスクをスケジューラへ追加する
        /**
         * Each class is created by reflection, so it needs a no-argument constructor and must be a
         * PeriodicTask.
         */
        private val JOB_CLASSES: Array<Class<*>> = arrayOf(
            SendLogsTask::class.java,  // 01: ログ送信バッチ
            DateBatchTask::class.java,  // 02: DATEバッチ
            ThreeHourBatchTask::class.java // 03: 3時間バッチ
        )
        /**
         * LOCK guards construction in init, and LOCK_BATCH guards the singleton field in
         * getInstance.
         */
        private val LOCK = Any()
        private val LOCK_BATCH = Any()

        /** Java callers' name for the companion. */
        @JvmField
        val Companions: Companion = this

        /**
         * Only the first call constructs the instance and registers batches; later calls just
         * replace the stored Context and return the same instance.
         */
        fun getInstance(context: Context): BatchTaskManager {
            synchronized(LOCK_BATCH) {
                if (INSTANCE == null) {
                    INSTANCE = BatchTaskManager(context)
                } else {
                    INSTANCE!!.mContext = context
                }
                return INSTANCE!!
            }
        }

        fun resetInstance() {
            INSTANCE = null
        }

        /**
         * バッチの登録処理
         *
         * @param context Context
         */
        @Synchronized
        fun updateAlarm(context: Context, date: Date) {
            // If the stored dates can't be read, an empty map is used, so every batch is treated
            // as never run and is registered.
            val lastExecuteJobHash: HashMap<String, Long> = try {
                val batchDates = BatchPrefs.getBatchDates(context)
                Logger.instance.logDebug("[PPBatchTaskManager][updateAlarm] lastExecuteJobHash(バッチ処理時間Map):$batchDates")
                batchDates
            } catch (e: Exception) {
                Logger.instance.logException("Exception:", e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
                HashMap<String, Long>()
            }

            // バッチの設定を更新するか判定
            val isResetJob =
                PPTaskScheduler.getInstance(context).isResetJobs
            Logger.instance.logDebug("[PPBatchTaskManager] isResetJob:$isResetJob")

            // ログ送信バッチの実行間隔を取得
            val sendLogInterval = AppConfigSharedPreferences.getSendLogInterval(context)

            // バッチの実行間隔を取得（固定）
            val intervals = longArrayOf(
                sendLogInterval,
                86400000L,
                TimeUnit.HOURS.toMillis(3)
            )

            // バッチを設定
            for (index in DATE_BATCH_KEYS.indices) {
                val batchKey = DATE_BATCH_KEYS[index]
                Logger.instance.logDebug("[PPBatchTaskManager] batch_key:$batchKey")
                // While the remote stop flag is set, only the three-hour batch is considered, and
                // the feedback and date batches are skipped entirely.
                if (true == PermissionPrefs.isRemoteStopPpsdk(context) && (batchKey != "batch.three.hour")) {
                    Logger.instance.logDebug("[PPBatchTaskManager] (リモート停止: PPSDKサービス停止中) の場合、右のKeyを起動しない: " + DATE_BATCH_KEYS[index])
                    continue
                }
                // バッチ前回実行時間を取得します。
                var lastDate = lastExecuteJobHash[batchKey]
                val interval = intervals[index]
                var isRegisterBatch = false
                // A batch is registered again when it has no stored time or a stored 0, when the
                // stored time lies in the future, or when more than its interval plus one extra
                // day has passed; for the three-hour batch last run at 1,000,000 ms, that means
                // after 98,200,000 ms.
                if (lastDate != null && 0L != lastDate) {
                    if (date.time < lastDate) {
                        isRegisterBatch = true
                    } else if (lastDate + interval + 86400000L < date.time) {
                        isRegisterBatch = true
                    }
                } else {
                    isRegisterBatch = true
                }

                if (isRegisterBatch) {
                    Logger.instance.logDebug("[PPBatchTaskManager] ジョブ新規登録")
                    // The stored time is set to the current clock, not to the date parameter,
                    // before registration.
                    BatchPrefs.updateBatchDate(context, batchKey, Date().time)
                }

                // When the scheduler reports that its jobs were not reset, every batch that passed
                // the remote-stop check is registered again, whatever its stored time.
                if (false == isResetJob && false == isRegisterBatch) {
                    isRegisterBatch = true
                    Logger.instance.logDebug("[PPBatchTaskManager] ジョブ再設定に失敗したため、再登録")
                    BatchPrefs.updateBatchDate(context, batchKey, Date().time)
                }

                Logger.instance.logDebug("[PPBatchTaskManager] Key: $batchKey, バッチ登録フラグ:$isRegisterBatch, バッチ前回実行時間:$lastDate")
                if (isRegisterBatch) {
                    registerBatchJob(context, index)
                }
            }
        }

        /**
         * 日単位で実行するバッチを止めます。
         */
        @Synchronized
        fun stopAlarm(context: Context) {
            for (task in DATE_BATCH_TASK_KEYS) {
                // This is the opposite of updateAlarm's rule: during remote stop the three-hour
                // task is kept running, while the other two are cancelled.
                if(true == PermissionPrefs.isRemoteStopPpsdk(context) && (task == "prepare.three.hour.batch.task")) {
                    Logger.instance.logDebug("[PPBatchTaskManager][stopAlarm](リモート停止: PPSDKサービス停止中) の場合、右のKeyを停止しない: $task")
                    continue
                }
                PPTaskScheduler.getInstance(context).cancelIfMatchedTaskName(task)
                // Writing 0 makes the next updateAlarm treat the batch as unregistered and
                // register it again.
                resetBatchDate(context, task)
            }
        }

        /**
         * バッチのJobをそれぞれ立ち上げ処理を行います。
         */
        private fun registerBatchJob(context: Context, executeNum: Int) {
            // PowerManager.WakeLockは必ず解放しないと、CPUのリソースを圧迫し、バッテリーを浪費する可能性がある
            var wakeLock: PowerManager.WakeLock? = null
            // This stays null if creation fails, and the release in finally then receives null for
            // both the key and the lock.
            var jobKey: String? = null
            try {
                Logger.instance.logDebug("[PPBatchTaskManager][registerBatchJob] executeNum: $executeNum")

                // PeriodicTask タスクを生成
                val batchJob: PeriodicTask = JOB_CLASSES[executeNum].newInstance() as PeriodicTask

                // 日単位ジョブ(DATE_BATCHS[executeNum])の登録可否を判定
                if (DATE_BATCHS[executeNum]) {
                    // PeriodicTaskをマッピング（登録）してJobのインスタンスを生成します。
                    PPTaskScheduler.getInstance(context).addTask(batchJob)
                }

                // ジョブのキーを保持
                jobKey = batchJob.name

                // 必ずリソースを使用したらreleaseする事
                wakeLock = WakeLockUtils.acquire(context, jobKey)

                Logger.instance.logDebug("[PPBatchTaskManager][registerBatchJob] jobKey: " + jobKey
                            + ", IntervalDelay: " + batchJob.defaultIntervalMillis
                            + ", Interval: " + batchJob.getIntervalMillis(context))

                // ジョブの実行
                PPTaskScheduler.getInstance(context).scheduleWithFixedDelay(
                    batchJob, batchJob.defaultIntervalMillis,
                    batchJob.getIntervalMillis(context)
                )

            } catch (e: IllegalAccessException) {
                Logger.instance.logException("IllegalAccessException:", e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            } catch (e: InstantiationException) {
                Logger.instance.logException("InstantiationException:", e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            } catch (e: Exception) {
                Logger.instance.logException("Exception:", e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            } finally {
                WakeLockUtils.release(jobKey, wakeLock)
            }
        }

        /**
         * バッチモジュールのリセットを行います。
         *
         * @param context Context
         */
        private fun resetBatchDate(context: Context, key: String) {
            Logger.instance.logDebug("[PPBatchTaskManager][stopUpdateBatchDate] key: $key")
            var batchKey: String? = null
            // This maps each task name back to its preference key in DATE_BATCH_KEYS; an unknown
            // name leaves batchKey null and nothing is written.
            when (key) {
                "prepare.send.feedback.task" -> batchKey = "batch.feedback"
                "prepare.user.authentication.task" -> batchKey = "batch.date"
                "prepare.three.hour.batch.task" -> batchKey = "batch.three.hour"
            }
            if (batchKey != null) {
                BatchPrefs.updateBatchDate(context, batchKey, 0)
            }
        }
    }
}
