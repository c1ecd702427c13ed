/*
 * Keeps locally held list files (app config, iBeacon list, PP beacon list, geo areas, WiFi) in
 * step with a remote file listing whose entries are cached in a database. A shared RequestInfo
 * holds the listing entries picked out of that database plus two timestamps. loadS3ListData fills
 * it, the isUpdate* checks compare each entry with the key and lastModified recorded on the
 * device, and the request* methods fetch a list and then record the entry they fetched.
 * startS3ListRequest refreshes the listing on an interval and updates the app config.
 * startScheduledUpdates runs it first and then each list whose detection is switched on, while one
 * instance from the companion serves every caller.
 */
package jp.evvetro.android.manager

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2 as PPBeaconDataBaseOperator
import jp.evvetro.android.beacon.database.S3ListDataOperator
import jp.evvetro.android.beacon.database.WifiDataOperator
import jp.evvetro.android.entity.FileEntity
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.controller.GeofenceService
import jp.evvetro.android.endpoints.EndpointUrls.instance as EndpointUrls
import jp.evvetro.android.request.BeaconListRequest2 as BeaconListRequest
import jp.evvetro.android.request.GeoAreaListRequest
import jp.evvetro.android.request.BeaconListRequest as PPBeaconListRequest
import jp.evvetro.android.request.S3ListDataRequest
import jp.evvetro.android.request.WifiListRequest
import jp.evvetro.android.request.AppConfigRequest
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.NetworkInfoUtil
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPrefs as prefs

/**
 * The constructor is private, so instances come only from the companion's getOrCreateInstance,
 * which keeps a single one.
 */
class MeasurementManager private constructor(context: Context) {

    // ========================================
    // 内部データクラス
    // ========================================

    internal inner class RequestInfo {
        /**
         * Epoch milliseconds of the last successful listing fetch in this process; 0 means none
         * yet, and shouldFetchS3List then reads the time saved in BatchPrefs instead.
         */
        var s3ListFetchTime: Long = 0L  // S3リスト取得ネットワークリクエスト時間
        /**
         * Zero until the first successful database load; afterwards it makes loadS3ListData skip
         * reloads for five minutes unless forced.
         */
        var dbFetchTime: Long = 0L      // S3リストDBから取得したとき
        /**
         * Each of these five holds the listing entry whose key equals its expected path, or null
         * when no row matched; loadS3ListData resets all of them before every reload.
         */
        var appConfig: FileEntity? = null
        var beaconList: FileEntity? = null
        var ppBeaconList: FileEntity? = null
        var geoList: FileEntity? = null
        var wifiList: FileEntity? = null

        // デバッグAppConfig利用時は通常配置場所にあるAppConfigは無視する。
        var debugAppConfig = false
    }

    // ========================================
    // プロパティ
    // ========================================

    private var context: Context = context
    /**
     * loadS3ListData recreates this when it is null and then always reloads from the database,
     * ignoring the five-minute throttle.
     */
    private var requestInfo: RequestInfo? = RequestInfo()

    // ========================================
    // ヘルパーメソッド
    // ========================================

    private fun buildKeyPath(filename: String): String {
        // The filename passed in starts with a slash, so with auth key K and
        // "/wifi/wifi_list.json.gz" the result is "manager_v2/app_key/K/wifi/wifi_list.json.gz";
        // these strings are compared with FileEntity.key.
        return StringBuilder("manager_v2/app_key/")
            .append(PPSDKConfig.getInstance(context).getAuthKey())
            .append(filename)
            .toString()
    }

    private fun setContext(context: Context?) {
        // A null context leaves the one already held unchanged.
        context?.let { this.context = it }
    }

    private fun loadS3ListData(forceUpdate: Boolean) {
        Logger.logDebug("[PPS3Manager][setS3ListData]: $forceUpdate")

        // Read once so the same value drives the throttle check and is stored as dbFetchTime after
        // a successful load.
        val currentTime = System.currentTimeMillis()
        // メモリクリアされていたら作り直し、DBから必ず再取得する.
        var isRecreated = false
        if (requestInfo == null) {
            Logger.logDebug("[PPS3Manager][setS3ListData] mRequestInfoがメモリクリア.")
            requestInfo = RequestInfo()
            isRecreated = true
        }
        Logger.logDebug("[PPS3Manager] currentTime: $currentTime, s3ListRequest: ${requestInfo!!.s3ListFetchTime}")

        // DBからS3リスト情報を取得するのは直前取得より5分間置いてから。 && 再読みする指定ではないなら再取得しない
        if (!isRecreated && 0L != requestInfo!!.dbFetchTime) {
            // Skips the reload only when now lies between dbFetchTime and five minutes (300000 ms)
            // after it and no reload is forced. With dbFetchTime 1000000, now 1200000 skips; now
            // 1400000 reloads; now 900000, a clock moved back, also reloads.
            if (currentTime <= (requestInfo!!.dbFetchTime + 5 * 60 * 1000)) {
                if (currentTime >= requestInfo!!.dbFetchTime && !forceUpdate) {
                    Logger.logDebug("[PPS3Manager] DBから再取得しない.")
                    return
                }
            }
        }

        try {
            val s3ListList = S3ListDataOperator.getAll(context)
            // Returning here leaves the previous entries and dbFetchTime untouched, so the next
            // call tries the database again.
            if (null == s3ListList) {
                Logger.logDebug("[PPS3Manager] DBから取得したS3リスト情報 is null.")
                return
            }
            Logger.logDebug("[PPS3Manager] DBから取得したS3リスト情報: ${s3ListList.size}")

            // 各S3リスト情報に合うS3パスを作る.
            val pathAc = buildKeyPath("/" + PPSDKConfig.getInstance(context).getUuid() + "/app_config.json.gz")
            // pathAc, built just above, adds the device UUID segment, so it names a per-device app
            // config; pathAc2 names the shared one.
            val pathAc2 = buildKeyPath("/app_config.json.gz")
            val pathIb = buildKeyPath("/beacon/beacon_list.json.gz")
            val pathPB = buildKeyPath("/beacon/ppbeacon_list.json.gz")
            val pathGa = buildKeyPath("/geoarea/geoarea_list.json.gz")
            val pathWi = buildKeyPath("/wifi/wifi_list.json.gz")

            // Set once a row matches the UUID path. If the shared row comes first it is stored and
            // then replaced by the UUID row; if it comes later it is ignored, so the UUID entry
            // wins in either order.
            var debug_appconfig_flg = false

            Logger.logDebug("[PPS3Manager] デバッグ用AppConfigパス: $pathAc")
            Logger.logDebug("[PPS3Manager] AppConfigパス: $pathAc2")
            Logger.logDebug("[PPS3Manager] iBeaconリストパス: $pathIb")
            Logger.logDebug("[PPS3Manager] PPBeaconリストパス: $pathPB")
            Logger.logDebug("[PPS3Manager] ジオリストパス: $pathGa")
            Logger.logDebug("[PPS3Manager] WiFiリストパス: $pathWi")

            // 各種S3リストのnullチェックのため初期化
            requestInfo!!.appConfig = null
            // Clearing first means a list absent from the new rows ends as null, and its isUpdate*
            // check then returns false.
            requestInfo!!.beaconList = null
            requestInfo!!.ppBeaconList = null
            requestInfo!!.geoList = null
            requestInfo!!.wifiList = null

            // S3リスト情報からパスにあった情報を設定。
            for (s3ListInfo in s3ListList) {
                // Rows with any other key are ignored; when two rows carry the same matching key,
                // the later one is kept.
                val key = s3ListInfo.key

                Logger.logDebug("[PPS3Manager][setS3ListData] s3 key : $key")

                if (pathAc == key) {
                    // デバッグ用AppConfigをセット。
                    requestInfo!!.appConfig = s3ListInfo
                    debug_appconfig_flg = true
                } else if (pathAc2 == key) {
                    // デバッグ用AppConfigが設定済みなら先頭優先
                    if (!debug_appconfig_flg) {
                        requestInfo!!.appConfig = s3ListInfo
                    } else {
                        Logger.logDebug("[PPS3Manager] debug用AppConfigを優先")
                    }
                } else if (pathIb == key) {
                    requestInfo!!.beaconList = s3ListInfo
                } else if (pathPB == key) {
                    requestInfo!!.ppBeaconList = s3ListInfo
                } else if (pathGa == key) {
                    requestInfo!!.geoList = s3ListInfo
                } else if (pathWi == key) {
                    requestInfo!!.wifiList = s3ListInfo
                }
            }
            // The AppConfig request reads its file under the UUID path with this flag.
            requestInfo!!.debugAppConfig = debug_appconfig_flg

            // デバッグ情報
            Logger.logDebug("------------------- S3情報 DB取得情報 -------------------")
            requestInfo!!.appConfig?.let { Logger.logDebug("[PPS3Manager] appConfigDate: ${it.lastModified}") }
            requestInfo!!.beaconList?.let { Logger.logDebug("[PPS3Manager] beaconListDate: ${it.lastModified}") }
            requestInfo!!.ppBeaconList?.let { Logger.logDebug("[PPS3Manager] ppbeaconListDate: ${it.lastModified}") }
            requestInfo!!.geoList?.let { Logger.logDebug("[PPS3Manager] geoListDate: ${it.lastModified}") }
            requestInfo!!.wifiList?.let { Logger.logDebug("[PPS3Manager] wifiListDate: ${it.lastModified}") }
            Logger.logDebug("[PPS3Manager] isDebugAppConfig: ${requestInfo!!.debugAppConfig}")
            Logger.logDebug("------------------- S3情報 DB取得情報 -------------------")

            // S3リストDBリロード時間記録
            requestInfo!!.dbFetchTime = currentTime

        } catch (e: Exception) {
            // dbFetchTime is written only after a full successful pass, so a failure leaves the
            // throttle as it was and the next call retries.
            Logger.logDebug("[PPS3Manager] S3ListData DB関連でエラー:${e.message}")
        }
    }

    /**
     * Returns true when no local record exists for keypath or when the record differs from the
     * listing entry. The local record keeps the key in path and lastModified in host. An empty
     * keypath, a null entry or any exception gives false, so no fetch follows.
     */
    private fun isChangeFile(keypath: String, s3ListData: FileEntity?): Boolean {
        var isChange = false
        if (TextUtils.isEmpty(keypath) || s3ListData == null) {
            return false
        }

        try {
            val dbEntity = S3ListDataOperator.getLocalByType(context, keypath)

            // 保存する種類が未存在なので更新必須.
            if (dbEntity == null) {
                Logger.logDebug("[PPS3Manager][isChangeFile] ローカルに保存する[$keypath]が存在しないので更新.")
                isChange = true
                return isChange
            }
            Logger.logDebug("------------------- S3情報とローカル反映情報 比較 -------------------")
            Logger.logDebug("[PPS3Manager][isChangeFile] ------------------------ : $keypath")
            Logger.logDebug("[PPS3Manager][isChangeFile] s3ListData.s3Key:" + s3ListData.key)
            Logger.logDebug("[PPS3Manager][isChangeFile] s3ListData.fileLastModified:" + s3ListData.lastModified)
            Logger.logDebug("[PPS3Manager][isChangeFile] -----------")
            Logger.logDebug("[PPS3Manager][isChangeFile] dbEntity.s3Key:" + dbEntity.path)
            Logger.logDebug("[PPS3Manager][isChangeFile] dbEntity.fileLastModified:" + dbEntity.host)
            Logger.logDebug("[PPS3Manager][isChangeFile] ------------------------ : $keypath")
            Logger.logDebug("------------------- S3情報とローカル反映情報 比較 -------------------")

            // Example: listing key X with lastModified A against a local path X and host A gives
            // false; host B, or a different path, gives true.
            if (s3ListData.key == dbEntity.path && s3ListData.lastModified == dbEntity.host) {
                isChange = false
            } else {
                isChange = true
            }
        } catch (e: Exception) {
            isChange = false
            Logger.logDebug(e.localizedMessage)
        }

        return isChange
    }

    /**
     * Called only after a fetch succeeded, so the stored key and lastModified mark which version
     * is on the device and isChangeFile compares against them next time; an existing record is
     * updated by its type rather than duplicated. The write's result is only logged.
     */
    private fun saveS3ListLocal(keypath: String, s3ListData: FileEntity) {
        // S3の情報を最新で保存する. (既存ならちゃんと更新するようにする)
        val entity = S3ListDataOperator.getLocalByType(context, keypath)
        val result: Boolean
        val msg: String

        if (entity == null) {
            result = S3ListDataOperator.registerLocal(context, keypath, s3ListData)
            msg = "[PPS3Manager][saveS3ListLocal] DB登録:"
        } else {
            result = S3ListDataOperator.updateLocal(context, entity.type, s3ListData)
            msg = "[PPS3Manager][saveS3ListLocal] DB更新:"
        }

        Logger.logDebug("$msg$keypath, result:$result")
    }

    // ========================================
    // S3リストリクエスト判定メソッド
    // ========================================

    /**
     * S3リスト情報取得の実行有無判定処理。
     * @return true: 実行する false : 実行しない
     */
    private fun shouldFetchS3List(): Boolean {
        // Prefers the in-memory time; after a process restart it is 0, so the time persisted in
        // BatchPrefs is used.
        val currentTime = System.currentTimeMillis()
        val lastTime = if (0L != requestInfo!!.s3ListFetchTime) {
            // メモリーに展開済み
            requestInfo!!.s3ListFetchTime
        } else {
            // メモリーに情報なしなのでsharedPreferencesから取得
            BatchPrefs.getS3ListRequestTime(context)
        }

        // 最終実行から一定時間経過している場合はS3リスト取得
        Logger.logDebug("[isGetS3List] currentTime:" + currentTime + ", lastTime:" + lastTime + ", interval: " + AppConfigSharedPreferences.getS3ListUpdateInterval(context))
        // Example with interval 3600000 and lastTime 10000: now 3000000 gives false, now 3700000
        // gives true, now 5000 (clock moved back) gives true, and lastTime 0 always gives true.
        return (0L == lastTime ||
                currentTime > (lastTime + AppConfigSharedPreferences.getS3ListUpdateInterval(context)) ||
                currentTime < lastTime) // or 時計が戻されたものだった場合も取得する.
    }

    /**
     * A status code of -1 from the previous app config fetch forces a fetch even when the listing
     * entry matches the local record.
     */
    private fun isUpdateAppConfig(): Boolean {
        if (requestInfo!!.appConfig == null) {
            Logger.logDebug("[PPS3Manager][isUpdateAppConfig] S3リスト情報にAppConfigが存在しないため、更新/取得しない.")
            return false
        }

        // 前回取得したAppConfigのstatusコードが-1なら再取得を行う。
        if (-1 == AppConfigSharedPreferences.getStatusCode(context)) {
            return true
        }
        return isChangeFile("appconfig", requestInfo!!.appConfig)
    }

    private fun isUpdateBeaconList(): Boolean {
        if (requestInfo!!.beaconList == null) {
            Logger.logDebug("[PPS3Manager][isUpdateBeaconList] S3リスト情報に iビーコンリスト が存在しないため、更新/取得しない.")
            return false
        }

        // The iBeacon list is compared only when its table exists; otherwise no fetch happens.
        if (BeaconDataBaseOperator.instance.isExistingBeaconDataTable(context)) {
            return isChangeFile("beaconlist", requestInfo!!.beaconList)
        }

        return false
    }

    private fun isUpdatePPBeaconList(): Boolean {
        if (requestInfo!!.ppBeaconList == null) {
            Logger.logDebug("[PPS3Manager][isUpdatePPBeaconList] S3リスト情報に PPビーコンリスト が存在しないため、更新/取得しない.")
            return false
        }

        // Same pattern for the PP beacon list: its table must exist before the entry is compared.
        if (PPBeaconDataBaseOperator.isBeaconTableExisting(context)) {
            return isChangeFile("ppbeaconlist", requestInfo!!.ppBeaconList)
        }

        return false
    }

    private fun isUpdateGeoList(): Boolean {
        if (requestInfo!!.geoList == null) {
            Logger.logDebug("[PPS3Manager][isUpdateGeoList] S3リスト情報に ジオリスト が存在しないため、更新/取得しない.")
            return false
        }

        // Unlike the other lists, this needs stored geo area data, not just a table, before the
        // entry is compared.
        if (GeoAreaDatabaseOperator.hasAnyGeoAreaData(context)) {
            return isChangeFile("geolist", requestInfo!!.geoList)
        }

        return false
    }

    private fun isUpdateWifiList(): Boolean {
        if (requestInfo!!.wifiList == null) {
            Logger.logDebug("[PPS3Manager][isUpdateWifiList] S3リスト情報に Wifiリスト が存在しないため、更新/取得しない.")
            return false
        }

        // The WiFi list is compared only when its table exists.
        if (WifiDataOperator.isExistingWifiDataTable(context)) {
            return isChangeFile("wifilist", requestInfo!!.wifiList)
        }

        return false
    }

    // ========================================
    // リスト取得リクエストメソッド
    // ========================================

    private fun requestBeaconList(): Boolean {
        // Starts as true, so "no update needed" counts as success; only a fetch that returns false
        // makes this method return false.
        var result = true

        if (isUpdateBeaconList()) {
            // 差分あるのでリクエストする。
            val request = BeaconListRequest(context)
            result = request.fetchBeaconList()

            Logger.logDebug("[PPS3Manager] iビーコンリスト取得結果: $result")
            // 成功したらS3リスト情報もローカルに保存する.
            if (result) {
                // The non-null assertion rests on isUpdateBeaconList having returned true, which
                // it does only when beaconList is set.
                saveS3ListLocal("beaconlist", requestInfo!!.beaconList!!)
            } else {
                Logger.logDebug("[PPS3Manager] iビーコンリスト取得結果失敗したのでローカル保存しない")
            }
        } else {
            Logger.logDebug("[PPS3Manager] iビーコンリスト更新不要")
        }
        return result
    }

    private fun requestPPBeaconList(): Boolean {
        var result = true

        if (isUpdatePPBeaconList()) {
            // 差分あるのでリクエストする。
            val request = PPBeaconListRequest(context)
            result = request.fetchBeaconList()

            Logger.logDebug("[PPS3Manager] PPビーコンリスト取得結果: $result")
            // 成功したらS3リスト情報もローカルに保存する.
            if (result) {
                saveS3ListLocal("ppbeaconlist", requestInfo!!.ppBeaconList!!)
            } else {
                Logger.logDebug("[PPS3Manager] PPビーコンリスト取得結果失敗したのでローカル保存しない")
            }
        } else {
            Logger.logDebug("[PPS3Manager] PPビーコンリスト更新不要")
        }
        return result
    }

    private fun requestGeoList(): Boolean {
        Logger.logDebug("[PPS3Manager][requestGeoList]")
        var result = true

        if (isUpdateGeoList()) {
            // 差分あるのでリクエストする。
            val request = GeoAreaListRequest(context)
            result = request.fetchGeoAreas()

            Logger.logDebug("[PPS3Manager] ジオリスト取得結果: $result")
            // 成功したらS3リスト情報もローカルに保存する.
            if (result) {
                saveS3ListLocal("geolist", requestInfo!!.geoList!!)
                // Geofences are refreshed only after a successful fetch and record, so they follow
                // the newly stored areas.
                GeofenceService.getInstance().refresh(context)
            } else {
                Logger.logDebug("[PPS3Manager] ジオリスト取得結果失敗したのでローカル保存しない")
            }
        } else {
            Logger.logDebug("[PPS3Manager] ジオリスト更新不要")
        }
        return result
    }

    private fun requestWifiList(): Boolean {
        var result = true

        if (isUpdateWifiList()) {
            // 差分あるのでリクエストする。
            val request = WifiListRequest(context)
            // A failed request leaves the local record unchanged, so the next check still sees a
            // change and fetches again.
            result = request.startApiRequest()

            Logger.logDebug("[PPS3Manager] Wifiリスト取得結果: $result")
            // 成功したらS3リスト情報もローカルに保存する.
            if (result) {
                saveS3ListLocal("wifilist", requestInfo!!.wifiList!!)
            } else {
                Logger.logDebug("[PPS3Manager] Wifiリスト取得結果失敗したのでローカル保存しない")
            }
        } else {
            Logger.logDebug("[PPS3Manager] Wifiリスト更新不要")
        }
        return result
    }

    // ========================================
    // シングルトンパターン
    // ========================================

    companion object {

        /**
         * One shared instance, holding whatever Context was passed last, because
         * getOrCreateInstance swaps it in on every call.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: MeasurementManager? = null

        /** Java callers reach the companion under these names too. */
        @JvmField
        val Companions: Companion = this

        /**
         * Both fields, this one and Companions, refer to the same companion object.
         */
        @JvmField
        val INSTANCE: Companion = this

        @JvmStatic
        fun getInstance(context: Context): MeasurementManager = getOrCreateInstance(context)

        fun getOrCreateInstance(context: Context): MeasurementManager {
            // The first call constructs the instance; later calls keep its RequestInfo state and
            // only replace the context.
            if (instance == null) {
                instance = MeasurementManager(context)
            } else {
                instance!!.setContext(context)
            }
            return instance as MeasurementManager
        }
    }

    // ========================================
    // ビジネスメソッド
    // ========================================

    fun startS3ListRequest(): Boolean {
        // Runs of the listing refresh and app config update on this instance are serialized by
        // this lock.
        synchronized(this) {
            val logStrPrefix = "[PPS3Manager] startS3ListRequest"
            Logger.logDebug("$logStrPrefix =============== start ===================")

            // ネットワーク接続できなかったら、何もしない.
            if (!NetworkInfoUtil.isNetworkConnected(context)) {
                Logger.logDebug("[PPS3Manager] ネットワーク接続がないため処理終了.")
                return false
            }

            // DBのS3リスト情報をメモリに展開.
            loadS3ListData(false)

            // Returning false here also stops startScheduledUpdates, so no list is checked until
            // the interval has passed.
            if (!shouldFetchS3List()) {
                Logger.logDebug("[PPS3Manager] 前回取得してから一定時間経過していないため、S3リスト情報を取得しない.")
                return false
            }

            // サーバからリアルタイムでファイルリスト情報を取得する.
            val cacheBustUuid: String? = null
            val requestUtil = S3ListDataRequest(context)
            val authKey = PPSDKConfig.getInstance(context).getAuthKey()!!
            // The URL is built from the auth key with a null cache-bust value.
            requestUtil.setS3ListUrl(EndpointUrls.getS3ListUrl(authKey, cacheBustUuid))
            val result = requestUtil.fetchS3List(true)

            Logger.logDebug("[PPS3Manager] S3リスト情報取得結果: $result")

            // S3からリスト情報を取得したらS3リスト取得が実行されたことを保持しておく
            if (result) {
                // Saved both in memory and in BatchPrefs so the interval also holds across a
                // process restart.
                requestInfo!!.s3ListFetchTime = System.currentTimeMillis()
                BatchPrefs.setS3ListRequestTime(context, requestInfo!!.s3ListFetchTime)

                // DBのS3リスト情報をメモリに再展開.
                Logger.logDebug("[PPS3Manager] S3から情報を取得したのでメモリ展開情報を更新.")
                // Forced because the load at the start of this call has just set dbFetchTime to
                // now, and an unforced reload inside five minutes would be skipped.
                loadS3ListData(true)
            }

            // AppConfig関連処理
            if (isUpdateAppConfig()) {
                Logger.logDebug("[PPS3Manager] AppConfig更新開始")
                // デバッグモードなら、クリアする。
                if (AppMeta.isSdkDevelopFlag(context)) {
                    try {
                        AppConfigSharedPreferences.saveAppConfigRequestInfo(context,
                            requestInfo!!.appConfig!!.key,
                            requestInfo!!.appConfig!!.lastModified
                        )
                        AppConfigSharedPreferences.clearRawAppConfig(context)
                    } catch (e: Exception) {
                        Logger.logError("[PPS3Manager][startS3ListRequest] : " + e.message, e)
                    }
                }

                val appConfigRequest = AppConfigRequest(context)
                // The UUID path is used only when loadS3ListData matched the per-device entry.
                appConfigRequest.setUseUuidPath(requestInfo!!.debugAppConfig)
                if (appConfigRequest.fetchAppConfig()) {
                    Logger.logDebug("[PPS3Manager] AppConfig取得成功")
                    // The entry is recorded only on success, so after a failure the next run still
                    // sees a change and retries.
                    saveS3ListLocal("appconfig", requestInfo!!.appConfig!!)
                } else {
                    Logger.logDebug("[PPS3Manager] AppConfig取得失敗")
                }
            } else {
                Logger.logDebug("[PPS3Manager] AppConfig更新不要")
            }

            Logger.logDebug("$logStrPrefix =============== end ===================")
            // True whenever the listing was due, even if its fetch or the app config fetch failed,
            // so startScheduledUpdates goes on to the lists.
            return true
        }
    }

    /**
     * Order matters: the listing refresh runs first, then remote stop and service start are
     * checked, then each enabled list is compared and fetched; the per-list results are not used.
     */
    fun startScheduledUpdates() {
        Logger.logDebug("[PPS3Manager][startScheduledUpdates] S3リスト&ファイル更新処理")

        // S3リスト更新処理を実施する.(一定時間経過している場合)
        if (!startS3ListRequest()) {
            return
        }

        // リモート停止であるか、SDK起動していないか
        // Detection lists are skipped when remotely stopped or when the service has not been
        // started.
        if (prefs.isRemoteStopPpsdk(context) || !prefs.isServiceStartFlag(context)) {
            Logger.logDebug("[PPS3Manager][startScheduledUpdates] リモート全停止 or SDKが起動していないため、以降の検知リスト取得判定を行わない.")
            return
        }

        //iBeacon関連
        if (prefs.isBeaconStartFlag(context)) {
            // The PP beacon list is fetched under the same beacon flag, and each of the two runs
            // regardless of the other's result.
            requestBeaconList()

            // PPビーコン関連
            requestPPBeaconList()
        } else {
            Logger.logDebug("[PPS3Manager][startScheduledUpdates] ビーコン検知は起動していないのでリスト更新不要.")
        }

        //ジオ関連の処理
        if (prefs.isGeoareaStartFlag(context)) {
            requestGeoList()
        } else {
            Logger.logDebug("[PPS3Manager][startScheduledUpdates] ジオ検知は起動していないのでリスト更新不要.")
        }

        //wifi関連の処理
        if (prefs.isWifiStartFlag(context)) {
            requestWifiList()
        } else {
            Logger.logDebug("[PPS3Manager][startScheduledUpdates] WiFi検知は起動していないのでリスト更新不要.")
        }
    }

    /**
     * Both lists are always tried. Because an unneeded update counts as success, false comes back
     * only when both fetches ran and both failed.
     */
    fun updateBeaconLists(): Boolean {
        // i - ビーコンリストの取得
        // PP - ビーコンリストの取得.

        // DBのS3リスト情報をメモリに展開.
        loadS3ListData(false)

        val b1 = requestBeaconList()
        val b2 = requestPPBeaconList()

        return b1 || b2
    }


    /**
     * No network or interval check here; only the five-minute database throttle in loadS3ListData
     * applies before the geo list is compared.
     */
    fun startGeoListRequest(): Boolean {
        Logger.logDebug("[PPS3Manager][startGeoListRequest]")
        // DBのS3リスト情報をメモリに展開.
        loadS3ListData(false)

        return requestGeoList()
    }

    /**
     * Same as the geo path: loads the cached entries, then compares and fetches the WiFi list if
     * it changed.
     */
    fun startWifiListRequest(): Boolean {
        // DBのS3リスト情報をメモリに展開.
        loadS3ListData(false)

        return requestWifiList()
    }

    /**
     * With the local record gone, isChangeFile("appconfig") returns true, so the next listing
     * refresh fetches the app config again if the listing still has an entry for it.
     */
    fun resetS3LocalAppConfigInfo() {
        // DB削除
        val entityAc = S3ListDataOperator.getLocalByType(context, "appconfig")
        if (null != entityAc) {
            val result = S3ListDataOperator.deleteLocalByType(context, "appconfig")
            Logger.logDebug("[PPS3Manager][resetS3LocalAppConfigInfo] DBから削除:AppConfig, result:$result")
        } else {
            Logger.logDebug("[PPS3Manager][resetS3LocalAppConfigInfo] DBにAppConfig情報がないため何もしない")
        }
    }

    /** The service start's and the network batch's name for startScheduledUpdates. */
    fun start() = startScheduledUpdates()

    /**
     * Same as start: runs startScheduledUpdates.
     */
    fun execute() = startScheduledUpdates()

    /** GeofenceService's name for startGeoListRequest. */
    fun updateGeoAreaList(): Boolean = startGeoListRequest()

    /** BeaconService's name for updateBeaconLists. */
    fun updateBeaconList(): Boolean = updateBeaconLists()

    /** The service start's and the version update's names for resetS3LocalAppConfigInfo. */
    fun clear() = resetS3LocalAppConfigInfo()

    /**
     * Same as clear: removes the local app config record.
     */
    fun reset() = resetS3LocalAppConfigInfo()
}
