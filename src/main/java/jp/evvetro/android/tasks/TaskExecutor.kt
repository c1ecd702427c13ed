package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.util.Logger

/**
 * Runs the batch manager's due tasks one after another; a task that throws is logged and the
 * others still run.
 */
class TaskExecutor {
    fun executeJobs(context: Context, tasks: List<PeriodicTask>) {
        for (task in tasks) {
            try {
                val result = task.doJob(context)
                Logger.logDebug("[TaskExecutor][executeJobs] ${task.name}: $result")
            } catch (e: Exception) {
                Logger.logError("[TaskExecutor][executeJobs] ${task.name}: " + e.message, e)
            }
        }
    }
}
