/*
 * Keeps logging state in one SharedPreferences file named by PREF_NAME, with every read and write
 * going through SharedPrefsHelper. Most entries are long timestamps, stored under fixed keys or
 * under keys the caller supplies, such as beacon ids, BSSIDs and log types. Structured data is
 * kept as JSON text: geo-area definitions, snapshots of geo events, Wi-Fi BSSID lists and job
 * history. Send-size history is a "|"-joined string. The geo-event flow depends on call order:
 * setPolygonGeoInfo stores the current area list, and setPolygonGeoInfoHistory reads that list
 * back to record which area fired, so it does nothing until a list has been stored. The
 * read-modify-write methods setPolygonGeoInfo, setPolygonGeoInfoHistory and addJobHistory are
 * @Synchronized on this object.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.location.Location
import android.text.TextUtils
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.NetworkInfoUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.TreeSet

/**
 * 位置情報ログ、ジオエリア情報、WiFi BSSIDを管理する
 */
object PPLogsSharedPreferences {
    /**
     * Gives Java callers PPLogsSharedPreferences.instance as a static field that refers to this
     * same object, alongside Kotlin's INSTANCE.
     */
    @JvmField
    val instance: PPLogsSharedPreferences = this

    private const val PREF_NAME: String = "pp_logs_data"

    //<editor-fold desc="Job info for Logger">
    /** Job ID毎の、開始時刻情報  */
    private const val PP_JOB_HISTORY_INFO_KEY: String = "pp_job_history_info_key"

    private const val SEND_LOG_SIZE_HISTORY_KEY: String = "send_log_size_history_key"

    private fun getJobHistoryInfoKey(context: Context): String {
        // getString2 may return null, so orEmpty turns a missing value into "" and callers test it
        // with TextUtils.isEmpty before parsing.
        return SharedPrefsHelper.getString2(context, PREF_NAME, PP_JOB_HISTORY_INFO_KEY).orEmpty()
    }

    //</editor-fold>
    //<editor-fold desc="Geo Area Logger用">
    private const val PP_POLYGON_GEOINFO_KEY: String = "pp_polygon_geo_info_key"

    private fun getPolygonGeoInfoKey(context: Context): String {
        return SharedPrefsHelper.getString2(context, PREF_NAME, PP_POLYGON_GEOINFO_KEY).orEmpty()
    }

    private const val PP_POLYGON_GEOINFO_HISTORY_KEY: String = "pp_polygon_geo_info_history_key"

    private fun getPolygonGeoInfoHistoryKey(context: Context): String {
        return SharedPrefsHelper.getString2(context, PREF_NAME, PP_POLYGON_GEOINFO_HISTORY_KEY).orEmpty()
    }

    //</editor-fold>

    fun getUserStatisticsLogStarted(context: Context): Long {
        // Reads through the literal "user_statistics_log_started", which equals
        // USER_STATISTICS_LOG_STARTED, so this getter and setUserStatisticsLogStarted share one
        // entry.
        return SharedPrefsHelper.getLong2(context, PREF_NAME, "user_statistics_log_started")
    }

    private const val USER_STATISTICS_LOG_STARTED: String = "user_statistics_log_started"

    fun setUserStatisticsLogStarted(context: Context, log_started: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, USER_STATISTICS_LOG_STARTED, log_started)
    }

    /**
     * The beacon id itself is the preference key, so these ids share the same file and key space
     * as the fixed keys declared in this object.
     */
    fun getLogTimeForKey(context: Context, beaconId: String): Long {
        return SharedPrefsHelper.getLong2(context, PREF_NAME, beaconId)
    }


    fun getCreateTimeForKey(context: Context, createPrefKey: String): Long {
        return SharedPrefsHelper.getLong2(context, PREF_NAME, createPrefKey)
    }


    fun getModifiedTimeForKey(context: Context, modifiedPrefKey: String): Long {
        return SharedPrefsHelper.getLong2(context, PREF_NAME, modifiedPrefKey)
    }

    fun setLogTimeForKey(context: Context, beaconId: String, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, beaconId, time)
    }


    fun setCreateTimeForKey(context: Context, createPrefKey: String, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, createPrefKey, time)
    }


    fun setModifiedTimeForKey(context: Context, modifiedPrefKey: String, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, modifiedPrefKey, time)
    }

    fun getTimeForLogType(context: Context, logType: String?): Long {
        // A null log type becomes the same key as an empty one, so reads and writes for null and
        // "" hit one entry; a missing entry reads as 0.
        return SharedPrefsHelper.getLongOrDefault(context, PREF_NAME, logType.orEmpty(), 0)
    }

    fun setTimeForLogType(context: Context, logType: String?, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, logType.orEmpty(), time)
    }

    @Synchronized
    fun setPolygonGeoInfo(context: Context, polygonGeoList: List<Location>, current: Location) {
        // Replaces the whole stored list on each call. For two locations the result is three
        // objects: PolyGeoArea_0 and PolyGeoArea_1 with radius 70 at those points, then
        // PolyGeoAreaLarge with radius 1000 at the current position. JSONObject.put throws for NaN
        // or infinite coordinates; that exception is logged and nothing is stored.
        try {
            var geoInfoArray = JSONArray()
            for (i in polygonGeoList.indices) {
                var location = polygonGeoList.get(i)
                var geoPoint = JSONObject()
                // The index-based RequestId is what setPolygonGeoInfoHistory later matches against
                // an incoming event id.
                geoPoint.put("RequestId", "PolyGeoArea_" + i)
                geoPoint.put("lat", location.getLatitude())
                geoPoint.put("lon", location.getLongitude())
                geoPoint.put("radius", 70)
                geoInfoArray.put(geoPoint)
            }
            // 現在位置からの半径での動きも測る。
            var centerGeoInfo = JSONObject()
            centerGeoInfo.put("RequestId", "PolyGeoAreaLarge")
            centerGeoInfo.put("lat", current.getLatitude())
            centerGeoInfo.put("lon", current.getLongitude())
            centerGeoInfo.put("radius", 1000)

            geoInfoArray.put(centerGeoInfo)


            Logger.logDebug("[PPLogsSharedPreferences][setPolygonGeoInfo] : " + geoInfoArray.toString(3))
            SharedPrefsHelper.setString(context, PREF_NAME, PP_POLYGON_GEOINFO_KEY, geoInfoArray.toString())
        } catch (e: Exception) {
            Logger.logDebug("[PPLogsSharedPreferences][setPolygonGeoEventInfo] : " + e.message, e)
        }
    }

    /**
     * ジオエリアイベントの情報をつける
     */
    @Synchronized
    fun setPolygonGeoInfoHistory(context: Context, requestId: String) {
        try {
            Logger.logDebug("[PPLogsSharedPreferences][setPolygonGeoInfoHistory] requestId : " + requestId)
            // Returns early without writing when the id is empty or no area list has been stored
            // by setPolygonGeoInfo.
            val geoEventValuesJsonStr = getPolygonGeoInfoKey(context)
            if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(geoEventValuesJsonStr)) {
                return
            }
            var jsonArray: JSONArray
            val historyStr = getPolygonGeoInfoHistoryKey(context)

            if (!TextUtils.isEmpty(historyStr)) {
                jsonArray = JSONArray(historyStr)
            } else {
                jsonArray = JSONArray()
            }
            // The area list is parsed fresh on every call, so the isEvent and time flags go only
            // into the snapshot and never into the stored area list.
            var polygonGeoEvents = JSONArray(geoEventValuesJsonStr)
            var jsonArrayHistory = JSONArray()
            for (index in 0..<polygonGeoEvents.length()) {
                // If an element is not a JSONObject the cast throws, and the catch below logs it
                // and leaves history unchanged.
                var item = polygonGeoEvents.get(index) as JSONObject
                if (requestId == item.getString("RequestId")) {
                    item.put("isEvent", true)
                    item.put("time", System.currentTimeMillis())
                }
                jsonArrayHistory.put(item)
            }
            // Each snapshot ends with a bare timestamp after the area objects. For event
            // "PolyGeoArea_1" over three areas it becomes [area0, area1 with isEvent and time,
            // area2, t]. The two currentTimeMillis calls may differ slightly. An id that matches
            // no area still appends a snapshot with no flagged item.
            jsonArrayHistory.put(System.currentTimeMillis())
            jsonArray.put(jsonArrayHistory)

            SharedPrefsHelper.setString(context, PREF_NAME, PP_POLYGON_GEOINFO_HISTORY_KEY, jsonArray.toString())
        } catch (e: Exception) {
            Logger.logDebug("[PPLogsSharedPreferences][setPolygonGeoInfoHistory] error : " + e.message, e)
        }
    }

    private const val DETAIL_LOCATION_HISTORY_KEY: String = "detail_location_history_key"
    private const val DETAIL_TO_BE_LOCATION_HISTORY_KEY: String = "detail_to_be_location_history_key"

    fun getDetailLocationHistory(context: Context): String? {
        var detailLoc = SharedPrefsHelper.getString2(
            context,
            PREF_NAME, DETAIL_LOCATION_HISTORY_KEY
        )
        Logger.logDebug("[PPLogsSharedPreferences][getDetailLocationHistory] detailLoc: " + detailLoc)
        return detailLoc
    }

    fun clearDetailLocationHistory(context: Context) {
        SharedPrefsHelper.setString(
            context,
            PREF_NAME, DETAIL_LOCATION_HISTORY_KEY, null
        )
    }

    /**
     * Returns the value read before clearing, so one pop hands the stored text to the caller and
     * then writes null under the key.
     */
    fun popDetailLocationHistory(context: Context): String? {
        val detailData = getDetailLocationHistory(context)
        clearDetailLocationHistory(context)
        return detailData
    }

    fun getDetailToBeLocationHistory(context: Context): String? {
        val history = SharedPrefsHelper.getString2(context, PREF_NAME, DETAIL_TO_BE_LOCATION_HISTORY_KEY)
        Logger.logDebug("[PPLogsSharedPreferences][getDetailToBeLocationHistory] history: " + history)
        return history
    }

    fun clearDetailToBeLocationHistory(context: Context) {
        SharedPrefsHelper.setString(context, PREF_NAME, DETAIL_TO_BE_LOCATION_HISTORY_KEY, null)
    }

    /**
     * Same read-then-clear sequence as popDetailLocationHistory, for the separate to-be history
     * key.
     */
    fun popDetailToBeLocationHistory(context: Context): String? {
        val detailData = getDetailToBeLocationHistory(context)
        clearDetailToBeLocationHistory(context)
        return detailData
    }

    private const val PP_WIFI_BSSID_HISTORY_KEY: String = "pp_wifi_bssid_history_key"


    /**
     * BSSID 履歴を返します。
     *
     * @return WiFi のSSID, BSSIDの履歴を返却します。null を返す事はありません。
     */
    private fun getWifiBssidHistory(context: Context): JSONArray {
        // Both a missing value and text that fails to parse yield an empty array. After a parse
        // failure, the next saveWifiBssidHistory therefore writes a fresh list holding only the
        // new entry.
        try {
            val bssidHistoryJson = SharedPrefsHelper.getString2(context, PREF_NAME, PP_WIFI_BSSID_HISTORY_KEY)
            if (!TextUtils.isEmpty(bssidHistoryJson)) {
                return JSONArray(bssidHistoryJson)
            }
        } catch (e: Exception) {
            // Nothing To Do
        }
        return JSONArray()
    }

    /**
     * WiFi BSSID の履歴を記録します。
     */
    fun saveWifiBssidHistory(context: Context, bssidList: JSONArray) {
        try {
            if (bssidList.length() == 0) {
                return
            }

            var wifiBssidHistory = getWifiBssidHistory(context)

            // The whole bssidList is appended as one nested element, so history length counts
            // calls, not BSSIDs.
            wifiBssidHistory.put(bssidList)
            // The check runs after the append, and only the single oldest element is dropped. A
            // stored length of 1999 grows to 2000, drops back to 1999, and is written at that
            // size.
            if (2000 <= wifiBssidHistory.length()) {
                Logger.logDebug("[DEBUG][PPLogsSharedPreferences][saveWiFiBSSIDHistory] 古いデータを削除")

                // 容量を超えないように古いものから抹消
                wifiBssidHistory.remove(0)
            }

            SharedPrefsHelper.setString(context, PREF_NAME, PP_WIFI_BSSID_HISTORY_KEY, wifiBssidHistory.toString())
        } catch (e: Exception) {
            // Nothing To Do
        }
    }

    private const val WIFI_BSSID_LIST_KEY: String = "pp_wifi_bssid_list_key"

    fun setWifiBssidList(context: Context, bssidSet: Set<String>) {
        try {
            // An empty set returns without writing, so the previously saved list stays in place
            // instead of being cleared.
            if (bssidSet.isEmpty()) {
                return
            }

            var bssidJsonArray = JSONArray()
            for (bssid in bssidSet) {
                bssidJsonArray.put(bssid)
            }

            SharedPrefsHelper.setString(context, PREF_NAME, WIFI_BSSID_LIST_KEY, bssidJsonArray.toString())
        } catch (e: Exception) {
            // Nothing to do
        }
    }

    fun getWifiBssidList(context: Context): Set<String> {
        val bssidListJson = SharedPrefsHelper.getString2(context, PREF_NAME, WIFI_BSSID_LIST_KEY)
        // ソート機能のついたTreeSetを利用
        val bssidSet = TreeSet<String>()

        if (!TextUtils.isEmpty(bssidListJson)) {
            // If parsing fails partway, entries added before the failure are still returned.
            try {
                val bssidJsonArray = JSONArray(bssidListJson)
                for (i in 0..<bssidJsonArray.length()) {
                    bssidSet.add(bssidJsonArray.getString(i))
                }
            } catch (e: Exception) {
                // Nothing To Do
            }
        }

        return bssidSet
    }

    private const val LOCATION_LOG_CREATED: String = "location_log_created"

    fun getLocationLogCreated(context: Context): Long {
        return SharedPrefsHelper.getLong2(context, PREF_NAME, LOCATION_LOG_CREATED)
    }

    fun setLocationLogCreated(context: Context, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, LOCATION_LOG_CREATED, time)
    }

    fun getBssidTime(context: Context, bssid: String): Long {
        // As with beacon ids, the BSSID string itself is the key in this shared file.
        return SharedPrefsHelper.getLong2(context, PREF_NAME, bssid)
    }

    fun setBssidTime(context: Context, bssid: String, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, bssid, time)
    }

    @Synchronized
    fun addJobHistory(context : Context, jobId: Int) {
        try {
            Logger.logDebug("[PPLogsSharedPreferences][setJobHistoryInfo] JOB ID: $jobId")

            val jobTimeInfoStr = getJobHistoryInfoKey(context)

            var jobInfoArray: JSONArray
            if (!TextUtils.isEmpty(jobTimeInfoStr)) {
                // Stored text that does not parse throws here; the catch logs it, and neither the
                // new entry nor any change is saved.
                jobInfoArray = JSONArray(jobTimeInfoStr)
            } else {
                jobInfoArray = JSONArray()
            }
            var jobInfo = JSONObject()
            jobInfo.put("jobId", jobId)
            jobInfo.put("isNetwork", NetworkInfoUtil.isNetworkConnected(context))
            jobInfo.put("jobTime", System.currentTimeMillis())
            // Job ids 2432 and 2433 are labelled "Logger"; every other id is labelled "PPSDK".
            jobInfo.put("jobType", if (2432 == jobId || 2433 == jobId) "Logger" else "PPSDK")

            jobInfoArray.put(jobInfo)
            Logger.logDebug("[PPLogsSharedPreferences][setJobHistoryInfo] : $jobInfoArray")

            SharedPrefsHelper.setString(context, PREF_NAME, PP_JOB_HISTORY_INFO_KEY, jobInfoArray.toString())
        } catch (e: java.lang.Exception) {
            Logger.logDebug("[PPLogsSharedPreferences][setJobHistoryInfo] : " + e.message, e)
        }
    }



    fun setSendLogSizeHistory(context : Context,
                              sendLogSize: Int,
                              sendLogCount: Int,
                              nextSendLogTypes: String?,
                              isFailed: Boolean,
                              isErrorNetwork: Boolean,
                              isLogDivided: Boolean) {
        Logger.logDebug("[PPLogsSharedPreferences][setSendLogSizeHistory] sendSize:$sendLogSize, logType:$nextSendLogTypes")
        try {
            val sb = StringBuilder()
            // Each record is appended to the earlier string after a "|" separator, so the stored
            // value holds every record made so far in call order.
            val oldHistory = getSendLogSizeHistoryKey(context)

            if (!TextUtils.isEmpty(oldHistory)) {
                sb.append(oldHistory)
                sb.append("|")
            }
            // A record has the form size_count_time_mode. For example, size 1200, count 5 and null
            // types give "1200_5_<millis>_全送信", while types "A" give "..._即時:A".
            sb.append(sendLogSize).append("_")
                .append(sendLogCount).append("_")
                .append(System.currentTimeMillis()).append("_")
                .append(if (nextSendLogTypes == null) "全送信" else ("即時:$nextSendLogTypes"))

            // When both size and count are 0, only the network-error or no-log note is added, and
            // isLogDivided and isFailed are ignored. Otherwise "[分割]" comes before "(失敗)", as in
            // "1200_5_<millis>_全送信[分割](失敗)".
            if (sendLogSize == 0 && sendLogCount == 0) {
                val addMsg = if (isErrorNetwork) "(ネットワークエラー)" else "(送信ログなし)"
                sb.append(addMsg)
            } else {
                if (isLogDivided) {
                    sb.append("[分割]")
                }
                if (isFailed) {
                    sb.append("(失敗)")
                }
            }

            SharedPrefsHelper.setString(context, PREF_NAME, SEND_LOG_SIZE_HISTORY_KEY, sb.toString())
        } catch (e: java.lang.Exception) {
            Logger.logDebug("[PPLogsSharedPreferences][setSendLogSizeHistory] : " + e.message, e)
        }
    }

    private fun getSendLogSizeHistoryKey(context: Context): String {
        return SharedPrefsHelper.getString2(context, PREF_NAME, SEND_LOG_SIZE_HISTORY_KEY).orEmpty()
    }

    private const val REQUEST_LOCATION_UPDATES_TIME_KEY: String = "request_location_updates_time_key"

    private const val GEO_AREA_REGISTER_TIME_KEY: String = "geo_area_register_time_key"

    fun setLastRequestLocationUpdatesTime(context: Context, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, REQUEST_LOCATION_UPDATES_TIME_KEY, time)
    }

    fun getLastRequestLocationUpdatesTime(context: Context): Long {
        return SharedPrefsHelper.getLong2(context, PREF_NAME, REQUEST_LOCATION_UPDATES_TIME_KEY)
    }

    fun removeLastRequestLocationUpdatesTime(context: Context) {
        // Deletes the entry through SharedPrefsHelper.remove rather than writing a value, unlike
        // the clear methods for the detail histories.
        SharedPrefsHelper.remove(context, PREF_NAME, REQUEST_LOCATION_UPDATES_TIME_KEY)
    }

    fun setGeoAreaRegisterTime(context: Context, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, GEO_AREA_REGISTER_TIME_KEY, time)
    }

    // The names the location and service code use for the request time above.
    fun getRequestLocationUpdatesTime(context: Context) = getLastRequestLocationUpdatesTime(context)
    fun setRequestLocationUpdatesTime(context: Context, time: Long) = setLastRequestLocationUpdatesTime(context, time)
    fun clearRequestLocationUpdatesTime(context: Context) = removeLastRequestLocationUpdatesTime(context)

    private const val USER_AND_AREA_LOG_CREATE_TIME_KEY: String = "user_and_area_log_create_time_key"

    /** When the daily user-and-area log was last made; 0 before the first. */
    fun getUserAndAreaLogCreateTime(context: Context): Long {
        return SharedPrefsHelper.getLong2(context, PREF_NAME, USER_AND_AREA_LOG_CREATE_TIME_KEY)
    }

    fun setUserAndAreaLogCreateTime(context: Context, time: Long) {
        SharedPrefsHelper.setLong(context, PREF_NAME, USER_AND_AREA_LOG_CREATE_TIME_KEY, time)
    }

    /** An adjust-log job that has run leaves the saved list, so cancelAllSendAdjustLogJob skips it. */
    fun finishAdjustLogJob(context: Context, jobId: Int) {
        ScheduleSharedPreferences.removeSendLogJobId(context, jobId)
    }
}
