/*
 * Maps rows of the pp_beacon_data table to and from ExtendedGeoEntity objects, storing each column
 * in an entity field whose name differs from the column's. Writes go through the BaseDao helpers
 * update and insertBatch. Reads append a WHERE clause to selectAllSql and pass the cursor to
 * readEntity, which fills one entity from the current row. Identifiers are uppercased before they
 * are written to _product_no, and each query method closes its cursor in a finally block.
 */
package jp.evvetro.android.data.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.entity.ExtendedGeoEntity
import jp.evvetro.android.util.Logger
import java.util.ArrayList
import java.util.Locale

class BeaconDataDao2(database: SQLiteDatabase) : BaseDao(database, "pp_beacon_data") {

    /**
     * Reads only the row the cursor is on, so callers must position it first; the column-to-setter
     * pairs mirror insertAll's column order, with _id read into type and _ng_flag into version.
     */
    private fun readEntity(cursor: Cursor): ExtendedGeoEntity {
        val dataEntity = ExtendedGeoEntity()
        dataEntity.setUuid(cursor.getString(cursor.getColumnIndex("_product_no")))
        dataEntity.setMajor(cursor.getString(cursor.getColumnIndex("_name")))
        dataEntity.setLatitude(cursor.getDouble(cursor.getColumnIndex("_latitude")))
        dataEntity.setLongitude(cursor.getDouble(cursor.getColumnIndex("_longitude")))
        dataEntity.setMinor(cursor.getString(cursor.getColumnIndex("_property")))
        dataEntity.setLabel(cursor.getString(cursor.getColumnIndex("_beaconkey")))
        dataEntity.setUrl(cursor.getString(cursor.getColumnIndex("_hashkey")))
        dataEntity.setMessage(cursor.getString(cursor.getColumnIndex("_beacon_date")))
        dataEntity.setRegion(cursor.getString(cursor.getColumnIndex("_server_date")))
        dataEntity.setType(cursor.getInt(cursor.getColumnIndex("_id")))
        dataEntity.setTitle(cursor.getString(cursor.getColumnIndex("_created")))
        dataEntity.setDescription(cursor.getString(cursor.getColumnIndex("_modified")))
        dataEntity.setVersion(cursor.getInt(cursor.getColumnIndex("_ng_flag")))
        dataEntity.setName(cursor.getString(cursor.getColumnIndex("_update_class")))
        return dataEntity
    }

    fun insertBeaconData(bdEntity: ExtendedGeoEntity): Long {
        val cv = ContentValues()
        // Locale.ENGLISH keeps the case mapping independent of the device locale, so "ab-12" is
        // stored and matched as "AB-12".
        val beaconId = bdEntity.getUuid().uppercase(Locale.ENGLISH)
        cv.put("_product_no", beaconId)
        cv.put("_beacon_date", bdEntity.getMessage())
        cv.put("_server_date", bdEntity.getRegion())
        // The condition passed to update compares _product_no with the same uppercased value that
        // is written.
        return update(cv, "_product_no = ?", arrayOf(beaconId), BeaconDataDao2::class.java.canonicalName!!)
    }

    fun insertAll(bdEntityList: List<ExtendedGeoEntity>) {
        val sqlBuilder = StringBuilder(insertSql)
        sqlBuilder.append(" (").append("_product_no").append(",").append("_name")
            .append(",").append("_latitude").append(",").append("_longitude")
            .append(",").append("_property").append(",").append("_beaconkey")
            .append(",").append("_hashkey").append(",").append("_beacon_date")
            .append(",").append("_server_date").append(",").append("_ng_flag")
            .append(",").append("_created").append(",").append("_update_class")
            .append(",").append("_modified")
            .append(")")
            .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);")
        // Holds one string list per entity, in the column order above: identifier, name,
        // coordinates as decimal text, property, the two keys, the two dates, then the literal "1"
        // for _ng_flag.
        val paramsList = ArrayList<ArrayList<String>>()
        for (bdEntity in bdEntityList) {
            val valueList = ArrayList<String>()
            valueList.add(bdEntity.getUuid().uppercase(Locale.ENGLISH))
            valueList.add(bdEntity.getMajor())
            valueList.add(bdEntity.getLatitude().toString())
            valueList.add(bdEntity.getLongitude().toString())
            valueList.add(bdEntity.getMinor())
            valueList.add(bdEntity.getLabel())
            valueList.add(bdEntity.getUrl())
            valueList.add(bdEntity.getMessage())
            valueList.add(bdEntity.getRegion())
            valueList.add("1")
            paramsList.add(valueList)
        }
        insertBatch(sqlBuilder.toString(), paramsList, BeaconDataDao2::class.java.canonicalName!!)
    }

    fun findByProductNo(ppBeaconId: String): ExtendedGeoEntity? {
        val sqlBuilder = StringBuilder(selectAllSql)
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so an
        // id like O'Neil cannot end the literal early.
        sqlBuilder.append(" WHERE ")
            .append("_product_no")
            .append(" = ")
            .append(DatabaseUtils.sqlEscapeString(ppBeaconId))
            .append(";")

        val c = rawQuery2(sqlBuilder.toString())
        try {
            // Only the first matching row is read; no match yields null.
            return if (c.moveToFirst() && c.count != 0) readEntity(c) else null
        } finally {
            c.close()
        }
    }

    fun findByBeaconKey(beaconKey: String): ExtendedGeoEntity? {
        val sqlBuilder = StringBuilder(selectAllSql)
        sqlBuilder.append(" WHERE ")
            .append("_beaconkey")
            .append(" = ")
            .append(DatabaseUtils.sqlEscapeString(beaconKey))
            .append(";")

        val c = rawQuery2(sqlBuilder.toString())
        try {
            if (c.moveToFirst() && c.count != 0) {
                val entity = readEntity(c)
                // The label logged here holds the _beaconkey value, because readEntity stores that
                // column in label.
                Logger.instance.logDebug("[PPPPBeaconDataDAO][getBeaconDataByBeaconKey] あり:" + entity.getLabel())
                return entity
            }
            Logger.instance.logDebug("[PPPPBeaconDataDAO][getBeaconDataByBeaconKey] count null")
            return null
        } finally {
            c.close()
        }
    }

    fun tableExists(): Boolean {
        var cursor: Cursor? = null
        try {
            val sql = tableCheckSql
            cursor = rawQuery2(sql)

            // Defaults to "1", so an empty result counts as the table existing; only a first
            // column other than "1", such as "0", gives false.
            var ret = "1"
            if (cursor!!.moveToFirst() && cursor!!.count > 0)
                ret = cursor!!.getString(0)

            return "1" == ret
        } catch (e: Exception) {
            Logger.instance.logError("[PPPPBeaconDataDAO][isExistingBeaconDataTable] : " + e.message, e)
            return true
        } finally {
            if (cursor != null) cursor!!.close()
        }
    }

    fun countBeaconData(): Int {
        var cnt = 0
        // Loads the whole selectAllSql result and takes the cursor's row count; an empty table
        // leaves cnt at 0.
        val c = rawQuery2(selectAllSql)
        try {
            if (c.moveToFirst()) {
                cnt = c.count
            }
        } finally {
            c.close()
        }
        Logger.instance.logDebug("[PPPPBeaconDataDAO][getBeaconDataCount] PPビーコンリスト数: $cnt")
        return cnt
    }

    fun dropTable() {
        // Runs the base class's deleteSql once as a compiled statement, closing it even if
        // execution throws.
        val sqlBuilder = StringBuilder(deleteSql)
        sqlBuilder.append(";")
        val stmt = db.compileStatement(sqlBuilder.toString())
        try {
            stmt.execute()
        } finally {
            stmt.close()
        }
    }
}
