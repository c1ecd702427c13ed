/*
 * Persists geo-area sessions as one JSON object per line in two text files under the session
 * directory: circle sessions in pp_geo_session.txt and polygon sessions in
 * pp_geo_polygon_session.txt. Save methods build a line from the ids and a formatted start date.
 * Load methods either find one line by a geo_area_id substring or read every line, then parse it
 * back. Update and delete methods address a line by its session id through FileStorage. Polygon
 * lines also carry the whole ZoneEntity as a nested JSON string, written by geoAreaEntityToJson
 * and rebuilt by parseGeoAreaEntity with the same keys.
 */
package jp.evvetro.android.geoarea

import android.content.Context
import jp.evvetro.android.entity.BaseEntity
import jp.evvetro.android.entity.BeaconSignal
import jp.evvetro.android.entity.ZoneEntity
import jp.evvetro.android.entity.ZonePoint
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileStorage
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

object GeoAreaSessionOperator {
    private const val TAG = "[PPGeoAreaSessionOperator]"

    /** Java callers reach the object as instance. */
    @JvmField
    val instance: GeoAreaSessionOperator = this

    // ================================================================
    // 内部ヘルパー（JSON構築・解析）
    // ================================================================

    private fun buildSessionJson(
        geoAreaId: String, sessionId: String,
        startTime: String, lastUpdateTime: String
    ): String {
        // All four values are stored as strings under fixed keys that parseCircleSession and
        // parsePolygonSession read back with getString. If a key is renamed here but not there,
        // getString throws and the line is dropped on load.
        val map = HashMap<String, String>()
        map["geo_area_id"] = geoAreaId
        map["geo_area_session_id"] = sessionId
        map["geo_area_start_time"] = startTime
        map["geo_area_last_update_time"] = lastUpdateTime
        return StringUtils.mapToJson(map)
    }

    private fun buildPolygonSessionJson(
        geoAreaId: String, sessionId: String,
        startTime: String, lastUpdateTime: String,
        polygonAreaList: String?
    ): String {
        val map = HashMap<String, String>()
        map["geo_area_id"] = geoAreaId
        map["geo_area_session_id"] = sessionId
        map["geo_area_start_time"] = startTime
        map["geo_area_last_update_time"] = lastUpdateTime
        // When the entity could not be serialized the key is left out entirely.
        // parsePolygonSession's has check then skips it, and the loaded session has no
        // geoAreaConfig.
        if (polygonAreaList != null) {
            map["geo_polygon_area_list"] = polygonAreaList
        }
        return StringUtils.mapToJson(map)
    }

    /**
     * Returns null for a null entity or on JSONException, and buildPolygonSessionJson then writes
     * the line without the polygon key.
     */
    private fun geoAreaEntityToJson(zoneEntity: ZoneEntity?): String? {
        if (zoneEntity == null) return null
        return try {
            val entityJson = JSONObject()
            // Each key must match the one parseGeoAreaEntity reads. That includes latitude,
            // longitude, radius and altitude going to the southWest and northEast keys, and
            // minRssi and maxRssi going to shapeType and areaType.
            entityJson.put("geoAreaID", zoneEntity.code)
            entityJson.put("geoAreaName", zoneEntity.label)
            entityJson.put("southWestLat", zoneEntity.latitude)
            entityJson.put("southWestLon", zoneEntity.longitude)
            entityJson.put("northEastLat", zoneEntity.radius)
            entityJson.put("northEastLon", zoneEntity.altitude)
            entityJson.put("shapeType", zoneEntity.minRssi)
            entityJson.put("areaType", zoneEntity.maxRssi)
            writeBaseFields(entityJson, zoneEntity)

            val tagsJson = JSONArray()
            // beacons and points must be non-null. Otherwise the !! raises NullPointerException,
            // which the JSONException catch below does not handle, so it reaches the save or
            // update caller.
            for (beacon in zoneEntity.beacons!!) {
                val tagJson = JSONObject()
                tagJson.put("geoAreaID", beacon.rssi)
                tagJson.put("geoAreaTagID", beacon.uuid)
                tagJson.put("geoAreaTagName", beacon.macAddress)
                writeBaseFields(tagJson, beacon)
                tagsJson.put(tagJson)
            }
            entityJson.put("geoAreaTags", tagsJson)

            val pointsJson = JSONArray()
            for (point in zoneEntity.points!!) {
                val pointJson = JSONObject()
                pointJson.put("geoAreaID", point.pointId)
                pointJson.put("num", point.floor)
                pointJson.put("geoAreaLatitude", point.latitude)
                pointJson.put("geoAreaLongitude", point.longitude)
                pointJson.put("geoAreaRadius", point.sequence)
                writeBaseFields(pointJson, point)
                pointsJson.put(pointJson)
            }
            entityJson.put("geoAreaLocations", pointsJson)

            entityJson.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * geo_area_id fills geoAreaToken, the last-update time fills geoAreaCode and the start time
     * fills geoAreaName; updateCircleSession relies on that last mapping to keep the original
     * start time. A missing key or malformed JSON is logged and yields null.
     */
    private fun parseCircleSession(json: String): GeoAreaSession? {
        return try {
            val obj = JSONObject(json)
            val geoAreaSession = GeoAreaSession()
            geoAreaSession.geoAreaToken = obj.getString("geo_area_id")
            geoAreaSession.sessionId = obj.getString("geo_area_session_id")
            geoAreaSession.geoAreaCode = obj.getString("geo_area_last_update_time")
            geoAreaSession.geoAreaName = obj.getString("geo_area_start_time")
            geoAreaSession
        } catch (e: Exception) {
            Logger.logException("$TAG[getCircleGeoAreaSession] : " + e.message, e)
            null
        }
    }

    // ================================================================
    // 内部ヘルパー（JSON保存・読込）
    // ================================================================

    private fun readBaseFields(entity: BaseEntity, json: JSONObject) {
        // All five keys share one try, so the first missing or mistyped key leaves that field and
        // every later one at its previous value. The error is only printed and never passed to the
        // caller.
        try {
            entity.type = json.getInt("id")
            entity.title = json.getString("created")
            entity.description = json.getString("modified")
            entity.version = json.getInt("ngFlag")
            entity.name = json.getString("updateClass")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun writeBaseFields(json: JSONObject, entity: BaseEntity) {
        try {
            // Writes the same five keys that readBaseFields reads, so the zone, each beacon and
            // each point round-trip their base fields.
            json.put("id", entity.type)
            json.put("created", entity.title)
            json.put("modified", entity.description)
            json.put("ngFlag", entity.version)
            json.put("updateClass", entity.name)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun parsePolygonSession(json: String): GeoAreaSessionExtras? {
        return try {
            val obj = JSONObject(json)
            val geoAreaSession = GeoAreaSessionExtras()
            geoAreaSession.geoAreaToken = obj.getString("geo_area_id")
            geoAreaSession.sessionId = obj.getString("geo_area_session_id")
            geoAreaSession.geoAreaCode = obj.getString("geo_area_last_update_time")
            geoAreaSession.geoAreaName = obj.getString("geo_area_start_time")
            // Lines without the polygon key, as written when serialization returned null, still
            // load with geoAreaConfig unset.
            if (obj.has("geo_polygon_area_list")) {
                val polygonJson = obj.getString("geo_polygon_area_list")
                // parseGeoAreaEntity swallows JSONException and returns a partly filled entity, so
                // a damaged nested string does not make this session null.
                geoAreaSession.geoAreaConfig = parseGeoAreaEntity(polygonJson)
            }
            geoAreaSession
        } catch (e: Exception) {
            Logger.logException("$TAG[getGeoAreaPolygonSession] : " + e.message, e)
            null
        }
    }

    // ================================================================
    // パスヘルパー
    // ================================================================

    private fun getSessionDirectory(context: Context): String {
        return FileStorage.getDirectory(context, "/files/ppsdk2/session/")
    }

    // ================================================================
    // ZoneEntity JSON 解析
    // ================================================================

    private fun parseGeoAreaEntity(json: String): ZoneEntity {
        // Fields are filled in order, so a JSONException part way leaves the remaining ones at
        // ZoneEntity's defaults, possibly with beacons or points unset. The entity is returned
        // either way and is never null.
        val zoneEntity = ZoneEntity()
        try {
            val obj = JSONObject(json)
            zoneEntity.code = obj.getInt("geoAreaID")
            zoneEntity.label = obj.getString("geoAreaName")
            zoneEntity.latitude = obj.getDouble("southWestLat")
            zoneEntity.longitude = obj.getDouble("southWestLon")
            zoneEntity.radius = obj.getDouble("northEastLat")
            zoneEntity.altitude = obj.getDouble("northEastLon")
            zoneEntity.minRssi = obj.getInt("shapeType")
            zoneEntity.maxRssi = obj.getInt("areaType")
            readBaseFields(zoneEntity, obj)

            val tagsJson = obj.getJSONArray("geoAreaTags")
            val beacons = ArrayList<BeaconSignal>()
            for (i in 0 until tagsJson.length()) {
                // An element that is not a JSONObject throws ClassCastException, which this
                // method's catch does not cover. parsePolygonSession's broader catch then logs it
                // and drops the whole session.
                val tagJson = tagsJson.get(i) as JSONObject
                val beacon = BeaconSignal()
                beacon.rssi = tagJson.getInt("geoAreaID")
                beacon.uuid = tagJson.getString("geoAreaTagID")
                beacon.macAddress = tagJson.getString("geoAreaTagName")
                readBaseFields(beacon, tagJson)
                beacons.add(beacon)
            }
            zoneEntity.beacons = beacons

            val pointsJson = obj.getJSONArray("geoAreaLocations")
            val points = ArrayList<ZonePoint>()
            for (i in 0 until pointsJson.length()) {
                val pointJson = pointsJson.get(i) as JSONObject
                val point = ZonePoint()
                point.pointId = pointJson.getInt("geoAreaID")
                point.floor = pointJson.getInt("num")
                point.latitude = pointJson.getDouble("geoAreaLatitude")
                point.longitude = pointJson.getDouble("geoAreaLongitude")
                point.sequence = pointJson.getInt("geoAreaRadius")
                readBaseFields(point, pointJson)
                points.add(point)
            }
            zoneEntity.points = points
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return zoneEntity
    }

    // ================================================================
    // パブリック API
    // ================================================================

    fun loadPolygonSessions(context: Context): List<GeoAreaSessionExtras>? {
        // A null result from readLines is returned as null, which callers can tell apart from an
        // empty list.
        val lines = FileStorage.readLines(
            "pp_geo_polygon_session.txt",
            getSessionDirectory(context)
        ) ?: return null

        val sessions = ArrayList<GeoAreaSessionExtras>()
        for (line in lines) {
            // Lines that fail to parse are skipped, so one bad line does not abort the whole load.
            parsePolygonSession(line)?.let { sessions.add(it) }
        }
        return sessions
    }

    fun loadCircleSession(context: Context, geoAreaID: String): GeoAreaSession? {
        // The needle includes the quotes around the id, so for id 12 it is geo_area_id":"12" and
        // does not match a line whose id is 123. Only the line FileStorage.findLine returns is
        // parsed, so duplicates for one id yield just that one session.
        val needle = "geo_area_id\":\"$geoAreaID\""
        val line = FileStorage.findLine(
            "pp_geo_session.txt",
            getSessionDirectory(context),
            needle
        ) ?: return null
        return parseCircleSession(line)
    }

    fun saveCircleSession(context: Context, geoAreaID: String, geoAreaSessionID: String, startDate: Date) {
        Logger.logDebug(TAG + "[addCircleSessionInfo] サークルセッション保存 ジオエリアID : " + geoAreaID + ", セッションID : " + geoAreaSessionID)
        val startDateStr = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        // A new session uses the start date for both the start and last-update fields, so the two
        // strings are equal until the first update.
        val json = buildSessionJson(geoAreaID, geoAreaSessionID, startDateStr, startDateStr)
        FileStorage.writeFile("pp_geo_session.txt", getSessionDirectory(context), json, true)
    }

    fun savePolygonSession(context: Context, geoAreaID: String, geoAreaPolygonSessionID: String, startDate: Date, geoAreaEntity: ZoneEntity) {
        Logger.logDebug(TAG + "[addPolygonSessionInfo] ポリゴンセッション保存 ジオエリアID : " + geoAreaID + ", セッションID : " + geoAreaPolygonSessionID)
        val startDateStr = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        // A null from geoAreaEntityToJson still saves the session, only without the polygon key.
        val json = buildPolygonSessionJson(geoAreaID, geoAreaPolygonSessionID, startDateStr, startDateStr, geoAreaEntityToJson(geoAreaEntity))
        FileStorage.writeFile("pp_geo_polygon_session.txt", getSessionDirectory(context), json, true)
    }

    fun updatePolygonSession(context: Context, geoAreaSession: GeoAreaSessionExtras) {
        Logger.logDebug(TAG + "[updatePolygonSessionInfo] ポリゴンセッション更新 ジオエリアID : " + geoAreaSession.geoAreaToken + ", セッションID : " + geoAreaSession.sessionId)
        // Only the last-update time is set to now. The start time is taken from geoAreaName, where
        // parsePolygonSession put it.
        val updateDateStr = DateUtil.formatDate(Date(), "yyyy/MM/dd HH:mm:ss.SSS")
        // geoAreaToken and geoAreaName must be non-null, or the !! throws before anything is
        // written.
        val json = buildPolygonSessionJson(
            geoAreaSession.geoAreaToken!!, geoAreaSession.sessionId,
            geoAreaSession.geoAreaName!!, updateDateStr,
            geoAreaEntityToJson(geoAreaSession.geoAreaConfig)
        )
        // The line to replace is chosen by session id, not geo-area id, so the session id must be
        // the one stored in the file.
        FileStorage.replaceLine("pp_geo_polygon_session.txt", getSessionDirectory(context), geoAreaSession.sessionId, json)
    }

    fun updateCircleSession(context: Context, geoAreaSession: GeoAreaSession) {
        Logger.logDebug(TAG + "[updateCircleSessionInfo] サークルセッション更新 ジオエリアID : " + geoAreaSession.geoAreaToken + ", セッションID : " + geoAreaSession.sessionId)
        // Same rule as the polygon update: only the last-update time is refreshed, and geoAreaName
        // supplies the stored start time.
        val updateDateStr = DateUtil.formatDate(Date(), "yyyy/MM/dd HH:mm:ss.SSS")
        // geoAreaToken and geoAreaName must be non-null here too, or nothing is written.
        val json = buildSessionJson(
            geoAreaSession.geoAreaToken!!, geoAreaSession.sessionId,
            geoAreaSession.geoAreaName!!, updateDateStr
        )
        FileStorage.replaceLine("pp_geo_session.txt", getSessionDirectory(context), geoAreaSession.sessionId, json)
    }

    fun loadPolygonSession(context: Context, geoAreaID: String): GeoAreaSessionExtras? {
        // Uses the same quoted-id needle as loadCircleSession, but searches the polygon file and
        // parses with the polygon parser.
        val needle = "geo_area_id\":\"$geoAreaID\""
        val line = FileStorage.findLine(
            "pp_geo_polygon_session.txt",
            getSessionDirectory(context),
            needle
        ) ?: return null
        return parsePolygonSession(line)
    }

    fun deleteAllSessionFiles(context: Context) {
        Logger.logDebug(TAG + "[deleteGeoAreaSessionFile] セッションファイル全削除.")
        // Removes both files together, so circle and polygon sessions are cleared in one call
        // rather than separately.
        val dir = getSessionDirectory(context)
        FileStorage.deleteFile("pp_geo_session.txt", dir)
        FileStorage.deleteFile("pp_geo_polygon_session.txt", dir)
    }

    fun deleteCircleSession(context: Context, geoAreaSessionID: String) {
        Logger.logDebug("$TAG[deletePolygonSessionWithSessionId] サークルセッション削除 セッションID : $geoAreaSessionID")
        // Lines are matched by session id, the same key updateCircleSession uses to replace them.
        FileStorage.removeLine("pp_geo_session.txt", getSessionDirectory(context), geoAreaSessionID)
    }

    fun deletePolygonSession(context: Context, geoAreaPolygonSessionID: String) {
        Logger.logDebug("$TAG[deletePolygonSessionWithSessionId] ポリゴンセッション削除 セッションID : $geoAreaPolygonSessionID")
        // Matched by session id against the polygon file, mirroring updatePolygonSession's key.
        FileStorage.removeLine("pp_geo_polygon_session.txt", getSessionDirectory(context), geoAreaPolygonSessionID)
    }
}
