/*
 * Keeps error log records in the SQLite table "error_log_data", using the database handle and SQL
 * helpers inherited from BaseDao. insert turns a LogDataEntity into one row, with each getter
 * mapped to a column, and getSendErrorLogs maps every row back into a LogDataEntity that builds
 * its own log text. findSameErrorLogId looks a row up by exact error message, and
 * incrementDuplicateCount raises that row's duplicate counter, so a caller can pair them to count
 * a repeat. getErrorLogCount, deleteById, deleteErrorLogsBefore and deleteOldestErrorLog let
 * callers bound the table's size and age. Five methods log a failure through Logger before
 * rethrowing it, while deleteById and deleteOldestErrorLog rethrow without logging.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.LogDataEntity;
import jp.evvetro.android.data.entity.LogEntity;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;

public final class ErrorLogDao extends BaseDao {
    /**
     * The table name goes to BaseDao first because super must be the first call, so the Kotlin
     * null check on db runs only after the base constructor has received it.
     */
    public ErrorLogDao(SQLiteDatabase db) {
        super(db, "error_log_data");
        Intrinsics.checkParameterIsNotNull(db, "db");
    }

    /**
     * Adds one to _duplicate_log_count of the row whose _id equals sameErrorLogId. An id with no
     * row updates nothing and raises no error. Because the id is an int, appending it into the SQL
     * text cannot break the quoted literal.
     */
    public final void incrementDuplicateCount(int sameErrorLogId) {
        SQLiteStatement sqLiteStatement = null;
        try {
            // _duplicate_log_countカラムの値をインクリメント
            StringBuilder sb = new StringBuilder(getUpdateSql());
            sb.append(" SET ").append("_duplicate_log_count").append("=")
                    .append("_duplicate_log_count")
                    .append("+ 1").append(" WHERE ")
                    .append("_id").append(" = '")
                    .append(sameErrorLogId).append("';");
            try {
                // compileStatement reports a bad statement by throwing. The null branch only turns
                // an unexpected null into a NullPointerException through Kotlin's Intrinsics.
                sqLiteStatement = getDb().compileStatement(sb.toString());
                if (sqLiteStatement != null) {
                    sqLiteStatement.execute();
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (Exception e) {
                // The failure is logged and rethrown unchanged, so the caller still sees it, and
                // the finally block closes the statement on both paths.
                Logger.INSTANCE.logError("[PPErrorLogDataDAO][updateErrorLogDataDuplicateCount] : " + e.getMessage(), e);
                throw e;
            }
        } finally {
            // sqLiteStatement stays null when compileStatement threw, so only a statement that was
            // compiled gets closed.
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
        }
    }

    /**
     * Deletes the rows whose _id equals id. The id is bound to the single "?" placeholder, so it
     * never enters the SQL text, and an unknown id deletes nothing. Errors are rethrown without
     * being logged.
     */
    public final void deleteById(long id) {
        SQLiteStatement sqLiteStatement = null;
        try {
            StringBuilder sb = new StringBuilder(getDeleteSql())
                    .append(" WHERE ")
                    .append("_id")
                    .append(" = ?;");
            try {
                sqLiteStatement = getDb().compileStatement(sb.toString());
                if (sqLiteStatement != null) {
                    sqLiteStatement.bindLong(1, id);
                    sqLiteStatement.execute();
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (Exception e) {
                throw e;
            }
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
        }
    }

    /**
     * Copies each field of entity into the column of the same meaning. _id and _created are not
     * put here, even though other methods read _id and filter or sort on _created.
     */
    public final void insert(LogDataEntity entity) {
        Intrinsics.checkParameterIsNotNull(entity, "entity");
        ContentValues cv = new ContentValues();
        // The two counters are boxed for ContentValues.put. Every other column takes whatever
        // value its entity getter returns.
        cv.put("_send_log_fault_count", Integer.valueOf(entity.getSendLogFaultCount()));
        cv.put("_duplicate_log_count", Integer.valueOf(entity.getDuplicateLogCount()));
        cv.put("_sdk_version", entity.getSdkVersion());
        cv.put("_random", entity.getRandom());
        cv.put("_app_key", entity.getAppKey());
        cv.put("_pp_uuid", entity.getPpUuid());
        cv.put("_package_name", entity.getPackageName());
        cv.put("_log_create_time", entity.getLogCreateTime());
        cv.put("_log_create_date", entity.getLogCreateDate());
        cv.put("_sdk_version_code", entity.getSdkVersionCode());
        cv.put("_location_state", entity.getLocationState());
        cv.put("_sdk_push_state", entity.getSdkPushState());
        cv.put("_bluetooth_state", entity.getBluetoothState());
        cv.put("_wifi_state", entity.getWifiState());
        cv.put("_network_state", entity.getNetworkState());
        cv.put("_sdk_started", entity.getSdkStarted());
        cv.put("_beacon_started", entity.getBeaconStarted());
        cv.put("_geo_started", entity.getGeoStarted());
        cv.put("_wifi_started", entity.getWifiStarted());
        cv.put("_total_storage", entity.getTotalStorage());
        cv.put("_free_storage", entity.getFreeStorage());
        cv.put("_stack_trace", entity.getStackTrace());
        cv.put("_error_code", entity.getErrorCode());
        cv.put("_error_name", entity.getErrorName());
        cv.put("_error_message", entity.getErrorMessage());
        // getCanonicalName returns null only for local, anonymous or array classes, so the null
        // branch cannot run for this top-level class. The name is passed with the values to the
        // inherited insert.
        String canonicalName = ErrorLogDao.class.getCanonicalName();
        if (canonicalName == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        insert(cv, canonicalName);
    }

    /**
     * Deletes every row whose _created is less than or equal to date, so the bound is inclusive. A
     * row stamped exactly at date is removed too.
     */
    public final void deleteErrorLogsBefore(String date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        SQLiteStatement sqLiteStatement = null;
        try {
            StringBuilder sb = new StringBuilder(getDeleteSql());
            // quotes are doubled so the value stays a single SQL string literal
            sb.append(" WHERE ").append("_created").append(" <= '")
                    .append(date.replace("'", "''")).append("';");

            // The full statement, including the escaped date, is written to the debug log before
            // it runs.
            Logger.INSTANCE.logDebug("[PPErrorLogDataDAO][deleteErrorLogDataByDate] deleteErrorLogDataByDate sql : " + sb);
            try {
                sqLiteStatement = getDb().compileStatement(sb.toString());
                if (sqLiteStatement != null) {
                    sqLiteStatement.execute();
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (Exception e) {
                Logger.INSTANCE.logError("[PPErrorLogDataDAO][deleteErrorLogDataByDate] : " + e.getMessage(), e);
                throw e;
            }
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
        }
    }

    /**
     * Returns the _id of the first row whose _error_message equals errorMsg, or -1 when none
     * match. When several rows match, only the first row the cursor returns is used. Example:
     * errorMsg "can't open" is sent as 'can''t open' and matches the stored text can't open.
     */
    public final int findSameErrorLogId(String errorMsg) {
        Intrinsics.checkParameterIsNotNull(errorMsg, "errorMsg");
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        // quotes are doubled so the value stays a single SQL string literal
        sb.append("SELECT ").append("_id")
                .append(" FROM ").append(getTableName()).append(" WHERE ")
                .append("_error_message").append(" = '")
                .append(errorMsg.replace("'", "''")).append("';");
        Logger.INSTANCE.logDebug("[PPErrorLogDataDAO][getSameErrorLogId] SQL:" + sb);
        try {
            String sql = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(sql, "sb.toString()");
            cursor = rawQuery2(sql);
            // moveToFirst is false on an empty result, and that case ends in the -1 return.
            if (cursor.moveToFirst()) {
                if (cursor.getCount() != 0) {
                    // The _id is read as an int, the same type that incrementDuplicateCount takes,
                    // so the result can be passed to it directly.
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Logger.INSTANCE.logDebug("[PPErrorLogDataDAO][getSameErrorLogId] sameErrorID:" + id);
                    return id;
                }
            }
            return -1;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPErrorLogDataDAO][getSameErrorLogId] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads every row of the table into LogDataEntity objects in cursor order and returns them as
     * LogEntity elements. An empty table fails moveToFirst and returns the empty list.
     */
    public final ArrayList<LogEntity> getSendErrorLogs() {
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder().append(getSelectAllSql()).append(";");
        ArrayList<LogEntity> list = new ArrayList<>();
        try {
            String sql = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(sql, "sb.toString()");
            cursor = rawQuery2(sql);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                // The loop runs count times and advances the cursor after each row, so each pass
                // reads the row the cursor currently sits on.
                int i = 0;
                while (i < count) {
                    LogDataEntity entity = new LogDataEntity();
                    entity.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    entity.setSendLogFaultCount(cursor.getInt(cursor.getColumnIndex("_send_log_fault_count")));
                    entity.setDuplicateLogCount(cursor.getInt(cursor.getColumnIndex("_duplicate_log_count")));
                    entity.setSdkVersion(cursor.getString(cursor.getColumnIndex("_sdk_version")));
                    entity.setRandom(cursor.getString(cursor.getColumnIndex("_random")));
                    entity.setAppKey(cursor.getString(cursor.getColumnIndex("_app_key")));
                    entity.setPpUuid(cursor.getString(cursor.getColumnIndex("_pp_uuid")));
                    entity.setPackageName(cursor.getString(cursor.getColumnIndex("_package_name")));
                    entity.setLogCreateTime(cursor.getString(cursor.getColumnIndex("_log_create_time")));
                    entity.setLogCreateDate(cursor.getString(cursor.getColumnIndex("_log_create_date")));
                    entity.setSdkVersionCode(cursor.getString(cursor.getColumnIndex("_sdk_version_code")));
                    entity.setLocationState(cursor.getString(cursor.getColumnIndex("_location_state")));
                    entity.setSdkPushState(cursor.getString(cursor.getColumnIndex("_sdk_push_state")));
                    entity.setBluetoothState(cursor.getString(cursor.getColumnIndex("_bluetooth_state")));
                    entity.setWifiState(cursor.getString(cursor.getColumnIndex("_wifi_state")));
                    entity.setNetworkState(cursor.getString(cursor.getColumnIndex("_network_state")));
                    entity.setSdkStarted(cursor.getString(cursor.getColumnIndex("_sdk_started")));
                    entity.setBeaconStarted(cursor.getString(cursor.getColumnIndex("_beacon_started")));
                    entity.setGeoStarted(cursor.getString(cursor.getColumnIndex("_geo_started")));
                    entity.setWifiStarted(cursor.getString(cursor.getColumnIndex("_wifi_started")));
                    entity.setTotalStorage(cursor.getString(cursor.getColumnIndex("_total_storage")));
                    entity.setFreeStorage(cursor.getString(cursor.getColumnIndex("_free_storage")));
                    entity.setStackTrace(cursor.getString(cursor.getColumnIndex("_stack_trace")));
                    entity.setErrorCode(cursor.getString(cursor.getColumnIndex("_error_code")));
                    entity.setErrorName(cursor.getString(cursor.getColumnIndex("_error_name")));
                    entity.setErrorMessage(cursor.getString(cursor.getColumnIndex("_error_message")));
                    // createLogText runs only after every setter, so it sees the complete row. If
                    // getLogText is null afterwards, a NullPointerException is thrown before the
                    // entity is added, which aborts the whole read.
                    entity.createLogText();
                    Logger logger = Logger.INSTANCE;
                    StringBuilder append = new StringBuilder()
                            .append("[PPErrorLogDataDAO][allSendErrorLogDataList] 作成ログ: ");
                    String logText = entity.getLogText();
                    if (logText == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    logger.logDebug(append.append(logText).toString());
                    list.add(entity);
                    cursor.moveToNext();
                    i++;
                }
            }
            return list;
        } catch (Exception e) {
            // Any failure, including that NullPointerException, is logged and rethrown, and the
            // finally block still closes the cursor.
            Logger.INSTANCE.logError("[PPErrorLogDataDAO][allSendErrorLogDataList] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rows by selecting every _id and reading the cursor's row count. An empty table fails
     * moveToFirst and gives 0.
     */
    public final int getErrorLogCount() {
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder().append("SELECT ").append("_id")
                .append(" FROM ").append(getTableName());
        try {
            String sql = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(sql, "sql.toString()");
            cursor = rawQuery2(sql);
            return cursor.moveToFirst() ? cursor.getCount() : 0;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPErrorLogDataDAO][errorLogCount] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the one row that sorts first by _created ascending, which is the oldest. On an empty
     * table the subquery yields nothing and no row is deleted. execSQL runs the text directly, so
     * there is no statement to close, and errors are rethrown without being logged.
     */
    public final void deleteOldestErrorLog() {
        StringBuilder sb = new StringBuilder(getDeleteSql());
        sb.append(" WHERE ").append("_id").append(" IN (SELECT ")
                .append("_id").append(" FROM ")
                .append(getTableName()).append(" ORDER BY ")
                .append("_created").append(" ASC LIMIT 1);");
        Logger.INSTANCE.logDebug("[PPErrorLogDataDAO][deleteOldestErrorLog] delete sql : " + sb);
        try {
            getDb().execSQL(sb.toString());
        } catch (Exception e) {
            throw e;
        }
    }
}
