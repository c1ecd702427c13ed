package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.Logger
import java.util.Calendar

/**
 * Counts geo-area and beacon detections per day against the limits of the app config
 * (`geoarea_detect_limit`, `beacon_detect_limit`; a limit counts only while its enable flag is set).
 * The counts and the next reset time live in AppConfigSharedPreferences; the reset time is the
 * next midnight, with a `detect_reset_alarm` armed for it.
 */
class DetectionCounter private constructor(private val context: Context) {

    /** True when geo-area detections have reached their limit. */
    fun isGeoAreaLimitReached(): Boolean {
        val prefs = AppConfigSharedPreferences.INSTANCE
        return prefs.isGeoareaDetectLimitEnable(context)
                && prefs.getGeoareaDetectCount(context) >= prefs.getGeoareaDetectLimit(context)
    }

    /** True when beacon detections have reached their limit. */
    fun isBeaconLimitReached(): Boolean {
        val prefs = AppConfigSharedPreferences.INSTANCE
        return prefs.isBeaconDetectLimitEnable(context)
                && prefs.getBeaconDetectCount(context) >= prefs.getBeaconDetectLimit(context)
    }

    /** The geo-area check of the circle session task. */
    fun isOverLimit(): Boolean = isGeoAreaLimitReached()

    /** Counts one geo-area detection (the circle session task's AT). */
    fun countUp() {
        AppConfigSharedPreferences.INSTANCE.incrementGeoareaDetectCount(context)
    }

    /** Counts one beacon detection (the beacon session task's arrival). */
    fun increment() {
        AppConfigSharedPreferences.INSTANCE.incrementBeaconDetectCount(context)
    }

    /** Zeroes both counts and sets the next reset to the coming midnight. */
    fun reset() {
        val prefs = AppConfigSharedPreferences.INSTANCE
        prefs.resetGeoareaDetectCount(context)
        prefs.resetBeaconDetectCount(context)
        val next = nextMidnight(System.currentTimeMillis())
        prefs.setConfigLimitResetDateTime(context, next)
        PPScheduleManager.getInstance(context).registerDetectResetAlarm(next)
        Logger.logDebug("[DetectionCounter][reset] next reset: $next")
    }

    /** Resets the counts once their reset time has come (or was never set). */
    fun refresh() {
        val resetTime = AppConfigSharedPreferences.INSTANCE.getConfigLimitResetDateTime(context)
        if (resetTime <= System.currentTimeMillis()) {
            reset()
        }
    }

    private fun nextMidnight(now: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return calendar.timeInMillis
    }

    companion object {
        /** Java callers reach the companion under these names too. */
        @JvmField
        val Companions: Companion = this

        @JvmField
        val INSTANCE: Companion = this

        @Volatile
        private var counter: DetectionCounter? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DetectionCounter {
            return counter ?: DetectionCounter(context.applicationContext ?: context).also { counter = it }
        }

        @JvmStatic
        fun getCounter(context: Context): DetectionCounter = getInstance(context)
    }
}
