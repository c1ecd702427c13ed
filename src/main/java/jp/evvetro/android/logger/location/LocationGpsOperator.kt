/*
 * Drives one GPS fix capture. startProcess checks location mode and the fine-location permission,
 * then registers the inner listener for GPS updates and arms a 10-second timeout. The listener
 * never saves the first fix; it uses it only to rearm a 20-second timeout. A later fix is saved to
 * LocationStore only when its GPS time lies within 15 seconds of the device clock. Either a saved
 * fix or a timeout firing on the Timer thread ends the run by removing updates and calling
 * cleanUp, which drops context and locationManager and sets isCleanedUp, so an instance serves one
 * run only and a later startProcess returns false.
 */
package jp.evvetro.android.logger.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.format.DateUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.PPLoggerPermissions
import jp.evvetro.android.logger.database.LocationStore
import jp.evvetro.android.logger.device.LocationModeChecker.INSTANCE as LocationModeChecker
import jp.evvetro.android.util.Logger

class LocationGpsOperator {

    private var context: Context?
    private var locationManager: LocationManager?
    private val locationListener = GpsLocationListener()

    /**
     * Becomes true only through cleanUp and is never reset; callers read it to tell whether this
     * operator's run has ended, and need a new operator for another run.
     */
    var isCleanedUp: Boolean = false
        private set

    constructor(context: Context?) {
        this.context = context
        this.locationManager = this.context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Nulling locationManager makes a later stopLocationUpdateAndTimer return before
     * removeUpdates, and nulling context stops the listener from calling saveLocation.
     */
    private fun cleanUp() {

        Logger.instance.log("[PPLoggerLocationGPSOperator][cleanUp] ")

        this.context = null
        this.locationManager = null
        isCleanedUp = true

    }

    fun startProcess(): Boolean {
        Logger.instance.log("[PPLoggerLocationGPSOperator][startProcess] -- start --")
        // Copied to a local so the null check smart-casts, because the property is mutable and
        // cleared by cleanUp.
        val context = context
        if (context == null) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][startProcess] Context is null.")
            return false
        }
        // Both preconditions are checked before any request is registered; cleanUp marks the
        // operator finished so a later start is not blocked by it.
        if (!LocationModeChecker.isLocationActive(context)
            || !PPLoggerPermissions.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            Logger.instance.log("[PPLoggerLocationGPSOperator][startProcess] ユーザーのGPS設定がOFF/パーミッション不許可のため位置取得処理を行わない")
            cleanUp()
            return false
        }

        try {
            if (locationManager != null) {
                // A minTime of 0 and a minDistance of 0 ask for every GPS update; with no Looper
                // argument, callbacks are delivered on the calling thread's Looper.
                locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener
                )
                // This first timer covers the wait for the first fix; if it fires first,
                // stopLocationUpdateAndTimer logs a first-fix timeout and ends the run.
                locationListener.startTimer(10 * DateUtils.SECOND_IN_MILLIS)
            }
        } catch (e: SecurityException) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][startProcess] startProcess SecurityException : " + e.message)
            cleanUp()
            return false
        } catch (e: Exception) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][startProcess] startProcess Exception : " + e.message)
            cleanUp()
            return false
        }
        Logger.instance.log("[PPLoggerLocationGPSOperator][startProcess] -- end --")
        // True only means registration did not throw, or that locationManager was null; the
        // outcome arrives later through the listener.
        return true
    }

    /**
     * Declared inner so it can reach the outer context, locationManager and cleanUp.
     */
    inner class GpsLocationListener : LocationListener {
        /**
         * Guards the timer field, which is touched both from location callbacks and from the Timer
         * thread running the timeout task.
         */
        private val lock = Any()

        /**
         * Holds the first fix, which only switches the wait from the 10-second timeout to the
         * 20-second one.
         */
        private var firstLocation: Location? = null

        private var secondLocation: Location? = null

        private var timer: Timer? = null
        /**
         * Reset by each startTimer, so the acquisition time logged in onLocationChanged is
         * measured from the latest timer start.
         */
        private var startDate: Date? = null

        /**
         * Cancels the pending timeout but leaves location updates registered, so the run
         * continues.
         */
        private fun stopTimer() {
            Logger.instance.log("[PPLoggerLocationGPSOperator][stopTimer] GPS位置情報取得 タイマー停止")
            synchronized(lock) {
                if (timer != null) {
                    try {
                        timer!!.cancel()
                        timer!!.purge()
                        timer = null
                    } catch (ex: Exception) {
                        Logger.instance.log("[PPLoggerLocationGPSOperator][stopTimer] Timer stop Error : " + ex.message)
                    }
                }
            }
        }

        private fun stopLocationUpdateAndTimer() {
            Logger.instance.log("[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] タイマーの解除")
            synchronized(lock) {
                if (timer != null) {
                    try {
                        timer!!.cancel()
                        timer!!.purge()
                        timer = null
                    } catch (ex: Exception) {
                        Logger.instance.log("[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] Timer stop Error : " + ex.message)
                    }
                    // A timer that is still non-null here means the timeout fired rather than a
                    // fix being accepted. The reason is chosen by which fixes arrived: none, only
                    // the first, or a second whose GPS time was outside the window.
                    val bundle: String = when {
                        firstLocation == null -> {
                            "[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] 1回目のGPS位置情報取得でタイムアウト"
                        }
                        secondLocation == null -> {
                            "[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] 2回目のGPS位置情報取得でタイムアウト"
                        }
                        else -> {
                            "[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] 2回目のGPS Timeが規定値を超えているためタイムアウト"
                        }
                    }
                    Logger.instance.log(bundle)
                }
            }

            // 位置情報更新処理の解除
            try {
                // After cleanUp locationManager is null, so a repeated call returns here without
                // removing updates again.
                val lm = locationManager ?: return
                lm.removeUpdates(this)

                cleanUp()
            } catch (ex: Exception) {
                Logger.instance.log("[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] removeUpdates Error : " + ex.message)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(ex))
            }
        }

        /** GPS位置情報取得のタイマーを起動  */
        fun startTimer(timerLimit: Long) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][startTimer] GPS位置情報取得 タイマー開始")
            synchronized(lock) {
                // タイムアウト管理タイマーを再起動
                timer = Timer()
                startDate = Date()
                try {
                    // The task runs on the Timer's own thread, so stopLocationUpdateAndTimer
                    // cancels this same Timer from inside its task.
                    timer!!.schedule(object : TimerTask() {
                        override fun run() {
                            Logger.instance.log("[PPLoggerLocationGPSOperator][startTimer] GPS位置情報取得 タイムアウト")
                            stopLocationUpdateAndTimer()
                        }
                    }, timerLimit)
                } catch (ex: Exception) {
                    Logger.instance.log("[PPLoggerLocationGPSOperator][startTimer] Timer start Error : " + ex.message)
                }
            }
        }

        override fun onLocationChanged(location: Location) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][onLocationChanged] location: $location")
            // 位置情報の取得直後にタイマーを停止
            val now = System.currentTimeMillis()
            // Example: with now = 100000 ms the window is 85000 < time < 115000. A later fix
            // stamped 84000 leaves the timer running, so later fixes can still be tried before it
            // expires. The first fix always stops the timer.
            if (firstLocation == null
                || (now - 1000 * 15 < location.time
                        && location.time < now + 1000 * 15)
            ) {
                // 1回目の情報もしくは2回目のTIMEが正確だった場合のみタイマーを停止
                stopTimer()
            }
            val gpsTime = location.time
            Logger.instance.log("[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報データ GPS Time: $gpsTime")
            Logger.instance.log("[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報データ      now: $now")
            Logger.instance.log("[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報取得時間: " + (now - startDate!!.time) + " (ms)")

            // The first fix only rearms a 20-second timeout for a second fix; startTimer replaces
            // the timer that was cancelled just above.
            if (firstLocation == null) {
                firstLocation = location
                startTimer(20 * DateUtils.SECOND_IN_MILLIS)
                return
            } else {
                secondLocation = location
            }

            // GPS Timeと現在日時の差が15秒以上の場合はログ採取しない
            if (!(now - 1000 * 15 < gpsTime && gpsTime < now + 1000 * 15)) {
                Logger.instance.log("[PPLoggerLocationGPSOperator][onLocationChanged] GPS Time と現在日時の差が規定値を超えているため、ログ収集対象外")
                return
            }
            // The accepted fix goes to tn_location, where the vl_area task picks it up.
            context?.let { LocationStore.INSTANCE.saveLocation(it, location.latitude, location.longitude, location.accuracy.toDouble(), location.provider, gpsTime) }
            // The timer is already null here, so this call only removes updates and cleans up,
            // without a timeout message.
            stopLocationUpdateAndTimer()
        }

        override fun onProviderDisabled(provider: String) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][onProviderDisabled] provider: $provider")
        }

        override fun onProviderEnabled(provider: String) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][onProviderEnabled] provider: $provider")
        }

        override fun onStatusChanged(
            provider: String,
            status: Int,
            extras: Bundle
        ) {
            Logger.instance.log("[PPLoggerLocationGPSOperator][onStatusChanged] provider: $provider, status:$status, extras:$extras")
        }
    }
}
