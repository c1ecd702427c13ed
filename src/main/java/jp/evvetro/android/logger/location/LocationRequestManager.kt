/*
 * Keeps one process-wide manager that starts GPS captures through LocationGpsOperator.
 * startGpsOperatorProcess refuses to start while the previous operator has not cleaned up, or
 * within 10 seconds of the last start that got through. Otherwise it posts the creation and
 * startProcess of a new operator to a Handler on the calling thread's Looper. A separate
 * background HandlerThread is created lazily by getHandler and torn down by stopHandlerThread.
 */
package jp.evvetro.android.logger.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import android.text.format.DateUtils
import java.util.Date
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.Logger

/** LocationRequest処理を管理するシングルトンクラス  */
class LocationRequestManager private constructor(private val context: Context?) {
    // LocationRequest系リクエストのマルチスレッド管理
    private var looper: Looper? = null
    private var handler: Handler? = null

    // GPS取得結果ログ収集保留処理
    private var gpsOperator: LocationGpsOperator? = null
    /**
     * Updated only when a start passes both guards, so rejected calls do not extend the 10-second
     * window.
     */
    private var lastProcessDate: Date? = null

    private fun createLooper(): Looper? {
        // The thread is started once and reused until stopHandlerThread clears looper; the next
        // call after that starts a new thread.
        if (looper == null) {
            val handlerThread = HandlerThread("logger_cooperation_service", THREAD_PRIORITY_BACKGROUND)
            handlerThread.start()
            looper = handlerThread.looper
        }
        return looper
    }

    fun getHandler(): Handler {
        if (handler == null) {
            handler = Handler(createLooper()!!)
        }
        return handler as Handler
    }

    /** GPS位置情報取得処理の開始  */
    fun startGpsOperatorProcess() {
        Logger.instance.log("[PPLoggerLocationManager][startGpsOperatorProcess]")
        if (this.context == null) {
            Logger.instance.log("[PPLoggerLocationManager][startGpsOperatorProcess] Context is null.")
            return
        }
        try {
            if (gpsOperator != null && !gpsOperator!!.isCleanedUp) {
                Logger.instance.log("[PPLoggerLocationManager][startGpsOperatorProcess] 前の処理が終わってないので、新規処理を行わない")
                return
            }
            val nowDate = Date()
            Logger.instance.log("[PPLoggerLocationManager][startGpsOperatorProcess] nowDate : $nowDate")
            Logger.instance.log("[PPLoggerLocationManager][startGpsOperatorProcess] mGpsProcessDate : $lastProcessDate")
            // Example: a last start at 1000 ms and now at 9000 ms gives 11000 > 9000, so the call
            // is skipped; at 11000 ms or later it proceeds.
            if (lastProcessDate != null && (lastProcessDate!!.time + 10 * DateUtils.SECOND_IN_MILLIS > nowDate.time)) {
                Logger.instance
                    .log("[PPLoggerLocationManager][startGpsOperatorProcess] 短時間多重送信制御. 前回startGpsOperatorProcessが呼ばれてから10秒以内のため、処理をしない.")
                return
            }
            lastProcessDate = nowDate

            // The no-argument Handler binds to the current thread's Looper rather than to
            // getHandler(), so the operator and its GPS callbacks run on the caller's thread. On a
            // thread without a Looper this throws into the outer catch.
            val handler = Handler()
            handler.post(object : Runnable {
                override fun run() {
                    Logger.instance.log("[PPLoggerLocationManager][startGpsOperatorProcess] 位置情報リクエスト処理を即実行")
                    try {

                        // A fresh operator is needed for each run because an operator cannot start
                        // again after cleanUp.
                        gpsOperator = LocationGpsOperator(context)

                        gpsOperator!!.startProcess()
                    } catch (e: Exception) {
                        Logger.instance.logInfo(e.message)
                    }
                }
            })
        } catch (ex: Exception) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(ex))
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    fun stopHandlerThread() {
        if (looper != null) {
            // quitSafely lets messages that are already due finish before the thread's loop stops.
            looper!!.quitSafely()
            looper = null
        }
        // Cleared so that getHandler builds a new Handler on a new thread next time.
        this.handler = null

    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var mInstance: LocationRequestManager? = null

        /**
         * LocationRequestManagerの単一インスタンスを返す.
         *
         * @return LocationRequestManagerの単一インスタンス
         */
        @Synchronized
        fun getInstance(context: Context): LocationRequestManager {
            Logger.instance.log("[PPLoggerLocationManager][getInstance]")
            if (mInstance == null) {
                mInstance = LocationRequestManager(context)
            }
            return mInstance as LocationRequestManager
        }
    }
}
