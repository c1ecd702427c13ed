/*
 * Schedules exact wall-clock wake-up broadcasts to PPScheduleReceiver for three beacon timers:
 * immediate detection, repeating-interval detection and a departure check. Every PendingIntent
 * targets the same receiver with request code 0, so the intent action alone tells the timers
 * apart. Detection and interval timers exclude each other, because setting either one first
 * cancels both. The departure timer runs on its own, fires DEPART_PERIOD_SEC seconds after it is
 * set, and raises a flag in AlarmPrefs. One lazily built instance caches the AlarmManager it takes
 * from the first context passed in.
 */
package jp.evvetro.android.beacon.schedule

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.appconfig.AlarmPrefs

/**
 * ビーコン検知用タイマ設定＆実行クラス
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class BeaconDetectAlarmManager private constructor() {
    /**
     * Filled by getAlarmManager on first use and reused afterwards, so later calls do not look up
     * the system service again.
     */
    private var alarmManager: AlarmManager? = null

    companion object {
        private const val LOG_PREFIX = "[PPBeaconDetectAlarmManager]"
        private const val BEACON_DETECT_ALARM = "beacon_detect_alarm"
        private const val BEACON_DEPART_ALARM = "beacon_depart_alarm"
        private const val BEACON_DETECT_INTERVAL_ALARM = "beacon_interval_alarm"
        /**
         * Delay in seconds before the departure check fires, passed to
         * DateUtil.getMillisAfterSeconds.
         */
        private const val DEPART_PERIOD_SEC = 10

        private var instance: BeaconDetectAlarmManager? = null

        /**
         * Synchronized so two threads calling at once cannot each build their own instance.
         */
        @Synchronized
        fun getInstance(): BeaconDetectAlarmManager {
            if (instance == null) {
                instance = BeaconDetectAlarmManager()
            }
            return instance as BeaconDetectAlarmManager
        }
    }

    private fun getPendingIntent(context: Context, action: String?): PendingIntent {
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = action // 概ねaction名がタイマー名と考える
        // FLAG_CANCEL_CURRENT throws away any matching PendingIntent and creates a fresh one.
        // AlarmManager.cancel still finds an alarm set with the older object, because it matches
        // alarms by intent equality (action and component), not by object identity.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun getAlarmManager(context: Context): AlarmManager {
        // Locks on the singleton so the lazy lookup runs only once under concurrent calls.
        synchronized(this) {
            if (alarmManager == null) {
                alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            }
            return alarmManager!!
        }
    }

    /**
     * ビーコン検知のタイマを完全停止
     *
     * @param context
     */
    fun cancelBeaconSchedules(context: Context) {
        Logger.logDebug("$LOG_PREFIX[addNewTagSessionInfo] ビーコン検知スケジュールを完全停止.")
        val am = getAlarmManager(context)
        // Only the two detection timers are stopped; a pending departure alarm stays set.
        am.cancel(getPendingIntent(context, BEACON_DETECT_ALARM))
        am.cancel(getPendingIntent(context, BEACON_DETECT_INTERVAL_ALARM))
    }

    /**
     * ビーコン検知が即時にできるタイマをセット。
     *
     * @param context
     * @param futureTime
     */
    fun setBeaconDetectSchedule(context: Context, futureTime: Long) {
        Logger.logDebug("$LOG_PREFIX[setBeaconDetectSchedule] ビーコン検知実行スケジュールを設定.")
        val am = getAlarmManager(context)
        // Intervalをキャンセル
        am.cancel(getPendingIntent(context, BEACON_DETECT_ALARM))
        // Cancelling both timers first leaves at most one detection timer pending after setExact
        // below.
        am.cancel(getPendingIntent(context, BEACON_DETECT_INTERVAL_ALARM))
        // 検知タイマをセット
        am.setExact(AlarmManager.RTC_WAKEUP, futureTime,
                getPendingIntent(context, BEACON_DETECT_ALARM))
    }

    /**
     * ビーコンの範囲から出た(領域にビーコンが1つもない)か判定するアラームを設定
     *
     * @param context
     */
    fun setBeaconDepartSchedule(context: Context) {
        // ビーコンの範囲から出た(領域にビーコンが1つもない)か判定するアラームを設定する
        AlarmPrefs.setBeaconDepartAlarmFlag(context, true)
        Logger.logDebug("$LOG_PREFIX[setBeaconDepartSchedule] ビーコンのDepart判定用スケジュールを設定.")
        val am = getAlarmManager(context)
        // Cancelling and then setting again restarts the window, so repeated calls keep pushing
        // the check 10 seconds past the latest call.
        am.cancel(getPendingIntent(context, BEACON_DEPART_ALARM))
        am.setExact(AlarmManager.RTC_WAKEUP, DateUtil.getMillisAfterSeconds(DEPART_PERIOD_SEC),
                getPendingIntent(context, BEACON_DEPART_ALARM))
    }

    /**
     * ビーコン検知の間隔が一定時間おきのタイマをセット。
     *
     * @param context
     * @param futureTime
     */
    fun setBeaconDetectIntervalSchedule(context: Context, futureTime: Long) {
        Logger.logDebug("$LOG_PREFIX[setBeaconDetectIntervalSchedule] ビーコン検知インターバルスケジュールを設定.")
        val am = getAlarmManager(context)
        am.cancel(getPendingIntent(context, BEACON_DETECT_ALARM))
        am.cancel(getPendingIntent(context, BEACON_DETECT_INTERVAL_ALARM))
        // futureTime is an absolute wall-clock time in epoch milliseconds (RTC_WAKEUP), not a
        // delay; RTC_WAKEUP wakes the device to deliver the broadcast.
        am.setExact(AlarmManager.RTC_WAKEUP, futureTime,
                getPendingIntent(context, BEACON_DETECT_INTERVAL_ALARM))
    }
}
