/*
 * Stores log text in the SQLite table tn_logging and reads, stamps and prunes those rows through a
 * set of static methods. Each database method takes the shared lock LOG_DB_SYNC_OBJ, opens a new
 * PPLoggerLoggingDBHelper, runs one statement from the constants above, and closes its cursor and
 * helper in finally. A row is inserted with a created time, listed while its sended column is
 * NULL, then stamped with a send time by setSendTimeById, and later removed by id, by created or
 * sended date, or by cp_type. Most methods pass failures to PPLoggerErrorLogTask instead of
 * throwing; deleteOldestLogOfCpType and getLogCountOfLogCpType let them reach the caller. Dates
 * are stored as FORMAT_CREATED text, so the date filters are plain string comparisons.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * ロギング用DB操作ユーティリティ
 */
public class PPLoggerLoggingDBUtil {

    /**
     * DB書き込み中排他制御オブジェクト
     */
    public static final Object LOG_DB_SYNC_OBJ = new Object();

    /**
     * 日時のフォーマット文字列
     */
    public static final String FORMAT_CREATED = "yyyy-MM-dd HH:mm:ss";

    /**
     * SQLite parameter limit
     */
    public static final int SQLITE_PARAMETER_LIMIT = 999;

    /**
     * SQL statements
     */
    public static final String INSERT_SQL = "INSERT INTO tn_logging " +
                                            "(detail,created) values (?,?)";

    /**
     * Picks every row whose sended column is still NULL, meaning UPDATE_SEND_LOG_SQL has not
     * stamped it yet. There is no ORDER BY or LIMIT, so all pending rows come back in whatever
     * order SQLite returns them.
     */
    public static final String SELECT_FIRST_LOG_SQL = "SELECT id,detail FROM tn_logging " +
                                                      "WHERE sended IS NULL";

    /**
     * The first placeholder takes the formatted send time and the second takes the row id, so
     * callers must bind them in that order.
     */
    public static final String UPDATE_SEND_LOG_SQL = "UPDATE tn_logging " +
                                                     "SET sended  = ? " +
                                                     " WHERE id =  ?";

    public static final String DELETE_LOG_BY_ID_SQL = "DELETE  FROM tn_logging " +
                                                      "WHERE id =  ?";

    /**
     * String.format fills %s with one '?' per id, joined by commas, so the ids are still bound as
     * parameters and not pasted into the SQL text.
     */
    public static final String DELETE_LOG_BY_ID_LIST_SQL = "DELETE  FROM tn_logging " +
                                                           "WHERE id in  (%s)";

    /**
     * created holds FORMAT_CREATED text, which is fixed-width, zero-padded and runs from year down
     * to second, so a string '<' gives chronological order. The comparison is strict, so rows
     * created in the same second as the bound date are kept.
     */
    public static final String DELETE_LOG_BEFORE_DATE_SQL = "DELETE  FROM tn_logging " +
                                                            "WHERE created <  ?";

    /**
     * The inner SELECT finds rows whose detail contains "cp_type=<value>&" and keeps only the
     * lowest id, so each call deletes at most one row. If nothing matches, nothing is deleted.
     * Because the value is joined into a LIKE pattern, a '%' or '_' in it acts as a wildcard
     * unless it is escaped with '$'.
     */
    public static final String DELETE_OLDEST_LOG_OF_CP_TYPE = "DELETE FROM tn_logging " +
                                                              "WHERE id IN " +
                                                              "(SELECT id FROM tn_logging " +
                                                              "WHERE detail LIKE '%cp_type='||?||'&%' ESCAPE '$' " +
                                                              "ORDER BY id ASC LIMIT 1)";

    /**
     * Uses the same strict string comparison on created as DELETE_LOG_BEFORE_DATE_SQL, so it
     * returns exactly the rows that statement would delete for the same date.
     */
    public static final String SELECT_ALL_LOG_BEFORE_DATE_SQL = "SELECT id,detail FROM tn_logging " +
                                                                "WHERE created < ?";

    /**
     * Like the delete query, this has a trailing '&'. Type "1" therefore does not match rows
     * containing "cp_type=12".
     */
    public static final String SELECT_ALL_LOG_WITH_TYPE_SQL = "SELECT id,detail FROM tn_logging " +
                                                              "WHERE detail LIKE '%cp_type='||?||'&%' ESCAPE '$'";

    /**
     * In SQL a comparison with NULL is never true, so rows that were never stamped with a send
     * time are never returned here.
     */
    public static final String SELECT_SENDED_BEFORE_DATE_SQL = "SELECT id,detail FROM tn_logging " +
                                                               "WHERE sended <  ? ";


    /////////////////////////////////////////////////
    // public
    /////////////////////////////////////////////////

    /**
     * Save log data
     *
     * @param ctx        Application context
     * @param logContent ログ内容
     */
    public static void saveLogData(Context ctx,
                                   String logContent) {

        // Missing input is dropped silently and nothing is written or logged.
        if (ctx == null || logContent == null) {
            return;
        }

        // All reads and writes in this class synchronize on this same object, so only one of these
        // calls uses the database at a time within the process.
        synchronized (LOG_DB_SYNC_OBJ) {
            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                // A new helper is opened for each call and closed in finally, so no connection is
                // kept between calls.
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                // A new formatter is built per call, so no SimpleDateFormat instance is shared
                // between threads. Locale.ENGLISH keeps the digits ASCII, and the formatter's
                // default time zone decides the wall-clock time that is stored.
                SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                Date date = new Date();

                dbHelper.getWritableDatabase().execSQL(INSERT_SQL,
                        new String[]{logContent, formatter.format(date)});


            } catch (Exception e) {
                // A failed insert is reported through the error-log task and is not rethrown, so
                // the caller cannot tell that the row was lost.
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (dbHelper != null) {
                    try {
                        // A failure while closing is ignored, so it cannot replace an error that
                        // was already reported or break a call that succeeded.
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }


    /**
     * Get logs not yet sent
     *
     * @param ctx Application context
     * @return ログ情報
     */
    public static List<Pair<Long, String>> getLogFirstSend(Context ctx, Date createdDate) {

        // Returns null for missing input, which callers must tell apart from an empty list when no
        // rows are pending.
        if (ctx == null || createdDate == null) {
            return null;
        }

        // log stays null if opening the database or running the query throws; if iteration fails
        // partway, the rows read so far are returned.
        List<Pair<Long, String>> log = null;

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);
                // SQL生成
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_FIRST_LOG_SQL, new String[]{});
                // クエリ実施
                log = new ArrayList<Pair<Long, String>>();
                // moveToFirst is false on an empty result, which leaves log as an empty list
                // instead of null.
                if (cursor.moveToFirst()) {
                    do {
                        // ID取得
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        // 詳細
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        log.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                // The exception is reported and the method goes on to return whatever log holds at
                // that point.
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        // Each Pair holds the row id first and the detail text second; the id is the value
        // expected by setSendTimeById and the delete methods.
        return log;
    }


    /**
     * Send time set
     *
     * @param ctx            Application context
     * @param sendTimeStatus 送信完了日時
     * @param id             ログ保存ID
     */
    public static void setSendTimeById(Context ctx,
                                       Date sendTimeStatus,
                                       long id) {

        // Ids of zero or less are ignored without a query being run.
        if (ctx == null || sendTimeStatus == null || id <= 0) {
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                // Formatting with FORMAT_CREATED keeps sended comparable as text by
                // SELECT_SENDED_BEFORE_DATE_SQL. An id that matches no row updates nothing and
                // raises no error.
                dbHelper.getWritableDatabase().execSQL(UPDATE_SEND_LOG_SQL,
                        new String[]{formatter.format(sendTimeStatus), String.valueOf(id)});

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Delete 1 log
     *
     * @param ctx Application context
     * @param id  log id
     */
    public static void deleteLogById(Context ctx, long id) {

        // Ids of zero or less are ignored without a query being run.
        if (ctx == null || id <= 0) {
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                // Deleting an id that is not present affects no rows and is not treated as an
                // error.
                dbHelper.getWritableDatabase().execSQL(DELETE_LOG_BY_ID_SQL,
                        new String[]{String.valueOf(id)});

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * delete 複数ログ
     * パラメーター数がsqliteの上限999を超えるとエラーが発生するため上限を下回るように分けて実行する
     *
     * @param ctx          Application context
     * @param deleteIdList ログ保存IDのリスト
     */
    public static void deleteLogByIdList(Context ctx,
                                         List<Long> deleteIdList) {
        // This level takes no lock; each chunk locks and runs on its own, so a large delete is not
        // atomic, and other calls may run between chunks. For example, 999 ids run as one
        // statement, while 1000 ids run as chunks of 999 and 1.
        if (SQLITE_PARAMETER_LIMIT < deleteIdList.size()) {
            // parameter制限(999)値を超える場合、配列を分割してパラメーター制限以下にし一つ一つ処理を行う
            ArrayList<ArrayList<Long>> splitedIdList = splitSQLiteLimitArray(deleteIdList);
            for (ArrayList<Long> idList : splitedIdList) {
                // deleteする
                deleteLogByLimitedIdList(ctx, idList);
            }
        } else {
            // パラメーター制限(999)値以下の場合はそのまま実行
            // deleteする
            deleteLogByLimitedIdList(ctx, deleteIdList);
        }
    }

    /**
     * Delete a number of logs
     * deleteする
     * deleteLogByIdListから、パラメーター数がsqliteの上限999以下のリストで呼ばれる
     *
     * @param ctx          Application context
     * @param deleteIdList ログ保存IDのリスト
     */
    public static void deleteLogByLimitedIdList(Context ctx,
                                                List<Long> deleteIdList) {
        // Null, empty or missing input returns at once, which also means the SQL never gets an
        // empty "in ()" list.
        if (ctx == null || deleteIdList == null || deleteIdList.size() == 0) {
            return;
        }
        // Builds one '?' per id. For example, three ids give "?,?,?" and the statement "WHERE id
        // in  (?,?,?)". Callers must keep the list at SQLITE_PARAMETER_LIMIT entries or fewer.
        String[] joinedIds = new String[deleteIdList.size()];
        Arrays.fill(joinedIds, "?");

        String ids = TextUtils.join(",", joinedIds);

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                // The array is sized exactly to the list, so toArray fills it and it becomes the
                // bind arguments in list order, one for each '?'.
                Long[] params = new Long[deleteIdList.size()];
                dbHelper.getWritableDatabase().execSQL(String.format(DELETE_LOG_BY_ID_LIST_SQL, ids),
                        deleteIdList.toArray(params));

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * 配列を分割する(sqliteエラー回避用)
     *
     * @param deleteIds 配列
     * @param <T>       ジェネリクス(※splitする配列側の型)
     * @return splitSize毎に分割された引数と同じ型の配列
     */
    public static <T> ArrayList<ArrayList<T>> splitSQLiteLimitArray(List<T> deleteIds) {
        // Returns null for null input, while an empty list gives an empty result because
        // splitArrayCount is zero.
        if (deleteIds == null) {
            return null;
        }
        ArrayList<ArrayList<T>> resultArray = new ArrayList<ArrayList<T>>();

        // The chunk size matches SQLITE_PARAMETER_LIMIT, so no chunk needs more bound parameters
        // than that limit.
        int splitSize = 999;
        int arraySize = deleteIds.size();
        // Division is done in double so that ceil rounds a partial chunk up. For example, 2500 ids
        // give ceil(2.50...) = 3 chunks covering index ranges 0–999, 999–1998 and 1998–2500, with
        // sizes 999, 999 and 502.
        int splitArrayCount = (int) Math.ceil(arraySize / (double) splitSize);

        for (int i = 0; i < splitArrayCount; i++) {
            int fromIndex = i * splitSize;
            int toIndex = Math.min((i + 1) * splitSize, arraySize);
            // Each subList view is copied into its own ArrayList, so the chunks do not stay tied
            // to the input list.
            resultArray.add(new ArrayList<T>(deleteIds.subList(fromIndex, toIndex)));
        }
        return resultArray;
    }

    /**
     * CPタイプごとに最も古いログを1件削除する
     *
     * @param ctx    Application context
     * @param cpType イベントのタイプ
     */
    public static void deleteOldestLogOfCpType(Context ctx,
                                               String cpType) {

        // Returns without doing anything when ctx is null or cpType is null or empty.
        if (ctx == null || TextUtils.isEmpty(cpType)) {
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {
            PPLoggerLoggingDBHelper dbHelper = null;

            // There is no catch here: a database exception reaches the caller after the helper is
            // closed in finally, and is not reported through the error-log task.
            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                dbHelper.getWritableDatabase().execSQL(DELETE_OLDEST_LOG_OF_CP_TYPE,
                        new String[]{cpType});

            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * Delete logs recorded before a given date
     *
     * @param ctx  Application context
     * @param date 指定日付
     */
    public static void deleteLogBeforeDate(Context ctx,
                                           Date date) {

        // Returns without doing anything when ctx or date is missing.
        if (ctx == null || date == null) {
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {
            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                // The date is formatted the same way as created, so the text comparison in the SQL
                // matches time order.
                dbHelper.getWritableDatabase().execSQL(DELETE_LOG_BEFORE_DATE_SQL,
                        new String[]{formatter.format(date)});

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * 指定日付以前のすべての行を取得する
     *
     * @param ctx  Application context
     * @param date 指定日付
     */
    public static List<Pair<Long, String>> getAllLogBeforeDate(Context ctx, Date date) {
        // Returns null when ctx or date is missing, which callers must tell apart from an empty
        // list.
        if (ctx == null || date == null) {
            return null;
        }

        List<Pair<Long, String>> log = null;
        // The cursor is declared outside the lock but is opened and closed only while the lock is
        // held.
        Cursor cursor = null;

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                // Formatting with FORMAT_CREATED makes the bound value compare against created in
                // time order.
                SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                // クエリ実施
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_ALL_LOG_BEFORE_DATE_SQL, new String[]{formatter.format(date)});
                // log becomes an empty list once the query has run, and stays null only if setup
                // or the query throws.
                log = new ArrayList<Pair<Long, String>>();

                if (cursor.moveToFirst()) {
                    do {
                        // ID取得
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        // 詳細
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        log.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        return log;
    }


    /**
     * ログ件数取得（CPタイプごと）
     *
     * @param ctx    Application context
     * @param cpType イベントのタイプ
     */
    public static int getLogCountOfLogCpType(Context ctx,
                                             String cpType) {

        // A null or empty type gives a count of 0 without querying.
        if (ctx == null || TextUtils.isEmpty(cpType)) {
            return 0;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            // Rows are collected only so they can be counted; the list is thrown away once its
            // size is returned.
            List<Pair<Long, String>> log = new ArrayList<Pair<Long, String>>();
            Cursor cursor = null;

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                // The type is bound into the LIKE pattern, so any '%' or '_' in it also acts as a
                // wildcard. Because there is no catch, query failures reach the caller after
                // cursor and helper are closed.
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_ALL_LOG_WITH_TYPE_SQL, new String[]{cpType});
                // クエリ実施
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // ID取得
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        // 詳細
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        log.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
            // The return happens inside the lock, after finally has closed everything.
            return log.size();
        }
    }


    /**
     * Get logs sent before a given date
     *
     * @param ctx          Application context
     * @param sendTimeDate 指定日付
     */
    public static List<Pair<Long, String>> getLogSendedBeforeDate(Context ctx, Date sendTimeDate) {

        // Returns null when ctx or sendTimeDate is missing, which callers must tell apart from an
        // empty list.
        if (ctx == null || sendTimeDate == null) {
            return null;
        }

        List<Pair<Long, String>> log = null;

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                // The bound date is formatted the same way as sended was stored, so the text
                // comparison matches time order.
                SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                // クエリ実施
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_SENDED_BEFORE_DATE_SQL,
                        new String[]{formatter.format(sendTimeDate)});
                // log becomes an empty list once the query has run, and stays null only if setup
                // or the query throws.
                log = new ArrayList<Pair<Long, String>>();

                if (cursor.moveToFirst()) {
                    do {
                        // ID取得
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        // 詳細
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        log.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        return log;
    }

    /**
     * Save multiple logs
     *
     * @param ctx            Application context
     * @param logContentList ログ内容
     * @param sendTimeDate   登録日付/時刻。未設定の場合は登録時点のシステム日付/時刻
     */
    public static void saveLogDataList(Context ctx,
                                       List<String> logContentList,
                                       Date sendTimeDate) {

        // Returns without writing when ctx is null or the list is null or empty.
        if (ctx == null || logContentList == null || logContentList.size() == 0) {
            return;
        }
        // When sendTimeDate is null the current time is used, and it is read once, so every row in
        // the batch gets the same created value.
        if (sendTimeDate == null) {
            sendTimeDate = new Date();
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(ctx);

                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

                SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                // Wrapping the inserts in one transaction means they are committed together or not
                // at all.
                sqLiteDatabase.beginTransaction();
                try {
                    for (String logContent : logContentList) {
                        // Each string becomes its own row. The timestamp is formatted again on
                        // every pass, but it always gives the same text.
                        sqLiteDatabase.execSQL(INSERT_SQL,
                                new String[]{logContent, formatter.format(sendTimeDate)});
                    }
                    // This is reached only if every insert succeeded. If any insert throws,
                    // endTransaction rolls back the whole batch.
                    sqLiteDatabase.setTransactionSuccessful();

                } finally {
                    // endTransaction runs before the helper is closed in the outer finally, so the
                    // transaction is always ended, whether it was committed or rolled back.
                    sqLiteDatabase.endTransaction();
                }

            } catch (Exception e) {
                // A batch that was rolled back is reported here and not rethrown, so the caller
                // gets no sign that the whole list was lost.
                PPLoggerErrorLogTask.generateErrorLog(ctx, PPLoggerExceptionFactory.generateException(e));

            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

}
