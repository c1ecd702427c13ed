package jp.evvetro.android.logger.task

import jp.evvetro.android.endpoints.EndpointUrls
import jp.evvetro.android.logger.database.LogDatabaseUtil
import jp.evvetro.android.logger.device.prefs.LoggerDebugPrefs
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * send_log_task: uploads the log rows of tn_logging to the SDK's log URL the way the SDK's
 * LogSender posts its own (one query per line, without the leading "?", in parts of about 100 KB)
 * and deletes each part's rows once the server has accepted it.
 */
class SendLogTask : PPLoggerBaseTask() {

    override fun execute(): Boolean {
        val logs = LogDatabaseUtil.getLogsBefore(context, nowDate) ?: return false
        val parts = ArrayList<Pair<List<Long>, String>>()
        var ids = ArrayList<Long>()
        var data = StringBuilder()
        for (log in logs) {
            ids.add(log.first)
            data.append(log.second.removePrefix("?")).append('\n')
            if (102400 < data.length) {
                parts.add(Pair(ids, data.toString()))
                ids = ArrayList()
                data = StringBuilder()
            }
        }
        if (ids.isNotEmpty()) {
            parts.add(Pair(ids, data.toString()))
        }
        val sendTime = DateUtil.formatDate(nowDate, "yyyy-MM-dd HH:mm:ss")
        val prefs = LoggerDebugPrefs(context)
        for ((partIds, body) in parts) {
            val status = post(body)
            val isSuccess = status in 200..299
            prefs.setSendLogHistory(sendTime, status, isSuccess)
            if (!isSuccess) {
                return false
            }
            LogDatabaseUtil.deleteLogsByIds(context, partIds)
        }
        return true
    }

    // The HTTP status, or 0 when no answer came.
    private fun post(body: String): Int {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(65, TimeUnit.SECONDS)
                .readTimeout(65, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(EndpointUrls.instance.logUrl)
                .post(body.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).execute().use { it.code }
        } catch (e: Exception) {
            Logger.logError("[SendLogTask][post] : " + e.message, e)
            0
        }
    }
}
