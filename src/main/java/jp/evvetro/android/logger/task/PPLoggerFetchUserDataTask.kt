package jp.evvetro.android.logger.task

import android.content.Context
import android.os.Build
import jp.evvetro.android.logger.database.LogDatabaseUtil
import jp.evvetro.android.logger.entity.LoggerBaseEntity
import jp.evvetro.android.util.DateUtil
import java.util.Date

/**
 * vl_user: records the device and the user data that the app set (PPLogger.setUserData) as one log
 * row in tn_logging, for SendLogTask to upload.
 */
class PPLoggerFetchUserDataTask : PPLoggerBaseTask() {

    override fun execute(): Boolean {
        LogDatabaseUtil.insertLog(context, UserDataLog(context, nowDate).built)
        return true
    }

    private class UserDataLog(context: Context, private val time: Date) : LoggerBaseEntity(context) {
        override val type: String = "vl_user"

        override fun appendQueryParameters() {
            super.appendQueryParameters()
            uriBuilder.appendQueryParameter("time", DateUtil.formatDate(time, "yyyy-MM-dd HH:mm:ss"))
            getDeviceId(context)?.let { uriBuilder.appendQueryParameter("device", it) }
            uriBuilder.appendQueryParameter("model", Build.MODEL)
            uriBuilder.appendQueryParameter("os_ver", Build.VERSION.RELEASE)
            uriBuilder.appendQueryParameter("resolution", getResolution())
            // exid is already appended by the base.
            for ((key, value) in userData) {
                if (key != "exid") {
                    uriBuilder.appendQueryParameter(key, value)
                }
            }
        }
    }
}
