package jp.evvetro.android.logger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.evvetro.android.logger.location.LocationRequestManager
import jp.evvetro.android.logger.task.TaskUtil
import jp.evvetro.android.util.Logger

/**
 * Receives the logger's own action (from AlarmScheduler) and the system broadcasts after which its
 * jobs and alarm must be set again (boot, clock and time zone changes, app update). The work runs
 * on the logger's handler thread, because the tasks read databases and send over the network.
 */
class PPLoggerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.log("[PPLoggerReceiverControl][onReceive] action: " + intent.action)
        val appContext = context.applicationContext
        val pending = goAsync()
        LocationRequestManager.getInstance(appContext).getHandler().post {
            try {
                control(appContext, intent)
            } catch (e: Exception) {
                Logger.logException("[PPLoggerReceiverControl][onReceive]: " + e.message, e)
            } finally {
                pending.finish()
            }
        }
    }

    private fun control(context: Context, intent: Intent) {
        // Nothing is set up again while the logger is stopped: stop() cancelled the alarm and jobs.
        if (!PPLoggerCfgManager.getInstance(context).getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
            Logger.log("[PPLoggerReceiverControl][control] logger is not enabled.")
            return
        }
        val taskUtil = TaskUtil.instance
        if (intent.getBooleanExtra("job_check_alarm", false)) {
            taskUtil.checkLoggerJob(context)
        } else {
            // Runs the tasks that are due and registers the two periodic task jobs.
            taskUtil.scheduleAllTaskJobs(context)
        }
        AlarmScheduler.registerJobCheckAlarm(context)
    }
}
