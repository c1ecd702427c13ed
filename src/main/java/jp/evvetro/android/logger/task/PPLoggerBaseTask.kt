package jp.evvetro.android.logger.task

import android.content.Context
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.Logger
import java.util.Date

/**
 * One logger task. TaskUtil creates it by reflection (TaskClassMap), hands it the time of its last
 * successful run, the current time and its interval in minutes, then calls doTask, which runs the
 * task only once that interval has passed.
 */
abstract class PPLoggerBaseTask {
    protected lateinit var context: Context
    protected lateinit var nowDate: Date
    private var beforeDate: Date? = null
    private var interval: Int = 0
    private var attempted = false

    fun init(context: Context, beforeDate: Date?, nowDate: Date, interval: Int) {
        this.context = context
        this.beforeDate = beforeDate
        this.nowDate = nowDate
        this.interval = interval
    }

    // A task that never ran is due at once.
    private fun dueTime(): Date? = beforeDate?.let { Date(it.time + interval * 60_000L) }

    /**
     * Runs the task if it is due. False when it is not due yet or did not complete, so that
     * TaskUtil keeps the previous run time.
     */
    fun doTask(): Boolean {
        val due = dueTime()
        if (due != null && nowDate.before(due)) {
            Logger.log("[PPLoggerBaseTask][doTask] " + javaClass.simpleName + " is not due until " + due)
            return false
        }
        attempted = true
        return try {
            execute()
        } catch (e: Exception) {
            Logger.logException("[PPLoggerBaseTask][doTask] " + javaClass.simpleName + ": " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            false
        }
    }

    protected abstract fun execute(): Boolean

    companion object {
        /**
         * A task that ran, or tried to, is next due one interval later; one that TaskUtil left
         * waiting (its two-task limit) keeps its due time, which may be now.
         */
        @JvmStatic
        fun getNextTime(task: PPLoggerBaseTask): Date? {
            if (task.attempted) {
                return Date(task.nowDate.time + task.interval * 60_000L)
            }
            return task.dueTime() ?: task.nowDate
        }
    }
}
