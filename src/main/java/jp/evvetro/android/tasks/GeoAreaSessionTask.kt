package jp.evvetro.android.tasks

import android.content.Context
import android.location.Location
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPGeoAreaTag
import jp.evvetro.android.entity.BeaconSignal
import jp.evvetro.android.entity.ZonePoint
import jp.evvetro.android.log.LogCreateHandler
import java.util.UUID

/**
 * What the circle and polygon session tasks share: session IDs, the area's locations and tags, and
 * the AT / INSIDE / LEFT logs of a result.
 */
open class GeoAreaSessionTask {

    companion object {
        /** A new session ID. */
        fun createSessionId(): String = UUID.randomUUID().toString()

        /** The area's points as Locations, named by the area ID. */
        fun createLocations(geoAreaId: String, points: List<ZonePoint>?): List<Location> {
            val locations = ArrayList<Location>()
            points?.forEach {
                val location = Location(geoAreaId)
                location.latitude = it.latitude
                location.longitude = it.longitude
                locations.add(location)
            }
            return locations
        }

        /**
         * The area's tag rows as tags: the DAO stores the tag ID in uuid and its name in
         * macAddress. The status does not change the tags.
         */
        fun convertBeacons(tagRows: List<BeaconSignal>?, status: PPGeoAreaResult.PPGeoAreaResultStatus): List<PPGeoAreaTag> {
            val tags = ArrayList<PPGeoAreaTag>()
            tagRows?.forEach { tags.add(PPGeoAreaTag(it.uuid ?: "", it.macAddress ?: "")) }
            return tags
        }

        fun createAtLog(context: Context, geoAreaId: String, result: PPGeoAreaResult) {
            LogCreateHandler.createGeoAreaAtLog(context, geoAreaId, result.ppGeoArea.geoAreaName,
                tagIds(result), result.dwellTime.toString(), result.geoAreaSessionID)
        }

        fun createInsideLog(context: Context, geoAreaId: String, result: PPGeoAreaResult) {
            LogCreateHandler.createGeoAreaInsideLog(context, geoAreaId, result.ppGeoArea.geoAreaName,
                tagIds(result), result.dwellTime.toString(), result.geoAreaSessionID)
        }

        fun createLeftLog(context: Context, geoAreaId: String, result: PPGeoAreaResult) {
            LogCreateHandler.createGeoAreaLeftLog(context, geoAreaId, result.ppGeoArea.geoAreaName,
                tagIds(result), result.dwellTime.toString(), result.geoAreaSessionID)
        }

        private fun tagIds(result: PPGeoAreaResult): String = result.ppGeoArea.tags.joinToString(",") { it.tagId }
    }
}
