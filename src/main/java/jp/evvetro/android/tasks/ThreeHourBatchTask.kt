package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.config.StopType
import jp.evvetro.android.controller.RemoteController
import jp.evvetro.android.request.AppAuthRequest
import jp.evvetro.android.util.AppAuthUtil
import jp.evvetro.android.util.Logger
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * The three-hour batch ("prepare.three.hour.batch.task"), the one batch kept under a remote stop:
 * it asks the token API whether the SDK is remotely stopped (9999) or not (2000) and applies that
 * through RemoteController, then applies the per-feature stop flags of the stored app config.
 */
class ThreeHourBatchTask : PeriodicTask(), Serializable {

    override fun getName(): String = "prepare.three.hour.batch.task"

    override fun getDefaultIntervalMillis(): Long = INTERVAL

    override fun getIntervalMillis(context: Context): Long = INTERVAL

    override fun doJob(context: Context): Int {
        Logger.logDebug("[ThreeHourBatchTask][doJob]")
        val remoteController = RemoteController()
        val response = AppAuthUtil.INSTANCE.checkResponse(AppAuthRequest(context).requestAuthToken(true))
        val statusCode = response?.first
        if (statusCode == 2000 || statusCode == 9999) {
            AppAuthUtil.INSTANCE.saveAppAuthCredentials(context, response.second)
            remoteController.executeRemoteAllStop(context, statusCode == 9999)
        }
        if (statusCode == 9999) {
            return 0
        }
        val prefs = AppConfigSharedPreferences.INSTANCE
        remoteController.handleRemoteStop(context, StopType.BEACON_STOP.name, prefs.isBeaconStop(context))
        remoteController.handleRemoteStop(context, StopType.GEOAREA_STOP.name, prefs.isGeoareaStop(context))
        remoteController.handleRemoteStop(context, StopType.WIFI_STOP.name, prefs.isWifiStop(context))
        remoteController.handleRemoteStop(context, StopType.TIME_NOTIFICATION_STOP.name, prefs.isTimePushStop(context))
        return 0
    }

    companion object {
        private const val serialVersionUID = 1L
        private val INTERVAL = TimeUnit.HOURS.toMillis(3)
    }
}
