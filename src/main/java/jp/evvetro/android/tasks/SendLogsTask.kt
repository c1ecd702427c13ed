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

    override fun getDefaultIntervalMillis(): Long = DEFAULT_INTERVAL

    override fun getIntervalMillis(context: Context): Long = AppConfigSharedPreferences.getSendLogInterval(context)

    override fun doJob(context: Context): Int {
        Logger.logDebug("[SendLogsTask][doJob]")
        LogSendNetworkManager.getInstance(context).requestLogSend(null)
        return 0
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val DEFAULT_INTERVAL = 86400000L
    }
}
