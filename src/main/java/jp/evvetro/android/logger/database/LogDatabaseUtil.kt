/*
 * Keeps text log entries with a creation timestamp in the tn_logging SQLite table, reads the
 * entries older than a given time, and deletes entries by age or by id. Each operation opens its
 * own LogDatabaseHelper, runs its statement and closes the helper, all while holding the shared
 * LOCK, so calls from different threads run one after another. Exceptions from the database work
 * are caught, written to Logger and passed to LogCreateHandler as a new log instead of being
 * thrown. Id deletion first splits lists longer than 999 into chunks, then deletes each chunk as
 * its own batch.
 */
package jp.evvetro.android.logger.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.util.Pair
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.Logger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.min

object LogDatabaseUtil {
    /**
     * Guards every database access in this object; helpers are created per call, so this lock is
     * what keeps opens, statements and closes from overlapping.
     */
    private val LOCK = Any()

    fun insertLog(context: Context, detail: String) {
        synchronized(LOCK) {
            var helper: SQLiteOpenHelper? = null
            try {
                helper = LogDatabaseHelper(context)
                // The zero-padded, fixed-width pattern makes text comparison of created values
                // match time order, which the "created < ?" queries rely on; reads and deletes
                // must use the same pattern.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val date = Date()
                helper.writableDatabase.execSQL(
                    "INSERT INTO tn_logging (detail,created) values (?,?)",
                    arrayOf(
                        detail,
                        dateFormat.format(date)
                    )
                )
            } catch (e: Exception) {
                Logger.instance.logError("LD", "exception", e)
                LogCreateHandler.createLog(context, ExceptionConverter.convert(e))
            } finally {
                try {
                    helper?.close()
                } catch (e: Exception) {
                    Logger.instance.logError("PPLC", "Exception", e)
                }
            }
        }
    }

    // Returns null if the query fails before the result list is created
    fun getLogsBefore(context: Context, time: Date): List<Pair<Long, String>>? {
        // A new formatter is built on each call because SimpleDateFormat keeps internal state and
        // is not thread-safe.
        val endString : String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time)
        synchronized(LOCK) {
            var cursor: Cursor? = null
            var helper: SQLiteOpenHelper? = null
            var results: MutableList<Pair<Long, String>>? = null
            try {
                helper = LogDatabaseHelper(context)
                cursor = helper.readableDatabase.rawQuery(
                    "SELECT id,detail FROM tn_logging WHERE created < ?",
                    arrayOf(endString)
                )
                // The list is only created after the query succeeds, so a failing query returns
                // null, while a failure during iteration returns the rows read so far.
                results = ArrayList()
                // For an empty result the empty list is returned, and the finally block still
                // closes the cursor and helper first.
                if(!cursor!!.moveToFirst()){
                    return results
                }

                val idColumn = cursor.getColumnIndex("id")
                val detailColumn = cursor.getColumnIndex("detail")

                do {
                    val id = cursor.getLong(idColumn)
                    val detail = cursor.getString(detailColumn)
                    val result = Pair(id, detail)
                    results.add(result)
                }while(cursor.moveToNext())
            } catch (e: Exception) {
                Logger.instance.logError("LD", "exception", e)
                LogCreateHandler.createLog(context, ExceptionConverter.convert(e))
            } finally {
                try {
                    cursor?.close()
                    helper?.close()
                } catch (e: Exception) {
                    Logger.instance.logError("PPLC", "Exception", e)
                }
            }
            return results
        }
    }

    fun deleteLogsBefore(context: Context, time: Date) {
        synchronized(LOCK) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            var helper: SQLiteOpenHelper? = null
            try {
                helper = LogDatabaseHelper(context)
                val sql = "DELETE  FROM tn_logging WHERE created <  ?"
                val temp = dateFormat.format(time)
                val args = arrayOf(temp)
                helper.writableDatabase.execSQL(sql, args)
                // Written only after execSQL succeeds, recording the statement and the cutoff
                // used.
                Logger.instance.logWithTag("LDU", "sql:$sql arg:$temp")
            } catch (e: Exception) {
                Logger.instance.logError("LD", "exception", e)
                LogCreateHandler.createLog(context, ExceptionConverter.convert(e))
            } finally {
                try {
                    helper?.close()
                } catch (e: Exception) {
                    Logger.instance.logError("PPLC", "Exception", e)
                }
            }
        }
    }

    /**
     * Example: 2500 ids become chunks of 999, 999 and 502; exactly 999 ids stay a single batch.
     */
    fun deleteLogsByIds(context: Context, idList: List<Long>){
        //SQLiteの最大分割数999
        if(999 < idList.size){
            Logger.instance.log("[PPLoggerLoggingDBUtil][deleteLogByIdList] 分割して削除: ${idList.size}")
            // Each chunk takes the lock on its own, so other calls can run between chunks, and a
            // failed chunk does not stop the later ones.
            splitIntoChunks(idList).forEach { deleteBatch(context, it) }
        }else{
            deleteBatch(context, idList)
        }
    }

    private fun deleteBatch(context: Context, ids: List<Long>){
        //空の場合は処理しない
        if (ids.isEmpty()) return

        //処理するログをロギング
        Logger.instance.log("[PPLoggerLoggingDBUtil][deleteLogByLimitedIdList] 削除数: ${ids.size}")

        // Create the SQL statement
        val placeholders = Array(ids.size) { "?" }.joinToString(",")

        // Execute the SQL statement
        synchronized(LOCK) {
            var helper: SQLiteOpenHelper? = null
            try {
                helper = LogDatabaseHelper(context)
                val sql = "DELETE  FROM tn_logging WHERE id in  (%s)"
                // For three ids this gives "DELETE  FROM tn_logging WHERE id in  (?,?,?)"; the ids
                // are bound as arguments rather than placed in the SQL text.
                val sqlStatement = String.format(sql, placeholders)
                helper.writableDatabase.execSQL(sqlStatement, ids.toTypedArray())
            } catch (e: Exception) {
                Logger.instance.logError("LD", "exception", e)
                LogCreateHandler.createLog(context, ExceptionConverter.convert(e))
            } finally {
                try {
                    helper?.close()
                } catch (e: Exception) {
                    Logger.instance.logError("PPLC", "Exception", e)
                }
            }
        }
    }

    private fun <T> splitIntoChunks(list: List<T>): ArrayList<ArrayList<T>> {
        val resultList = ArrayList<ArrayList<T>>()

        // 分割後のリストの数を計算する
        val numChunks = ceil(list.size.toDouble() / 999).toInt()

        // numChunks is the size divided by 999, rounded up: 2500 ids give ceil(2.5025) = 3.
        for (i in 0 until numChunks) {
            // 分割後のリストの要素を取得する範囲を計算する
            val start = i * 999
            // min keeps the last range inside the list: for 2500 ids, i = 2 gives start 1998 and
            // end 2500.
            val end = min(start + 999, list.size)

            // 要素を取得して分割後のリストに追加する
            val chunk = ArrayList(list.subList(start, end))
            // Each chunk is a copy, not a subList view, so it stays valid on its own if the source
            // list changes later.
            resultList.add(chunk)
        }

        //処理するログをロギング
        Logger.instance.log("[PPLoggerLoggingDBUtil][splitSQLiteLimitArray] 分割数: ${resultList.size}")
        return resultList
    }
}
