/*
 * Downloads a Wifi list file from an S3 file URL, turns its JSON into BeaconGroup and BeaconItem
 * objects, and replaces the stored Wifi tables with them. startApiRequest builds the URL, gets an
 * auth key through AppAuthRequest when S3 authentication is on and the key is invalid, then sets
 * S3 headers and fetches the response. It acts only on status_code 2000, and skips saving when the
 * response's "created" time matches the stored one. saveWifiData and rollbackLastModified share
 * two preference keys: on success "wifi_list_db_save_date" takes the "wifi_list_last_modified"
 * value, and on any failure last-modified is set back to the save date.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.beacon.database.WifiDataOperator
import jp.evvetro.android.entity.BeaconGroup
import jp.evvetro.android.entity.BeaconItem
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.endpoints.EndpointUrls
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wifiリスト保存 API.
 *
 */
internal class WifiListRequest(context: Context) : BaseRequest(context) {

    /**
     * Reads the flat map from JsonParser.toFlatMap, where "data" and "tags" hold JSON array text.
     * Returns true when the old tables are cleared and the new rows are registered, or when the
     * list is empty. Any JSON, cast or null error falls to the catch block, which returns false
     * after the rollback.
     */
    private fun saveWifiData(dataMap: HashMap<String, String>): Boolean {

        var result = false

        try {
            val list = ArrayList<BeaconGroup>()

            val dataList = JSONArray(dataMap["data"])
            var wifiTagList = JSONArray()
            // "tags" is optional. Without it tagMap stays empty, so any entry that lists wifi_tags
            // fails at minor!! below.
            if (dataMap["tags"] != null) {
                wifiTagList = JSONArray(dataMap["tags"])
            }

            // タグの一覧情報から major : name の HashMap を作る
            val tagMap = HashMap<String, String>()
            // If a tag id appears twice, the name read last is kept.
            for (i in 0 until wifiTagList.length()) {
                val tag = wifiTagList.getJSONObject(i)
                val major = tag.getString("id")
                val name = tag.getString("name")
                tagMap[major] = name
            }

            // 配列の個数分データを登録する
            for (i in 0 until dataList.length()) {
                val dataJson = dataList.getJSONObject(i)
                val beaconItems = ArrayList<BeaconItem>()

                // A null or absent wifi_tags gives a group with an empty beacon list.
                if (!dataJson.isNull("wifi_tags")) {
                    val wifiTags = JSONArray(dataJson.getString("wifi_tags"))
                    for (j in 0 until wifiTags.length()) {
                        val beacon = BeaconItem()
                        // BeaconItemに各データセット
                        beacon.setUuid(dataJson.getString("id"))
                        // Each tag id becomes major and its tag name becomes minor, and all share
                        // the entry's id as uuid. Example: wifi_tags ["3"] with tags
                        // [{"id":"3","name":"Lobby"}] gives uuid = entry id, major "3", minor
                        // "Lobby". A non-string element throws ClassCastException.
                        beacon.setMajor(wifiTags.get(j) as String)
                        // nameを取得
                        val minor = tagMap[wifiTags.get(j) as String]
                        // A tag id missing from tagMap throws here, and the whole save fails.
                        beacon.setMinor(minor!!)

                        // beaconItemをListに登録
                        beaconItems.add(beacon)
                    }
                }

                // beaconGroupに格納
                val beaconGroup = BeaconGroup()
                // Wifi fields are stored in the beacon group slots: id→regionId,
                // wifi_uuid→regionName, bssid→zoneId, name→zoneName, latitude→gatewayId,
                // longitude→gatewayName, visibility→groupCode. Any missing key throws
                // JSONException.
                beaconGroup.setRegionId(dataJson.getString("id"))
                beaconGroup.setRegionName(dataJson.getString("wifi_uuid"))
                beaconGroup.setZoneId(dataJson.getString("bssid"))
                beaconGroup.setZoneName(dataJson.getString("name"))
                beaconGroup.setGatewayId(dataJson.getString("latitude"))
                beaconGroup.setGatewayName(dataJson.getString("longitude"))
                beaconGroup.setGroupCode(dataJson.getString("visibility"))
                beaconGroup.setBeacons(beaconItems)

                // Listにgroupを登録
                list.add(beaconGroup)
            }

            // 既存のWifiデータを削除し、失敗した場合は終了する
            if (WifiDataOperator.isExistingWifiDataTable(context)
                && (!WifiDataOperator.deleteAllWifiData(context) || !WifiDataOperator.deleteAllWifiTagData(context))) {
                // Last-modified is reset to the save date before returning here. If
                // deleteAllWifiData fails, deleteAllWifiTagData is not attempted.
                result = false
                rollbackLastModified()
                return result
            }

            // データ保存
            if (list.size > 0) {
                // wifiデータをインサートする
                result = WifiDataOperator.registerWifiData(context, list)
            } else {
                // An empty list counts as success. When the table existed it has already been
                // cleared, so the stored Wifi data ends up empty.
                result = true
                Logger.instance.logDebug("[PPWifiListRequest][setWifiData] Wifi一覧 data is empty.")
            }

            Logger.instance.logDebug("[PPWifiListRequest][setWifiData] Wifi一覧 DB保存 PPWifiListRequest end result:$result")

            // 最終更新日付更新 trueなら保存日付を更新 falseなら最終更新日付を保存日付に更新
            if (result) {
                // Marks the data now in the DB as current by copying last-modified into the save
                // date.
                PPLogsSharedPreferences.instance.setModifiedTimeForKey(context, "wifi_list_db_save_date",
                    PPLogsSharedPreferences.instance.getModifiedTimeForKey(context, "wifi_list_last_modified"))
            } else {
                rollbackLastModified()
            }
        } catch (e: Exception) {
            // An exception resets last-modified to the save date and returns false.
            Logger.instance.logException("[PPWifiListRequest][setWifiData] : " + e.message, e)
            result = false
            rollbackLastModified()
        }

        return result
    }

    override fun init() {
        // Wifiリスト保存APIは特に処理なし
    }

    /**
     * Copies the save date back into last-modified, so last-modified again matches the last data
     * that was actually saved.
     */
    private fun rollbackLastModified() {
        PPLogsSharedPreferences.instance.setModifiedTimeForKey(context, "wifi_list_last_modified",
            PPLogsSharedPreferences.instance.getModifiedTimeForKey(context, "wifi_list_db_save_date"))
    }

    /**
     * With a null apiKey the URL is not set, and the request that follows uses whatever url
     * already holds.
     */
    override fun buildUrl() {
        // Wifiリスト保存APIのURL設定
        if (apiKey == null) {
            Logger.instance.logWithMessageAndStringMemo("PPWifiListRequest",
                "auth key is null", "")
            return
        }
        setUrl(EndpointUrls.instance.getS3FileUrl(apiKey!!, "wifi",
            "wifi_list.json.gz", uuid))
    }

    /**
     * Signs the current url, so buildUrl must run first.
     */
    override fun setHeader() {
        Logger.instance.logDebug("[PPWifiListRequest][setHeader] endpoint : $url")
        // Wifiリスト保存APIのヘッダーを設定
        setAwsS3AccessToken(url, uuid)
    }

    /**
     * WIFI一覧APIを実行する
     */
    fun startApiRequest(): Boolean {
        Logger.instance.logDebug("[PPWifiListRequest] Wifi一覧取得開始")

        // Stays false unless the data is saved or the created time is unchanged.
        var result = false
        try {
            buildUrl()

            if (!AppMeta.isS3AuthDisuseFlag(context)) {
                // S3認証をする場合
                if (!isAccessKeyValid) {
                    // If the key is invalid and fetching a new one fails, the method returns false
                    // without making a request.
                    if (!AppAuthRequest(context).requestAndStore()) {
                        return result
                    }
                }
                Logger.instance.logDebug("[PPWifiListRequest] S3認証する")
                setHeader()
            } else {
                Logger.instance.logDebug("[PPWifiListRequest] S3認証しない")
            }

            var dataMap = HashMap<String, String>()

            Logger.instance.logMessage("[PPWifiListRequest] サーバ処理開始")
            // Wifi 配信リクエスト
            var response: String? = ""
            // A request exception is logged and written to the error log. response stays "", which
            // leads to status 0 and failure.
            try {
                val client = apiClient
                if (client != null) {
                    response = client.requestWithURL(headerParams, null, url,
                        "wifi_list_last_modified")
                } else {
                    // With no client the response is null, which takes the same failure path as an
                    // empty response.
                    response = null
                }
            } catch (e: Exception) {
                Logger.instance.logException(e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            }
            Logger.instance.logMessage("[PPWifiListRequest] サーバ処理終了【Wifi】response:$response")

            if (!TextUtils.isEmpty(response)) {
                var jsonResponse: JSONObject
                jsonResponse = JSONObject(response!!)
                dataMap = JsonParser.instance.toFlatMap(jsonResponse)
            }

            // レスポンス判定
            var statusCode = 0
            // A missing or unparsable status_code leaves statusCode at 0, which is treated as an
            // unknown error.
            if (!TextUtils.isEmpty(dataMap["status_code"])) {
                statusCode = try {
                    Integer.parseInt(dataMap["status_code"]!!)

                } catch (e: NumberFormatException) {
                    Logger.instance.logException("[PPWifiListRequest] startApiRequest can not parse status code.", e)
                    0
                }

            }

            // Only 2000 counts as success. Any other code returns false with nothing stored.
            if (2000 == statusCode) {
                // 作成日付が保存されている日付と比較する
                val prefs = PPLogsSharedPreferences.instance
                val createTime = prefs.getCreateTimeForKey(context,
                    "wifi_list_created_date")
                // getTime is compared in milliseconds with the stored creation time. If both fail
                // to parse in the same way they can compare equal.
                val getTime = DateUtil.parseDateToMillis(dataMap["created"], "yyyy-MM-dd HH:mm:ss")

                // An unchanged creation time returns true without touching the DB or the
                // preferences.
                if (createTime == getTime) {
                    // 作成日付が同じ場合は更新しない
                    return true
                }
                Logger.instance.logDebug("[PPWifiListRequest] Wifiデータのパース処理")
                // Wifiデータを保持する
                if (saveWifiData(dataMap)) {
                    // 作成日付を更新
                    prefs.setCreateTimeForKey(context,
                        "wifi_list_created_date",
                        DateUtil.parseDateToMillis(dataMap["created"], "yyyy-MM-dd HH:mm:ss"))
                    // The creation time is stored only after a successful save, so a failed save
                    // compares as new and is tried again on the next run.
                    result = true
                }
                Logger.instance.logDebug("[PPWifiListRequest] Wifiデータのパース処理 終了:$result")
                Logger.instance.logDebug("[PPWifiListRequest] 正常終了")

            } else {
                // 未知のエラー時
                Logger.instance.logDebug("[PPWifiListRequest] リクエスト失敗 異常終了 statusCode:" + dataMap["status_code"])
            }

        } catch (e: ParseException) {
            // Parse and JSON errors are only logged. NullPointerException and other exceptions are
            // also written to the error log. In every case the method returns false.
            Logger.instance.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
        } catch (e: JSONException) {
            Logger.instance.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
        } catch (e: NullPointerException) {
            Logger.instance.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        } catch (e: Exception) {
            Logger.instance.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }

        return result
    }
}
