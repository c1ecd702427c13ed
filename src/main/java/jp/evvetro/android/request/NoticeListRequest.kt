/*
 * Builds the S3 location of a per-tag notice list, fetches it directly or hands the request to an
 * FCM task, and turns the JSON reply into a NotificationBatch. setTagInfo must run first, because
 * buildUrl and requestFcmNoticeList dereference tagInfo and targetTagDir with !!.
 * fetchNotifications calls buildUrl, optionally authenticates and signs the request, downloads the
 * body and passes it to getNotificationsEntity. getNotificationsEntity reads the status code,
 * saves the app-wide frequency config, and merges four notice arrays through parseNotices.
 * parseNotices relies on parseFrequencyConfig, parseSegmentGroups, parsePoiConfig and
 * hasNoConfigKeys for each item.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.endpoints.EndpointUrls
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.notification.NotificationBatch
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.NotificationData.DisplayMode
import jp.evvetro.android.notification.data.NoticeHolder
import jp.evvetro.android.notification.frequency.FrequencyConfig
import jp.evvetro.android.notification.frequency.FrequencyConfigController
import jp.evvetro.android.notification.map.StringArrayMap
import jp.evvetro.android.tasks.FcmTaskManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NoticeListRequest(context: Context) : BaseRequest(context) {

    companion object {

        /**
         * Date pattern for publish_end; publish_start is parsed with the same pattern written
         * inline.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

        /**
         * JSON key of a notice item's optional ticker text.
         */
        private const val TICKER = "distribution_notice_data"
    }

    /**
     * Set only by setTagInfo; used as a path segment in the S3 URL and key, and its first
     * underscore-separated part becomes tag_type.
     */
    private var targetTagDir: String? = null
    private var tagInfo : PPTagInf? = null
    /**
     * Keeps the constructor's context so requestFcmNoticeList can read packageName; the other
     * methods use BaseRequest.context instead.
     */
    private val context2: Context

    override fun init() {
        // nop
    }

    init {
        this.context2 = context
    }

    /**
     * Each item is handled inside its own try, so an item that fails a check or throws is logged
     * and skipped while the rest of the array is still parsed.
     */
    private fun parseNotices(notices: JSONArray, displayMode: DisplayMode): ArrayList<NotificationData> {

        Logger.instance.logDebug( "[PPNoticeListRequest][setNoticeList] notificationType : $displayMode" )
        val notificationDataList = ArrayList<NotificationData>()
        val notificationNum = notices.length()
        for (j in 0 until notificationNum) {
            // A fresh object per item; it reaches the result only at the add below, so any
            // continue or exception drops it.
            val notificationData = NotificationData()
            try {

                val notificationItem = notices.getJSONObject(j)
                                // メッセージ配信日の二重チェック
                val startDate = notificationItem.getString("publish_start")
                val endDate = notificationItem.getString("publish_end")
                // The two dates go through DateUtil.getMillisUntil, and the results are compared
                // with the window test below.
                val startDiffMin = DateUtil.getMillisUntil(startDate, "yyyy-MM-dd HH:mm:ss")
                val endDiffMin = DateUtil.getMillisUntil(endDate, DATE_FORMAT)
                // 配信タイミングが１分以内 and 配信終了時間を過ぎていない
                if (!(startDiffMin <= 60000 - 1000 && endDiffMin > 0)) {
                    continue
                }
                notificationData.displayMode = displayMode
                val noticeId = notificationItem.getString("notice_id")
                notificationData.tag = noticeId
                // The raw publish start and end strings are carried on the item in iconUrl and
                // imageUrl.
                notificationData.iconUrl = startDate
                notificationData.imageUrl = endDate
                // title, message, url and ticker are optional; a missing key leaves the
                // NotificationData default untouched.
                if (notificationItem.has("title")) {
                    val title = notificationItem.getString("title")
                    notificationData.title = title
                }
                if (notificationItem.has("message")) {
                    val message = notificationItem.getString("message")
                    notificationData.message = message
                }
                // notification_url
                if (notificationItem.has("url")) {
                    val notificationUrl = notificationItem.getString("url")
                    notificationData.url = notificationUrl
                }
                // ticker
                if (notificationItem.has(TICKER)) {
                    val ticker = notificationItem.getString(TICKER)
                    notificationData.ticker = ticker
                }
                // frequency_config
                if (!notificationItem.isNull("notice_frequency_config")) {
                    val frequencyConfig = notificationItem.getJSONObject("notice_frequency_config")
                    val parsedFrequencyConfig = parseFrequencyConfig(frequencyConfig)
                    notificationData.frequencyConfig = parsedFrequencyConfig
                }
                // アプリ連携情報
                if (!notificationItem.isNull("conditions")) {
                    val segmentCondition = notificationItem.getJSONObject("conditions")
                    // A conditions object holding any key outside ConfigKey drops the whole
                    // notice; an empty conditions object passes and sets nothing.
                    if (hasNoConfigKeys(segmentCondition)) {
                        continue
                    }
                    if (!segmentCondition.isNull(ConfigKey.NOTICE_SEGMENTS_CONFIG.key)) {
                        // セグメント
                        val noticeSegmentsConfig = segmentCondition.getJSONObject(ConfigKey.NOTICE_SEGMENTS_CONFIG.key)
                        val segments = noticeSegmentsConfig.getJSONArray("segments")
                        // Each segment group becomes one StringArrayMap, stored in order as the
                        // notice's actions.
                        val actions = parseSegmentGroups(segments)
                        notificationData.actions = actions
                    }
                    if (!segmentCondition.isNull(ConfigKey.NOTICE_POI_CONFIG.key)) {
                        // ここからPOIゾーン情報
                        val noticePoiConfig = segmentCondition.getJSONObject(ConfigKey.NOTICE_POI_CONFIG.key)
                        val pois = noticePoiConfig.getJSONObject("poi")
                        // The POI list and geo-area label are stored as a NoticeHolder in the
                        // style field.
                        notificationData.style = parsePoiConfig(pois)
                    }
                    if (!segmentCondition.isNull(ConfigKey.NOTICE_GROUP_ID_CONFIG.key)) {
                        // A group config without group_id throws here, and the catch below drops
                        // this notice.
                        notificationData.channelId = segmentCondition.getJSONObject(ConfigKey.NOTICE_GROUP_ID_CONFIG.key)
                            .getString("group_id")
                    }
                }
                notificationDataList.add(notificationData)
            } catch (e: Exception) {
                Logger.instance.logException("[PPNoticeListRequest][setNoticeList] : " + e.message, e)
            }
        }
        return notificationDataList
    }

    /**
     * One try wraps the whole loop, so a malformed group stops parsing and returns only the groups
     * added before it, instead of an empty list.
     */
    private fun parseSegmentGroups(segments: JSONArray): List<StringArrayMap> {
        val actions:MutableList<StringArrayMap>  = ArrayList()
        try {
            for (i in 0 until segments.length()) {
                val groupObject = segments.getJSONObject(i)
                val keys = groupObject.keys()
                val stringArrayMap = StringArrayMap()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // segment_group_andor holds the group's combining condition as a string; every
                    // other key must map to an array of strings, or getJSONArray throws.
                    if (key == "segment_group_andor") {
                        val condition = groupObject.getString("segment_group_andor")
                        stringArrayMap.setCondition(condition)
                    } else {
                        val segmentsValue = groupObject.getJSONArray(key)
                        val values = JsonParser.instance.toStringArray(segmentsValue)
                        stringArrayMap[key] = values
                    }
                }
                actions.add(stringArrayMap)
            }
        } catch (e: Exception) {
            Logger.instance.logException("[PPNoticeListRequest][createSegmentGroupsConfig] : " + e.message, e)
        }
        return actions
    }

    // 通知抑制設定
    private fun parseFrequencyConfig(frequencyObj: JSONObject?): FrequencyConfig {
        // A null input yields zero limits and intervals, a 00:00–00:00 ng window and a null
        // configUpdateDate. For a non-null object, fields are read in order and a missing required
        // one throws. That exception is caught, so the config keeps the values assigned before it
        // plus FrequencyConfig's own defaults. reset_frequency_date becomes the lastNoticedDates
        // map, and repush_until_opened sets noticeLimit.
        val config = FrequencyConfig()
        Logger.instance.logDebug( "[PPNoticeListRequest][setFrequencyConfig] frequencyObj: $frequencyObj")
        if (frequencyObj == null) {
            Logger.instance.logDebug("[PPNoticeListRequest][setFrequencyConfig] frequencyObj set Default.")
            config.pushLimit = 0
            config.pushIntervalTime = 0
            config.userPushIntervalTime = 0
            config.maxNoticeCountDaily = 0
            config.ngStartTime = "00:00"
            config.ngEndTime = "00:00"
            config.configUpdateDate = null
            config.noticeLimit = 0
        } else {
            try {
                config.pushLimit = frequencyObj.getInt("push_limit")
                config.pushIntervalTime = frequencyObj.getInt("push_interval_time")
                config.userPushIntervalTime = frequencyObj.getInt("user_push_interval_time")
                config.maxNoticeCountDaily = frequencyObj.getInt("max_notice_count")
                config.ngStartTime = frequencyObj.getString("ng_start_time")
                config.ngEndTime = frequencyObj.getString("ng_end_time")
                if (frequencyObj.has("reset_frequency_date")) {
                    val configUpdateDate = frequencyObj.getJSONObject("reset_frequency_date")
                    config.lastNoticedDates =
                        StringUtils.instance.jsonToMap(configUpdateDate)
                }
                if (frequencyObj.has("repush_until_opened")) {
                    val untilOpened = frequencyObj.getInt("repush_until_opened")
                    config.noticeLimit = untilOpened
                }
            } catch (e: Exception) {
                Logger.instance.logException("[PPNoticeListRequest][setFrequencyConfig] : " + e.message, e)
            }
        }
        return config
    }

    /**
     * If POI or geoareatag_id is missing, the error is logged and the holder is returned with
     * whatever was set before the failure.
     */
    private fun parsePoiConfig(poi: JSONObject): NoticeHolder {
        val config = NoticeHolder()
        try {
            val points = JsonParser.instance.toStringArray(poi.getJSONArray("POI"))
            config.values = points
            config.setLabel(poi.getString("geoareatag_id"))
        } catch (e: Exception) {
            Logger.instance.logException("[PPNoticeListRequest][createPoiConfig] : " + e.message, e)
        }
        return config
    }

    /**
     * Returns true as soon as one key matches no ConfigKey value, and false when all keys match or
     * the object is empty; iteration order does not change the answer.
     */
    private fun hasNoConfigKeys(segmentCondition: JSONObject): Boolean {
        val keys = segmentCondition.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            var found = false
            for (configKey in ConfigKey.values()) {
                if (key == configKey.key) {
                    found = true
                    break
                }
            }
            if (!found) {
                return true
            }
        }
        return false
    }

    /**
     * For targetTagDir "user_123" this yields "user"; a null or empty targetTagDir yields "".
     */
    private val tagType: String
        private get() {
            if (TextUtils.isEmpty(targetTagDir)) {
                return ""
            }
            val types = targetTagDir!!.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return types[0]
        }

    /**
     * Without an API key no URL is set. With an event, the per-tag S3 URL is used; otherwise the
     * path is targetTagDir/authKey/notice_list.json.gz, e.g. "dir/k/notice_list.json.gz". The auth
     * key here is the tag id stored by setTagInfo.
     */
    override fun buildUrl() {
        if (getApiKey() == null) {
            Logger.instance.logWithMemo("PPNoticeListRequest", "auth key is null", "")
            return
        }
        val url: String?
        val tag = this.tagInfo!!

        if (!TextUtils.isEmpty(tag.event)) {
            // tag毎のパスにする
            url = EndpointUrls.instance.getS3TagUrl(getApiKey()!!,
                this.targetTagDir!!, getAuthKey()!!, this.tagInfo!!.event!!, uuid)
        } else {
            url = EndpointUrls.instance.getS3FileUrl(
                getApiKey()!!, "notice", this.targetTagDir + "/" + getAuthKey() + "/notice_list.json.gz", uuid
            )
        }
        setUrl(url)

        Logger.instance.logDebug("[PPNoticeListRequest][setUrl] url : ${this.url}" )
    }

    /**
     * The tag id also becomes the request's auth key, so the URL builders and the FCM payload all
     * use it as tag_id.
     */
    fun setTagInfo(tagInfo : PPTagInf){
        this.targetTagDir = tagInfo.targetTagDir
        this.tagInfo = tagInfo
        super.setAuthKey(tagInfo.tagId)
        Logger.instance.logDebug("[PPNoticeListRequest] sub:setTagID TargetTagDir: ${tagInfo.targetTagDir} TagID: ${tagInfo.tagId}")
    }


    /**
     * Returns a batch whose notification list is empty for a non-2000 status and null when a
     * ParseException, JSONException or NullPointerException is thrown. Any other exception
     * propagates to the caller, which for fetchNotifications means a null result.
     */
    fun getNotificationsEntity(jsonData: String?): NotificationBatch {
        Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 通知情報着信処理開始")
        Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] jsonData:$jsonData")

        var entity = NotificationBatch()
        var notifications : ArrayList<NotificationData>? = ArrayList<NotificationData>()
        var fetchedData = HashMap<String, String>()
        try {
            Logger.instance.logMessage("[PPNoticeListRequest][getNotificationsEntity] レスポンスパース処理開始")
            var json: JSONObject? = null
            if (!TextUtils.isEmpty(jsonData)) {
                json = JSONObject(jsonData!!)
                fetchedData = JsonParser.instance.toStringMap(json)
            }
            // ステータスコードのパース
            var statusCode = 0
            // toStringMap flattens the reply into strings, so the code is parsed from text; a
            // non-numeric value is logged and leaves statusCode at 0, which takes the failure
            // branch.
            val statusCodeStr = fetchedData["status_code"]
            if (!TextUtils.isEmpty(statusCodeStr)) {
                try {
                    statusCode = statusCodeStr!!.toInt()
                } catch (e: NumberFormatException) {
                    Logger.instance.logException("${this.javaClass.name} startApiRequest can not parse status code.", e)
                }
            }

            // ステータスが成功の時
            if (2000 == statusCode && json != null) {

                // The app-level config is parsed and saved before any notice is read. When it is
                // absent, the null-input defaults are saved instead.
                var frequencyConfig:FrequencyConfig
                // frequency_config
                if (!json.isNull("app_frequency_config")) {
                    val frequencyObj = json.getJSONObject("app_frequency_config")
                    frequencyConfig = parseFrequencyConfig(frequencyObj)
                } else {
                    frequencyConfig = parseFrequencyConfig(null)
                }
                FrequencyConfigController.INSTANCE.saveConfig(frequencyConfig, BaseRequest.context)

                // 通知抑制
                val noticeHolder = NotificationData()
                // The first list element is a placeholder that carries only the app frequency
                // config, ahead of the real notices.
                noticeHolder.frequencyConfig = frequencyConfig
                notifications!!.add(noticeHolder)

                //制限無しの通知一覧
                if (fetchedData["notices"] != null) {
                    Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 制限無通知一覧設定")
                    // The arrays arrive as strings in the flattened map and are re-parsed. They
                    // are appended in this order: notices, condition_notices, data_notices,
                    // condition_data_notices.
                    val noticeArrayObj = JSONArray(fetchedData["notices"])
                    notifications!!.addAll(parseNotices(noticeArrayObj, DisplayMode.NOTIFICATION_BAR))
                }

                //制限有りの通知一覧
                if (fetchedData["condition_notices"] != null) {
                    Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 制限有通知一覧設定")
                    val noticeArrayObj = JSONArray(fetchedData["condition_notices"])
                    notifications!!.addAll(parseNotices(noticeArrayObj, DisplayMode.NOTIFICATION_BAR))
                    // Only the two conditional lists set hasMore; the unconditional lists leave it
                    // as NotificationBatch initialised it.
                    entity.setHasMore(true)
                }

                //制限なしのアプリデータ通知一覧
                if (fetchedData["data_notices"] != null) {
                    Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 条件なしアプリデータのみ通知一覧設定")
                    val noticeArrayObj = JSONArray(fetchedData["data_notices"])
                    // Data-only lists pass APPDATA_ONLY, while the other two lists pass
                    // NOTIFICATION_BAR.
                    notifications!!.addAll(parseNotices(noticeArrayObj, DisplayMode.APPDATA_ONLY))
                }

                //制限ありのアプリデータ通知一覧
                if (fetchedData["condition_data_notices"] != null) {
                    Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 条件ありアプリデータのみ通知一覧設定")
                    val noticeArrayObj = JSONArray(fetchedData["condition_data_notices"])
                    notifications!!.addAll(parseNotices(noticeArrayObj, DisplayMode.APPDATA_ONLY))
                    entity.setHasMore(true)
                }

                Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 正常終了")
            } else {
                // A 403 only adds an extra log line; it ends in the same empty result as any other
                // failing status.
                if (403 == statusCode) {
                    Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] 指定したタグIDの通知情報はありません")
                }
                Logger.instance.logDebug("[PPNoticeListRequest][getNotificationsEntity] リクエスト失敗 異常終了 statusCode:$statusCode")
                Logger.instance.logDebug(
                    "[PPNoticeListRequest][getNotificationsEntity] メッセージ：" + fetchedData["message"]!!
                )
            }
        } catch (e: ParseException) {
            Logger.instance.logException("[PPNoticeListRequest][getNotificationsEntity] : " + e.message, e)
            // A null list lets callers tell a parse failure apart from a successful reply with no
            // notices.
            notifications = null
        } catch (e: JSONException) {
            Logger.instance.logException("[PPNoticeListRequest][getNotificationsEntity] : " + e.message, e)
            notifications = null
        } catch (e: NullPointerException) {
            Logger.instance.logException("[PPNoticeListRequest][getNotificationsEntity] : " + e.message, e)
            notifications = null
        }
        entity.setNotifications(notifications)
        return entity
    }

    /**
     * Signs the current url, so it must run after buildUrl has set it.
     */
    override fun setHeader() {
        Logger.instance.logDebug("[PPNoticeListRequest][setHeader] endpoint : " + this.url)
        setAwsS3AccessToken(this.url, uuid)
    }


    /**
     * Returns null when authentication cannot be obtained or any exception is thrown. When AppMeta
     * disables S3 auth, the auth check and setHeader are both skipped and the request goes out
     * without signing. When a stored access key is invalid, AppAuthRequest is tried once before
     * giving up.
     */
    fun fetchNotifications(): NotificationBatch? {
        val logHeader: String
        Logger.instance.logDebug("[PPNoticeListRequest][S3] 通知情報取得開始")
        return try {
            buildUrl()
            if (!AppMeta.isS3AuthDisuseFlag(BaseRequest.context)) {
                if (!isAccessKeyValid() && !AppAuthRequest(BaseRequest.context).requestAndStore()) {
                    return null
                }
                setHeader()
                logHeader = "[PPNoticeListRequest][S3] S3認証する"
            } else {
                logHeader = "[PPNoticeListRequest][S3] S3認証しない"
            }
            Logger.instance.logDebug(logHeader)

            Logger.instance.logMessage("[PPNoticeListRequest][S3] サーバ処理開始")
            // With no apiClient the response is null. getNotificationsEntity then gets no JSON, so
            // the status stays 0 and no notices are parsed.
            val response = BaseRequest.apiClient?.requestWithURL(
                headerParams,
                null,
                this.url,
                null
            )
            Logger.instance.logMessage("[PPNoticeListRequest][S3] サーバ処理終了【通知】Response: $response" )
            getNotificationsEntity(response)
        } catch (e: Exception) {
            Logger.instance.logException(
                "[PPNoticeListRequest][startApiRequest] : " + e.message, e
            )
            null
        }
    }

    /**
     * Sends the notice-list request through FcmTaskManager instead of fetching it here, so nothing
     * is returned. The payload names the S3 bucket, key, app key, tag type, tag id and event. Any
     * exception, including a missing tagInfo, is logged and swallowed.
     */
    fun requestFcmNoticeList() {
        Logger.instance.logDebug("[PPNoticeListRequest][FCM] 通知情報取得開始")
        if (getApiKey() == null) {
            Logger.instance.logDebug("[PPNoticeListRequest][FCM] auth key is null")
            return
        }
        try {
            val bundleId = this.context2.packageName
            val event = this.tagInfo!!.event
            val path = EndpointUrls.instance.getS3NoticeListPath(getApiKey()!!,  this.targetTagDir!!, getAuthKey()!!, event, null)

            val json = JSONObject()
            json.accumulate("os", "android")
            json.accumulate("appid", bundleId)
            json.accumulate("uuid", uuid)
            json.accumulate("bucket", EndpointUrls.instance.bucketName)
            json.accumulate("key", path)
            json.accumulate("app_key", getApiKey())
            json.accumulate("tag_type", tagType)
            json.accumulate("tag_id", getAuthKey())
            json.accumulate("event", event)

            // An indent of 3 spaces is used only to make the logged payload readable.
            Logger.instance.logDebug("[PPNoticeListRequest][FCM] json: ${json.toString(3)}")

            FcmTaskManager.getInstance(BaseRequest.context).execute(json, tagInfo!!)
        } catch (e:Exception){
            Logger.instance.logException("[PPNoticeListRequest][requestFcmNoticeList] : " + e.message, e)
        }
    }


    /**
     * Lists the keys allowed in a notice's conditions object. A new constant makes hasNoConfigKeys
     * accept the key, but parseNotices reads only these three keys.
     */
    enum class ConfigKey (val key: String) {
         NOTICE_SEGMENTS_CONFIG( "notice_segments_config"),
         NOTICE_POI_CONFIG("notice_poi_config"),
         NOTICE_GROUP_ID_CONFIG("notice_group_id_config");
    }



}
