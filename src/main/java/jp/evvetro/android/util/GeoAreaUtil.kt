/*
 * Turns server JSON strings into a tag-name map and a list of ZoneEntity objects, and maintains
 * the stored list of circle areas that are watched for the custom leave check. parseGeoAreaTagMap
 * is meant to run first, because parseGeoAreaDataList looks up each area's tag ids in the map it
 * returns. The private builders fill each entity's points, beacons and outline values.
 * judgeLeftGeoArea and registerSessionGeoMonitoringList both read and rewrite the monitoring list
 * held in GeofencePrefs: the second adds registered circles that have a session, and the first
 * drops the circles the device has moved out of.
 */
package jp.evvetro.android.util

import android.content.Context
import android.location.Location
import android.text.TextUtils
import common.util.text.log.LogHelper
import jp.evvetro.android.entity.BeaconSignal
import jp.evvetro.android.entity.ZoneEntity
import jp.evvetro.android.entity.ZonePoint
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.tasks.DetectionCounter
import jp.evvetro.android.tasks.GeoAreaCircleSessionTask
import jp.evvetro.android.appconfig.GeofencePrefs
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.appconfig.PermissionPrefs as onOffPref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ジオエリア用Util.
 */
object GeoAreaUtil {

    /**
     * int変換
     */
    private fun parseIntOrDefault(value: String, defaultValue: Int): Int {
        // Returns defaultValue when value is not a decimal integer: "abc" or "" gives defaultValue
        // and "42" gives 42. The exception is logged and not rethrown.
        var result = defaultValue
        try {
            result = Integer.parseInt(value)
        } catch (e: NumberFormatException) {
            Logger.logException("[PPGeoAreaUtil][getIntValue] int parse Error.", e)
        }

        return result
    }

    /**
     * タグ情報を構築.
     */
    private fun buildTagList(
            geoAreaID: Int,
            geoareaTagsJSONArray: JSONArray,
            tagMap: HashMap<String, String>): List<BeaconSignal> {
        // Builds one BeaconSignal per tag id, in array order. Each one carries the area id in
        // rssi, the tag id in uuid and the tag name from tagMap in macAddress.
        val beaconList = ArrayList<BeaconSignal>()
        for (j in 0 until geoareaTagsJSONArray.length()) {
            val beacon = BeaconSignal().apply {
                rssi = geoAreaID
                // A non-string entry, such as a bare number, makes this cast throw
                // ClassCastException.
                uuid = geoareaTagsJSONArray.get(j) as String
                // A tag id that has no entry in tagMap makes !! throw, and the caller's catch then
                // drops the whole area.
                macAddress = tagMap[geoareaTagsJSONArray.get(j) as String]!!
            }
            beaconList.add(beacon)
        }
        return beaconList
    }

    /**
     * ロケーションを構築.
     */
    @Throws(JSONException::class)
    private fun buildLocationList(geoareaDetailJSONObject: JSONObject, geoAreaID: Int): List<ZonePoint>? {
        // The radius arrives as a string, and -1 is used as the failure marker. Both an unparsable
        // value and a literal "-1" return null, and the caller then skips the area.
        val radius = geoareaDetailJSONObject.getString("radius")
        val sequence: Int = parseIntOrDefault(radius, -1)

        if (-1 == sequence) {
            return null
        }

        val geoareaPointList = ArrayList<ZonePoint>()
        val coordinateListJSONArray = geoareaDetailJSONObject.getJSONArray("coordinate_list")

        // Each coordinate becomes a ZonePoint holding the area id, its "num" vertex number in
        // floor, and the parsed latitude and longitude. The same parsed radius goes into sequence
        // on every point.
        for (j in 0 until coordinateListJSONArray.length()) {
            val coordinateListJSONObject = coordinateListJSONArray.getJSONObject(j)
            val geoareaPoint = ZonePoint().apply {
                pointId = geoAreaID
                floor = coordinateListJSONObject.getInt("num")
                latitude = StringUtils.parseDouble(coordinateListJSONObject.getString("latitude"))
                longitude = StringUtils.parseDouble(coordinateListJSONObject.getString("longitude"))
                this.sequence = sequence
            }
            geoareaPointList.add(geoareaPoint)
        }
        return geoareaPointList
    }

    /**
     * ジオエリアデータに拡張用の値を設定.
     */
    @Throws(JSONException::class)
    private fun applyOutline(geoareaEntity: ZoneEntity, outlineTopCoordinateJSONObject: JSONObject) {
        // The north_east latitude and longitude go into radius and altitude, and the south_west
        // values go into latitude and longitude. A missing key throws JSONException, which
        // parseGeoAreaDataList catches for that area only.
        val gabJSONObject = outlineTopCoordinateJSONObject.getJSONObject("north_east")
        geoareaEntity.radius = StringUtils.parseDouble(gabJSONObject.getString("latitude"))
        geoareaEntity.altitude = StringUtils.parseDouble(gabJSONObject.getString("longitude"))

        val gwbJSONObject = outlineTopCoordinateJSONObject.getJSONObject("south_west")
        geoareaEntity.latitude = StringUtils.parseDouble(gwbJSONObject.getString("latitude"))
        geoareaEntity.longitude = StringUtils.parseDouble(gwbJSONObject.getString("longitude"))
    }

    /**
     * GeoAreaTagをパースしMapにセットして返却する.
     *
     * @param geoAreaTagListStr ジオエリアタグ情報.
     * @return ジオエリアタグリレーションMap.
     */
    fun parseGeoAreaTagMap(geoAreaTagListStr: String): HashMap<String, String> {
        val logger = Logger

        // An empty input returns an empty map. When an id repeats, the later name overwrites the
        // earlier one.
        val tagMap = HashMap<String, String>()
        if (TextUtils.isEmpty(geoAreaTagListStr)) {
            logger.logDebug("[PPGeoAreaUtil][getGeoAreaTagMap] geoAreaTagListStr is null.")
        } else {
            // This runs outside any try block. Malformed JSON, or an entry without "id" or "name",
            // throws JSONException to the caller.
            val tagList = JSONArray(geoAreaTagListStr)
            for (i in 0 until tagList.length()) {
                // タグデータ
                val tagObject = tagList.getJSONObject(i)
                val tagId = tagObject.getString("id")
                val tagName = tagObject.getString("name")
                tagMap[tagId] = tagName
            }
        }
        return tagMap
    }

    /**
     * ジオエリアのJSON文字列からオブジェクトを生成して返却する.
     *
     * @param geoDataListStr ジオエリア情報文字列.
     * @param tagMap         ジオエリアタグリレーション情報.
     * @return ジオエリアデータリスト.
     */
    fun parseGeoAreaDataList(geoDataListStr: String, tagMap: HashMap<String, String>): List<ZoneEntity> {
        val logger = Logger

        val geoAreaList = ArrayList<ZoneEntity>()
        if (TextUtils.isEmpty(geoDataListStr)) {
            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoDataListStr is null.")
        } else {
            // The outer array is parsed outside the per-item try, so malformed top-level JSON
            // throws to the caller. A bad individual item only drops that item.
            val geoareaArrayJSONArray = JSONArray(geoDataListStr)
            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoAreaList size : " + geoareaArrayJSONArray.length())
            for (i in 0 until geoareaArrayJSONArray.length()) {
                try {
                    val geoareaGroupJSONObject = geoareaArrayJSONArray.getJSONObject(i)
                    val geoareaDetailJSONObject = geoareaGroupJSONObject.getJSONObject("geoarea_detail")
                    val geoAreaIdStr = geoareaGroupJSONObject.getString("geoarea_id")

                    // 0 marks both an unparsable id and a literal "0", and such areas are skipped.
                    val geoAreaID = parseIntOrDefault(geoAreaIdStr, 0)
                    if (0 == geoAreaID) {
                        continue
                    } else {
                        // ﾛｹｰｼｮﾝﾃﾞｰﾀﾘｽﾄ生成
                        val locationList = buildLocationList(geoareaDetailJSONObject, geoAreaID)
                                ?: continue

                        // ﾋﾞｰｺﾝﾃﾞｰﾀﾘｽﾄ生成
                        val geoareaTagsJSONArray = geoareaGroupJSONObject.getJSONArray("geoarea_tags")
                        // Areas without tags are skipped. Every returned entity therefore has a
                        // non-empty beacon list and a non-null point list.
                        if (geoareaTagsJSONArray.length() == 0) {
                            continue
                        } else {
                            val beaconList = buildTagList(geoAreaID, geoareaTagsJSONArray, tagMap)

                            // ﾛｹｰｼｮﾝ ﾋﾞｰｺﾝ ﾃﾞｰﾀﾘｽﾄ データセット
                            val geoareaEntity = ZoneEntity().apply {
                                points = locationList
                                beacons = beaconList
                                code = geoAreaID
                                // area_type is stored in maxRssi and shape_type in minRssi. If
                                // either key is missing, getInt throws and the area is dropped.
                                maxRssi = geoareaGroupJSONObject.getInt("area_type")
                                label = geoareaGroupJSONObject.getString("name")
                                minRssi = geoareaGroupJSONObject.getInt("shape_type")
                            }

                            // shape_type=2の場合 拡張データ
                            if (2 == geoareaEntity.minRssi) {
                                val outlineTopCoordinateJSONObject = geoareaDetailJSONObject.getJSONObject("outline_top_coordinate")
                                applyOutline(geoareaEntity, outlineTopCoordinateJSONObject)
                            }

                            // 11件目以降はログ出力せずにﾘｽﾄへ格納
                            if (10 <= i) {
                                geoAreaList.add(geoareaEntity)
                                continue
                            }

                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] ------------------------------------")
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoAreaID:" + geoareaEntity.code)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoAreaName:" + geoareaEntity.label)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] areaType:" + geoareaEntity.maxRssi)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] shapeType:" + geoareaEntity.minRssi)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] northEastLat:" + geoareaEntity.radius)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] northEastLon:" + geoareaEntity.altitude)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] southWestLat:" + geoareaEntity.latitude)
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] southWestLon:" + geoareaEntity.longitude)

                            // points and beacons were assigned just above, so these !! operators
                            // cannot fail here.
                            for (locationDataEntity in geoareaEntity.points!!) {
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] ------------------------------------")
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] ジオID:" + locationDataEntity.pointId)
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 頂点番号:" + locationDataEntity.floor)
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 緯度:" + locationDataEntity.latitude)
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 軽度:" + locationDataEntity.longitude)
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 半径:" + locationDataEntity.sequence)
                            }
                            for (tagDataEntity in geoareaEntity.beacons!!) {
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] ------------------------------------")
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] ジオID:" + tagDataEntity.rssi)
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] タグID:" + tagDataEntity.uuid!!)
                                logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] タグ名:" + tagDataEntity.macAddress)
                            }
                            logger.logDebug("[PPGeoAreaUtil][getGeoAreaDataEntityList] ------------------------------------")

                            // ﾛｹｰｼｮﾝﾃﾞｰﾀ ﾘｽﾄへ格納
                            geoAreaList.add(geoareaEntity)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception drops only the current area, and the loop continues with the
                    // next index.
                    logger.logDebug(e.localizedMessage)
                    LogHelper.logThrowable(e, StringBuilder().append("[PPGeoAreaUtil][getGeoAreaDataEntityList] : "), logger, e)
                }
            }
        }
        // Returns an empty list for empty input or when every area was skipped.
        return geoAreaList
    }

    /**
     * 自律判定にてLeft判定する領域を確認する.<br />
     *
     * @param context         Context.
     * @param currentLocation 判定対象の地点.
     */
    fun judgeLeftGeoArea(context: Context, currentLocation: Location) {
        val logger = Logger
        try {
            // 監視リストが空の場合は処理終了.
            val monitoringList = GeofencePrefs.getCircleGeoMonitoringList(context)
            logger.logDebug("[PPGeoAreaUtil][judgeLeftGeoArea] 独自LEFT判定 location: $currentLocation, monitoringList: $monitoringList")

            // A null list makes !! throw NullPointerException. The outer catch logs it, and
            // nothing changes.
            if (monitoringList!!.length() == 0) {
                logger.logDebug("[PPGeoAreaUtil][judgeLeftGeoArea] 監視リストが空のため処理終了.")
                return
            }

            // 問答無用でクリアしない.
            // 監視対象のジオから順に外れてなければAdd、外れていたらLeftログ出力.
            val newList = JSONArray()

            // Entries still inside their circle are copied into newList. Entries outside are ended
            // through GeoAreaCircleSessionTask and left out.
            for (i in 0 until monitoringList!!.length()) {
                val res = monitoringList!!.getJSONObject(i)
                val lat = res.getDouble("lat")
                val lon = res.getDouble("lon")
                val radius = res.getInt("radius")
                // An entry counts as left when LocationUtil.isWithinDistance returns false for the
                // current position against the entry's lat, lon and integer radius.
                if (!LocationUtil.isWithinDistance(currentLocation.latitude, currentLocation.longitude, lat, lon, radius)) {
                    // Leftする条件
                    // モニタリング中だった領域からLeftする条件:
                    val geoAreaId = res.getString("geo_id")
                    // The leave call happens right away, before the list is saved. If a later
                    // entry throws (for example, it lacks "lat"), earlier leaves have already
                    // happened but the stored list stays unchanged.
                    GeoAreaCircleSessionTask.leaveGeoAreaCircle(context, geoAreaId)
                } else {
                    // 残す条件
                    // 円自体の範囲からLeftしていない: Leftさせないのでリストに入れ戻す
                    newList.put(res)
                    continue
                }
            }

            // 1件以上削除されていたら監視リストを置き換える.
            if (newList.length() != monitoringList!!.length()) {
                logger.logDebug("[PPGeoAreaUtil][judgeLeftGeoArea] 独自LEFT判定で1件以上LEFT発生.")
                GeofencePrefs.setCircleGeoMonitoringList(context, newList)
            }
        } catch (e: Exception) {
            LogHelper.logThrowable(e, LogHelper.formatMessage("[PPGeoAreaUtil][judgeLeftGeoArea] : "), logger, e)
        }

    }

    /**
     * 各種ジオエリア起動許可判定.<br />
     *
     * @param context Context
     */
    fun canStartGeoArea(context: Context): Boolean {
        val logger = Logger

        // ジオエリア起動フラグの確認
        logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart]")
        // Both the PPSDK permission and the geoarea permission must be on. The checks below run in
        // order, and the first one that fails returns false.
        if (!onOffPref.isStartPermissionsPpsdk(context) || !onOffPref.isStartPermissionsGeoarea(context)) {
            // ジオエリア起動OFFの場合、処理終了
            logger.logDebug(LogHelper.formatMessage("[PPGeoAreaUtil][judgeGeoAreaStart] PPSDKサービス起動許可 : ").append(onOffPref.isStartPermissionsPpsdk(context)).toString())
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] ジオ起動許可 : " + onOffPref.isStartPermissionsGeoarea(context))
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] PPSDKサービス起動許可 or ジオ起動許可がないため、処理終了.")
            return false
        }

        // PackageUtil.getShouldDetectFlag is asked with argument 0, and a false answer stops here.
        if (!PackageUtil.getShouldDetectFlag(context, 0)) {
            // 検知不可の場合、処理終了
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] 設定パーミッション(AndroidManifest/端末設定)が検知不可のため、処理終了.")
            return false
        }

        // Returns false once DetectionCounter reports the geoarea limit has been reached.
        if (DetectionCounter.getCounter(context).isGeoAreaLimitReached()) {
            // 検知数が上限値の場合、処理終了
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] 検知数が上限値に到達したため、処理終了.")
            return false
        }

        // 動作リモートストップフラグの確認
        if (onOffPref.isRemoteStopPpsdk(context) || onOffPref.isRemoteStopGeoarea(context)) {
            // リモートストップ中の場合、処理終了
            logger.logDebug(LogHelper.formatMessage("[PPGeoAreaUtil][judgeGeoAreaStart] リモート全停止フラグ : ").append(onOffPref.isRemoteStopPpsdk(context)).toString())
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] リモートジオ停止フラグ : " + onOffPref.isRemoteStopGeoarea(context))
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] リモート停止中(全停止/ジオ停止)のため、処理終了.")
            return false
        }

        // Returns false while the start flag is already set. This method only reads that flag and
        // never sets it.
        if (onOffPref.isGeoareaStartFlag(context)) {
            // 既にジオエリア処理起動中
            logger.logDebug("[PPGeoAreaUtil][judgeGeoAreaStart] 既にジオ起動中のため、以降の処理を行わない.")
            return false
        }

        // Reached only when every gate above has passed.
        return true
    }

    /**
     * 独自LEFT利用中の場合、セッション済みサークルジオは独自LEFT判定リストにも入れておく.<br />
     *
     * @param context Context
     */
    fun registerSessionGeoMonitoringList(context: Context) {
        val logger = Logger
        try {
            // 登録済みの全サークルジオ
            val registeredCircleGeofenceList = GeofencePrefs.getRegisteredCircleGeofenceList(context)
            // A null list throws NullPointerException here, which the outer catch logs.
            if (registeredCircleGeofenceList!!.length() == 0) {
                logger.logDebug("[PPGeoAreaUtil][registerSessionGeoMonitoringList] 登録済サークルジオが空のため処理しない.")
                return
            }

            // The current list is only dereferenced when a session is found, so a null list throws
            // only in that case.
            val currentGeoMonList = GeofencePrefs.getCircleGeoMonitoringList(context)
            var changed = false
            // Each registered entry is appended as it is, with no check against entries already in
            // the list. Repeated calls can therefore add the same geo_id more than once.
            for (i in 0 until registeredCircleGeofenceList!!.length()) {
                val res = registeredCircleGeofenceList!!.getJSONObject(i)
                val geoId = res.getString("geo_id")
                // Entries with an empty geo_id are skipped.
                if (TextUtils.isEmpty(geoId)) {
                    continue
                }
                // セッション取得
                // 一件も無い場合は独自LEFT監視リストに追加しない
                if (GeoAreaSessionOperator.loadCircleSession(context, geoId) == null) {
                    continue
                } else {
                    changed = true
                    // セッション済みのジオエリアを追加.
                    logger.logDebug("[PPGeoAreaUtil][registerSessionGeoMonitoringList] 独自LEFT監視リストへ追加: $res")
                    currentGeoMonList!!.put(res)
                }
            }
            // The list is written back only when at least one entry was appended.
            if (changed) {
                // 独自LEFTの監視リストを更新する.
                GeofencePrefs.setCircleGeoMonitoringList(context, currentGeoMonList)
            }
        } catch (e: Exception) {
            LogHelper.logThrowable(e, LogHelper.formatMessage("[PPGeoAreaUtil][registerSessionGeoMonitoringList] : "), logger, e)
        }

    }

}
