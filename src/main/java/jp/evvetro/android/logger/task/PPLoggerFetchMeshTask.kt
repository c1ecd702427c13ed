package jp.evvetro.android.logger.task

import android.content.Context
import jp.evvetro.android.logger.database.LocationStore
import jp.evvetro.android.logger.database.LogDatabaseUtil
import jp.evvetro.android.logger.device.prefs.LoggerDebugPrefs
import jp.evvetro.android.logger.entity.LoggerBaseEntity
import jp.evvetro.android.logger.location.LocationRequestManager
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.MeshCodeUtil

/**
 * vl_area: turns the GPS fixes stored in tn_location since the last run into area log rows (with
 * their mesh code) in tn_logging, then starts a new GPS session whose fix the next run picks up.
 */
class PPLoggerFetchMeshTask : PPLoggerBaseTask() {

    override fun execute(): Boolean {
        val store = LocationStore.INSTANCE
        val records = store.loadLocationsCreatedBefore(context, nowDate.time) ?: return false
        for (record in records) {
            LogDatabaseUtil.insertLog(context, AreaLog(context, record).built)
        }
        store.deleteLocationsCreatedBefore(context, nowDate.time)
        LoggerDebugPrefs(context).setAreaLogHistory(records.lastOrNull(), records.isNotEmpty())
        LocationRequestManager.getInstance(context).startGpsOperatorProcess()
        return true
    }

    private class AreaLog(context: Context, private val record: LocationStore.LocationRecord) :
        LoggerBaseEntity(context) {
        override val type: String = "vl_area"

        override fun appendQueryParameters() {
            super.appendQueryParameters()
            val meshCodes = MeshCodeUtil.toMeshCodes(record.latitude, record.longitude)
            uriBuilder.appendQueryParameter("time", DateUtil.formatMillis(record.created, "yyyy-MM-dd HH:mm:ss"))
            uriBuilder.appendQueryParameter("mesh", meshCodes[5])
            uriBuilder.appendQueryParameter("lat", record.latitude.toString())
            uriBuilder.appendQueryParameter("lon", record.longitude.toString())
            uriBuilder.appendQueryParameter("acc", record.accuracy.toString())
            uriBuilder.appendQueryParameter("provider", record.provider)
        }
    }
}
