/*
 * Keeps a single fused location update registration for the inside-push feature. Updates are
 * delivered as broadcasts to PPScheduleReceiver with the action
 * jp.pp.android.inside.location.changed. Callers get the shared instance from getInstance, call
 * requestLocationUpdates with the payload to keep, and later call removeLocationUpdates. The
 * updating flag, the success time and the stored payload are shared by these calls and by the
 * completion listeners, which change them once Play services reports a result. isAvailableLocation
 * treats updates as fresh only within one minute of the last successful request, and a successful
 * removal resets that time.
 */
package jp.evvetro.android.geoarea

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.payload.RequestPayload
import jp.evvetro.android.util.Logger
import jp.evvetro.android.tasks.PPScheduleReceiver

/**
 * インサイドプッシュ用 位置情報更新
 *  PPLocationServicesManagerとの違い
 *    PendingIntentのリクエストコードが異なる
 */
class InsidePushLocationManager private constructor() {
    /**
     * Built once by createLocationRequest and reused for every later request.
     */
    private var locationRequest: LocationRequest? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * True only after a request's listener reports success. removeLocationUpdates clears it at
     * once, and while it is true requestLocationUpdates does nothing.
     */
    private var updating = false
    /**
     * Epoch milliseconds of the last successful request. 0 means there has been none, or that it
     * was reset after a successful removal.
     */
    private var requestTime: Long = 0L
    /**
     * Payload from the last requestLocationUpdates call that got past the updating check. It can
     * be read from outside but is written only by this class.
     */
    var insidePushData: RequestPayload? = null
        private set

    /**
     * Google Location API初期化
     * @param context
     */
    private fun initGoogleClient(context: Context) {
        Logger.instance.logDebug("[PPInsidePushLocationManager][initGoogleClient]")

        // Created once and kept, so later calls ignore the context they pass.
        if (null == fusedLocationClient) {
            fusedLocationClient = LocationServices
                .getFusedLocationProviderClient(context)
        }
    }

    /**
     * インサイドプッシュ表示用の位置情報Pending
     * @param context
     * @return
     */
    private fun createPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "jp.pp.android.inside.location.changed"
        intent.setPackage(context.packageName)
        // Request code -585 keeps this registration apart from others on the same receiver.
        // Because the intent and code are the same each time, removeLocationUpdates builds a
        // PendingIntent that matches the one that was requested. It is mutable so the location
        // service can add the location result to the broadcast.
        return PendingIntent.getBroadcast(context, -585, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * 位置情報リクエスト作成
     * @return
     */
    private fun createLocationRequest(): LocationRequest {
        if (null == locationRequest) {
            locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

                // 1000ミリ秒間隔でリクエスト
                interval = 1000L
                fastestInterval = 1000L
            }
        }
        return locationRequest!!
    }

    /**
     * 位置情報更新の解除
     * @param context
     */
    fun removeLocationUpdates(context: Context) {
        Logger.instance.logDebug("[PPInsidePushLocationManager][removeLocationUpdates]")

        try {
            initGoogleClient(context)

            if (null == fusedLocationClient) {
                Logger.instance.logDebug("[PPInsidePushLocationManager][removeLocationUpdates] mFusedLocationProviderClient is null.")
                return
            }

            val task = fusedLocationClient!!.removeLocationUpdates(createPendingIntent(context))

            task.addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        Logger.instance.logDebug("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続成功")
                        // Only a confirmed removal clears the time, so isAvailableLocation returns
                        // false from then on.
                        resetRequestTime()
                    } else {
                        val exception = task.exception
                        if (null != exception) {
                            Logger.instance.logDebug("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗:" + exception.localizedMessage)
                        } else {
                            Logger.instance.logDebug("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗")
                        }
                    }
                }
            })
            // Cleared as soon as the removal is issued, before its result is known, so a new
            // requestLocationUpdates call can go ahead.
            updating = false

        } catch (e: Exception) {
            Logger.instance.logError("[PPInsidePushLocationManager][removeLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    /**
     * リクエスト送信
     * @param context
     */
    fun requestLocationUpdates(context: Context, insidePushData: RequestPayload) {
        Logger.instance.logDebug("[PPInsidePushLocationManager][requestLocationUpdates] mRequestTime : $requestTime")
        // A call made while updates are running is dropped, and its payload is not stored.
        if (updating) {
            Logger.instance.logDebug("[PPInsidePushLocationManager][requestLocationUpdates] 既に更新中のため処理終了")
            return
        }

        try {
            // Stored before the client check, so the payload is kept even if no request is sent.
            this.insidePushData = insidePushData

            initGoogleClient(context)
            if (null == fusedLocationClient) {
                Logger.instance.logDebug("[PPInsidePushLocationManager][requestLocationUpdates] mFusedLocationProviderClient is null.")
                return
            }

            // The cached request asks for updates every 1000 ms, sent through the same
            // PendingIntent that removal uses.
            val task = fusedLocationClient!!.requestLocationUpdates(createLocationRequest(), createPendingIntent(context))

            task.addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        Logger.instance.logDebug("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続成功")
                        // Both values are set only on success, from the listener, which runs after
                        // this method has returned.
                        updating = true
                        requestTime = System.currentTimeMillis()
                    } else {
                        val e = task.exception
                        if (null != e) {
                            Logger.instance.logDebug("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続失敗:" + e.localizedMessage)
                        } else {
                            Logger.instance.logDebug("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続失敗")
                        }
                    }
                }
            })

        } catch (e: Exception) {
            Logger.instance.logError("[PPInsidePushLocationManager][requestLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    /**
     * 位置情報の有効期限チェック
     * @return
     */
    fun isAvailableLocation(): Boolean {
        // 0 means there has been no successful request since start or since the last reset.
        if (requestTime == 0L) {
            Logger.instance.logDebug("[PPInsidePushLocationManager][isAvailableLocation] mRequestTime is 0.")
            return false
        }
        // Example: a request at 100000 is still valid at 159999 (difference 59999) but not at
        // 160000.
        val nowTime = System.currentTimeMillis()
        // リクエスト成功から1分以内なら有効
        return nowTime - requestTime < 60000L
    }

    /**
     * リクエストタイムのリセット
     */
    fun resetRequestTime() {
        requestTime = 0
    }

    companion object {

        private var instance: InsidePushLocationManager? = null
        @Synchronized
        fun getInstance(): InsidePushLocationManager {
            // Created lazily under the class lock, so concurrent first calls still share one
            // instance.
            if (null == instance) {
                instance = InsidePushLocationManager()
            }
            return instance as InsidePushLocationManager
        }
    }
}
