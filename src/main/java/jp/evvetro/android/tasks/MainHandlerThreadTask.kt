/*
 * Runs work on six named background HandlerThreads: main, beacon, wifi, notification, geo area and
 * log creation. Each getter creates and starts its thread on first use and keeps it in a companion
 * field for the life of the process. Every post method wraps the Runnable in a new Handler on that
 * thread's Looper. Exceptions are caught and reported through LogCreateHandler, together with a
 * short description of the thread's state. The report uses the application context stored by
 * getInstance, so a report made before any non-null context was given carries a null context.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.Logger

class MainHandlerThreadTask private constructor() {

    /**
     * Synchronized, so concurrent first posts create and start only one main thread. The field
     * stays set after the thread stops, so a thread that has quit is returned as is and its looper
     * is null.
     */
    private val mainThreadInstance: HandlerThread
        @Synchronized get() {
            if (mainThread == null) {
                Logger.instance.logDebug("[PPMainHandlerThreadTask][getMainThreadInstance] start")
                mainThread = HandlerThread("ppsdk_main_thread")
                mainThread!!.start()
            }
            Logger.instance.logDebug("[PPMainHandlerThreadTask][getMainThreadInstance] isAlive(): " + mainThread!!.isAlive + ", State: " + mainThread!!.state)
            return mainThread as HandlerThread
        }

    /**
     * Same lazy pattern as the main getter but without synchronization and without the state log
     * line.
     */
    private val beaconThreadInstance: HandlerThread
        get() {
            if (beaconThread == null) {
                Logger.instance.logDebug("[PPMainHandlerThreadTask][getBeaconThreadInstance] start")
                beaconThread = HandlerThread("ppsdk_beacon_thread")
                beaconThread!!.start()
            }
            return beaconThread as HandlerThread
        }

    private val wifiThreadInstance: HandlerThread
        get() {
            if (wifiThread == null) {
                Logger.instance.logDebug("[PPMainHandlerThreadTask][getWifiThreadInstance] start")
                wifiThread = HandlerThread("ppsdk_wifi_thread")
                wifiThread!!.start()
            }
            Logger.instance.logDebug("[PPMainHandlerThreadTask][getWifiThreadInstance] isAlive(): " + wifiThread!!.isAlive + ", State: " + wifiThread!!.state)
            return wifiThread as HandlerThread
        }

    private val notificationThreadInstance: HandlerThread
        get() {
            if (notificationThread == null) {
                Logger.instance.logDebug("[PPMainHandlerThreadTask][getNotificationThreadInstance] start")
                notificationThread = HandlerThread("pp_notification")
                notificationThread!!.start()
            }
            Logger.instance.logDebug("[PPMainHandlerThreadTask][getNotificationThreadInstance] isAlive(): " + notificationThread!!.isAlive + ", State: " + notificationThread!!.state)
            return notificationThread as HandlerThread
        }

    private val geoAreaThreadInstance: HandlerThread
        get() {
            if (geoAreaThread == null) {
                Logger.instance.logDebug("[PPMainHandlerThreadTask][getGeoAreaThreadInstance] start")
                geoAreaThread = HandlerThread("pp_geo_area_thread")
                geoAreaThread!!.start()
            }
            Logger.instance.logDebug("[PPMainHandlerThreadTask][getGeoAreaThreadInstance] isAlive(): " + geoAreaThread!!.isAlive + ", State: " + geoAreaThread!!.state)
            return geoAreaThread as HandlerThread
        }

    private val logCreateThreadInstance: HandlerThread
        get() {
            if (logCreateThread == null) {
                Logger.instance.logDebug("[PPMainHandlerThreadTask][getLogCreateThreadInstance] start")
                logCreateThread = HandlerThread("pp_log_create_thread")
                logCreateThread!!.start()
            }
            Logger.instance.logDebug("[PPMainHandlerThreadTask][getLogCreateThreadInstance] isAlive(): " + logCreateThread!!.isAlive + ", State: " + logCreateThread!!.state)
            return logCreateThread as HandlerThread
        }

    // The job service's name for postMainThread.
    fun post(runnable: Runnable?) = postMainThread(runnable)

    fun postMainThread(runnable: Runnable?) {
        try {
            // HandlerThread.getLooper blocks until a freshly started thread has prepared its
            // Looper, and returns null when the thread is not alive. A null looper or a null
            // runnable drops the post silently.
            val looper = mainThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            // Handlers on the same Looper share one message queue, so tasks posted one after
            // another from a single thread still run in order even with a new Handler per call.
            Handler(looper).post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("MainHandlerThread", mainThread)
            )
        }
    }

    /**
     * Returns the result of Handler.postDelayed, which is true when the task is queued. It returns
     * false for a null runnable, a dead thread, a quitting looper or a caught exception. For
     * example, delayMillis 1500 is widened to 1500L and queues the task about 1.5 s after the
     * call.
     */
    fun postLogCreateDelayed(runnable: Runnable?, delayMillis: Int): Boolean {
        return try {
            val looper = logCreateThreadInstance.looper
            if (runnable == null || looper == null) {
                return false
            }
            Handler(looper).postDelayed(runnable, delayMillis.toLong())
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("LogCreateHandlerThread", logCreateThread)
            )
            false
        }
    }

    fun postBeaconThread(runnable: Runnable?) {
        try {
            val looper = beaconThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            Handler(looper).post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("BeaconHandlerThread", beaconThread)
            )
        }
    }

    fun postWifiThread(runnable: Runnable?) {
        try {
            val looper = wifiThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            Handler(looper).post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("WifiHandlerThread", wifiThread)
            )
        }
    }

    fun postNotificationThread(runnable: Runnable?) {
        try {
            val looper = notificationThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            Handler(looper).post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("NotificationHandlerThread", notificationThread)
            )
        }
    }

    fun postGeoAreaThread(runnable: Runnable?) {
        try {
            val looper = geoAreaThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            Handler(looper).post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("GeoAreaHandlerThread", geoAreaThread)
            )
        }
    }

    /**
     * Uses the same log-creation thread as postLogCreateDelayed, so immediate and delayed log
     * tasks share one queue.
     */
    fun postLogCreate(runnable: Runnable?): Boolean {
        return try {
            val looper = logCreateThreadInstance.looper
            if (runnable == null || looper == null) {
                return false
            }
            Handler(looper).post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.convert(e),
                describeThread("LogCreateHandlerThread", logCreateThread)
            )
            false
        }
    }

    /**
     * Produces, for example, "BeaconHandlerThread isAlive:false, State:TERMINATED". It returns
     * null when the thread was never created, and the error log then has no thread description.
     */
    private fun describeThread(
        label: String,
        handlerThread: HandlerThread?
    ): String? {
        if (handlerThread == null) return null

        val buffer = StringBuilder()
        buffer.append(label)
            .append(" isAlive:")
            .append(handlerThread.isAlive)
            .append(", State:")
            .append(handlerThread.state)

        return buffer.toString()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: MainHandlerThreadTask? = null
        /**
         * These companion fields are process-wide, so each thread and the stored context are
         * shared by every caller.
         */
        private var mainThread: HandlerThread? = null
        private var beaconThread: HandlerThread? = null
        private var wifiThread: HandlerThread? = null
        private var notificationThread: HandlerThread? = null
        private var geoAreaThread: HandlerThread? = null
        private var logCreateThread: HandlerThread? = null
        /**
         * Holds the application context rather than the one passed in, so an Activity given to
         * getInstance is not kept.
         */
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        /**
         * Creates the single instance under a lock. Each call with a non-null context replaces the
         * stored application context; a null context keeps the previous one.
         */
        @Synchronized
        fun getInstance(context: Context?): MainHandlerThreadTask {
            if (instance == null) {
                instance = MainHandlerThreadTask()
            }
            if (context != null) {
                appContext = context.applicationContext
            }
            return instance as MainHandlerThreadTask
        }

        // The other names the callers use for getInstance and for this companion.
        fun setAppContext(context: Context?) = getInstance(context)
        /**
         * Each of these aliases behaves exactly like getInstance, including updating the stored
         * context.
         */
        fun getAppContext(context: Context?) = getInstance(context)
        fun appContext(context: Context?) = getInstance(context)
        /**
         * Both fields refer to the companion object itself and are exposed as static fields for
         * Java callers.
         */
        @JvmField
        val companion = this
        @JvmField
        val INSTANCE = this
    }
}
