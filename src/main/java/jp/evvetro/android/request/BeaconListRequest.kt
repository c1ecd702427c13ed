/*
 * Downloads a gzipped beacon list JSON from an S3 file endpoint and replaces the locally stored
 * beacon rows labelled "p" with its entries. fetchBeaconList drives the flow: buildUrl sets url,
 * optional S3 auth and setHeader follow, then apiClient fetches the file, the JSON is flattened to
 * a map, and the status code and "created" time are checked before saveBeaconData runs. buildUrl
 * must run before setHeader, because setHeader signs the url it builds. The two methods share
 * preference keys prefixed ppbeacon_list_, which record server and client times, the created time
 * and the last-modified and DB-save markers.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2
import jp.evvetro.android.entity.BeaconDetail
import jp.evvetro.android.entity.ExtendedGeoEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.endpoints.EndpointUrls
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.StringUtils
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

internal class BeaconListRequest constructor(context: Context) : BaseRequest(context) {

    override fun init() {

    }

    override fun setHeader() {
        Logger.instance.logDebug("[PPPPBeaconListRequest][setHeader] endpoint : $url")
        // Signs whatever url holds at this point, so it depends on buildUrl having run first, as
        // it does in fetchBeaconList.
        setAwsS3AccessToken(url, uuid)
    }

    override fun buildUrl() {
        // With no apiKey, url is left as it was and the fetch still goes ahead.
        if (apiKey == null) {
            Logger.instance.logWithMemo("PPBeaconListRequest", "auth key is null", "")
            return
        }
        url = EndpointUrls.instance.getS3FileUrl(apiKey!!, "beacon", "ppbeacon_list.json.gz", uuid)
    }

    /**
     * Returns true only for status 2000 when the created time is unchanged or saveBeaconData
     * succeeds; every other path ends with false.
     */
    internal fun fetchBeaconList(): Boolean {
        Logger.instance.logDebug("[PPBeaconListRequest] PPビーコン一覧取得開始")
        val logger = Logger.instance
        var response: String?
        var serverDate: Long
        var resultMap = HashMap<String, String>()
        var statusCode = 0
        var result = false

        try {
            buildUrl()
            if (!AppMeta.isS3AuthDisuseFlag(context)) {
                // Auth is requested only when the cached access key is not valid, and a failed
                // auth request ends the fetch with false.
                if (!isAccessKeyValid && !AppAuthRequest(context).requestAndStore()) {
                    return false
                }
                logger.logDebug("[PPBeaconListRequest] S3認証する")
                setHeader()
            } else {
                logger.logDebug("[PPBeaconListRequest] S3認証しない")
            }

            // AWS S3コール処理
            logger.logMessage("[PPBeaconListRequest] サーバ処理開始【PPビーコン】")

            response = try {
                // The key string passed here, ppbeacon_list_last_modified, is the same one
                // saveBeaconData copies or restores after saving.
                apiClient?.requestWithURL(headerParams, null, url, "ppbeacon_list_last_modified")
            } catch (e: Exception) {
                logger.logException(e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
                ""
            }

            // A null apiClient throws here; the NullPointerException handler below logs it and
            // returns false.
            serverDate = apiClient?.serverTime ?: throw NullPointerException()
            logger.logMessage("[PPBeaconListRequest] サーバ処理終了【PPビーコン】response:$response"
                    + " serverTime:" + serverDate + " serverDate:" + DateUtil.formatDate(Date(serverDate), "yyyy/MM/dd HH:mm:ss")
                    + " clientTime:" + Date().time + " clientDate:" + DateUtil.formatNow("yyyy/MM/dd HH:mm:ss"))

            // string to Map
            if (!TextUtils.isEmpty(response)) {
                val tempJSONObject = JSONObject(response!!)
                // saveBeaconData later parses the "data" and "tags" entries of this map as JSON
                // arrays, so those values must hold array text.
                resultMap = JsonParser.instance.toFlatMap(tempJSONObject)
            }

            if (!TextUtils.isEmpty(resultMap["status_code"])) {
                try {
                    // An unparseable status_code leaves statusCode at 0, which is treated as a
                    // failure below.
                    statusCode = Integer.parseInt(resultMap["status_code"]!!)
                } catch (e: NumberFormatException) {
                    Logger.instance.logException(this@BeaconListRequest.javaClass.name + " startApiRequest can not parse status code.", e)
                }

            }

            // 正常終了
            if (2000 == statusCode) {
                // サーバ時間更新
                val sp = PPLogsSharedPreferences.instance
                // Server and client times are stored together only on a 2000 response, so the pair
                // always comes from the same fetch.
                sp.setCreateTimeForKey(context, "ppbeacon_list_server_date", serverDate)
                sp.setCreateTimeForKey(context, "ppbeacon_list_client_date", Date().time)

                // 更新日の取得
                val oldCreatedTime = sp.getCreateTimeForKey(context, "ppbeacon_list_created_date")
                val dateStr = resultMap["created"]
                val newCreatedTime = DateUtil.parseDateToMillis(dateStr, "yyyy-MM-dd HH:mm:ss")
                // When the stored and new created times parse to the same millis, the database is
                // not touched and the call counts as a success.
                if (oldCreatedTime == newCreatedTime) {
                    return true
                }

                // データの保存
                if (saveBeaconData(resultMap)) {
                    // The created time is saved only after a successful save, so a failed save
                    // leaves the old value and the next fetch tries again.
                    sp.setCreateTimeForKey(context, "ppbeacon_list_created_date", DateUtil.parseDateToMillis(resultMap["created"], "yyyy-MM-dd HH:mm:ss"))
                    result = true
                }

            } else {
                Logger.instance.logDebug("[PPBeaconListRequest] リクエスト失敗 異常終了 statusCode:" + resultMap["status_code"])
                return false
            }

            Logger.instance.logDebug("[PPBeaconListRequest] 正常終了")

        } catch (e: ParseException) {
            logger.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
        } catch (e: JSONException) {
            logger.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
        } catch (e: NullPointerException) {
            logger.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            // NullPointerException and other exceptions write an error log and return false;
            // ParseException and JSONException only log and fall through to return result, which
            // is still false.
            return false
        } catch (e: Exception) {
            logger.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
            return false
        }

        return result
    }

    /**
     * Builds every entity first, then deletes the existing data and registers the new list.
     * Returns false if deletion or registration fails or an exception is thrown.
     */
    private fun saveBeaconData(data: HashMap<String, String>): Boolean {
        val sp = PPLogsSharedPreferences.instance
        var result = false
        val list = ArrayList<ExtendedGeoEntity>()
        try {
            val dataJson = JSONArray(data["data"])

            val tagJson = JSONArray(data["tags"])
            val tags = HashMap<String, String>()
            // Maps tag id to tag name; if an id repeats, its last name wins.
            for (i in 0 until tagJson.length()) {
                val item = tagJson.getJSONObject(i)
                val id = item.getString("id")
                val name = item.getString("name")
                tags[id] = name
            }

            for (i in 0 until dataJson.length()) {
                val item = dataJson.getJSONObject(i)
                val productNo = item.getString("product_no")

                // beacon_tags holds JSON array text inside a string, so it is parsed a second
                // time.
                val readTags = JSONArray(item.getString("beacon_tags"))
                val beaconList = ArrayList<BeaconDetail>()

                Logger.instance.logDebug("[PPBeaconListRequest][setBeaconData] tags.length:" + readTags.length())
                for (j in 0 until readTags.length()) {
                    val bd = BeaconDetail()
                    bd.uuid = productNo
                    // Each tag id becomes major and its name becomes minor; an id missing from
                    // tags makes !! throw, and the outer catch aborts the save before any
                    // deletion.
                    bd.major = readTags.get(j) as String
                    bd.minor = tags[readTags.get(j) as String]!!
                    bd.label = "p"

                    beaconList.add(bd)
                }

                val geo = ExtendedGeoEntity()
                geo.uuid = productNo
                // getString throws on any missing key, so one incomplete item fails the whole save
                // while the stored beacons are still intact.
                geo.major = item.getString("name")
                geo.latitude = StringUtils.instance.parseDouble(item.getString("latitude"))
                geo.longitude = StringUtils.instance.parseDouble(item.getString("longitude"))
                geo.minor = item.getString("property")
                geo.label = item.getString("beaconkey")
                geo.url = item.getString("hashkey")
                geo.message = item.getString("beacon_date")
                geo.region = item.getString("server_date")
                geo.beacons = beaconList

                list.add(geo)
            }

            // 一度全部消す
            if (BeaconDataBaseOperator2.isBeaconTableExisting(context)
                    && (!BeaconDataBaseOperator2.deleteAllBeaconData(context) || !BeaconDataBaseOperator.instance.deleteBeaconTagData(context, "p"))) {
                // Deletion runs only when the beacon table exists, and a failed delete returns
                // here before the preference markers below are updated.
                return false
            }

            // An empty list counts as success, which leaves the beacon tables empty after the
            // delete above.
            result = if (list.size > 0) {
                BeaconDataBaseOperator2.registerBeaconData(context, list)
            } else {
                Logger.instance.logDebug("[PPBeaconListRequest][setBeaconData] PPビーコン一覧 data is empty.")
                true
            }

            // 保存成功・保存失敗フラグ更新
            if (result) {
                // On success, the DB-save marker takes the last-modified value; on failure,
                // last-modified is reset to the last saved value so the two markers match again.
                sp.setModifiedTimeForKey(context, "ppbeacon_list_db_save_date", sp.getModifiedTimeForKey(context, "ppbeacon_list_last_modified"))
            } else {
                sp.setModifiedTimeForKey(context, "ppbeacon_list_last_modified", sp.getModifiedTimeForKey(context, "ppbeacon_list_db_save_date"))
            }

            Logger.instance.logDebug("[PPBeaconListRequest][setBeaconData] PPビーコン一覧 DB保存 PPPPBeaconListRequest end result: $result")

        } catch (e: Exception) {
            Logger.instance.logException("[PPBeaconListRequest][setBeaconData] : ${e.message}", e)
            // Any parse or storage exception resets last-modified the same way as a failed save.
            sp.setModifiedTimeForKey(context, "ppbeacon_list_last_modified", sp.getModifiedTimeForKey(context, "ppbeacon_list_db_save_date"))
        }

        return result
    }

    companion object
}
