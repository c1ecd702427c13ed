package jp.evvetro.android.log

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.entity.LogDataEntity
import jp.evvetro.android.database.entity.PPLocationDataEntity
import jp.evvetro.android.entity.TextEntity
import jp.evvetro.android.beacon.database.ErrorLogDataBaseOperator
import jp.evvetro.android.beacon.database.LocationDataBaseOperator
import jp.evvetro.android.beacon.database.SendLogDataOperator
import jp.evvetro.android.error.exception.SdkException
import jp.evvetro.android.tasks.LogSender
import jp.evvetro.android.tasks.MainHandlerThreadTask
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.MeshCodeUtil
import jp.evvetro.android.util.SdkInfo
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.appconfig.SettingsSharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object LogCreateHandler {
    // Java callers reach the object under this name too.
    @JvmField
    val Companion = this

    @Synchronized
    private fun registerLog(logType: String?, logBody: String?, context: Context?): Long {
        Logger.logDebug("[PPLogCreateHandler][registerLogging] LOG : $logBody")
        return SendLogDataOperator.register(context, toLogEntity(logType, logBody))
    }

    /**
     * ロケーション情報次送信するかどうかの判別用Key作成
     *
     * @param location
     * @return 「時間,メッシュID」
     */
    private fun buildLocationKey(location: JSONObject?): String? {
        if (location == null) return null
        // The coordinates are read with getDouble, which throws when lat or lon is missing or not
        // numeric.
        val meshCodes = MeshCodeUtil.toMeshCodes(location.getDouble("lat"), location.getDouble("lon"))
        val time = location.getLong("time")
        val builder = StringBuilder()
        builder.append(time.toString())
        builder.append(",")
        // The key is "<time>,<mesh code at index 5>". For time 1000 and mesh code A this gives
        // "1000,A".
        builder.append(meshCodes[5])
        return builder.toString()
    }

    private fun toErrorEntity(errorLog: ErrorLogEntity): LogDataEntity {
        val logEntity = LogDataEntity()
        // The SDK version is taken from SdkInfo when the row is written, not from errorLog.
        logEntity.sdkVersion = SdkInfo.sdkVersion
        logEntity.random = errorLog.random
        logEntity.appKey = errorLog.appKey
        logEntity.ckp = errorLog.ckp
        logEntity.campaignApp = errorLog.campaignApp
        logEntity.campaignTime = errorLog.campaignTime
        logEntity.campaignDate = errorLog.campaignDate
        logEntity.campaignTccm = errorLog.campaignTccm
        logEntity.campaignLocPm = errorLog.locationPermission
        logEntity.campaignSdkPushPm = errorLog.sdkPushPermission
        logEntity.campaignBlPm = errorLog.bluetoothPermission
        logEntity.campaignWfPm = errorLog.wifiPermission
        logEntity.networkState = errorLog.networkState
        logEntity.sdkStarted = errorLog.sdkStarted
        logEntity.beaconStarted = errorLog.beaconStarted
        logEntity.geoareaStarted = errorLog.geoareaStarted
        logEntity.wifiStarted = errorLog.wifiStarted
        logEntity.totalStorageCapacity = errorLog.totalStorageCapacity
        logEntity.freeStorageCapacity = errorLog.freeStorageCapacity
        logEntity.stackTrace = errorLog.stackTrace
        logEntity.errorCode = errorLog.errorCode
        logEntity.errorName = errorLog.errorName
        logEntity.errorMessage = errorLog.errorMessage
        return logEntity
    }

    /**
     * category carries the log type that registerLog was given.
     */
    private fun toLogEntity(logType: String?, logBody: String?): TextEntity {
        val textEntity = TextEntity()
        textEntity.body = logBody
        textEntity.category = logType
        return textEntity
    }

    private fun createActionLog(context: Context, logType: String?, sendInterval: Int, logEntity: QueryBuilder) {
        try {
            // The log is stored first, so it remains in the table even if sending fails below.
            val logId = registerLog(logType, logEntity.buildEncodedUrl(), context)
            Logger.logDebug("[PPLogCreateHandler][createActionLog] 送信ログDBのID: $logId")
            var noticeId: String? = null
            // Only these two entity types carry a contentId. For any other type, noticeId stays
            // null.
            when (logEntity) {
                is ActionLogEntity -> {
                    noticeId = logEntity.contentId
                }
                is CallNotificationLogEntity -> {
                    noticeId = logEntity.contentId
                }
                else -> {
                    Logger.logDebug("[PPLogCreateHandler][createActionLog] logEntityパース不可.")
                }
            }
            Logger.logDebug("[PPLogCreateHandler][createActionLog] noticeId: $noticeId")
            // A zero interval sends this one log by its id right away. Otherwise the interval is
            // read as seconds and only throttles a send request for the whole log type.
            if (0 == sendInterval) {
                // 送信間隔が0の場合は、このログ単体を即時送信する.
                LogSender.getInstance(context).sendLog(logType, logId, noticeId)
            } else if (isLogSendAllowed(context, logType, sendInterval.toLong())) {
                LogSendNetworkManager.getInstance(context).requestLogSend(logType)
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createActionLog] : " + e.message, e)
        }
    }

    private fun createPPBeaconProximityLog(context: Context, periodId: String, beaconId: String,
                                   beaconRssi: String, enterTimeStr: String, lastTimeStr: String,
                                   durationSec: String, type: String, battery: String, send: Boolean) {
        try {
            val logEntity: QueryBuilder = BeaconProximityQuery(context.applicationContext, periodId,
                    beaconId, beaconRssi, enterTimeStr, lastTimeStr, durationSec, type, battery)
            registerLog(type, logEntity.buildEncodedUrl(), context)
            if (send) {
                // The product name matches the one the caller used for the throttle key.
                LogSendNetworkManager.getInstance(context).requestLogSend(type, -1, "ppbeacon_proximity")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityPPBeaconSightingLog] : " + e.message, e)
        }
    }

    private fun createIBeaconProximityLog(context: Context, periodId: String, beaconId: String,
                                   beaconRssi: String, enterTimeStr: String, lastTimeStr: String,
                                   stayTimeStr: String, type: String, send: Boolean) {
        try {
            val logEntity: QueryBuilder = IbeaconProximityLogEntity(context.applicationContext, periodId,
                    beaconId, beaconRssi, enterTimeStr, lastTimeStr, stayTimeStr, type)
            registerLog(type, logEntity.buildEncodedUrl(), context)
            if (send) {
                LogSendNetworkManager.getInstance(context).requestLogSend(type, -1, "ibeacon_proximity")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximitySightingLog] : " + e.message, e)
        }
    }

    private fun createIBeaconTagProximityLog(context: Context, periodId: String, tagId: String,
                                      enterTimeStr: String, lastTimeStr: String, stayTimeStr: String,
                                      type: String, send: Boolean) {
        try {
            val logEntity: QueryBuilder = IbeaconTagProximityQuery(context.applicationContext, periodId,
                    tagId, enterTimeStr, lastTimeStr, stayTimeStr, type)
            registerLog(type, logEntity.buildEncodedUrl(), context)
            if (send) {
                LogSendNetworkManager.getInstance(context).requestLogSend(type, -1, "ibeacon_tag_proximity")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityTagSightingLog] : " + e.message, e)
        }
    }

    /**
     * エラーログを作成して保存する.
     *
     * @param context
     * @param sdkException
     * @param additionalMsg
     */
    @JvmStatic
    fun createErrorLog(context: Context?, sdkException: SdkException?, additionalMsg: String?) {
        // A missing context or exception is ignored without logging.
        if (null == context || null == sdkException) {
            return
        }
        // Nothing is stored when PermissionPrefs.isErrorLog answers true.
        if (PermissionPrefs.isErrorLog(context)) {
            return
        }
        Logger.logDebug("[PPLogCreateHandler][createErrorLog] エラーログ作成 : $additionalMsg")
        try {
            // The DB work runs later on the handler thread. A failure to post is caught below, and
            // a failure inside the task is caught by its own handler.
            MainHandlerThreadTask.getInstance(context).postLogCreate(Runnable {
                try {
                    val errorLogDbOperator = ErrorLogDataBaseOperator.instance
                    val errorLogCount = errorLogDbOperator.getErrorLogCount(context)
                    val errMsgBuilder = StringBuilder()
                    // A null exception message is appended as the text "null".
                    errMsgBuilder.append(sdkException.message)
                    if (null != additionalMsg) {
                        errMsgBuilder.append("\n")
                        errMsgBuilder.append(additionalMsg)
                    }
                    val newErrorMsg = errMsgBuilder.toString()
                    // Duplicates are matched on the full composed message, including the
                    // additional text.
                    val errDupleId = errorLogDbOperator.getSameErrorLogId(context, newErrorMsg)
                    Logger.logDebug("[PPLogCreateHandler][createErrorLog] DB保存エラー数 : $errorLogCount")
                    // Only when both the count and the matching id are positive is the existing
                    // entry's duplicate count updated instead of inserting a new one.
                    if (errorLogCount > 0 && errDupleId > 0) {
                        // エラーログに重複があれば情報更新
                        Logger.logDebug("[PPLogCreateHandler][createErrorLog] エラーログ重複 : $errMsgBuilder")
                        Logger.logDebug("[PPLogCreateHandler][createErrorLog] エラーログ重複情報更新 : " + errorLogDbOperator.updateErrorLogDuplicateCount(context, errDupleId))
                    } else {
                        // エラーログを作成してDB登録
                        val errorLog =
                            if (null == additionalMsg) ErrorLogEntity(context, sdkException) else ErrorLogEntity(context, sdkException, additionalMsg);
                        // At 10000 or more stored entries the oldest is deleted before the insert.
                        // With one deletion per insert, a table at 10000 stays at 10000.
                        if (10000 <= errorLogCount) {
                            Logger.logDebug("[PPLogCreateHandler][createErrorLog] エラーログ削除 : " + errorLogDbOperator.deleteOldestErrorLog(context))
                        }
                        Logger.logDebug("[PPLogCreateHandler][createErrorLog] エラーログ保存")
                        registerErrorLogging(context, errorLog)
                    }
                } catch (e: Exception) {
                    Logger.logError("[PPLogCreateHandler][createErrorLog] : " + e.message, e)
                }
            })
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createErrorLog] : " + e.message, e)
        }
    }

    // The call without additionalMsg, and Java's two forms of it ((..., null, 4, null) and
    // createErrorLog$default), where bit 4 of mask leaves additionalMsg out.
    @JvmStatic
    fun createErrorLog(context: Context?, sdkException: SdkException?) = createErrorLog(context, sdkException, null)

    @JvmStatic
    fun createErrorLog(context: Context?, sdkException: SdkException?, additionalMsg: String?, mask: Int, marker: Any?) =
        createErrorLog(context, sdkException, if (mask and 4 != 0) null else additionalMsg)

    @JvmStatic
    @JvmName("createErrorLog\$default")
    fun createErrorLogDefault(context: Context?, sdkException: SdkException?, additionalMsg: String?, mask: Int, marker: Any?) =
        createErrorLog(context, sdkException, additionalMsg, mask, marker)

    // The logger's database code names createErrorLog so.
    fun createLog(context: Context?, sdkException: SdkException?) = createErrorLog(context, sdkException, null)

    // The service start's daily logs (PPServiceController.createUserAndAreaLogOnceDay): the
    // log-creation thread takes the context first, then makes the user log and the location
    // (area) history log off the caller's thread.
    fun initialize(context: Context) {
        MainHandlerThreadTask.getInstance(context)
    }

    fun createUserAndAreaLog(context: Context) {
        MainHandlerThreadTask.getInstance(context).postLogCreate(Runnable {
            createUserStatisticsLog(context)
            createToBeLocationHistoryLog(context)
        })
    }

    /**
     * Shares the object's monitor with registerLog.
     */
    @Synchronized
    private fun registerErrorLogging(context: Context, errorLog: ErrorLogEntity) {
        Logger.logDebug("[PPLogCreateHandler][registerErrorLogging] ERROR LOG: $errorLog")
        ErrorLogDataBaseOperator.registerErrorLogData(context, toErrorEntity(errorLog))
    }

    /**
     * ログ送信可否フラグ.
     *
     * @param context
     * @param logType
     * @param intervalPerSec
     * @param activeProductName
     * @return ログ送信可ならtrue,ログ送信不可ならfalse.
     */
    private fun isLogSendAllowed(context: Context, logType: String?, intervalPerSec: Long, activeProductName: String? = null): Boolean {
        if (0L == intervalPerSec) {
            return true
        }
        // With a product name the preference key is "<logType>_<product>", for example
        // "arrive_ibeacon_proximity". Without one it is logType alone, for example "arrive_wifi".
        // Each key is throttled separately.
        val key = if (!(TextUtils.isEmpty(activeProductName)))
            logType + "_" + activeProductName
        else logType
        Logger.logDebug("[PPLogCreateHandler][isLogSendFlag] logType:$logType, interval:$intervalPerSec, prefKey:$key")
        val now = DateUtil.toMillis(Date())
        var lastSendLogs = PPLogsSharedPreferences.getTimeForLogType(context, key)

        // 一回もログ送信していない場合はlastSendTimeの初期化をおこなう.
        if (0L == lastSendLogs) {
            // The same instant as now, so the first log of a type opens its window (not read as a clock set back).
            lastSendLogs = now
            PPLogsSharedPreferences.setTimeForLogType(context, key, lastSendLogs)
        }
        // The interval is in seconds; 300 gives a limit of 300000 ms.
        val timeLimit = intervalPerSec * 1000
        Logger.logDebug("[PPLogCreateHandler][isLogSendFlag] LogCreate:ログ送信 now:$now lastSendLogs:$lastSendLogs intervalPerSec:$timeLimit")
        val timeDiff = now - lastSendLogs
        // A negative difference means the clock went back, and it is treated as elapsed so sending
        // is not blocked indefinitely.
        return (timeDiff >= timeLimit || timeDiff < 0L)
    }

    /**
     * 位置情報履歴ログ作成
     *
     * @param context
     * @param summary
     * @param label
     * @param datetime
     */
    private fun registerLocationLog(context: Context, summary: String, label: String?, datetime: String) {
        try {
            Logger.logDebug("[PPLogCreateHandler][registerLocationLog] 位置情報ログ(mesh) : $summary")
            Logger.logDebug("[PPLogCreateHandler][registerLocationLog] 位置情報ログ(detail) : $label")
            val logEntity: QueryBuilder = LocationHistoryLogEntity(context, summary, label, datetime)
            registerLog("location", logEntity.buildEncodedUrl(), context)
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][registerLocationLog] : " + e.message, e)
        }
    }

    private fun createWifiProximityLog(context: Context, periodId: String, bssId: String, bssProximity: String,
                               enterTime: String, lastTime: String, stayDuration: String,
                               logType: String?, send: Boolean) {
        try {
            val logEntity: QueryBuilder = WifiProximityLogEntity(context.applicationContext, periodId,
                    bssId, bssProximity, enterTime, lastTime, stayDuration, logType)
            registerLog(logType, logEntity.buildEncodedUrl(), context)
            if (send) {
                // Wi-Fi logs request a send by log type only, without a product name.
                LogSendNetworkManager.getInstance(context).requestLogSend(logType)
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityWifiSightingLog] : " + e.message, e)
        }
    }

    private fun createPPBeaconTagProximityLog(context: Context, periodId: String, tagId: String,
                                      enterTimeStr: String, lastTimeStr: String, stayTimeStr: String,
                                      type: String, send: Boolean) {
        try {
            val logEntity: QueryBuilder = BeaconTagProximityQuery(context.applicationContext, periodId,
                    tagId, enterTimeStr, lastTimeStr, stayTimeStr, type)
            registerLog(type, logEntity.buildEncodedUrl(), context)
            if (send) {
                LogSendNetworkManager.getInstance(context).requestLogSend(type, -1, "ppbeacon_tag_proximity")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityPPBeaconTagSightingLog] : " + e.message, e)
        }
    }

    /**
     * to_be_locationログを作成し、DBに登録.
     *
     * @param context
     * @param labelSummary
     * @param labelTobeLocation
     * @param datetime
     */
    private fun createToBeLocationLog(context: Context, labelSummary: String?, labelTobeLocation: String?, datetime: String) {
        try {
            Logger.logDebug("[PPLogCreateHandler][registerToBeLocationLog] 新位置情報ログ(mesh) : $labelSummary")
            Logger.logDebug("[PPLogCreateHandler][registerToBeLocationLog] 新位置情報ログ(detail) : $labelTobeLocation")
            val logEntity: QueryBuilder = ToBeLocationLogEntity(context, labelSummary, labelTobeLocation, datetime)
            registerLog("to_be_location", logEntity.buildEncodedUrl(), context)
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][registerToBeLocationLog] : " + e.message, e)
        }
    }

    private fun createGeoAreaSightingLog(context: Context, logType: String?, geofenceId: String, geofenceName: String,
                                 tagId: String, stayTimeStr: String, datetime: String, send: Boolean) {
        try {
            val logEntity: QueryBuilder = GeoAreaSightingLogEntity(context, geofenceId, geofenceName,
                    tagId, stayTimeStr, datetime, logType)
            registerLog(logType, logEntity.buildEncodedUrl(), context)
            if (send) {
                LogSendNetworkManager.getInstance(context).requestLogSend(logType)
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createGeoAreaSightingLog] : " + e.message, e)
        }
    }

    private fun createWifiTagProximityLog(context: Context, periodId: String, tagId: String,
                                  enterTimeStr: String, lastTimeStr: String, stayTimeStr: String,
                                  type: String, send: Boolean) {
        try {
            val logEntity: QueryBuilder = WifiTagProximityQuery(context.applicationContext, periodId,
                    tagId, enterTimeStr, lastTimeStr, stayTimeStr, type)
            registerLog(type, logEntity.buildEncodedUrl(), context)
            if (send) {
                LogSendNetworkManager.getInstance(context).requestLogSend(type)
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityWifiTagSightingLog] : " + e.message, e)
        }
    }

    fun createProximityStartLog(context: Context) {
        try {
            val logEntity: QueryBuilder = IbeaconServiceStartQuery(context.applicationContext)
            registerLog("servicestart", logEntity.buildEncodedUrl(), context)
            val sendServiceStartInterval = SettingsSharedPreferences
                .getSendBeaconStartInterval(context)
            Logger.logDebug("[PPLogCreateHandler][createProximityStartLog] ログ送信 ServiceStart:$sendServiceStartInterval")
            if (isLogSendAllowed(context, "servicestart", sendServiceStartInterval.toLong())) {
                LogSendNetworkManager.getInstance(context).requestLogSend("servicestart")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityStartLog] : " + e.message, e)
        }
    }

    /**
     * クリックログを作成する
     *
     * @param context
     * @param contentId
     */
    fun createClickLog(context: Context, contentId: String) {
        val logEntity = CallNotificationLogEntity(context, contentId)
        val sendInterval = SettingsSharedPreferences.getSendClickCount(context)
        createActionLog(context, "CLICK", sendInterval, logEntity)
    }

    /**
     * ローカルクリックログを作成する
     *
     * @param context
     * @param contentId 　コンテンツID
     */
    fun createLocalClickLog(context: Context, contentId: String, serviceId: String?, turn: String?) {
        val logEntity = ActionLogEntity(context, contentId, serviceId, turn, "CLICK", false, "local", null, null, null)
        val sendInterval = SettingsSharedPreferences.getSendClickCount(context)
        createActionLog(context, "CLICK", sendInterval, logEntity)
    }

    fun createIBeaconDepartLog(context: Context, beaconId: String, sessionId: String,
                              start: String, update: String, dwell: String) {
        val interval = SettingsSharedPreferences.getSendDepartInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "depart", interval.toLong(), "ibeacon_proximity")
        createIBeaconProximityLog(context, beaconId, sessionId, "", start, update, dwell, "depart", sendLogAllowed)
    }

    fun createIBeaconArriveLog(context: Context, beaconId: String, sessionId: String, rssi: String,
                              start: String, update: String, dwell: String) {
        val interval = SettingsSharedPreferences.getSendArriveInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "arrive", interval.toLong(), "ibeacon_proximity")
        createIBeaconProximityLog(context, beaconId, sessionId, rssi, start, update, dwell, "arrive", sendLogAllowed)
    }

    fun createPPBeaconArriveLog(context: Context, beaconId: String, sessionId: String, rssi: String,
                              start: String, update: String, dwell: String,
                              battery: String) {
        val interval = SettingsSharedPreferences.getSendArriveInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "arrive", interval.toLong(), "ppbeacon_proximity")
        createPPBeaconProximityLog(context, beaconId, sessionId, rssi, start, update, dwell, "arrive", battery, sendLogAllowed)
    }

    fun createWifiDetectLog(context: Context, detectedWifiMap: HashMap<String, String>?, detectTime: String, bssId: String?) {
        // リモートコントロールチェック
        if (!AppConfigSharedPreferences.isPpm2WifiDetect(context)) {
            Logger.logDebug("[PPLogCreateHandler][createWifiDetectLog][リモート制御] Wifi 検知ログを作成しない.")
            return
        }

        // 検知 Wifi が無ければ登録しない.
        if (null == detectedWifiMap || 0 == detectedWifiMap.size) {
            return
        }
        try {
            val logEntity = WifiDetectRequest(context, detectedWifiMap, detectTime, bssId)
            registerLog(logEntity.typeName, logEntity.buildEncodedUrl(), context)
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createWifiDetectLog] : " + e.message, e)
        }
    }

    fun createUserStatisticsLogDelay(context: Context) {
        try {
            Logger.logDebug("[PPLogCreateHandler][createUserStatisticsLogDelay] 実行")
            // 60秒後にユーザ統計ログを作成
            val logRegist = UserStatisticsLogTask(context)
            // 60000 ms is 60 s. Scheduling this more than once is harmless, because
            // createUserStatisticsLog applies its own window.
            MainHandlerThreadTask.getInstance(context).postLogCreateDelayed(logRegist, 60000)
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createUserStatisticsLogDelay] : " + e.message, e)
        }
    }

    fun createIBeaconArriveTagLog(context: Context, tagId: String, sessionId: String,
                                 start: String, update: String, dwell: String) {
        // An empty tag id stores nothing.
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityArriveTagLog] tagid is null")
            return
        }
        val arriveInterval = SettingsSharedPreferences.getSendArriveInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "arrive", arriveInterval.toLong(), "ibeacon_tag_proximity")
        createIBeaconTagProximityLog(context, tagId, sessionId, start, update, dwell, "arrive", sendLogAllowed)
    }

    fun createIBeaconVisitLog(context: Context, beaconId: String, sessionId: String, rssi: String,
                             start: String, update: String, dwell: String) {
        if (!AppConfigSharedPreferences.isPpm2IbeaconVisit(context)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityVisitLog] [リモート制御] iBeaconのVisitログを作成しない.")
            return
        }
        val now = DateUtil.toMillis(Date())
        // iBeacon and PP beacon visits read the same store keyed by beaconId, so one id throttles
        // both kinds.
        var lastTime = PPLogsSharedPreferences.getLogTimeForKey(context, beaconId)
        // The limit is in seconds, so 600 gives 600000 ms between visit logs for the same beacon.
        val visitInterval = SettingsSharedPreferences.getCreateVisitLogLimit(context) * 1000
        val diffTime = now - lastTime
        // A negative difference, from a clock set back, also allows a new visit log.
        if (diffTime >= visitInterval || diffTime < 0) {
            val sendInterval = SettingsSharedPreferences.getSendVisitInterval(context)
            val sendLogAllowed = isLogSendAllowed(context, "visit", sendInterval.toLong(), "ibeacon_proximity")
            createIBeaconProximityLog(context, beaconId, sessionId, rssi, start, update, dwell, "visit", sendLogAllowed)
            // The time is saved after the create call. That call catches its own errors, so the
            // time advances even when the log was not stored.
            PPLogsSharedPreferences.setLogTimeForKey(context, beaconId, now)
        }
    }

    fun createPPBeaconVisitLog(context: Context, beaconId: String, sessionId: String, rssi: String,
                              start: String, update: String, dwell: String,
                              battery: String) {
        if (!AppConfigSharedPreferences.isPpm2PpbeaconVisit(context)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityPPBeaconVisitLog] [リモート制御] PPBeacon Visitログを作成しない.")
            return
        }
        val now = DateUtil.toMillis(Date())
        val lastTime = PPLogsSharedPreferences.getLogTimeForKey(context, beaconId)
        val visitInterval = SettingsSharedPreferences.getCreateVisitLogLimit(context) * 1000
        val diffTime = now - lastTime
        // Uses the same per-id store as iBeacon visits.
        if (diffTime >= visitInterval || diffTime < 0) {
            val sendInterval = SettingsSharedPreferences.getSendVisitInterval(context)
            val sendLogAllowed = isLogSendAllowed(context, "visit", sendInterval.toLong(), "ppbeacon_proximity")
            createPPBeaconProximityLog(context, beaconId, sessionId, rssi, start, update, dwell, "visit", battery, sendLogAllowed)
            PPLogsSharedPreferences.setLogTimeForKey(context, beaconId, now)
        }
    }

    fun createUserStatisticsLog(context: Context) {
        Logger.logDebug("[PPLogCreateHandler][createUserStatisticsLog] 実行")
        try {
            val now = DateUtil.toMillis(Date())
            val beboreTime = PPLogsSharedPreferences.getUserStatisticsLogStarted(context)
            // 前回作成から23時間55分未満ならログを作成しない
            val diffTime = now - beboreTime
            // 86,100,000 ms is 86,100 s, or 23 h 55 min. A negative difference, from a clock set
            // back, falls through and creates the log.
            if (diffTime < 86100000 && diffTime >= 0) {
                Logger.logDebug("[PPLogCreateHandler][createUserStatisticsLog] 24時間経過していないのでログ作成しない.")
            } else {
                Logger.logDebug("[PPLogCreateHandler][createUserStatisticsLog] 24時間経過しているのでログ作成.")
                // The time is saved before the log is built. A failure while building or
                // registering still suppresses the log for the next 23 h 55 min.
                PPLogsSharedPreferences.setUserStatisticsLogStarted(context, DateUtil.toMillis(Date()))
                val logEntity: QueryBuilder = IbeaconActLogEntity(context.applicationContext)
                registerLog("USER", logEntity.buildEncodedUrl(), context)
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createUserStatisticsLog] : " + e.message, e)
        }
    }

    fun createIBeaconVisitTagLog(context: Context, tagId: String, sessionId: String,
                                start: String, update: String, dwell: String) {
        if (!AppConfigSharedPreferences.isPpm2IbeaconTagVisit(context)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityVisitTagLog] [リモート制御] iBeacon Tag Visitログを作成しない.")
            return
        }
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityVisitTagLog] tagid is null")
            return
        }
        val now = DateUtil.toMillis(Date())
        // Tag visits use the same store as beacon visits, keyed by tagId, so a tag id equal to a
        // beacon id shares its timer.
        val lastTime = PPLogsSharedPreferences.getLogTimeForKey(context, tagId)
        val visitInterval = SettingsSharedPreferences.getCreateVisitLogLimit(context) * 1000
        val diffTime = now - lastTime
        if (diffTime >= visitInterval || diffTime < 0) {
            val sendInterval = SettingsSharedPreferences.getSendVisitInterval(context)
            val sendLogAllowed = isLogSendAllowed(context, "visit", sendInterval.toLong(), "ibeacon_tag_proximity")
            createIBeaconTagProximityLog(context, tagId, sessionId, start, update, dwell, "visit", sendLogAllowed)
            PPLogsSharedPreferences.setLogTimeForKey(context, tagId, now)
        }
    }

    fun createIBeaconDepartTagLog(context: Context, tagId: String, sessionId: String,
                                 start: String, update: String, dwell: String) {
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityDepartTagLog] tagid is null")
            return
        }
        val arriveInterval = SettingsSharedPreferences.getSendDepartInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "depart", arriveInterval.toLong(), "ibeacon_tag_proximity")
        createIBeaconTagProximityLog(context, tagId, sessionId, start, update, dwell, "depart", sendLogAllowed)
    }

    fun createPPBeaconDepartLog(context: Context, beaconId: String, sessionId: String,
                               start: String, update: String, dwell: String,
                               battery: String) {
        val interval = SettingsSharedPreferences.getSendDepartInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "depart", interval.toLong(), "ppbeacon_proximity")
        createPPBeaconProximityLog(context, beaconId, sessionId, "", start, update, dwell, "depart", battery, sendLogAllowed)
    }

    /**
     * インプレッションログを作成する
     *
     * @param context
     * @param contentId 　コンテンツID
     * @param pushType
     * @param firstTime
     * @param lastTime
     * @param count
     */
    fun createImpressionLog(context: Context, contentId: String, serviceId: String?, turn: String?,
                            pushType: String, firstTime: String?, lastTime: String?, count: String?) {
        // インプレッションログ作成
        val logEntity: QueryBuilder = ActionLogEntity(context, contentId, serviceId, turn, "IMP", false, pushType, firstTime, lastTime, count)
        val sendInterval = SettingsSharedPreferences.getSendImpCount(context)
        createActionLog(context, "IMP", sendInterval, logEntity)
    }

    fun createGeoAreaStartLog(context: Context) {
        try {
            val logEntity: QueryBuilder = GeoProximityLogEntity(context.applicationContext)
            registerLog("servicestart_geo", logEntity.buildEncodedUrl(), context)
            val sendServiceStartInterval = SettingsSharedPreferences
                .getGeoAreaStartIntervalOrZero(context)
            if (isLogSendAllowed(context, "servicestart_geo", sendServiceStartInterval)) {
                LogSendNetworkManager.getInstance(context).requestLogSend("servicestart_geo")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createGeoAreaStartLog] : " + e.message, e)
        }
    }

    fun createWifiArriveLog(context: Context, bssid: String, rssi: String, sessionId: String,
                           start: String, update: String, dwell: String) {
        val interval = SettingsSharedPreferences.getWifiArriveSendInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "arrive_wifi", interval.toLong())
        createWifiProximityLog(context, bssid, rssi, sessionId, start, update, dwell, "arrive_wifi", sendLogAllowed)
    }

    fun createPushImpressionLog(context: Context, contentId: String, serviceId: String?, turn: String?,
                                pushType: String, firstTime: String?, lastTime: String?, countFlag: String?) {
        // インプレッションログ作成
        val logEntity: QueryBuilder = ActionLogEntity(context, contentId, serviceId, turn, "IMP", true, pushType, firstTime, lastTime, countFlag)
        val sendInterval = SettingsSharedPreferences.getSendImpCount(context)
        createActionLog(context, "IMP", sendInterval, logEntity)
    }

    fun createToBeLocationHistoryLog(context: Context) {
        // ログ作成
        val locationKey = StringBuilder()
        val locationJsonArray = StringBuilder()
        var detailArray = JSONArray()
        var isCreateLog = true
        while (isCreateLog) {
            try {
                //DBより位置情報取得
                val locationDataList = LocationDataBaseOperator.getLocationDataList(context, 24) as List<PPLocationDataEntity>
                if (locationDataList.isEmpty()) {
                    Logger.logWarning("[PPLogCreateHandler][createLocationHistoryLog] 詳細位置情報履歴がないのでログ作成しない.")
                    break
                }
                Logger.logDebug("[PPLogCreateHandler][createLocationHistoryLog] locationDataList数 : " + locationDataList.size)
                // タイムゾーンごとの位置情報を分ける
                val dataListMap = HashMap<String, ArrayList<PPLocationDataEntity>>()
                for (locationData in locationDataList) {
                    var dataList = dataListMap[locationData.summary]
                    if (null == dataList) {
                        dataList = ArrayList()
                        // A null summary throws here. The outer catch then ends the run before any
                        // row of this batch is deleted.
                        dataListMap[locationData.summary!!] = dataList
                    }
                    dataList.add(locationData)
                }
                var sendKeySet: ArrayList<Int>
                for ((key, value) in dataListMap) {
                    Logger.logDebug("[PPLogCreateHandler][createLocationHistoryLog] タイムゾーン : $key")
                    sendKeySet = ArrayList()
                    // 送信ログに記載できる位置情報を、位置情報ログに保存
                    // 位置情報ログはタイムゾーン単位で保存する
                    var i = 0
                    while (i < value.size) {
                        // A label that is not a JSON array throws here, outside the inner try. The
                        // outer catch then returns, which ends the whole run. This group's rows
                        // stay in the table, while groups already handled in this batch have been
                        // deleted.
                        val detail = JSONArray(value[i].label)
                        if (detail.length() <= 0) {
                            Logger.logWarning("[PPLogCreateHandler][createLocationHistoryLog] 詳細位置情報パース失敗.")
                            // A skipped row never reaches sendKeySet, so it stays in the table and
                            // can be read again by a later batch.
                            i++
                            continue
                        }
                        Logger.logDebug("[PPLogCreateHandler][createLocationHistoryLog] detailArray数 : " + detail.length())
                        // Only the first element of each row's detail array is used. Any further
                        // elements appear in neither log.
                        val location = detail.getJSONObject(0)
                        try {
                            // buildLocationKey throws JSONException when lat, lon or time is
                            // missing. That failure is caught just below, and the row is skipped
                            // but not deleted.
                            val rowKey = buildLocationKey(location)
                            if (TextUtils.isEmpty(rowKey)) {
                                Logger.logDebug("[PPLogCreateHandler][createLocationHistoryLog] メッシュ位置情報が作成できませんでした.")
                                i++
                                continue
                            }
                            if (locationKey.isNotEmpty()) {
                                locationKey.append("_")
                            }
                            // Keys of one group are joined with "_", so two rows give a value like
                            // "1000,A_2000,B".
                            locationKey.append(rowKey)
                        } catch (e1: Exception) {
                            Logger.logDebug(e1.localizedMessage)
                            i++
                            continue
                        }
                        // The row's key is already in locationKey at this point, whichever flags
                        // are set.
                        if (AppConfigSharedPreferences.isPpm2Location(context)) {
                            // ログ作成する
                            if (locationJsonArray.isNotEmpty()) {
                                locationJsonArray.append("|")
                            }
                            // Each entry is "lat_lon_hor_ac_time", and entries are joined with
                            // "|". A missing hor_ac throws past the inner catch to the outer one,
                            // ending the run.
                            locationJsonArray.append(location.getDouble("lat"))
                            locationJsonArray.append("_")
                            locationJsonArray.append(location.getDouble("lon"))
                            locationJsonArray.append("_")
                            locationJsonArray.append(location.getDouble("hor_ac"))
                            locationJsonArray.append("_")
                            locationJsonArray.append(location.getLong("time"))
                        }
                        if (AppConfigSharedPreferences.isToBeLocation(context)) {
                            // 不転送フラグの場合、connected_wifi と wifi の frequency を送信データから除く
                            if (AppConfigSharedPreferences.isAppendDataNoSendFlag(context)) {
                                try {
                                    location.remove("connected_wifi")
                                    if (location.has("wifi")) {
                                        val wifi = location.getJSONArray("wifi")
                                        for (j in 0 until wifi.length()) {
                                            // A wifi entry that is not a JSONObject throws
                                            // ClassCastException, which is caught below. location is
                                            // still added, keeping whatever was not yet removed.
                                            val wifiJo = wifi[j] as JSONObject
                                            wifiJo.remove("frequency")
                                        }
                                    }
                                } catch (e: Exception) {
                                    Logger.logError("[PPLogCreateHandler][createLocationHistoryLog] 不転送フラグ処理エラー : "
                                            + e.message, e)
                                }
                            }
                            // detailArrayの位置情報のタイムゾーンごとのArrayを作成
                            detailArray.put(location)
                        }
                        // 送信対象に含めるログはDB削除
                        sendKeySet.add(value[i].id)
                        // Reaching here marks the row for deletion even when neither location flag
                        // is set. In that case the row is deleted without appearing in any log.
                        i++
                    }
                    Logger.logDebug("[PPLogCreateHandler][createLocationHistoryLog] 位置情報ログ作成 : " + value.size)
                    // ログ作成
                    if (locationJsonArray.isNotEmpty()) {
                        // The group's summary is passed as the datetime argument. Each group
                        // yields at most one location log and one to_be_location log.
                        registerLocationLog(context, locationKey.toString(), locationJsonArray.toString(), key)
                    }
                    if (0 < detailArray.length()) {
                        createToBeLocationLog(context, locationKey.toString(), detailArray.toString(), key)
                    }
                    // リセット
                    locationKey.setLength(0)
                    locationJsonArray.setLength(0)
                    detailArray = JSONArray()

                    // 位置情報削除
                    LocationDataBaseOperator.deleteAllLocationDataList(context, sendKeySet)
                }
                // A short batch means the table had fewer than 24 rows left, so no further read is
                // made.
                if (locationDataList.size < 24) {
                    isCreateLog = false
                }
            } catch (e: Exception) {
                Logger.logError("[PPLogCreateHandler][createToBeLocationHistoryLog] : " + e.message, e)
                return
            }
        }
    }

    fun createPPBeaconArriveTagLog(context: Context, tagId: String, sessionId: String,
                                  start: String, update: String, dwell: String) {
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityPPBeaconArriveTagLog] tagid is null")
            return
        }
        val arriveInterval = SettingsSharedPreferences.getSendArriveInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "arrive", arriveInterval.toLong(), "ppbeacon_tag_proximity")
        createPPBeaconTagProximityLog(context, tagId, sessionId, start, update, dwell, "arrive", sendLogAllowed)
    }

    fun createWifiVisitLog(context: Context, bssid: String, rssi: String, sessionId: String,
                           start: String, update: String, dwell: String) {
        // リモートコントロールチェック
        if (!AppConfigSharedPreferences.isPpm2WifiVisit(context)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityWifiVisitLog] [リモート制御] Wifi Visitログを作成しない.")
            return
        }
        val now = DateUtil.toMillis(Date())
        // Wi-Fi visits use a separate store keyed by bssid, with their own limit in seconds.
        var lastTime = PPLogsSharedPreferences.getBssidTime(context, bssid)
        val visitInterval = SettingsSharedPreferences.getCreateWifiVisitLogLimit(context) * 1000
        val diffTime = now - lastTime
        if (diffTime >= visitInterval || diffTime < 0) {
            val interval = SettingsSharedPreferences.getWifiVisitSendInterval(context)
            val sendLogAllowed = isLogSendAllowed(context, "visit_wifi", interval.toLong())
            createWifiProximityLog(context, bssid, rssi, sessionId, start, update, dwell, "visit_wifi", sendLogAllowed)
            // Saved after the create call, as for beacon visits, so the time advances even if
            // storing failed.
            PPLogsSharedPreferences.setBssidTime(context, bssid, now)
        }
    }

    fun createWifiStartLog(context: Context) {
        try {
            val logEntity: QueryBuilder = WifiServiceStartLogEntity(context.applicationContext)
            registerLog("servicestart_wifi", logEntity.buildEncodedUrl(), context)
            val sendServiceStartInterval = SettingsSharedPreferences.getSendWifiStartInterval(context)
            Logger.logDebug("[PPLogCreateHandler][createProximityWifiStartLog] ログ送信 ServiceStart:$sendServiceStartInterval")
            if (isLogSendAllowed(context, "servicestart_wifi", sendServiceStartInterval.toLong())) {
                LogSendNetworkManager.getInstance(context).requestLogSend("servicestart_wifi")
            }
        } catch (e: Exception) {
            Logger.logError("[PPLogCreateHandler][createProximityWifiStartLog] : " + e.message, e)
        }
    }

    fun createPPBeaconVisitTagLog(context: Context, tagId: String, sessionId: String,
                                 start: String, update: String, dwell: String) {
        if (!AppConfigSharedPreferences.isPpm2PpbeaconTagVisit(context)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityPPBeaconVisitTagLog] [リモート制御] PPBeacon Tag Visitログを作成しない.")
            return
        }
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityPPBeaconVisitTagLog]tagid is null")
            return
        }
        val now = DateUtil.toMillis(Date())
        val lastTime = PPLogsSharedPreferences.getLogTimeForKey(context, tagId)
        val visitInterval = SettingsSharedPreferences.getCreateVisitLogLimit(context) * 1000
        val diffTime = now - lastTime
        if (diffTime >= visitInterval || diffTime < 0) {
            val sendInterval = SettingsSharedPreferences.getSendVisitInterval(context)
            val sendLogAllowed = isLogSendAllowed(context, "visit", sendInterval.toLong(), "ppbeacon_tag_proximity")
            createPPBeaconTagProximityLog(context, tagId, sessionId, start, update, dwell, "visit", sendLogAllowed)
            PPLogsSharedPreferences.setLogTimeForKey(context, tagId, now)
        }
    }

    fun createWifiDepartLog(context: Context, bssid: String, rssi: String, sessionId: String,
                            start: String, update: String, dwell: String) {
        val interval = SettingsSharedPreferences.getWifiDepartSendInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "depart_wifi", interval.toLong())
        createWifiProximityLog(context, bssid, rssi, sessionId, start, update, dwell, "depart_wifi", sendLogAllowed)
    }

    fun createPPBeaconDepartTagLog(context: Context, tagId: String, sessionId: String,
                                  start: String, update: String, dwell: String) {
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityPPBeaconDepartTagLog] tagid is null")
            return
        }
        val arriveInterval = SettingsSharedPreferences.getSendDepartInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "depart", arriveInterval.toLong(), "ppbeacon_tag_proximity")
        createPPBeaconTagProximityLog(context, tagId, sessionId, start, update, dwell, "depart", sendLogAllowed)
    }

    fun createGeoAreaAtLog(context: Context, geoId: String,
                          geoName: String, geoTagId: String, dwell: String, sessionId: String) {
        val interval = SettingsSharedPreferences.getSendGeoAtInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "at", interval.toLong())
        createGeoAreaSightingLog(context, "at", geoId, geoName, geoTagId, dwell, sessionId, sendLogAllowed)
    }

    fun createGeoAreaLeftLog(context: Context, geoId: String,
                            geoName: String, geoTagId: String, dwell: String, sessionId: String) {
        val interval = SettingsSharedPreferences.getSendGeoLeftInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "left", interval.toLong())
        createGeoAreaSightingLog(context, "left", geoId, geoName, geoTagId, dwell, sessionId, sendLogAllowed)
    }

    fun createGeoAreaInsideLog(context: Context, geoId: String,
                              geoName: String, geoTagId: String, dwell: String, sessionId: String) {
        Logger.logDebug("[PPLogCreateHandler][createGeoAreaInsideLog] インサイドログ作成 : " + geoId)
        // Inside logs are only stored; this method never requests a send.
        createGeoAreaSightingLog(context, "inside", geoId, geoName, geoTagId,
                dwell, sessionId, false)
    }

    fun createWifiArriveTagLog(context: Context, tagId: String, sessionId: String,
                              start: String, update: String, dwell: String) {
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityWifiArriveTagLog] tagid is null")
            return
        }
        val interval = SettingsSharedPreferences.getWifiArriveSendInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "arrive_wifi", interval.toLong())
        createWifiTagProximityLog(context, tagId, sessionId, start, update, dwell, "arrive_wifi", sendLogAllowed)
    }

    fun createWifiVisitTagLog(context: Context, tagId: String, sessionId: String,
                             start: String, update: String, dwell: String) {
        if (!AppConfigSharedPreferences.isPpm2WifiTagVisit(context)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityWifiVisitTagLog] [リモート制御] Wifi Tag Visitログを作成しない.")
            return
        }
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityWifiVisitTagLog] tagid is null")
            return
        }
        val now = DateUtil.toMillis(Date())
        // Wi-Fi tag visits share the bssid store, keyed by tagId.
        val lastTime = PPLogsSharedPreferences.getBssidTime(context, tagId)
        val visitInterval = SettingsSharedPreferences.getCreateWifiVisitLogLimit(context) * 1000
        val diffTime = now - lastTime
        if (diffTime >= visitInterval || diffTime < 0) {
            val interval = SettingsSharedPreferences.getWifiVisitSendInterval(context)
            val sendLogAllowed = isLogSendAllowed(context, "visit_wifi", interval.toLong())
            createWifiTagProximityLog(context, tagId, sessionId, start, update, dwell, "visit_wifi", sendLogAllowed)
            PPLogsSharedPreferences.setBssidTime(context, tagId, now)
        }
    }

    fun createWifiDepartTagLog(context: Context, tagId: String, sessionId: String,
                              start: String, update: String, dwell: String) {
        if (TextUtils.isEmpty(tagId)) {
            Logger.logDebug("[PPLogCreateHandler][createProximityWifiDepartTagLog] tagid is null")
            return
        }
        val interval = SettingsSharedPreferences.getWifiDepartSendInterval(context)
        val sendLogAllowed = isLogSendAllowed(context, "depart_wifi", interval.toLong())
        createWifiTagProximityLog(context, tagId, sessionId, start, update, dwell, "depart_wifi", sendLogAllowed)
    }

    /**
     * Runnable wrapper for delayed posting. Every run goes through the time window in
     * createUserStatisticsLog.
     */
    class UserStatisticsLogTask(private val context: Context) : Runnable {
        override fun run() {
            createUserStatisticsLog(context)
        }
    }
}
