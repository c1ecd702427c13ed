package jp.evvetro.android.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import jp.evvetro.android.appconfig.AlarmPrefs
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.beacon.scan.BeaconScanManager
import jp.evvetro.android.geoarea.GeofenceManager
import jp.evvetro.android.geoarea.InsidePushLocationManager
import jp.evvetro.android.log.LogSendNetworkManager
import jp.evvetro.android.manager.MeasurementManager
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.Logger
import jp.evvetro.android.wifi.WifiDetector

/**
 * Receives every alarm and location PendingIntent the SDK sets (PPScheduleManager,
 * BeaconDetectAlarmManager, PPWifiScanService, LocationServicesManager, InsidePushLocationManager) and hands each
 * action to the code that handles it, on the SDK's worker threads.
 */
class PPScheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext ?: context
        val action = intent.action ?: return
        Logger.logDebug("[PPScheduleReceiver][onReceive] action: $action")
        val threads = MainHandlerThreadTask.setAppContext(appContext)
        // As PPJobService: the batch alarms left pending after serviceStop do nothing (re-register no job).
        if (action in BATCH_ACTIONS && !PermissionPrefs.isStartPermissionsPpsdk(appContext)) return
        when (action) {
            ACTION_SEND_LOG -> {
                val sendLogType = intent.getStringExtra(EXTRA_SEND_LOG_TYPE)
                threads.postMainThread(guarded(action) {
                    LogSendNetworkManager.getInstance(appContext).requestLogSend(sendLogType)
                })
            }
            ACTION_UPDATE_TIME -> threads.postMainThread(guarded(action) {
                BatchTaskManager.getInstance(appContext).executeScheduledJobs()
            })
            ACTION_BATCH_JOB_CHECK -> threads.postMainThread(guarded(action) {
                PPScheduleManager.getInstance(appContext).checkBatchJob()
            })
            ACTION_DETECT_RESET -> threads.postMainThread(guarded(action) {
                DetectionCounter.getInstance(appContext).refresh()
            })
            ACTION_GET_S3_LIST -> threads.postMainThread(guarded(action) {
                MeasurementManager.getInstance(appContext).execute()
            })
            ACTION_LOCATION_CHANGED -> {
                val location = LocationResult.extractResult(intent)?.lastLocation ?: return
                threads.postGeoAreaThread(guarded(action) {
                    GeofenceManager.getInstance(appContext).doLocationChanged(location)
                })
            }
            ACTION_INSIDE_LOCATION_CHANGED -> {
                val location = LocationResult.extractResult(intent)?.lastLocation ?: return
                threads.postGeoAreaThread(guarded(action) {
                    val manager = InsidePushLocationManager.getInstance()
                    if (manager.isAvailableLocation()) {
                        GeoAreaTask.instance.geoInsidePush(appContext, manager.insidePushData, location)
                    }
                    manager.removeLocationUpdates(appContext)
                    manager.resetRequestTime()
                })
            }
            ACTION_BEACON_DETECT -> threads.postBeaconThread(guarded(action) {
                BeaconScanManager().resetBeaconScan(appContext)
            })
            ACTION_BEACON_INTERVAL -> threads.postBeaconThread(guarded(action) {
                BeaconScanManager().detectIntervalRun(appContext)
            })
            ACTION_BEACON_DEPART -> threads.postBeaconThread(guarded(action) {
                AlarmPrefs.setBeaconDepartAlarmFlag(appContext, false)
                BeaconScanManager().departExecutionRun(appContext)
            })
            ACTION_WIFI_SCAN -> threads.postWifiThread(guarded(action) {
                WifiDetector.getInstance().onAlarmTime(appContext)
            })
        }
    }

    private fun guarded(action: String, work: () -> Unit): Runnable = Runnable {
        try {
            work()
        } catch (e: Exception) {
            Logger.logError("[PPScheduleReceiver][$action] : " + e.message, e)
        }
    }

    companion object {
        const val ACTION_SEND_LOG = "send_log_alarm"
        const val ACTION_UPDATE_TIME = "jp.pp.android.schedulemanager.update.time"
        const val ACTION_BATCH_JOB_CHECK = "jp.pp.android.schedulemanager.batch.job.check"
        const val ACTION_DETECT_RESET = "detect_reset_alarm"
        const val ACTION_GET_S3_LIST = "get_s3_list_alarm"
        const val ACTION_LOCATION_CHANGED = "jp.pp.android.location.changed"
        const val ACTION_INSIDE_LOCATION_CHANGED = "jp.pp.android.inside.location.changed"
        const val ACTION_BEACON_DETECT = "beacon_detect_alarm"
        const val ACTION_BEACON_INTERVAL = "beacon_interval_alarm"
        const val ACTION_BEACON_DEPART = "beacon_depart_alarm"
        const val ACTION_WIFI_SCAN = "wifi_scan_alarm"
        private val BATCH_ACTIONS = setOf(ACTION_UPDATE_TIME, ACTION_BATCH_JOB_CHECK, ACTION_DETECT_RESET, ACTION_GET_S3_LIST)
        private const val EXTRA_SEND_LOG_TYPE = "intent_key_send_log_type"
    }
}
