package jp.evvetro.android.wifi.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import jp.evvetro.android.beacon.database.WifiDataOperator
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.session.SessionManager
import jp.evvetro.android.session.SessionType
import jp.evvetro.android.tasks.MainHandlerThreadTask
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.WifiUtil
import jp.evvetro.android.wifi.WifiDetector
import jp.evvetro.android.wifi.processor.WifiDataProcessor
import jp.evvetro.android.wifi.processor.WifiRecord

/**
 * Wi-Fi detection, started by WifiDetector (below Android 8.0). The work runs on the SDK's Wi-Fi
 * thread. With the "process_on_alarm_time_event" command the latest scan results are read: the
 * networks in the Wi-Fi list go to WifiDataProcessor (arrive, sighting and depart sessions, the
 * WIFI and WIFI_TAG broadcasts, proximity logs), and a detect log is written when the settings ask
 * for one. Every start then asks for a new scan and arms the next run (PPScheduleReceiver →
 * WifiDetector.onAlarmTime): after the depart time while a Wi-Fi session is open, after the arrive
 * time otherwise. Once detection is disabled the alarm is cancelled and the service stops.
 */
class PPWifiScanService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context = applicationContext
        val command = intent?.getStringExtra(EXTRA_COMMAND)
        Logger.logDebug("[PPWifiScanService][onStartCommand] command: $command")
        MainHandlerThreadTask.setAppContext(context).postWifiThread(Runnable {
            try {
                run(context, command)
            } catch (e: Exception) {
                Logger.logError("[PPWifiScanService][onStartCommand] : " + e.message, e)
            }
        })
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        cancelAlarm(applicationContext)
        super.onDestroy()
    }

    private fun run(context: Context, command: String?) {
        val settings = WifiDetector.getInstance().getState(context)
        if (!settings.enabled) {
            cancelAlarm(context)
            stopSelf()
            return
        }
        if (COMMAND_ALARM_TIME == command) {
            processScanResults(context, settings.wifiAvailable)
        }
        requestScan(context)
        val wifiSessions = SessionManager.getInstance().getSessionMap(context, SessionType.WIFI)
        setAlarm(context, if (wifiSessions.isEmpty()) settings.arriveTime else settings.departTime)
    }

    private fun processScanResults(context: Context, createDetectLog: Boolean) {
        val now = System.currentTimeMillis()
        val levels = HashMap<String, String>()
        WifiUtil.INSTANCE.getScanResults(context)?.forEach { result ->
            result.BSSID?.let { levels[it] = result.level.toString() }
        }
        // The list's rows found by BSSID, keyed by wifi id; the zone id holds the BSSID.
        val listed = WifiDataOperator.INSTANCE.getWifiDataJoinWifiTagDataByBssidList(context, ArrayList(levels.keys))
        val records = HashMap<String, WifiRecord>()
        listed?.forEach { (wifiId, group) ->
            val level = levels.entries.firstOrNull { it.key.equals(group.zoneId, true) }?.value
            records[wifiId] = WifiRecord(wifiId, group, level?.toIntOrNull() ?: 0)
        }
        getProcessor(context).processWifis(context, records, now)
        if (createDetectLog) {
            LogCreateHandler.createWifiDetectLog(context, levels, now.toString(), WifiUtil.INSTANCE.getConnectionInfo(context)?.bssid)
        }
    }

    private fun requestScan(context: Context) {
        try {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.startScan()
        } catch (e: SecurityException) {
            Logger.logError("[PPWifiScanService][requestScan] : " + e.message, e)
        }
    }

    private fun alarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = PPScheduleReceiver.ACTION_WIFI_SCAN
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun setAlarm(context: Context, seconds: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, alarmIntent(context))
    }

    private fun cancelAlarm(context: Context) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context))
    }

    companion object {
        const val EXTRA_COMMAND = "command"
        const val COMMAND_ALARM_TIME = "process_on_alarm_time_event"

        /** One processor for the process: it holds the detect states between scans. */
        private var processor: WifiDataProcessor? = null

        @Synchronized
        private fun getProcessor(context: Context): WifiDataProcessor {
            return processor ?: WifiDataProcessor(context).also { processor = it }
        }
    }
}
