/*
 * Keeps a list of periodic tasks sorted by next execute time, stores it in a file under the app's
 * files directory with Java serialization, and asks PPScheduleManager for a batch job at the
 * earliest time in the list. One shared instance comes from getOrCreate, and every public change
 * to the list runs under the companion LOCK. registerTask adds a run-once entry and
 * scheduleWithFixedDelay adds a repeating one; both insert in time order and save the file. When
 * the batch job fires, getExecuteJobList or getExecutableJobsByKeys removes the due entries,
 * returns their tasks, reinserts repeating entries at now plus interval and saves again.
 * isResetJobs reloads the list from the file and deletes the file if loading fails.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileStorage
import jp.evvetro.android.util.Logger
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Collections
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Batch Scheduler.
 */
class PPTaskScheduler// インスタンス生成はgetOrCreate経由のみ
/**
 * Only getOrCreate calls this. context is a var because each later getOrCreate call replaces it,
 * and the file paths and PPScheduleManager calls read it.
 */
private constructor(
        /**
         * コンテキスト.
         */
        private var context: Context) {
    /**
     * シリアライズ/デシリアライズ対象オブジェクト.
     *
     *                        スケジュール情報.
     */
    class ScheduleInfo : Serializable {
        /**
         * ジョブキー.
         */
        var taskKey: String? = null

        /**
         * 実行ジョブ.
         */
        var task: PeriodicTask? = null

        /**
         * 実行時刻.
         */
        var executeTime: Long = 0

        /**
         * 実行間隔.
         */
        var interval: Long = 0

        /**
         * Equality depends only on taskKey, so list remove with a probe that has the same key
         * drops the stored entry whatever its task, time or interval. A null key never matches
         * anything.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (other !is ScheduleInfo) {
                return false
            }
            return taskKey != null
                    && other.taskKey != null
                    && taskKey == other.taskKey
        }

        /**
         * Matches equals: only taskKey is hashed, and a null key hashes to 0.
         */
        override fun hashCode(): Int {
            return taskKey?.hashCode() ?: 0
        }

        override fun toString(): String {
            return ("taskKey:" + taskKey
                    + " scheduleTask:" + task)
        }

        companion object {

            /**
             * シリアライズID.
             */
            private val serialVersionUID = -5104158230199285306L
        }

    }

    /**
     * コンパレータ.
     */
    class ExecuteTimeComparator : Comparator<ScheduleInfo> {

        /**
         * Sorts by executeTime in ascending order, so the list head is the next entry due. Equal
         * times compare as 0, so binarySearch may place a new entry before or after an existing
         * entry with the same time.
         */
        override fun compare(object1: ScheduleInfo,
                             object2: ScheduleInfo): Int {
            val o1 = object1.executeTime
            val o2 = object2.executeTime
            // Compares the values instead of subtracting them, because a Long difference can
            // overflow the Int result.
            return when {
                o1 == o2 -> 0
                o1 > o2 -> 1
                else -> -1
            }
        }
    }

    /**
     * 比較関数.
     */
    private val comparator = ExecuteTimeComparator()

    /**
     * タスクスレッド実行用スレッドプール.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * スケジュール情報格納リスト.
     */
    private var scheduleInfoList: LinkedList<ScheduleInfo> = LinkedList()

    // Runs inside getOrCreate's synchronized block. If the saved file loads and is not empty, the
    // alarm is set again for the head entry's time. If the file is missing or unreadable, the list
    // stays empty and no alarm is set.
    init {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler] コンストラクタ")
        // Jobが登録されている場合は最初に実行されるJob情報を取得し、スケジューラへ登録.
        restoreJobs()
        if (scheduleInfoList.size > 0) {
            logger.logDebug("[PPTaskScheduler] scheduleInfoList size: " + scheduleInfoList.size)
            val scheduleInfo = scheduleInfoList[0]
            PPScheduleManager.instanceFor(context).scheduleBatchJob(scheduleInfo.executeTime)
        }
    }

    /**
     * 指定されたスケジュール情報を既存スケジュール情報リストに追加.
     * @param info Job Info
     * @return 登録されたインデックス
     */
    private fun insertIntoScheduleInfoToList(info: ScheduleInfo): Int {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler][insertIntoScheduleInfoToList] : " + info.taskKey)
        // binarySearch returns a match index, or -(insertion point) - 1 when there is no match.
        // Example: with times [100, 200, 300], inserting 250 returns -3, which this converts to
        // index 2. A return value of 0 means the entry is now the head.
        var idx = Collections.binarySearch(scheduleInfoList, info, comparator)
        if (idx < 0) {
            idx = -1 - idx
        }
        logger.logDebug("[PPTaskScheduler][insertIntoScheduleInfoToList] scheduleInfoList Add: " + scheduleInfoList.size + ", " + "idx: " + idx + ", taskKey: " + info.taskKey)
        scheduleInfoList.add(idx, info)
        return idx
    }

    /**
     * 遅延時間つきでジョブを登録する
     * @param taskKey key id
     * @param task 周期実行タスク
     * @param delay 遅延時間(ミリセカンド)
     * @param interval Interval Time
     */
    private fun scheduleTask(taskKey: String, task: PeriodicTask,
                             delay: Long, interval: Long) {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler][scheduleWithFixedDelay] タスクをスケジュール.")
        logger.logDebug("[PPTaskScheduler][scheduleWithFixedDelay] jobKey:$taskKey")
        // executeTime is absolute wall-clock milliseconds. A delay of 0 makes the entry due at the
        // next check.
        val time = System.currentTimeMillis() + delay
        val scheduleInfo = ScheduleInfo()
        scheduleInfo.taskKey = taskKey
        scheduleInfo.task = task
        scheduleInfo.executeTime = time
        scheduleInfo.interval = interval
        logger.logDebug("[PPTaskScheduler][scheduleWithFixedDelay] triggerAtTime:$time")
        logger.logDebug("[PPTaskScheduler][scheduleWithFixedDelay] interval:$interval")
        // 既存にあれば除去して再登録
        scheduleInfoList.remove(scheduleInfo)
        // 実行時刻順にリストへ挿入
        val retIndex = insertIntoScheduleInfoToList(scheduleInfo)
        if (retIndex == 0) {
            // 先頭に挿入された場合のみ次回実行をスケジュール
            PPScheduleManager.instanceFor(context).scheduleBatchJob(scheduleInfo.executeTime)
        }
        // JOBをserializeして保存
        saveJobs()
    }

    /**
     * Periodic tasks save to file.
     */
    private fun saveJobs() {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler][saveJobs] saveJobs : $scheduleInfoList")
        logger.logDebug("[PPTaskScheduler][saveJobs] saveJobs Size: " + scheduleInfoList.size)
        // The whole list is written each time. If the ppsdk2 directory is missing or a task cannot
        // be serialized, the IOException is only logged, and the file keeps its old contents or is
        // not created.
        val filePath = context.filesDir.path + "/ppsdk2/jobs.obj"
        try {
            val fos = FileOutputStream(filePath)
            try {
                val oos = ObjectOutputStream(fos)
                oos.writeObject(scheduleInfoList)
                oos.close()
            } finally {
                fos.close()
            }
        } catch (ex: IOException) {
            Logger.instance.logDebug("Exception:$ex")
        }

    }

    /**
     * Periodic tasks restore from file.
     * @return true is success.
     */
    private fun restoreJobs(): Boolean {
        val logger = Logger.instance
        var retBool = false
        val filePath = context.filesDir.path + "/ppsdk2/jobs.obj"
        var ois: ObjectInputStream? = null
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(filePath)
            ois = ObjectInputStream(fis)
            // The in-memory list is replaced only when reading succeeds; on any exception it stays
            // as it was. If the stored object is not a LinkedList, the list becomes empty but the
            // method still returns true. The element type is not checked here.
            scheduleInfoList = ois.readObject() as? LinkedList<ScheduleInfo> ?: LinkedList()
            logger.logDebug("[PPTaskScheduler][restoreJobs] scheduleInfoList: $scheduleInfoList")
            retBool = true
        } catch (ex: ClassCastException) {
            logger.logError("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
        } catch (ex: ClassNotFoundException) {
            logger.logError("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
        } catch (ex: IOException) {
            logger.logError("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
        } catch (ex: Exception) {
            logger.logError("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
        } finally {
            try {
                ois?.close()
            } catch (ex: Exception) {
                logger.logError("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
            }
            try {
                fis?.close()
            } catch (ex: Exception) {
                logger.logError("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
            }
        }
        return retBool
    }

    /**
     * Periodic tasks delete from file.
     * @return true is success.
     */
    private fun deleteJobs(): Boolean {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler][deleteJobs]")
        var retBool: Boolean
        try {
            val filePath = context.filesDir.path
            // The result comes from FileStorage.deleteFile. Any exception counts as false.
            retBool = FileStorage.deleteFile(filePath, "/ppsdk2/jobs.obj")
        } catch (e: Exception) {

            logger.logError("[PPTaskScheduler][deleteJobs] : " + e.message, e)
            retBool = false
        }

        return retBool
    }

    /**
     * 実行可能なタスク一覧を取得する.
     * @param date 現在時刻
     * @return 実行可能なタスクのリスト
     */
    fun getExecuteJobList(date: Date): List<PeriodicTask> {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler][getExecuteJobList] " + DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss"))
        // Holds LOCK for the whole pass, so adding, cancelling or restoring tasks cannot change
        // the list while it is being drained.
        synchronized(LOCK) {
            logger.logDebug("[PPTaskScheduler][getExecuteJobList] scheduleInfoList size : " + scheduleInfoList.size)
            val retTaskList = ArrayList<PeriodicTask>()
            val willExecuteTaskList = ArrayList<ScheduleInfo>()
            val now_ms = date.time

            if (AppMeta.isSdkDevelopFlag(context)) {
                // DEBUGフラグがONの場合はScheduleinfoの状態を出力
                for (info in scheduleInfoList) {
                    logger.logDebug("[PPTaskScheduler][getExecuteJobList] タスク情報: "
                            + info.taskKey + "/" + "[実行時間]" + DateUtil.formatMillis(info.executeTime, "yyyy/MM/dd HH:mm:ss")
                            + "/" + info.task + "/[インターバル時間]" + info.interval)
                }
            }

            // 現在時刻から実行タスクを決める
            while (true) {
                // Checks the size first because LinkedList.first throws on an empty list.
                if (scheduleInfoList.size <= 0) {
                    logger.logDebug("[PPTaskScheduler][getExecuteJobList] 『mScheduleInfoList.size <=0』 でbreak.")
                    break
                }
                // 実行時間の古い順に取得
                val info = scheduleInfoList.first ?: break
                logger.logDebug("[PPTaskScheduler][getExecuteJobList] ScheduleInfo key: " + info.taskKey + ", executeTime: " + info.executeTime + ", now: " + now_ms)
                // 現在時刻(now)より前の物をタスクリストへ追加する。
                if (info.executeTime > now_ms) {
                    logger.logDebug("[PPTaskScheduler][getExecuteJobList] 『info.executeTime > now』 でbreak.")
                    break
                }
                logger.logDebug("[PPTaskScheduler][getExecuteJobList] 実行タスク情報:" + info.taskKey + "/" + info.executeTime + "/" + info.task + "/" + info.interval)
                scheduleInfoList.removeAt(0)
                willExecuteTaskList.add(info)
            }
            // 実行タスクを取り出す
            logger.logDebug("[PPTaskScheduler][getExecuteJobList] willExecuteTaskList size : " + willExecuteTaskList.size)
            // A due entry with a null task throws here, after it has already been removed from the
            // list.
            for (info in willExecuteTaskList) {
                retTaskList.add(info.task!!)
                //次回実行時刻を設定
                info.executeTime = now_ms + info.interval
            }
            //scheduleInfoListに格納されている次回実行日時を比較してアラームのセット用のオブジェクトを取得
            var information: ScheduleInfo? = null
            for (info in willExecuteTaskList) {
                // Entries from registerTask have interval 0, so they run once and are dropped from
                // the list and the saved file.
                if (0L == info.interval) {
                    // 実行間隔が0の場合は登録しない
                    continue
                }
                //実行時刻順にリストへ再挿入
                val retIndx = insertIntoScheduleInfoToList(info)
                // A later insertion at index 0 pushes earlier ones back, so information ends up as
                // the actual head among the reinserted entries.
                if (retIndx == 0) {
                    //次回実行タイマーセット用の情報を保存
                    information = info
                }
            }
            // 別途ここでもアラームの設定を行う
            // 再挿入されたタスクが先頭にならなかった場合は、前段で設定されないためリストの先頭を使う
            if (information == null && scheduleInfoList.size > 0) {
                information = scheduleInfoList.first
            }
            // If the list is now empty, no new alarm is set.
            if (information != null) {
                logger.logDebug("[PPTaskScheduler][getExecuteJobList] 次回の実行アラームをセット : " + information.taskKey)
                PPScheduleManager.instanceFor(context).scheduleBatchJob(information.executeTime)
            }
            //JOB Serialize保存
            saveJobs()
            return retTaskList
        }
    }

    /**
     * 指定されたタスクキーのジョブのうち、実行可能なもののリストを取得する。
     *
     * @param taskKeyList key id
     * @param date 現在時刻
     *
     * @return 実行可能ジョブリスト
     */
    fun getExecutableJobsByKeys(taskKeyList: List<String>,
                                date: Date): List<PeriodicTask> {
        val logger = Logger.instance
        logger.logDebug("[PPTaskScheduler][getExecuteJobList] taskKey:" + taskKeyList + ", " + DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss"))

        synchronized(LOCK) {
            logger.logDebug("[PPTaskScheduler][getExecuteJobList] mScheduleInfoList size : " + scheduleInfoList.size)
            val retJobList = ArrayList<PeriodicTask>()
            val now_ms = date.time

            if (AppMeta.isSdkDevelopFlag(context)) {
                // DEBUGフラグがONの場合はScheduleinfoの状態を出力
                for (info in scheduleInfoList) {
                    logger.logDebug("[PPTaskScheduler][getExecuteJobList] タスク情報:" + info.taskKey + "/" + "[実行時間]" + DateUtil.formatMillis(info.executeTime, "yyyy/MM/dd HH:mm:ss") + "/" + info.task + "/[インターバル時間]" + info.interval)
                }
            }

            // Iterates over a copy because matched entries are removed from and reinserted into
            // scheduleInfoList inside the loop.
            val scheduleInfoCopyList = LinkedList(scheduleInfoList)

            // 指定されたtaskKeyと一致したJobの数
            var matchCount = 0
            for (info in scheduleInfoCopyList) {
                logger.logDebug("[PPTaskScheduler][getExecuteJobList] scheduleInfo.taskKey: " + info.taskKey + ", " + info.executeTime)
                for (temp in taskKeyList) {
                    if (info.taskKey != temp) {
                        continue
                    }
                    logger.logDebug("[PPTaskScheduler][getExecuteJobList] 実行JobのtaskKey: $temp")
                    // 実行時刻の5分前を過ぎていれば実行リストに追加する
                    // 引数dateとの比較でジョブを実行リストに追加するかを決める
                    if (info.executeTime - (5 * 60 * 1000) <= now_ms) {
                        logger.logDebug("[PPTaskScheduler][getExecuteJobList] [" + info.taskKey + "] 実行時間経過しているので実行リストに追加.")
                        retJobList.add(info.task!!)
                        //scheduleInfoListから削除して再設定
                        scheduleInfoList.remove(info)
                        // Unlike getExecuteJobList, entries with interval 0 are reinserted here at
                        // now, not dropped. No alarm is set in this method.
                        info.executeTime = now_ms + info.interval
                        insertIntoScheduleInfoToList(info)
                    } else {
                        logger.logDebug("[PPTaskScheduler][getExecuteJobList] [" + info.taskKey + "] 実行時間経過していないのでリストに追加しない.")
                    }
                    // The count goes up for each matched key, due or not. Each entry matches at
                    // most one key because of the break. If taskKeyList has duplicate keys, the
                    // count may never reach its size and the whole list is scanned.
                    matchCount++
                    // 「taskKey」の一致でJobを取得したので次のJobへ
                    break
                }
                // 全taskKeyのJobを取得したと判定
                if (taskKeyList.size == matchCount) {
                    break
                }
            }
            saveJobs()
            return retJobList
        }
    }

    /**
     * キーでジョブを指定して削除する。
     *
     * @param key key id
     */
    /** The batch task manager's names for getExecuteJobList, getExecutableJobsByKeys, cancelScheduleTask and registerTask. */
    fun executeJobList(date: Date): List<PeriodicTask> = getExecuteJobList(date)

    fun executeJobList(taskKeyList: List<String>, date: Date): List<PeriodicTask> = getExecutableJobsByKeys(taskKeyList, date)

    // cancelScheduleTask ignores a null key, removes the entry with that key, and saves the file.
    // It does not move the pending alarm.
    fun cancelIfMatchedTaskName(key: String?) = cancelScheduleTask(key)

    fun addTask(job: PeriodicTask?) = registerTask(job)

    fun cancelScheduleTask(key: String?) {
        Logger.instance.logDebug("[PPTaskScheduler][cancelScheduleTask] key: $key")
        if (key == null) {
            return
        }
        synchronized(LOCK) {
            // 比較はtaskKeyのみで行われるため、taskKeyだけを設定して削除する
            val del = ScheduleInfo()
            del.taskKey = key
            scheduleInfoList.remove(del)
            saveJobs()
        }
    }

    /**
     * 周期実行タスクを登録する.
     *
     * @param job 実行タスク
     */
    fun registerTask(job: PeriodicTask?) {
        // Tasks must be Serializable because saveJobs writes them with ObjectOutputStream.
        if (job == null || job !is Serializable) {
            // Serializableを継承していなければエラー.
            Logger.instance.logDebug("[PPTaskScheduler][registerTask] error job:$job")
            return
        }
        synchronized(LOCK) {
            // The "first_" prefix keeps this run-once entry apart from a scheduleWithFixedDelay
            // entry for the same task, which uses the bare name. Both entries can exist at the
            // same time.
            val taskKey = FIRST_TASK_PREFIX + job.name
            Logger.instance.logDebug("[PPTaskScheduler][registerTask]  jobKey:" + taskKey)
            // 即座に実行、実行間隔は0
            scheduleTask(taskKey, job, 0, 0)
        }
    }

    /**
     * スケジュールに周期実行タスクを登録する.
     *
     * @param job           周期実行タスク
     * @param delay         遅延時間(ミリ秒)
     * @param interval      実行間隔
     */
    fun scheduleWithFixedDelay(job: PeriodicTask?,
                               delay: Long,
                               interval: Long) {
        if (job == null || job !is Serializable) {
            // Serializableを継承していなければエラー.
            Logger.instance.logDebug("[PPTaskScheduler][scheduleWithFixedDelay] error job:$job")
            return
        }
        synchronized(LOCK) {
            // スケジュール
            scheduleTask(job.name, job, delay, interval)
        }
    }

    /**
     * 保存されたジョブを復元する。復元できなかった場合は保存ファイルを削除する。
     *
     * @return 復元に成功した場合true
     */
    val isResetJobs: Boolean
        get() {
            synchronized(LOCK) {
                // On success, the in-memory list is replaced by the saved contents, but no alarm
                // is set here. On failure, the saved file is removed.
                if (restoreJobs()) {
                    Logger.instance.logDebug("[PPTaskScheduler][isResetJobs]ジョブ再設定成功.")
                    return true
                } else {
                    deleteJobs()
                    return false
                }
            }
        }

    companion object {

        /**
         * スケジュールIDプレフィックス.
         */
        private const val FIRST_TASK_PREFIX = "first_"

        /**
         * Singleton instance
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PPTaskScheduler? = null

        /**
         * Get instance. (Get or Create)
         * @param context context
         * @return instance
         */
        /** The batch task manager's name for getOrCreate. */
        fun getInstance(context: Context): PPTaskScheduler = getOrCreate(context)

        /**
         * Creates the instance on the first call only. Its constructor loads jobs.obj and may set
         * an alarm.
         */
        fun getOrCreate(context: Context): PPTaskScheduler {
            synchronized(LOCK) {
                val task = instance
                if (task == null) {
                    instance = PPTaskScheduler(context)
                } else {
                    // Later calls keep the existing list but switch to the newest context.
                    task.context = context
                }
                return instance as PPTaskScheduler
            }
        }

        /**
         * This single lock guards both the singleton reference and scheduleInfoList, so creating
         * the instance and changing the list never overlap.
         */
        private val LOCK = Any()
    }
}
