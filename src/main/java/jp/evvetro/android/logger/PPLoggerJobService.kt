package jp.evvetro.android.logger

import android.app.job.JobParameters
import android.app.job.JobService
import jp.evvetro.android.logger.device.prefs.LoggerDebugPrefs
import jp.evvetro.android.logger.location.LocationRequestManager
import jp.evvetro.android.logger.task.TaskUtil
import jp.evvetro.android.util.Logger
import java.util.Date

/**
 * Runs the periodic task jobs that TaskUtil registers: 2432 (network needed: sending) and 2433
 * (no network: collecting and cleaning up). Each start is recorded for TaskUtil.checkLoggerJob.
 */
class PPLoggerJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val extras = params.extras
        if (extras.getInt("BUNDLE_JOB_KIND") != 1) {
            return false
        }
        val isNetwork = extras.getInt("BUNDLE_JOB_TASK_NETWORK_FLAG") == 0
        Logger.log("[PPLoggerJobService][onStartJob] jobId: " + params.jobId + ", isNetwork: " + isNetwork)
        LoggerDebugPrefs(this).setJobStartDate(
            if (isNetwork) "do_task_network_job" else "do_task_not_network_job", Date().time)
        val context = applicationContext
        LocationRequestManager.getInstance(context).getHandler().post {
            try {
                TaskUtil.instance.scheduleTaskJobs(context, isNetwork)
            } catch (e: Exception) {
                Logger.logException("[PPLoggerJobService][onStartJob]: " + e.message, e)
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    // The job is periodic, so a stopped run is simply left to the next period.
    override fun onStopJob(params: JobParameters): Boolean = false
}
