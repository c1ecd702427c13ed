/*
 * Reads and writes beacon tag rows in the beacon_tag_data table and maps each row to a
 * BeaconDetail. saveAll builds string binds for the insert made by buildInsertSql and passes them
 * to insertBatch. findByColumn reads the rows that match one column value, and deleteByKind
 * removes the rows of one kind.
 */
package jp.evvetro.android.data.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.entity.BeaconDetail
import java.util.Locale

class BeaconTagDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "beacon_tag_data") {

    /**
     * beacon_tag_data登録用SQL構築
     * @return beacon_tag_dataの登録用SQL
     */
    private fun buildInsertSql(): String {
        // The column order here sets the order that the bind lists in saveAll must follow.
        return StringBuilder(getInsertSql()).apply {
            append(" (")
            append("_beacon_data_id")
            append(",")
            append("_beacon_tag_id")
            append(",")
            append("_beacon_tag_name")
            append(",")
            append("_beacon_kind")
            append(",")
            append("_ng_flag")
            append(",")
            append("_created")
            append(",")
            append("_update_class")
            append(",")
            append("_modified")
            append(") ")

            append(" VALUES(?,?,?,?,?,?,?,?);")
        }.toString()
    }

    /**
     * whereColumn goes into the SQL as given and only id is quote-escaped, so callers pass a
     * column name of this table. COLLATE nocase makes the match ignore ASCII letter case, so "abc"
     * finds "ABC".
     */
    fun findByColumn(whereColumn: String, id: String): List<BeaconDetail>? {
        val sql = StringBuilder(getSelectAllSql()).apply {
            append(" WHERE ")
            append(whereColumn)
            append(" = ")
            append("'")
            append(id.replace("'", "''"))
            append("'")
            append(" COLLATE nocase;")
        }.toString()

        val beaconDetailList = mutableListOf<BeaconDetail>()

        // When no row matches, moveToFirst is false and the method returns an empty list rather
        // than null; use closes the cursor either way.
        rawQuery(sql).use { cursor: Cursor ->
            if (cursor.moveToFirst()) {
                val dataLength = cursor.count
                if (dataLength == 0) {
                    // 0件
                    return null
                }
                // The loop reads the current row and then advances, running count times from the
                // first row.
                for (i in 0 until dataLength) {
                    // _beacon_data_id goes to uuid, _beacon_tag_id to major, _beacon_tag_name to
                    // minor and _beacon_kind to label; the shared columns map as in BeaconDataDao.
                    val entity = BeaconDetail().apply {
                        uuid = cursor.getString(cursor.getColumnIndex("_beacon_data_id"))
                        major = cursor.getString(cursor.getColumnIndex("_beacon_tag_id"))
                        minor = cursor.getString(cursor.getColumnIndex("_beacon_tag_name"))
                        label = cursor.getString(cursor.getColumnIndex("_beacon_kind"))
                        type = cursor.getInt(cursor.getColumnIndex("_id"))
                        title = cursor.getString(cursor.getColumnIndex("_created"))
                        description = cursor.getString(cursor.getColumnIndex("_modified"))
                        version = cursor.getInt(cursor.getColumnIndex("_ng_flag"))
                        name = cursor.getString(cursor.getColumnIndex("_update_class"))
                    }

                    beaconDetailList.add(entity)

                    cursor.moveToNext()
                }
            }
        }

        return beaconDetailList
    }

    /**
     * beacon_tag登録バッチ.
     * @param tags 登録するbeacon_tag
     */
    fun saveAll(tags: List<BeaconDetail>) {
        val binds = mutableListOf<MutableList<String?>>()

        // The uuid is uppercased with Locale.ENGLISH, so the result does not vary with the default
        // locale, and _ng_flag is always "1".
        tags.forEach { bt ->
            val bind = mutableListOf<String?>()

            // BeaconUUID
            bind.add(bt.uuid.uppercase(Locale.ENGLISH))
            // BeaconTagId
            bind.add(bt.major)
            // BeaconTagName
            bind.add(bt.minor)
            // BeaconKind
            bind.add(bt.label)
            // NGフラグ
            bind.add("1")

            binds.add(bind)
        }

        val sql = buildInsertSql()
        insertBatch(sql, binds, BeaconTagDao::class.java.canonicalName!!)
    }

    /**
     * beacon_tag削除.
     * @param beaconKind 削除するbeacon_kind
     */
    fun deleteByKind(beaconKind: String) {
        // Doubling quotes keeps beaconKind a single string literal, and every row whose
        // _beacon_kind equals it is deleted. The finally block closes the statement even if
        // execute throws.
        val sql = StringBuilder(getDeleteSql()).apply {
            append(" WHERE ")
            append("_beacon_kind")
            append("=")
            append("'")
            append(beaconKind.replace("'", "''"))
            append("'")
            append(";")
        }.toString()

        val statement = db.compileStatement(sql)

        try {
            statement.execute()
        } finally {
            statement.close()
        }
    }
}
