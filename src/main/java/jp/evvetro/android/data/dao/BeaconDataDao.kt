/*
 * Stores and reads beacon records in the beacon_data SQLite table through SQL helpers inherited
 * from BaseDao, mapping each row to a GeoAreaEntity. saveAll turns entities into string bind lists
 * for a batch insert. getAll and findBeacon read rows back into entities,
 * isExistingBeaconDataTable runs a table check query, and deleteAll empties the table. Every
 * method works on the database handle given to the constructor, and each one closes its cursor or
 * statement before returning.
 */
package jp.evvetro.android.data.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.entity.GeoAreaEntity
import jp.evvetro.android.util.Logger
import java.util.Locale

class BeaconDataDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "beacon_data") {

    /**
     * Each entity becomes one list of strings in column order: code goes to _major, priority to
     * _minor, url to _beacon_name and message to _beacon_property, and _ng_flag is always "1".
     */
    fun saveAll(bdEntityList: List<GeoAreaEntity>) {
        val sql = StringBuilder(getInsertSql()).apply {
            append(" (")

            append("_beacon_uuid")
            append(",")
            append("_major")
            append(",")
            append("_minor")
            append(",")
            append("_beacon_name")
            append(",")
            append("_latitude")
            append(",")
            append("_longitude")
            append(",")
            append("_beacon_property")
            append(",")
            append("_ng_flag")
            append(",")
            append("_created")
            append(",")
            append("_update_class")
            append(",")
            append("_modified")
            append(")")

            append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);")
        }.toString()

        val binds = mutableListOf<MutableList<String?>>()

        // The uuid is uppercased with Locale.ENGLISH so the stored text does not depend on the
        // device's default locale; under a Turkish locale a plain uppercase would turn i into a
        // dotted capital I.
        bdEntityList.forEach { bd ->
            val bind = mutableListOf<String?>()

            // BEACON_UUID
            bind.add(bd.uuid.uppercase(Locale.ENGLISH))
            // BEACON_MAJOR
            bind.add(bd.code.toString())
            // BEACON_MINOR
            bind.add(bd.priority.toString())
            // BEACON_NAME
            bind.add(bd.url)
            // BEACON_LATITUDE
            bind.add(bd.latitude.toString())
            // BEACON_LONGITUDE
            bind.add(bd.longitude.toString())
            // BEACON_PROPERTY
            bind.add(bd.message)
            // NG_FLAG
            bind.add("1")

            // Each entity adds exactly one bind list, so an empty input list gives an empty binds
            // list.
            binds.add(bind)
        }

        // canonicalName is only null for local or anonymous classes, so the !! cannot throw for
        // this named class.
        insertBatch(sql, binds, BeaconDataDao::class.java.canonicalName!!)
    }

    /**
     * beacon_dataテーブル存在チェック
     *
     * @return boolean
     */
    fun isExistingBeaconDataTable(): Boolean {
        /** テーブル存在チェック用定数  */
        val TBL_EXIST_FLAG = "1"
        // queryResult starts at "1", so the method returns true when the check query returns no
        // row. Only a first column other than "1" gives false; for example, "0" leads to false.
        var cursor: Cursor? = null
        var queryResult = TBL_EXIST_FLAG

        try {
            cursor = rawQuery(getTableCheckSql())
            // moveToFirst already fails on an empty cursor, so the count test adds no further
            // case.
            if (cursor.moveToFirst() && cursor.count > 0) {
                queryResult = cursor.getString(0)
            }
        } catch (e: Exception) {
            // The error is logged with a method tag and then rethrown, so callers still get the
            // exception; the finally block closes the cursor on both paths.
            val message = "[PPBeaconDataDAO][isExistingBeaconDataTable] : " + e.message
            Logger.instance.logError(message, e)
            throw e
        } finally {
            cursor?.close()
        }

        return TBL_EXIST_FLAG == queryResult
    }

    /**
     * beacon_dataテーブルより全てのビーコンデータを取得する
     *
     * @return List<GeoAreaEntity> Beacon Data List
     */
    fun getAll(): List<GeoAreaEntity> {
        val beaconDataList = mutableListOf<GeoAreaEntity>()
        var cursor: Cursor? = null

        try {
            cursor = rawQuery(getSelectAllSql())

            // カーソル件数
            val dataLength = cursor.count
            val beaconMessage =
                "[PPBeaconDataDAO][allBeaconData] iビーコンリスト数: $dataLength"
            Logger.instance.logDebug(beaconMessage)

            // Column indexes are looked up once before the loop instead of once per row;
            // getColumnIndex returns -1 for a column the cursor lacks.
            val INDEX_BEACON_UUID = cursor.getColumnIndex("_beacon_uuid")
            val INDEX_BEACON_MAJOR = cursor.getColumnIndex("_major")
            val INDEX_BEACON_MINOR = cursor.getColumnIndex("_minor")
            val INDEX_BEACON_NAME = cursor.getColumnIndex("_beacon_name")
            val INDEX_BEACON_LATITUDE = cursor.getColumnIndex("_latitude")
            val INDEX_BEACON_LONGITUDE = cursor.getColumnIndex("_longitude")
            val INDEX_BEACON_PROPERTY = cursor.getColumnIndex("_beacon_property")
            val INDEX_ID = cursor.getColumnIndex("_id")
            val INDEX_CREATED = cursor.getColumnIndex("_created")
            val INDEX_MODIFIED = cursor.getColumnIndex("_modified")
            val INDEX_NG_FLAG = cursor.getColumnIndex("_ng_flag")
            val INDEX_UPDATE_CLASS = cursor.getColumnIndex("_update_class")

            // This early return still runs the finally block, so the cursor is closed and the
            // caller gets an empty list, never null.
            if (dataLength == 0) {
                // 0件
                return beaconDataList
            }
            // 検索結果が1件以上の場合
            while (cursor.moveToNext()) {
                // The enclosing loop starts before the first row, so each moveToNext yields one
                // entity. Besides the beacon fields, _id goes to type, _created to title,
                // _modified to description, _ng_flag to version and _update_class to name.
                val beaconData = GeoAreaEntity().apply {
                    uuid = cursor.getString(INDEX_BEACON_UUID)
                    code = cursor.getInt(INDEX_BEACON_MAJOR)
                    priority = cursor.getInt(INDEX_BEACON_MINOR)
                    url = cursor.getString(INDEX_BEACON_NAME)
                    latitude = cursor.getDouble(INDEX_BEACON_LATITUDE)
                    longitude = cursor.getDouble(INDEX_BEACON_LONGITUDE)
                    message = cursor.getString(INDEX_BEACON_PROPERTY)
                    type = cursor.getInt(INDEX_ID)
                    title = cursor.getString(INDEX_CREATED)
                    description = cursor.getString(INDEX_MODIFIED)
                    version = cursor.getInt(INDEX_NG_FLAG)
                    name = cursor.getString(INDEX_UPDATE_CLASS)
                }

                beaconDataList.add(beaconData)
            }

        } finally {
            cursor?.close()
        }

        return beaconDataList
    }

    /**
     * 指定したUUID、Major、Minorのビーコンデータを返却する
     *
     * @param beaconUuid  beacon_data._beacon_uuid
     * @param beaconMajor beacon_data._major
     * @param beaconMinor beacon_data._minor
     * @return 取得したビーコンデータ
     */
    fun findBeacon(beaconUuid: String, beaconMajor: String, beaconMinor: String): GeoAreaEntity? {
        // Each value is wrapped in single quotes with any inner quote doubled, so O'Neil becomes
        // 'O''Neil' and stays one SQL string literal; major and minor are compared as text.
        val sql = StringBuilder(getSelectAllSql()).apply {
            append(" WHERE ")

            // BEACON_UUID
            append("_beacon_uuid")
            append(" = ")
            append("'")
            append(beaconUuid.replace("'", "''"))

            append("'")
            append(" AND ")

            // BEACON_MAJOR
            append("_major")
            append(" = ")
            append("'")
            append(beaconMajor.replace("'", "''"))

            append("'")
            append(" AND ")

            // BEACON_MINOR
            append("_minor")
            append(" = ")
            append("'")
            append(beaconMinor.replace("'", "''"))
            append("'")

            append(";")
        }.toString()

        // クエリ実行
        var beaconData: GeoAreaEntity? = null
        // use closes the cursor even on an early return. Only the first matching row is read, and
        // if moveToFirst fails, beaconData stays null.
        rawQuery(sql).use { cursor ->
            if (cursor.moveToFirst()) {
                val dataLength = cursor.count
                if (dataLength == 0) {
                    // 0件
                    return null
                }
                // 検索結果が1件の場合

                beaconData = GeoAreaEntity().apply {
                    uuid = cursor.getString(cursor.getColumnIndex("_beacon_uuid"))
                    code = cursor.getInt(cursor.getColumnIndex("_major"))
                    priority = cursor.getInt(cursor.getColumnIndex("_minor"))
                    url = cursor.getString(cursor.getColumnIndex("_beacon_name"))
                    latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"))
                    longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"))
                    message = cursor.getString(cursor.getColumnIndex("_beacon_property"))
                    type = cursor.getInt(cursor.getColumnIndex("_id"))
                    title = cursor.getString(cursor.getColumnIndex("_created"))
                    description = cursor.getString(cursor.getColumnIndex("_modified"))
                    version = cursor.getInt(cursor.getColumnIndex("_ng_flag"))
                    name = cursor.getString(cursor.getColumnIndex("_update_class"))
                }
            }
        }

        // A null result means that no row matched all three values.
        return beaconData
    }

    /**
     * beacon_dataテーブルのレコードを全て削除する
     */
    fun deleteAll() {
        // Only a semicolon is added to getDeleteSql's text, so no condition limits the rows
        // removed.
        val sql = StringBuilder().apply {
            append(getDeleteSql())
            append(";")
        }.toString()

        val statement = db.compileStatement(sql)

        try {
            // execute returns no row count; the finally block frees the compiled statement even if
            // execute throws.
            statement.execute()
        } finally {
            statement.close()
        }
    }
}
