/*
 * Keeps the device's registrations with the Google Play geofencing client in step with two kinds
 * of area: circle zones supplied as ZoneEntity lists, and a ring of polygon-detection fences
 * rebuilt around the current location. Circle zones flow from addCircleGeoAreaDataList through the
 * shared geofences list into addGeofencesToGeofencingApi, and a successful registration persists a
 * matching JSON record so rePasteCircleGeoAreaList can rebuild them later. Location updates enter
 * through doLocationChanged, which checks permission, stop flags and the detection limit before
 * setPolygonGeofence swaps the seven polygon fences. The swap is skipped within 30 seconds of the
 * last successful add. Registrations and removals share one PendingIntent aimed at
 * PPGeoAreaReceiver, and results arrive asynchronously in completion listeners.
 */
package jp.evvetro.android.geoarea

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.text.TextUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import jp.evvetro.android.controller.PPSDKController
import jp.evvetro.android.entity.ZoneEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.geoarea.receiver.PPGeoAreaReceiver
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.DetectionCounter
import jp.evvetro.android.tasks.GeoAreaTask.instance as GeoAreaTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.appconfig.GeofencePrefs
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPrefs
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date

/**
 * ジオエリア検知をコントロールするクラス
 */
class GeofenceManager private constructor(context: Context) {
    /**
     * Created lazily by initGoogleClient and only while the geoarea start permission is set; once
     * created it is kept, so every API caller must re-check it for null after calling
     * initGoogleClient.
     */
    private var geofencingClient: GeofencingClient? = null
    /**
     * Working list of circle geofences for the next registration call, de-duplicated by request id
     * in addGeofence; it is handed directly to addGeofencesToGeofencingApi rather than copied.
     */
    private val geofences = ArrayList<Geofence>()
    /**
     * Wall-clock milliseconds of the last successful polygon registration, set only in the add
     * completion listener; 0 means none has succeeded yet, which lets setPolygonGeofence register
     * immediately.
     */
    private var lastAddTime: Long = 0
    private var context: Context? = null
    /**
     * Circle records waiting for the asynchronous add result; persisted to GeofencePrefs on
     * success and dropped to null on success or failure.
     */
    private var circleGeoJsonArray: JSONArray? = JSONArray()

    init {
        Logger.instance.logDebug("[PPGeofenceManager] コンストラクタ.")
        // The field is always null when the constructor runs, so the first context passed to
        // getInstance is the one kept for the object's lifetime.
        if (this.context == null) {
            this.context = context
        }
        // Tries to create the client immediately; if permission is not yet granted, the later API
        // methods call initGoogleClient again.
        initGoogleClient()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: GeofenceManager? = null

        /**
         * Synchronized so concurrent first calls create a single instance; the context argument of
         * every later call is ignored.
         */
        @Synchronized
        fun getInstance(context: Context): GeofenceManager {
            if (instance == null) {
                instance = GeofenceManager(context)
            }
            return instance as GeofenceManager
        }
    }

    // Geofence生成
    private fun createGeofence(location: Location, radius: Float): Geofence {
        // The Location provider string is reused as the geofence request id, so callers must set
        // it; a null provider throws here. The radius is in metres, and the fence never expires
        // and reports both enter and exit.
        return Geofence.Builder()
            .setRequestId(location.provider!!)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .setCircularRegion(location.latitude, location.longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE.toLong())
            .build()
    }

    // GeofencesリストにGeofenceを追加
    private fun addGeofence(geofence: Geofence) {
        // Keeps the first geofence for a given request id; later duplicates from the same zone
        // list are silently dropped.
        geofence.requestId?.let {
            if (isSameGeofence(it).not()) {
                Logger.instance.logDebug("[PPGeofenceManager][addGeofenceList] Add New Geofence:" + geofence.requestId)
                geofences.add(geofence)
            }
        }
    }

    // Geofencesリストのクリア
    private fun clearGeofenceList() {
        if (hasGeofences()) {
            geofences.clear()
        }
    }

    // Geofencesが存在するかチェック
    fun  hasGeofences(): Boolean {
        return geofences.size > 0
    }

    // 指定IDのジオフェンス解除
    private fun removeGeofencesFromGeofencingApi(removeIds: List<String>) {
        Logger.instance.logDebug("[PPGeofenceManager][removeGeofencesFromGeofencingApi] 特定ジオフェンス解除処理: $removeIds")
        try {
            // An empty id list makes no API call at all, so callers may pass the result of
            // getRemoveCircleGeoAreaList unchecked.
            if (removeIds.isNotEmpty()) {
                initGoogleClient()
                val geofenceClient: GeofencingClient? = geofencingClient
                if (geofenceClient == null) {
                    Logger.instance.logDebug("[PPGeofenceManager][removeGeofencesFromGeofencingApi] mGeofenceClient is null.")
                    return
                }
                // Removal by id touches only the named fences and leaves the others registered
                // under the same PendingIntent in place.
                geofenceClient.removeGeofences(removeIds).addOnCompleteListener(RemoveCompleteListener)
            }
        } catch (e: java.lang.Exception) {
            Logger.instance.logException("[PPGeofenceManager][removeGeofencesFromGeofencingApi] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    // ジオ選択解除処理の結果通知
    private object RemoveCompleteListener :
        OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                Logger.instance.logDebug("[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 成功")
            } else {
                val e = task.exception
                if (e != null) {
                    Logger.instance.logDebug("[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 失敗:" + e.localizedMessage)
                } else {
                    Logger.instance.logDebug("[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 失敗")
                }
            }
        }
    }

    // 全ジオフェンス解除
    private fun removeAllGeofencesFromGeofencingApi() {
        Logger.instance.logDebug("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi] ジオフェンス全解除処理.")
        try {
            initGoogleClient()
            val geofenceClient: GeofencingClient? = geofencingClient
            if (geofenceClient == null) {
                Logger.instance.logDebug("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi] mGeofenceClient is null.")
                return
            }
            // Removing by PendingIntent drops every fence registered through
            // getGeofencePendingIntent, circle and polygon alike, because both use the same
            // intent.
            geofenceClient.removeGeofences(getGeofencePendingIntent()!!).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Logger.instance.logDebug("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 成功")
                    context?.let {
                        // The stored circle list is cleared only once removal is confirmed; on
                        // failure it stays, so rePasteCircleGeoAreaList could restore those
                        // fences.
                        GeofencePrefs.clearRegisteredCircleGeofenceList(it)
                    }
                } else {
                    val e = task.exception
                    if (e != null) {
                        Logger.instance.logDebug("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 失敗:" + e.localizedMessage)
                    } else {
                        Logger.instance.logDebug("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 失敗")
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.instance.logException("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    // ポリゴン用トリガー登録
    fun setPolygonGeofence(location: Location?) {
        try {
            var logMsg: String
            Logger.instance.logDebug("[PPGeofenceManager][setPolygonGeofence] changedLocation :$location")
            if (location != null) {
                if (context?.let { GeofencePrefs.isGeofenceExist(it) } == true) {
                    // ポリゴン用ジオ検知登録時間外の場合は登録を行わない
                    val currentTime = Date().time
                    logMsg = "[PPGeofenceManager][setPolygonGeofence] lastAddTime: $lastAddTime, currentTime: $currentTime"
                    Logger.instance.logDebug(logMsg)
                    // Registration is allowed when nothing has been added yet, when more than 30 s
                    // have passed, or when lastAddTime lies in the future; only the 0–30 s window
                    // returns. Example: lastAddTime 100000, now 120000 gives 130000−120000 =
                    // 10000, which is not negative, and 100000−120000 is not positive, so it
                    // returns; at now 140000 the first value is −10000 and registration proceeds.
                    lastAddTime.also {
                        when {
                            0L == it -> Unit
                            0L > lastAddTime.plus(30000L).minus(currentTime) -> Unit
                            0L < lastAddTime.minus(currentTime) -> Unit
                            else -> {
                                Logger.instance.logDebug("[PPGeofenceManager][setPolygonGeofence] ポリゴン検知用ジオ登録時間外のため、登録を行わない.")
                                return
                            }
                        }
                    }
                    // The old polygon fences are removed before new ones are built, so a disabled
                    // polygon setting also leaves none behind.
                    removeGeofencesFromGeofencingApi(getPolygonGeofenceIds())
                    context?.let {
                        if (AppConfigSharedPreferences.isPolygonEnable(it)) {
                            logMsg = "[PPGeofenceManager][setPolygonGeofence] ポリゴン有効"
                            Logger.instance.logDebug(logMsg)
                            // Passing true makes the success callback stamp lastAddTime instead of
                            // touching the stored circle list.
                            addGeofencesToGeofencingApi(createPolygonGeofences(location), true)
                        } else {
                            Logger.instance.logDebug("[PPGeofenceManager][setPolygonGeofence] ポリゴン無効")
                            // With polygons disabled, control passes to the geo area task to
                            // restart monitoring from this location.
                            context?.let { GeoAreaTask.reStartGeoAreaMonitoring(it, location,false, false) }
                        }
                        return
                    } ?: return
                }
            }
            // Reached when the location is null or no geofence is stored; the enabled paths above
            // return before this point.
            logMsg = "[PPGeofenceManager][setPolygonGeofence] 位置情報がnull or DBにジオ登録数が1件もないため、ポリゴン用ジオの登録処理を行わない."
            Logger.instance.logDebug(logMsg)
        } catch (e: NumberFormatException) {
            Logger.instance.logException("[PPGeofenceManager][onLocationChanged] ",e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        } catch (e: java.lang.Exception) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    // ジオフェンス登録
    private fun addGeofencesToGeofencingApi(geofenceList: List<Geofence>, polygonIs: Boolean) {
        var logMsg = "[PPGeofenceManager][addGeofencesToGeofencingApi] GeofencingApiへのジオフェンス登録処理"
        Logger.instance.logDebug(logMsg)

        // An empty list would make GeofencingRequest building fail, so it returns before any
        // client or PendingIntent work.
        if (geofenceList.isEmpty()) {
            logMsg = "[PPGeofenceManager][addGeofencesToGeofencingApi] ジオフェンスリストが空なので登録処理を回避"
            Logger.instance.logDebug(logMsg)
            return
        }

        try {
            initGoogleClient()

            val geofenceClient = this.geofencingClient
            if (geofenceClient == null) {
                Logger.instance.logDebug("[PPGeofenceManager][addGeofencesToGeofencingApi] mGeofenceClient is null.")
                return
            }
            // The result is asynchronous: lastAddTime, the stored circle list and
            // circleGeoJsonArray change only inside this listener, after the method has already
            // returned.
            geofenceClient.addGeofences(
                buildGeofencingRequest(geofenceList),
                getGeofencePendingIntent()!!
            ).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Logger.instance.logDebug("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 成功")
                    if (polygonIs) {
                        lastAddTime = Date().time
                    } else {
                        // Persists the JSON built alongside the fences so the stored list matches
                        // what the API accepted, then releases the pending copy.
                        GeofencePrefs.setRegisteredCircleGeofenceList(context ?: throw NullPointerException(), circleGeoJsonArray)
                        circleGeoJsonArray = null
                    }
                } else {
                    val e = task.exception
                    if (e != null) {
                        Logger.instance.logDebug("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 失敗:" + e.localizedMessage)
                    } else {
                        Logger.instance.logDebug("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 失敗")
                    }
                    // 登録失敗時にメモリ上のサークルジオリストを消す
                    circleGeoJsonArray = null
                    broadcastClearGeoAreaList(context)
                    Logger.instance.logDebug("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] メモリ上の登録済サークルジオリストをクリア")
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.instance.logException("[PPGeofenceManager][addGeofencesToGeofencingApi] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }

    // 同一のジオフェンスが登録されているかチェック
    private fun isSameGeofence(id: String): Boolean {
        // Linear scan by request id; fine for the list sizes built here, which come from one zone
        // list at a time.
        for (geofence: Geofence in geofences) {
            if (geofence.requestId == id) {
                Logger.instance.logDebug("[PPGeofenceManager][isSameGeofence] Same GeofenceID:$id")
                return true
            }
        }
        Logger.instance.logDebug("[PPGeofenceManager][isSameGeofence] New GeofenceID:$id")
        return false
    }

    // ジオフェンス生成リクエスト
    private fun buildGeofencingRequest(geofences: List<Geofence>): GeofencingRequest {
        return GeofencingRequest
            .Builder().apply {
                // With INITIAL_TRIGGER_ENTER, a device already inside a fence when it is added
                // gets an enter transition straight away.
                setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                addGeofences(geofences)
            }
            .build()
    }

    // ポリゴン用ジオフェンスID全部
    private fun getPolygonGeofenceIds(): List<String> {
        // Yields seven ids, PolyGeoArea_0 to PolyGeoArea_5 plus PolyGeoAreaLarge, matching the
        // names createPolygonLocations and createPolygonGeofences give the polygon fences.
        val list: MutableList<String> = ArrayList()
        for (i in 0..5) {
            list.add("PolyGeoArea_$i")
        }
        list.add("PolyGeoAreaLarge")
        return list
    }

    // サークルジオエリアリストを登録
    fun addCircleGeoAreaDataList(gadCircleEntityList: List<ZoneEntity>) {
        Logger.instance.logDebug("[PPGeofenceManager][addCircleGeoAreaDataList]")
        // An empty list still runs the comparison for its side effect of moving previously
        // registered circles that have a session into the own LEFT monitoring list, then removes
        // every fence, polygon ones included.
        if (gadCircleEntityList.isEmpty()) {
            Logger.instance.logDebug("[PPGeofenceManager][addCircleGeoAreaDataList] 登録ジオフェンスが空のため、登録を全解除して処理終了.")
            // 選択解除
            getRemoveCircleGeoAreaList(ArrayList())
            // 全解除
            removeAllGeofencesFromGeofencingApi()
            return
        }
        Logger.instance.logDebug("[PPGeofenceManager][addCircleGeoAreaDataList] ジオフェンスを登録. 件数: " + gadCircleEntityList.size)
        // 今回除外されるジオフェンスを解除
        removeGeofencesFromGeofencingApi(getRemoveCircleGeoAreaList(gadCircleEntityList))
        // 前回のジオフェンスリストをクリア
        clearGeofenceList()
        // 登録済サークルジオリスト準備
        circleGeoJsonArray = JSONArray()
        // 新しく登録するジオフェンスを取り出して処理
        for (zoneEntity: ZoneEntity in gadCircleEntityList) {
            // ジオコンテンツの中身が0件なら次のジオで処理
            if (true == zoneEntity.points.isNullOrEmpty()) {
                // Zones without points have no centre to use and contribute neither a fence nor a
                // JSON record.
                continue
            }
            try {
                // サークルジオの設定
                zoneEntity.points?.also {
                    // Only the first point is used: its coordinates become the circle centre and
                    // its sequence value becomes the radius in metres.
                    val pp = it[0]
                    val circleId = zoneEntity.code.toString()
                    val targetCircle = Location(circleId).apply {
                        latitude = pp.latitude
                        longitude = pp.longitude
                    }
                    addGeofence(createGeofence(targetCircle, pp.sequence.toFloat()))
                    // 登録済サークルジオリストを作成
                    val jsonObj = JSONObject()
                    jsonObj.put("geo_id", circleId)
                    jsonObj.put("lat", pp.latitude)
                    jsonObj.put("lon", pp.longitude)
                    // The radius is stored as the raw sequence value, and rePasteCircleGeoAreaList
                    // reads it back with getInt.
                    jsonObj.put("radius", pp.sequence)
                    circleGeoJsonArray?.put(jsonObj)
                }
            } catch (e: Exception) {
                Logger.instance.logException("[PPGeofenceManager][addCircleGeoAreaDataList] : " + e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            }
        }
        // Passes false so a successful add persists circleGeoJsonArray as the registered circle
        // list.
        addGeofencesToGeofencingApi(geofences,false)
    }

    // ポリゴン用ジオ登録リストを作成
    private fun createPolygonGeofences(location: Location): List<Geofence> {
        val geofences: MutableList<Geofence> = ArrayList()
        val locations: List<Location> = createPolygonLocations(location)
        context?.let {
            if (AppMeta.isSdkDevelopFlag(it)) {
                // In the SDK development build the computed ring and centre are saved for
                // inspection.
                PPLogsSharedPreferences.setPolygonGeoInfo(it, locations, location)
            }
        }
        for (multiCircleLocation: Location in locations) {
            try {
                // Each of the six ring points gets a 70 m fence, with its request id taken from
                // the provider name the calculator was given.
                geofences.add(createGeofence(multiCircleLocation, 70f))
            } catch (e: java.lang.Exception) {
                Logger.instance.logException("[PPGeofenceManager][createPolygonGeoAreaList] : " + e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            }
        }
        // This changes the caller's Location object in place; after the call its provider reads
        // PolyGeoAreaLarge.
        location.apply {
            provider = "PolyGeoAreaLarge"
        }
        try {
            // A 1000 m fence centred on the current position surrounds the six smaller ones.
            geofences.add(createGeofence(location, 1000f))
        } catch (e: java.lang.Exception) {
            Logger.instance.logException("[PPGeofenceManager][createPolygonGeoAreaList] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
        Logger.instance.logDebug("[PPGeofenceManager][createPolygonGeoAreaList] ポリゴン用ジオエリア対応：$geofences")
        return geofences
    }

    // ポリゴン用ジオの基準となるポイントを計算
    private fun createPolygonLocations(location: Location): List<Location> {
        val points: MutableList<Location> = ArrayList(6)
        // Bearings run i*60+60, that is 60, 120 … 360, giving six points evenly spaced around the
        // centre at distance 0.1, each named PolyGeoArea_i.
        for (i in 0..5) {
            points.add(
                GeoAreaLocationCalculator.instance.computeDestination(location,
                    i * 60 + 60,
                    0.1,
                    "PolyGeoArea_$i"
                )
            )
        }
        return points
    }

    // 前回登録されたサークルジオと比較して今回除外されるジオフェンスを見つけてその対応
    private fun getRemoveCircleGeoAreaList(zoneEntityList: List<ZoneEntity>): List<String> {
        Logger.instance.logDebug("[PPGeofenceManager][getRemoveCircleGeoAreaList]")
        val removeIds: MutableList<String> = ArrayList()
        try {
            context?.let { ctx ->
                val monitoringJsonArray = GeofencePrefs.getCircleGeoMonitoringList(ctx)
                // Each previously registered circle whose id is absent from the new list is
                // returned for removal.
                val registeredCircleJsonArray = GeofencePrefs.getRegisteredCircleGeofenceList(context ?: throw NullPointerException())
                // 前回登録したサークルジオとIDを比較する
                if (registeredCircleJsonArray.length() > 0) {
                    for (i in 0 until registeredCircleJsonArray.length()) {
                        val jsonObj = registeredCircleJsonArray.getJSONObject(i)
                        var ff = true
                        var rId: String? = null
                        if (jsonObj.has("geo_id")) {
                            rId = jsonObj.getString("geo_id")
                            Logger.instance.logDebug("[PPGeofenceManager][getRemoveCircleGeoAreaList] チェックID: $rId")
                            // Only the first 90 entries of the new list are compared; for a
                            // 100-zone list, a registered id found only at index 95 is treated as
                            // removed.
                            val checkCount = if (90 < zoneEntityList.size) { 90 } else { zoneEntityList.size }
                            for (j in 0 until checkCount) {
                                if (rId == zoneEntityList[j].code.toString()) {
                                    Logger.instance.logDebug("[PPGeofenceManager][getRemoveCircleGeoAreaList] 登録(予定)リストに存在: $rId")
                                    ff = false
                                    break
                                }
                            }
                        }
                        // Records without geo_id keep rId null and are skipped here, so they are
                        // neither removed nor monitored.
                        if (ff && !TextUtils.isEmpty(rId)) {
                            Logger.instance.logDebug("[PPGeofenceManager][getRemoveCircleGeoAreaList] 前回のリストから削除: $rId")
                            removeIds.add(rId!!)

                            // 監視セッション情報が存在する場合のみ、独自LEFT監視リストへ追加
                            val session = GeoAreaSessionOperator.loadCircleSession(context ?: throw NullPointerException(), rId)
                            if (session != null) {
                                Logger.instance.logDebug("[PPGeofenceManager][getRemoveCircleGeoAreaList] 独自LEFT監視リストへ追加: $jsonObj")
                                monitoringJsonArray.put(jsonObj)
                            }
                        }
                    }
                    // 独自LEFT監視リストを保存
                    GeofencePrefs.setCircleGeoMonitoringList(context ?: throw NullPointerException(), monitoringJsonArray)
                } else {
                    Logger.instance.logDebug("[PPGeofenceManager][getRemoveCircleGeoAreaList] 登録済みジオが0件.")
                }
            } ?: run {
                Logger.instance.logDebug("[PPGeofenceManager][initGoogleClient] context is null.")
                // With no context, an empty list is returned, so the callers remove nothing by id.
                return removeIds
            }
        } catch (e: java.lang.Exception) {
            Logger.instance.logException("[PPGeofenceManager][getRemoveCircleGeoAreaList] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
        return removeIds
    }

    // GoogleClient 生成
    private fun initGoogleClient() {
        Logger.instance.logDebug("[PPGeofenceManager][initGoogleClient]")
        context?.let {
            // While geoarea permission is off, no client is made and callers log and return
            // without any API call.
            if (PermissionPrefs.isStartPermissionsGeoarea(it)) {
                if (geofencingClient == null) {
                    Logger.instance.logDebug("[PPGeofenceManager][initGoogleClient] GeofenceClientを生成.")
                    geofencingClient = LocationServices.getGeofencingClient(
                        context ?: throw NullPointerException()
                    )
                }
            } else { Logger.instance.logDebug("[PPGeofenceManager][initGoogleClient] ジオ停止してるためGeofenceClientは生成しない.") }
        } ?: run {
            Logger.instance.logDebug("[PPGeofenceManager][initGoogleClient] context is null.")
            return
        }
    }

    fun doLocationChanged(changedLocation: Location) {
        Logger.instance.logDebug("[PPGeofenceManager][doLocationChanged]")
        context?.also {
            // Each gate must pass in order: start permission granted, not remotely stopped, start
            // flag set; then at least one stored geofence, and the detection limit not reached.
            if (PermissionPrefs.isStartPermissionsGeoarea(it)
                && !PermissionPrefs.isRemoteStopGeoarea(context ?: return)
                && PermissionPrefs.isGeoareaStartFlag(context ?: return)
            ) {
                if (GeofencePrefs.isGeofenceExist(context ?: return)) {
                    // ジオ検知数が上限に達した場合、ジオフェンス関連の処理を行わない
                    if (DetectionCounter.getCounter(context ?: return).isGeoAreaLimitReached()) {
                        Logger.instance.logDebug("[PPGeofenceManager][doLocationChanged] ジオ検知数が上限に達しているため、ジオフェンス関連の処理を行わない")
                        // Reaching the limit while still started triggers the controller's stop,
                        // so later location changes stop at the start flag check.
                        if (PermissionPrefs.isGeoareaStartFlag(context ?: return)) {
                            Logger.instance.logDebug("[PPGeofenceManager][doLocationChanged] ジオ検知上限に達しているがジオ停止していないため、停止処理呼び出し.")
                            PPSDKController.getInstance().stopGeoAreaDetection(context ?: return)
                        }
                        return
                    }
                    // Only a fully gated update reaches the polygon swap, which applies its own 30
                    // s window.
                    setPolygonGeofence(changedLocation)
                } else {
                    Logger.instance.logDebug("[PPGeofenceManager][doLocationChanged] ジオ登録数が1件もないため、ジオフェンス関連の処理を行わない")
                }
            } else {
                Logger.instance.logDebug("[PPGeofenceManager][doLocationChanged] ジオ検知起動未許可 or ジオ検知停止中 or リモートジオ停止中の場合ジオフェンス関連の処理を行わない")
            }
        } ?: run {
            Logger.instance.logDebug("[PPGeofenceManager][doLocationChanged] Contextがnullのため、処理終了.")
        }
    }

    // ポリゴン用ジオエリアのリセット
    fun resetPolygonGeoArea(polyCreateFlg: Boolean) {
        Logger.instance.logDebug("[PPGeofenceManager][resetPolygonGeoArea] ポリゴン用ジオエリアのリセット.")
        context?.also {
            if (PermissionPrefs.isGeoareaStartFlag(it)) {
                // True registers a new ring around the best last known location and does nothing
                // if none is known; false removes only the seven polygon ids.
                if (polyCreateFlg) {
                    // 全ポリゴンジオ設定
                    context?.also { ctx ->
                        LocationUtil.getBestLastKnownLocation(ctx)?.let { location ->
                            addGeofencesToGeofencingApi(createPolygonGeofences(location), true)
                        }
                    } ?: throw NullPointerException()
                } else {
                    // 全ポリゴンジオ選択解除
                    removeGeofencesFromGeofencingApi(getPolygonGeofenceIds())
                }
            } else { Logger.instance.logDebug("[PPGeofenceManager][resetPolygonGeoArea] ジオ検知が停止しているのでジオ関連の処理は行わない.") }
        } ?: run {
            Logger.instance.logDebug("[PPGeofenceManager][resetPolygonGeoArea] Contextがnullのため、処理終了.")
            return
        }
    }

    // ジオフェンス検知停止
    fun stopGeofence() {
        Logger.instance.logDebug("[PPGeofenceManager][stopGeofence] ジオフェンス検知を停止.")
        if (context == null) {
            Logger.instance.logDebug("[PPGeofenceManager][stopGeofence] Contextがnullのため、処理終了.")
            return
        }
        // The remove-all result arrives later, while the in-memory list and stored geofence data
        // are cleared at once.
        removeAllGeofencesFromGeofencingApi()
        clearGeofenceList()
        GeofencePrefs.clearGeofenceData(context ?: throw NullPointerException())
        broadcastClearGeoAreaList(context)
    }

    // 登録済サークルジオを再登録
    fun rePasteCircleGeoAreaList() {
        try {
            Logger.instance.logDebug("[PPGeofenceManager][rePasteCircleGeoAreaList]")
            if (context == null) {
                Logger.instance.logDebug("[PPGeofenceManager][rePasteCircleGeoAreaList] Contextがnullのため、処理終了.")
                return
            }
            // In the development build the re-registration time is recorded for checking.
            if (AppMeta.isSdkDevelopFlag(context ?: return)) {
                // 再登録の検証用コード
                context?.also {
                    PPLogsSharedPreferences.setGeoAreaRegisterTime(it, System.currentTimeMillis())
                }
            }
            val registeredCircleJsonArray = GeofencePrefs.getRegisteredCircleGeofenceList(context ?: return)
            // With nothing stored there is nothing to restore, and the API is not called.
            if (0 == registeredCircleJsonArray.length()) {
                Logger.instance.logDebug("[PPGeofenceManager][rePasteCircleGeoAreaList] 登録済サークルジオが空のため処理しない.")
                return
            }
            // The in-memory list is rebuilt solely from the stored JSON, so it holds exactly the
            // previously persisted circles.
            clearGeofenceList()
            for (i in 0 until registeredCircleJsonArray.length()) {
                val jsonObj = registeredCircleJsonArray.getJSONObject(i)
                val targetCircle = Location(jsonObj.getString("geo_id")).apply {
                    latitude = jsonObj.getDouble("lat")
                    longitude = jsonObj.getDouble("lon")
                }
                // The stored geo_id becomes the provider and so the request id, keeping ids the
                // same as in the first registration.
                addGeofence(createGeofence(targetCircle, jsonObj.getInt("radius").toFloat()))
            }
            // Uses the same circle path as a fresh registration, so a success writes
            // circleGeoJsonArray to the stored list.
            addGeofencesToGeofencingApi(geofences,false)
        } catch (e: java.lang.Exception) {
            Logger.instance.logException("[PPGeofenceManager][rePasteCircleGeoAreaList] : " + e.message, e)
        }
    }

    // 検証用 登録サークルリストクリア送信処理
    private fun broadcastClearGeoAreaList(context: Context?) {
        Logger.instance.logDebug("[PPGeofenceManager][broadcastClearCircleGeoAreaList][検証用] 登録サークルリストクリア送信処理.")
        // Sends nothing unless the geo area debug flag is set in the app metadata.
        if (context == null || false == AppMeta.isDebugGeoArea(context)) {
            Logger.instance.logDebug("[PPGeofenceManager][broadcastClearCircleGeoAreaList][検証用] context is null. or 検証フラグがfalse.")
            return
        }
        try {
            val intent = Intent()
            intent.action = "jp.evvetro.location.android.PP_GEO_AREA_ACTION"
            // An empty list on the action tells the receiver that no circles are registered now.
            intent.putExtra("pp_geo_area_list",ArrayList<String>())
            // Restricting the package keeps the broadcast inside this app.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Logger.instance.logDebug("[PPGeofenceManager][broadcastCircleGeoAreaList][検証用] 登録サークルリストクリア送信失敗.")
        }
    }

    // ジオフェンス対応しているインテントを渡す
    private fun getGeofencePendingIntent(): PendingIntent? {
        if (null == context) {
            return null
        }
        // The same receiver, request code 0 and intent are used for every call, so add and
        // remove-all refer to one matching PendingIntent.
        val intent = Intent(context, PPGeoAreaReceiver::class.java)
        // FLAG_UPDATE_CURRENT reuses the existing intent, and FLAG_MUTABLE lets the location
        // service fill in transition data when it delivers it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }
}
