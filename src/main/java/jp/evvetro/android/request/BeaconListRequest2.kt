/*
 * Downloads a beacon list JSON file from S3, turns it into geo-area entries with their tag
 * details, and replaces the beacon data stored in the local database. fetchBeaconList drives the
 * flow. It builds the URL and, unless the S3-auth-disuse flag is set, gets app authentication and
 * S3 headers. It then calls the API client, flattens the response into a string map and, on status
 * 2000 with a new creation time, passes the map to saveBeaconData. Two preference keys are kept in
 * step: after a successful save "beacon_list_db_save_date" takes the value of
 * "beacon_list_last_modified", and each failed save copies it back the other way through
 * rollbackLastModified.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import java.util.ArrayList
import java.util.HashMap
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.entity.BeaconDetail
import jp.evvetro.android.entity.GeoAreaEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.endpoints.EndpointUrls
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppConfig
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.StringUtils
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ビーコン一覧取得
 */
class BeaconListRequest2 : BaseRequest {

    constructor(context: Context) : super(context) {
    }

    /**
     * S3からのレスポンスデータ保存
     *
     * @param map レスポンスデータ
     * @return boolean データベース保存結果
     */
    private fun saveBeaconData(map: HashMap<String, String>): Boolean {
        var result = false

        try {
            val geoAreaEntityList = ArrayList<GeoAreaEntity>()
            // "data" and "tags" are read from the flattened response map as JSON array strings; if
            // either is missing or malformed, the exception is caught below, the last-modified
            // time is rolled back and result stays false.
            val dataJsonArray = JSONArray(map["data"])
            val tagsJsonArray = JSONArray(map["tags"])
            val tagsMap = HashMap<String, String>()

            // Builds a lookup from tag id to tag name so each beacon's tag ids can be resolved
            // below; a duplicate id keeps the last name seen.
            for (i in 0 until tagsJsonArray.length()) {
                val tagsOb = tagsJsonArray.getJSONObject(i)
                val id = tagsOb.getString("id")
                val name = tagsOb.getString("name")
                tagsMap.put(id, name)
            }

            for (i in 0 until dataJsonArray.length()) {
                val ob = dataJsonArray.getJSONObject(i)
                // "beacon_tags" is itself a JSON array string that holds tag ids.
                val tagsArray = JSONArray(ob.getString("beacon_tags"))
                val geoAreaURL = ob.getString("name")
                val uuid = ob.getString("beacon_uuid")
                var major = 0
                var minor = 0
                // An entry whose major or minor is not an integer is logged and skipped by
                // continue, so it never reaches the database and the save can still succeed.
                try {
                    major = Integer.parseInt(ob.getString("beacon_major"))
                    minor = Integer.parseInt(ob.getString("beacon_minor"))
                } catch (e: NumberFormatException) {
                    Logger.instance.logException(javaClass.name + "#setBeaconData can not parse beacon_major/minor", e)
                    continue
                }
                val message = ob.getString("property")
                // For example uuid "abc", major 10 and minor 3 give "abc_10_3", the key shared by
                // every tag detail of this beacon.
                val tagUuid = uuid + "_" + major + "_" + minor

                val beaconArray = ArrayList<BeaconDetail>()
                // One BeaconDetail per tag id: major holds the tag id, minor the tag name found in
                // tagsMap, and label is TAG_LABEL so these rows can be deleted together later.
                for (j in 0 until tagsArray.length()) {
                    var detail = BeaconDetail()
                    detail.uuid = tagUuid
                    detail.major = tagsArray.get(j) as String
                    // A tag id absent from "tags" makes !! throw, and the generic catch turns that
                    // into a failed, rolled-back save of the whole list.
                    detail.minor = tagsMap[tagsArray.get(j) as String]!!
                    detail.label = TAG_LABEL
                    beaconArray.add(detail)
                }

                var geoData = GeoAreaEntity()
                geoData.uuid = uuid
                geoData.url = geoAreaURL
                // code stores the parsed major and priority the parsed minor.
                geoData.code = major
                geoData.priority = minor
                geoData.latitude = StringUtils.instance.parseDouble(ob.getString("latitude"))
                geoData.longitude = StringUtils.instance.parseDouble(ob.getString("longitude"))
                geoData.message = message
                geoData.beacons = beaconArray
                geoAreaEntityList.add(geoData)
            }

            val oprInstance = BeaconDataBaseOperator.instance
            // Old rows are removed only when the table already exists; if either delete fails, the
            // save stops before anything new is written and the last-modified time is restored.
            if (oprInstance.isExistingBeaconDataTable(context)) {
                // DBに保存済みの既存のビーコンデータを削除
                result = oprInstance.deleteAllBeaconData(context)
                if (!result) {
                    rollbackLastModified()
                    return result
                }

                // DBに保存済みの既存のビーコンタグデータを削除
                result = oprInstance.deleteBeaconTagData(context, TAG_LABEL)
                if (!result) {
                    rollbackLastModified()
                    return result
                }
            }
            // An empty list still counts as success, which leaves the database empty when the
            // table existed.
            if (geoAreaEntityList.size > 0) {
                // ビーコン一覧DBに登録
                result = oprInstance.registerBeaconData(context, geoAreaEntityList)
            } else {
                result = true
                Logger.instance.logDebug("[PPiBeaconListRequest][setBeaconData] ビーコン一覧 data is empty.")
            }

            // On success the last-modified value tied to this request becomes the save date, which
            // is the value rollbackLastModified restores after a later failure.
            if (result) {
                val sharedInstance = PPLogsSharedPreferences.instance
                sharedInstance.setModifiedTimeForKey(context, "beacon_list_db_save_date",
                        sharedInstance.getModifiedTimeForKey(context, "beacon_list_last_modified"))
            } else {
                rollbackLastModified()
            }
            Logger.instance.logDebug("[PPiBeaconListRequest][setBeaconData] ビーコン一覧 " + "DB保存 PPBeaconListRequest end result:" + result)

        } catch (e: JSONException) {
            // JSON errors are only logged, while other exceptions also create an error log through
            // ExceptionConverter; both roll back and return false.
            Logger.instance.logError("[PPiBeaconListRequest][setBeaconData] : ${e.message}", e)
            rollbackLastModified()
        } catch (e: Exception) {
            Logger.instance.logException("[PPiBeaconListRequest][setBeaconData] : ${e.message}", e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            rollbackLastModified()
        }

        return result
    }

    /**
     * Overwrites "beacon_list_last_modified" with the date of the last successful save, so the
     * stored modification time does not run ahead of what the database holds.
     */
    private fun rollbackLastModified() {
        val sharedInstance = PPLogsSharedPreferences.instance
        sharedInstance.setModifiedTimeForKey(context, "beacon_list_last_modified",
                sharedInstance.getModifiedTimeForKey(context, "beacon_list_db_save_date"))
    }

    override fun buildUrl() {
        // Without an API key url is left unchanged and only a memo is logged; fetchBeaconList
        // still goes on with that url.
        if (apiKey != null) {
            url = EndpointUrls.instance.getS3FileUrl(
                    apiKey!!, "beacon", "beacon_list.json.gz", uuid)
        } else {
            Logger.instance.logWithMemo("PPBeaconListRequest","auth key is null", "")
        }
    }

    override fun init() {

    }

    override fun setHeader() {
        Logger.instance.logDebug("[PPiBeaconListRequest][setHeader] endpoint : ${url}")
        setAwsS3AccessToken(url, uuid)
    }

    /**
     * Returns true when the list was saved or when the server's creation time equals the stored
     * one; returns false on failed authentication, a non-2000 status, a failed save or an
     * exception caught before a save succeeds.
     */
    fun fetchBeaconList(): Boolean {
        Logger.instance.logDebug("[PPiBeaconListRequest] ビーコン一覧取得開始")
        var result = false
        var map: HashMap<String,String> = HashMap()
        var responseStr: String? = ""

        try {
            // Set Url
            buildUrl()

            // When the disuse flag is set, no token request is made and setHeader is skipped.
            if (!AppConfig.isS3AuthDisuseFlag(context)) {
                // 動的S3認証フラグがオフの場合のみS3認証
                // Do App token access conditionally.
                if(!isAccessKeyValid) {
                    // Failed authentication ends the fetch with false before any request is sent.
                    val appAuthRequest = AppAuthRequest(context)
                    val isSuccess = appAuthRequest.requestAndStore()
                    if (!isSuccess) {
                        // If failed to authenticate S3 key
                        return result
                    }
                }
                Logger.instance.logDebug("[PPiBeaconListRequest] S3認証する")

                setHeader()
            } else {
                Logger.instance.logDebug("[PPiBeaconListRequest] S3認証しない")
            }

            map = HashMap()
            Logger.instance.logMessage("[PPiBeaconListRequest] サーバ処理開始【ビーコン】")

            // Call Api
            try {
                // An exception from the client is logged and leaves responseStr at its empty start
                // value, and a null apiClient gives null; either way the map stays empty and the
                // status check fails.
                responseStr = apiClient?.requestWithURL(headerParams, null, url, "beacon_list_last_modified")
            } catch (e: Exception) {
                Logger.instance.logException(e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            }
            Logger.instance.logMessage("[PPiBeaconListRequest] サーバ処理終了【ビーコン】" + "response:" + responseStr)

            // Parse response params
            if (!TextUtils.isEmpty(responseStr)) {
                map = JsonParser.instance.toFlatMap(JSONObject(responseStr!!))
            }

            // check status code
            var statusCode = 0
            // A missing or non-numeric status_code leaves statusCode at 0, which takes the failure
            // branch; "2000" matches STATUS_CODE_SUCCESS.
            if (!TextUtils.isEmpty(map["status_code"])) {
                try {
                    statusCode = Integer.parseInt(map["status_code"]!!)
                } catch (e: NumberFormatException) {
                    Logger.instance.logException(javaClass.name + "#startApiRequest can not parse status code.", e)
                }
            }

            if (STATUS_CODE_SUCCESS == statusCode) {
                // データ作成日時が前回と同じ場合は処理無し
                val sharedInstance = PPLogsSharedPreferences.instance
                // The creation time acts as a version marker: an unchanged value means the stored
                // data is current, so nothing is parsed and true is returned.
                if(sharedInstance.getCreateTimeForKey(context, "beacon_list_created_date") !=
                        DateUtil.parseDateToMillis(map["created"], "yyyy-MM-dd HH:mm:ss")) {
                    Logger.instance.logDebug("[PPiBeaconListRequest] ビーコンデータのパース処理")

                    // データのパース
                    result = saveBeaconData(map)
                    if (result) {
                        // Stored only after a successful save, so a failed save is tried again on
                        // the next fetch even if the file has not changed.
                        sharedInstance.setCreateTimeForKey(context, "beacon_list_created_date",
                                DateUtil.parseDateToMillis(map["created"], "yyyy-MM-dd HH:mm:ss"))
                    }
                    Logger.instance.logDebug("[PPiBeaconListRequest] ビーコンデータのパース処理 終了: $result")
                } else {
                    return true
                }
                Logger.instance.logDebug("[PPiBeaconListRequest] 正常終了")
            } else {
                Logger.instance.logDebug("[PPiBeaconListRequest] リクエスト失敗 異常終了 " + "statusCode: " + map["status_code"])
            }

        } catch (e: ParseException) {
            // ParseException here is android.net.ParseException; it and JSONException are only
            // logged, while null pointer and other exceptions also create an error log, and each
            // keeps result as it was.
            Logger.instance.logException("[PPiBeaconListRequest][startApiRequest] : ${e.message}", e)
        } catch (e: JSONException) {
            Logger.instance.logException("[PPiBeaconListRequest][startApiRequest] : ${e.message}", e)
        } catch (e: NullPointerException) {
            Logger.instance.logException("[PPiBeaconListRequest][startApiRequest] : ${e.message}", e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        } catch (e: Exception) {
            Logger.instance.logException("[PPiBeaconListRequest][startApiRequest] : ${e.message}", e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }

        return result
    }

    companion object {
        /**
         * Label written on every tag row this class creates, and the label deleteBeaconTagData
         * removes by.
         */
        private val TAG_LABEL = "i"
        /**
         * Compared against the status_code parsed from the response map.
         */
        private val STATUS_CODE_SUCCESS = 2000
    }
}
