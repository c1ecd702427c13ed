/*
 * Runs a long-lived, low-frequency fused location poll that broadcasts to PPScheduleReceiver with
 * the action jp.pp.android.location.changed, using one shared instance bound to the first context
 * given. startPolling restarts the registration only when the last successful request time kept in
 * PPLogsSharedPreferences is missing, later than the device clock, or more than 30 minutes old. A
 * restart removes the old registration and then requests a new one. stopPolling removes the
 * registration only when the SDK is remotely stopped or not started, and then clears the stored
 * time. The in-memory updating flag and the stored time together decide whether each call does
 * anything.
 */
package jp.evvetro.android.geoarea

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.Date
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.Logger
import jp.evvetro.android.tasks.PPScheduleReceiver

class LocationServicesManager private constructor(context: Context) {
    private var locationRequest: LocationRequest? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var updating = false
    /**
     * Kept for the life of the single instance and used by every helper. It is set only from the
     * constructor.
     */
    private var context: Context? = null

    /**
     * Stores the constructor's context and creates the fused client right away, so the helpers can
     * reuse both.
     */
    init {
        Logger.instance.logDebug("[PPLocationServicesManager] コンストラクタ.")
        if (null == this.context) {
            this.context = context
        }
        initGoogleClient()
    }

    /**
     * [ユーティリティ] 位置情報リクエスト作成
     * @return
     */
    private fun createLocationRequest(): LocationRequest {
        if (null == locationRequest) {
            locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                // Cached after the first call, so every registration uses this 300000 ms interval.
                interval = 300000L //5分間隔
                fastestInterval = 300000L
            }
        }
        return locationRequest!!
    }

    /**
     * [ユーティリティ] 位置情報PendingIntent作成
     * @return
     */
    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "jp.pp.android.location.changed"
        intent.setPackage(context!!.packageName)
        // Request code -555 keeps this registration apart from other PendingIntents on the same
        // receiver. Rebuilding it with the same intent and code lets stopLocationUpdates remove
        // the one that startLocationUpdates registered. It is mutable so the location service can
        // attach results.
        return PendingIntent.getBroadcast(context, -555, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * [ユーティリティ] 位置情報リクエストの再起動要否チェック
     * @return
     */
    private fun shouldRestartPolling(): Boolean {
        // Without a context no stored time can be read, so nothing is restarted.
        val currentContext = context ?: return false
        val currentTime = Date().time
        val lastRequestTime = PPLogsSharedPreferences.instance.getRequestLocationUpdatesTime(currentContext)
        // Example: with lastRequestTime 1000000, a current time of 2900000 restarts (1800000 +
        // 1000000 < 2900000) and 2000000 does not. A current time of 900000 also restarts, because
        // the clock is earlier than the stored time.
        Logger.instance.logDebug("[PPLocationServicesManager][isRestartPollingEnable] currentTime:" + currentTime + ", lastRequestTime:" + lastRequestTime)

        // 未リクエスト、端末時刻が前回リクエストより前、または前回リクエストから30分経過の場合は再起動
        return 0L == lastRequestTime || (currentTime < lastRequestTime) || (1800000L + lastRequestTime < currentTime)
    }

    /**
     * [ユーティリティ] Google Location API初期化
     */
    private fun initGoogleClient() {
        Logger.instance.logDebug("[PPLocationServicesManager][initGoogleClient]")
        val currentContext = context
        if (null == currentContext) {
            Logger.instance.logDebug("[PPLocationServicesManager][initGoogleClient] context is null.")
            return
        }

        //既にインスタンスがある場合は、初期化しない
        if (null == fusedLocationClient) {
            fusedLocationClient = LocationServices
                    .getFusedLocationProviderClient(currentContext)
        }
    }

    /**
     * [ユーティリティ] 位置情報リクエスト送信
     */
    private fun startLocationUpdates() {
        // Skips once a request has been issued, until stopLocationUpdates clears the flag.
        if (updating) {
            return
        }
        try {
            // [ユーティリティ] Google Location API初期化
            initGoogleClient()
            if (null == fusedLocationClient) {
                Logger.instance.logDebug("[PPLocationServicesManager][updateLastKnownLocation] mFusedLocationProviderClient is null.")
                return
            }

            // Registering with the same PendingIntent replaces any earlier request made with it.
            fusedLocationClient!!.requestLocationUpdates(createLocationRequest(), createPendingIntent())
                    .addOnCompleteListener(object : OnCompleteListener<Void?> {
                        override fun onComplete(task: Task<Void?>) {
                            // On success the time is written to preferences, and
                            // shouldRestartPolling later reads it for the 30-minute rule. On
                            // failure the stored time is left unchanged.
                            if (task.isSuccessful) {
                                Logger.instance.logDebug("[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続成功")
                                // リクエスト成功時に、リクエスト時間を記録
                                PPLogsSharedPreferences.instance.setRequestLocationUpdatesTime(context!!, Date().time)
                            } else {
                                val e = task.exception
                                if (null != e) {
                                    Logger.instance.logDebug("[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続失敗:" + e.localizedMessage)
                                } else {
                                    Logger.instance.logDebug("[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続失敗")
                                }
                            }
                        }
                    })
            // Set as soon as the request is issued, without waiting for the listener. Only
            // stopLocationUpdates clears it.
            updating = true //成功したことと前提する
        } catch (e: Exception) {
            Logger.instance.logError("[PPLocationServicesManager][updateLastKnownLocation] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    /**
     * [ユーティリティ]ずっと行っている位置情報リクエストを解除
     */
    private fun stopLocationUpdates() {
        try {
            // [ユーティリティ] Google Location API初期化
            initGoogleClient()
            if (null == fusedLocationClient) {
                Logger.instance.logDebug("[PPLocationServicesManager][removeLocationUpdates] mFusedLocationProviderClient is null.")
                return
            }

            //成功・失敗時の処理
            val listener = OnCompleteListener<Void> { task ->
                if (task.isSuccessful) {
                    Logger.instance.logDebug("[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続成功")
                } else {
                    val e = task.exception
                    if (null != e) {
                        Logger.instance.logDebug("[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗:" + e.localizedMessage)
                    } else {
                        Logger.instance.logDebug("[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗")
                    }
                }
            }

            //LocationRequest解除
            fusedLocationClient!!
                    .removeLocationUpdates(createPendingIntent())
                    .addOnCompleteListener(listener)

            // Cleared right after the removal is issued, whatever its outcome, so the following
            // startLocationUpdates call is not skipped.
            updating = false
        } catch (e: Exception) {
            Logger.instance.logError("[PPLocationServicesManager][removeLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    /**
     * [Interface] 位置情報リクエスト送信
     */
    fun startPolling() {
        Logger.instance.logDebug("[PPLocationServicesManager][startPolling]")

        //位置情報ポーリングの再起動判定
        if (shouldRestartPolling()) {
            // Removal comes first so that updating is false again. Without it,
            // startLocationUpdates would return early once a request had been made.
            Logger.instance.logDebug("[PPLocationServicesManager][startPolling] 位置情報更新ポーリングを再起動")

            //[ユーティリティ]ずっと行っている位置情報リクエストを解除
            stopLocationUpdates()
            //[ユーティリティ] 位置情報リクエスト送信
            startLocationUpdates()
        } else {
            Logger.instance.logDebug("[PPLocationServicesManager][startPolling] 位置情報更新ポーリングを再起動しない")
        }
    }

    /**
     * [Interface] 位置情報リクエスト解除
     */
    fun stopPolling() {
        Logger.instance.logDebug("[PPLocationServicesManager][stopPolling] 位置情報更新ポーリングを停止.")

        //コンテキストがnull
        val context = context
        // Uses the context stored at construction, held in a local copy so the checks below see a
        // non-null value.
        if (null == context) {
            Logger.instance.logDebug("[PPLocationServicesManager][stopPolling] Contextがnullのため、処理終了.")
            return
        }

        //リモート全停止・SDK停止の判定
        if (PermissionPrefs.isRemoteStopPpsdk(context)) {
            // リモート全停止時
            Logger.instance.logDebug("[PPLocationServicesManager][stopPolling] リモート全停止 or SDK停止中のため、停止.")
        } else if (!PermissionPrefs.isServiceStartFlag(context)) {
            // SDK停止中
            Logger.instance.logDebug("[PPLocationServicesManager][stopPolling] リモート全停止 or SDK停止中のため、停止.")
        } else {
            // リモート部分停止 or リモート停止なし
            Logger.instance.logDebug("[PPLocationServicesManager][stopPolling] リモート全停止 or SDK停止中ではないため、停止しない.")
            // Polling keeps running in this case. Only a remote full stop or a stopped SDK reaches
            // the removal below, which also clears the stored time so that the next startPolling
            // sees 0 and restarts.
            return
        }

        //[ユーティリティ]ずっと行っている位置情報リクエストを解除
        stopLocationUpdates()

        //リクエスト時間初期化
        PPLogsSharedPreferences.instance.clearRequestLocationUpdatesTime(context)
    }

    companion object {
        /**
         * instance
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: LocationServicesManager? = null

        /**
         * The first caller's context is kept by the instance, and contexts passed later are
         * ignored.
         */
        @Synchronized
        fun getInstance(context: Context): LocationServicesManager {
            if (null == instance) {
                instance = LocationServicesManager(context)
            }
            return instance as LocationServicesManager
        }
    }
}
