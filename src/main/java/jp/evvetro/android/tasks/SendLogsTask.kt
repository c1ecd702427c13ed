package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.log.LogSendNetworkManager
import jp.evvetro.android.util.Logger
import java.io.Serializable

/**
 * The log-send batch ("prepare.send.feedback.task"): every send_log_interval it sends all stored
 * logs (no type: the whole queue).
 */
class SendLogsTask : PeriodicTask(), Serializable {

    override fun getName(): String = "prepare.send.feedback.task"

    /** The first run: with the batch alarm set a minute after the jobs are registered. */
    override fun getDefaultIntervalMillis(): Long = FIRST_DELAY

    override fun getIntervalMillis(context: Context): Long = AppConfigSharedPreferences.getSendLogInterval(context)

    override fun doJob(context: Context): Int {
        Logger.logDebug("[SendLogsTask][doJob]")
        LogSendNetworkManager.getInstance(context).requestLogSend(null)
        return 0
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val FIRST_DELAY = 60000L
    }
}
