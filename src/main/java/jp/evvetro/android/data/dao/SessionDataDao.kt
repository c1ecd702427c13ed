/*
 * Stores SdkSettings records in the session_data table, writing each field to a column whose name
 * differs from the field's. saveSessions applies a batch in one transaction, where each pair's
 * Boolean chooses insert-or-replace (true) or delete (false). findAll reads every row back into
 * new SdkSettings objects, splitting the comma-joined tag string that saveSessions wrote.
 */
package jp.evvetro.android.data.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.entity.SdkSettings
import jp.evvetro.android.util.Logger
import java.util.ArrayList
import java.util.Arrays

class SessionDataDao(db: SQLiteDatabase) : BaseDao(db, "session_data") {

    fun saveSessions(dataList: List<Pair<Boolean, SdkSettings>>) {
        // If any insert or delete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the whole batch back.
        db.beginTransaction()
        try {
            for (data in dataList) {
                // Entries with a null flag, null settings or null token are skipped without error.
                if (data.first == null) continue
                val s = data.second ?: continue
                val key = s.token
                if (key == null) continue

                if (data.first!!) {// true: insert or replace, false: delete
                    val cv = ContentValues()
                    cv.put("_tag_flag", if (s.isEnabled) 1 else 0)
                    cv.put("_type", s.interval)
                    cv.put("_type_key", key)
                    cv.put("_session_id", s.endpoint ?: "")
                    cv.put("_start_time", s.deviceId)
                    cv.put("_last_update_time", s.apiKey)
                    var relatTypeKeyList = ""
                    if (s.tags != null)
                        // Tags ["a", "b"] become "a,b"; null tags store an empty string.
                        relatTypeKeyList = TextUtils.join(",", s.tags!!)
                    cv.put("_relat_type_key_list", relatTypeKeyList)
                    db.insertWithOnConflict(
                            tableName, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE
                    )
                } else {
                    val whereStr = "_tag_flag = ? AND _type = ? AND _type_key = ?"
                    // A delete matches flag, interval and token together, so a row saved with a
                    // different enabled or interval value stays.
                    val whereArgs = arrayOf((if (s.isEnabled) "1" else "0"), s.interval.toString(), key)
                    Logger.instance.logDebug("whereStr:$whereStr")
                    db.delete(tableName, whereStr, whereArgs)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            if (db.inTransaction()) {
                db.endTransaction()
            }
        }
    }

    fun findAll(): List<SdkSettings> {
        val sessions = ArrayList<SdkSettings>()

        // Selects every column of every row; use closes the cursor even on error.
        db.query(tableName, null, null, null, null, null, null)
            .use { c ->
                if (c.moveToFirst()) {
                    do {
                        val session = SdkSettings()
                        session.setEndpoint(c.getString(c.getColumnIndex("_session_id")))
                        session.setInterval(c.getInt(c.getColumnIndex("_type")))
                        session.setToken(c.getString(c.getColumnIndex("_type_key")))
                        session.setEnabled(c.getInt(c.getColumnIndex("_tag_flag")) == 1)
                        session.setDeviceId(c.getString(c.getColumnIndex("_start_time")))
                        session.setApiKey(c.getString(c.getColumnIndex("_last_update_time")))
                        val tagsStr = c.getString(c.getColumnIndex("_relat_type_key_list"))
                        // For a null or empty string setTags is not called; otherwise "a,b" splits
                        // back to ["a", "b"], with trailing empty pieces dropped.
                        if (tagsStr != null && tagsStr != "") {
                            session.setTags(ArrayList(Arrays.asList(*tagsStr.split(",".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray())))
                        }
                        sessions.add(session)
                    } while (c.moveToNext())
                }
            }

        return sessions
    }
}
