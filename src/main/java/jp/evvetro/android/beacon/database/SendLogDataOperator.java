/*
 * Wraps each access to the send-log database in a RetryTask: execute() gets the shared
 * SendLogDatabaseHelper, opens a readable database for lookups or a writable one for inserts and
 * deletes, and calls SendLogTable. Exceptions are logged and rethrown from execute(), and whatever
 * executeWithRetry returns is checked against the expected type before use. Failures appear as -1
 * from register, false from the deletes and null from the lookups, so callers must test for these
 * values.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.SendLogTable;
import jp.evvetro.android.database2.SendLogDatabaseHelper;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.util.Logger;

/**
 * SendLog関連のDBアクセス処理を行う
 */
public final class SendLogDataOperator {

    /**
     * Built eagerly at class load; register is static, while every other method here is reached
     * through this instance.
     */
    public final static SendLogDataOperator instance = new SendLogDataOperator();

    private SendLogDataOperator() {
    }

    /**
     * 送信ログを持つデータを登録する
     *
     * @param context
     * @param sldEntity
     * @return
     */
    public static long register(final Context context, final TextEntity sldEntity) {

        // The task returns the row id from SendLogTable.insert boxed as a Long, or null when there
        // is no helper.
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {

                    SQLiteOpenHelper helper = SendLogDatabaseHelper.Companion.getInstance(context);
                    if(helper == null){
                        // Null fails the Long check below and so becomes -1.
                        return null;
                    }
                    long insertId;
                    SQLiteDatabase db = helper.getWritableDatabase();

                    insertId = (new SendLogTable(db)).insert(sldEntity);
                    return insertId;
                } catch (Exception e) {
                    Logger.instance.logError("[PPSendLogDataBaseOperator][registerSendLogData] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // Example: an insert returning 42 comes back as Long 42 and is returned as is; null or any
        // non-Long value gives -1.
        if (!(result instanceof Long)) result = null;
        Long resultOrNull = (Long) result;
        return resultOrNull != null ? resultOrNull : -1L;
    }

    /**
     * 全件探索
     *
     * @param context
     * @return
     */
    public List<TextEntity> getAll(final Context context) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = SendLogDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return null;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();
                    return (new SendLogTable(db)).findAll();
                } catch (Exception e) {
                    Logger.instance.logError("[PPSendLogDataBaseOperator][getAllSendLogDataList] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // Only the List type is checked; the elements are cast to TextEntity unchecked, and null
        // is returned both when there is no helper and when the result is not a list.
        if (!(result instanceof List<?>)) result = null;
        List<TextEntity> resultOrNull = (List<TextEntity>) result;
        return resultOrNull;
    }


    /**
     * Type別に探索
     *
     * @param context
     * @return
     */
    public List<TextEntity> getByType(final Context context, final String sendLogType) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = SendLogDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return null;
                    }

                    SQLiteDatabase db = helper.getReadableDatabase();
                    // The type string is passed to findByType as given, with no null or empty
                    // check here.
                    return (new SendLogTable(db)).findByType(sendLogType);
                } catch (Exception e) {
                    Logger.instance.logError("[PPSendLogDataBaseOperator][getSendLogDataList] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        if (!(result instanceof List<?>)) result = null;
        List<TextEntity> resultOrNull = (List<TextEntity>) result;
        return resultOrNull;
    }

    /**
     * ID別に探索
     *
     * @param context
     * @param id
     * @return
     */
    public TextEntity getById(final Context context, final long id) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = SendLogDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return null;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();

                    return (new SendLogTable(db)).findById(id);
                } catch (Exception e) {
                    Logger.instance.logError("[PPSendLogDataBaseOperator][getSendLogDataByID] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // A missing helper and a lookup that returns no TextEntity for the id both give null.
        if (!(result instanceof TextEntity)) result = null;
        TextEntity resultOrNull = (TextEntity) result;
        return resultOrNull;
    }


    /**
     * 指定IDのデータを削除する
     *
     * @param context
     * @param id
     * @return
     */
    public boolean deleteById(final Context context, final long id) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = SendLogDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    // The return value of SendLogTable.deleteById is not read, so true means only
                    // that the call returned without throwing, not that a row was removed.
                    SQLiteDatabase db = helper.getWritableDatabase();
                    (new SendLogTable(db)).deleteById(id);
                } catch (Exception e) {
                    Logger.instance.logError("[PPSendLogDataBaseOperator][deleteSendLogDataWithID] : " + e.getMessage(), e);
                    throw e;
                }
                return true;
            }
        }.executeWithRetry();
        if (!(result instanceof Boolean)) result = null;
        Boolean resultOrNull = (Boolean) result;
        return resultOrNull != null ? resultOrNull : false;
    }

    /**
     * 指定日付を基にデータを削除する
     *
     * @param context
     * @param date
     * @return
     */
    public boolean deleteByDate(final Context context, final String date) {
        // TextUtils.isEmpty is true for both null and an empty string, so either one returns false
        // before any database access.
        if (TextUtils.isEmpty(date)) {
            return false;
        }
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {

                    SQLiteOpenHelper helper = SendLogDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    // The date string goes to deleteBefore without parsing, so its format must be
                    // what that method expects.
                    SQLiteDatabase db = helper.getWritableDatabase();

                    (new SendLogTable(db)).deleteBefore(date);
                } catch (Exception e) {
                    Logger.instance.logError("[PPSendLogDataBaseOperator][deleteSendLogDataByDate] : " + e.getMessage(), e);
                    throw e;
                }
                return true;
            }
        }.executeWithRetry();
        if (!(result instanceof Boolean)) result = null;
        Boolean resultOrNull = (Boolean) result;
        return resultOrNull != null ? resultOrNull : false;
    }

}
