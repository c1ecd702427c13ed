package jp.evvetro.android.tasks

import android.content.Context
import android.location.Location
import com.google.android.gms.location.GeofencingEvent
import jp.evvetro.android.PPGeoArea
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator
import jp.evvetro.android.entity.ZoneEntity
import jp.evvetro.android.entity.ZonePoint
import jp.evvetro.android.geoarea.GeoAreaSession
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.geoarea.PolygonContainmentChecker
import jp.evvetro.android.sender.GeoAreaBroadcastSender
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import java.util.Date

/**
 * The polygon judge. The polygon trigger fences only wake it: at each geofence event it tests the
 * triggering location against the polygons whose outline holds it (winding number), starts an AT
 * session for a polygon newly entered and ends with LEFT each session whose polygon no longer holds
 * it. Sessions live in GeoAreaSessionOperator's polygon file, with the area kept beside them.
 */
object GeneralGeoAreaJudge {

    @JvmField
    val instance: GeneralGeoAreaJudge = this

    private const val DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"

    fun handleGeofencingEvent(context: Context, geofencingEvent: GeofencingEvent) {
        if (!AppConfigSharedPreferences.isPolygonEnable(context)) {
            Logger.logDebug("[GeneralGeoAreaJudge][handleGeofencingEvent] polygon disabled")
            return
        }
        val location = geofencingEvent.triggeringLocation ?: return
        val insideIds = HashSet<String>()
        GeoAreaDatabaseOperator.getGeoAreasAtLocation(context, location)?.forEach { zone ->
            if (contains(zone, location)) {
                insideIds.add(zone.code.toString())
                enterPolygon(context, zone)
            }
        }
        GeoAreaSessionOperator.loadPolygonSessions(context)?.forEach { session ->
            if (session.geoAreaToken !in insideIds) {
                val result = buildResult(session.geoAreaConfig, session, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT)
                if (result != null) {
                    GeoAreaBroadcastSender.INSTANCE.onGeoAreaLeft(context, result)
                    GeoAreaSessionTask.createLeftLog(context, session.geoAreaToken!!, result)
                }
                GeoAreaSessionOperator.deletePolygonSession(context, session.sessionId)
            }
        }
    }

    /** Reports INSIDE for a polygon that has a session; false without one. */
    fun isInside(context: Context, zoneEntity: ZoneEntity): Boolean {
        val geoAreaId = zoneEntity.code.toString()
        val session = GeoAreaSessionOperator.loadPolygonSession(context, geoAreaId) ?: return false
        val result = buildResult(zoneEntity, session, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE) ?: return false
        GeoAreaSessionTask.createInsideLog(context, geoAreaId, result)
        GeoAreaBroadcastSender.INSTANCE.onGeoAreaInside(context, result)
        return true
    }

    /** Reports INSIDE when the polygon holds the location. */
    fun judgeInside(context: Context, zoneEntity: ZoneEntity, currentLocation: Location) {
        if (!contains(zoneEntity, currentLocation)) {
            return
        }
        val result = buildResult(zoneEntity, null, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE) ?: return
        GeoAreaSessionTask.createInsideLog(context, zoneEntity.code.toString(), result)
        GeoAreaBroadcastSender.INSTANCE.onGeoAreaInside(context, result)
    }

    /** True when the polygon (its points closed into a ring) holds the location. */
    fun contains(zoneEntity: ZoneEntity, location: Location): Boolean {
        val points = zoneEntity.points
        if (points == null || points.size < 3) {
            return false
        }
        val ring = ArrayList<ZonePoint>(points)
        val first = points[0]
        val last = points[points.size - 1]
        if (first.latitude != last.latitude || first.longitude != last.longitude) {
            ring.add(first)
        }
        return PolygonContainmentChecker.instance.isInsidePolygon(ring, location)
    }

    private fun enterPolygon(context: Context, zoneEntity: ZoneEntity) {
        val geoAreaId = zoneEntity.code.toString()
        val session = GeoAreaSessionOperator.loadPolygonSession(context, geoAreaId)
        if (session != null) {
            GeoAreaSessionOperator.updatePolygonSession(context, session)
            return
        }
        if (DetectionCounter.getInstance(context).isOverLimit()) {
            Logger.logDebug("[GeneralGeoAreaJudge][enterPolygon] detection limit reached: $geoAreaId")
            return
        }
        val result = buildResult(zoneEntity, null, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT) ?: return
        GeoAreaBroadcastSender.INSTANCE.onGeoAreaAt(context, result)
        GeoAreaSessionTask.createAtLog(context, geoAreaId, result)
        GeoAreaSessionOperator.savePolygonSession(context, geoAreaId, result.geoAreaSessionID, result.startTime, zoneEntity)
        DetectionCounter.getInstance(context).countUp()
    }

    /**
     * A new session starts now with dwell 0; an existing one keeps its ID and start (stored as the
     * session's geoAreaName) and dwells until now.
     */
    private fun buildResult(zoneEntity: ZoneEntity?, session: GeoAreaSession?,
                            status: PPGeoAreaResult.PPGeoAreaResultStatus): PPGeoAreaResult? {
        if (zoneEntity == null) {
            return null
        }
        val geoAreaId = zoneEntity.code.toString()
        val area = PPGeoArea(geoAreaId, zoneEntity.label ?: "",
            GeoAreaSessionTask.convertBeacons(zoneEntity.beacons, status))
        val now = Date()
        if (session == null) {
            return PPGeoAreaResult(GeoAreaSessionTask.createSessionId(), now, now, 0L, status, area)
        }
        val start = DateUtil.parseDate(session.geoAreaName, DATE_FORMAT) ?: return null
        return PPGeoAreaResult(session.sessionId, start, now, DateUtil.getDiffSeconds(now, start), status, area)
    }
}
