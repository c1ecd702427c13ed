/*
 * Wraps each read or write on the S3 list database in a RetryTask whose execute() gets the shared
 * S3ListDatabaseHelper, opens a readable or writable database and hands it to S3ListLocalDAO for
 * the local table or to S3ListDataDAO for the data table. Every method takes the same path: a
 * missing helper yields false or null, an exception is logged and rethrown from execute(), and the
 * Object that executeWithRetry returns is type-checked before it becomes the method's result. Any
 * value of the wrong type becomes false or null, so callers cannot tell a missing helper from a
 * negative answer. Apart from the singleton fields, no state is kept between calls.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.S3ListDataDAO;
import jp.evvetro.android.data.dao.S3ListLocalDAO;
import jp.evvetro.android.database2.S3ListDatabaseHelper;
import jp.evvetro.android.entity.EndpointEntity;
import jp.evvetro.android.entity.FileEntity;
import jp.evvetro.android.util.Logger;

/**
 * List関連のDBアクセス処理を行う
 */
public final class S3ListDataOperator {

    /**
     * Built eagerly when the class loads and, with the constructor private, it is the only
     * instance; it is also the only way to reach the non-static methods registerAll, deleteAll and
     * isTableExisting.
     */
    public final static S3ListDataOperator instance = new S3ListDataOperator();
    // Java callers reach it as INSTANCE; the methods Kotlin calls on the class are static.
    public static final S3ListDataOperator INSTANCE = instance;

    private S3ListDataOperator() {
    }

    /**
     * S3ListLocalTableに新しく追加する
     *
     * @param context
     * @param fileType
     * @param entity
     * @return
     */
    public static boolean registerLocal(final Context context, final String fileType, final FileEntity entity) {
        // The anonymous task holds the whole database step for executeWithRetry, and its result
        // comes back as a plain Object that must be checked before use.
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    // Without a helper there is no database to open, so the task returns false
                    // instead of throwing.
                    if (helper == null) {
                        return false;
                    }
                    long insertId;
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // The id from the insert is only logged; the method reports success as true,
                    // never the id itself.
                    insertId = (new S3ListLocalDAO(db)).insertS3ListLocal(fileType, entity);
                    Logger.instance.logDebug("[PPS3ListDataBaseOperator][registerS3ListLocal] insertId : " + insertId);
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][registerS3ListLocal] : " + e.getMessage(), e);
                    // Rethrowing rather than returning false leaves the failure to
                    // executeWithRetry's own handling instead of hiding it here.
                    throw e;
                }
                return true;
            }
        }.executeWithRetry();
        // Anything other than a Boolean, including null, becomes null and then false, so the only
        // true the task produces comes after a completed insert.
        if (!(result instanceof Boolean)) result = null;
        Boolean resultOrNull = (Boolean) result;
        return resultOrNull != null ? resultOrNull : false;
    }

    /**
     * 渡されたentityをS3ListLocalTableに更新する
     *
     * @param context
     * @return
     */
    public static boolean updateLocal(final Context context, final int id, final FileEntity entity) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    // The update's own result is not read, so true means only that
                    // updateS3ListLocal returned without throwing, not that a row with this id
                    // existed.
                    SQLiteDatabase db = helper.getWritableDatabase();
                    (new S3ListLocalDAO(db)).updateS3ListLocal(id, entity);
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][updateS3ListLocal] : " + e.getMessage(), e);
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
     * 指定したfileTypeのレコードをS3ListLocalTableから削除する
     *
     * @param context
     * @param fileType
     * @return
     */
    public static boolean deleteLocalByType(final Context context, final String fileType) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // Only rows of the given fileType are targeted; as with the update, true tells
                    // only that the delete call returned without an exception.
                    new S3ListLocalDAO(db).deleteS3ListLocalByType(fileType);
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][deleteS3ListLocalListByType] : " + e.getMessage(), e);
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
     * fileTypeを指定してlocalテーブルから情報を取得する
     *
     * @param context
     * @param fileType
     * @return
     */
    public static EndpointEntity getLocalByType(final Context context, final String fileType) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        // Returning Boolean false here instead of an EndpointEntity means the type
                        // check after executeWithRetry turns it into null.
                        return false;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();

                    S3ListLocalDAO s3ListLocalDao = new S3ListLocalDAO(db);
                    return s3ListLocalDao.getS3ListLocalByType(fileType);
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][getS3ListLocalByType] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // Example: with no helper the task returns false, which fails this check, so the caller
        // gets null; a DAO that finds nothing and returns null also ends as null.
        if (!(result instanceof EndpointEntity)) result = null;
        return (EndpointEntity) result;
    }

    /**
     * S3ListDataTableに新しく追加する
     *
     * @param context
     * @param entityList
     * @return
     */
    public boolean registerAll(final Context context, List<FileEntity> entityList) {
        // An empty list returns false before any database work; a null list throws
        // NullPointerException here, outside the retry.
        if (entityList.isEmpty()) {
            return false;
        }
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    // The whole list goes to a single insertS3ListData call, so how the rows are
                    // batched or rolled back is decided by S3ListDataDAO.
                    SQLiteDatabase db = helper.getWritableDatabase();
                    (new S3ListDataDAO(db)).insertS3ListData(entityList);
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][registerS3ListData] : " + e.getMessage(), e);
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
     * S3ListDataTableの全レコードを取得する
     *
     * @param context
     * @return
     */
    public static List<FileEntity> getAll(final Context context) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        // Unlike the Boolean methods, the missing-helper case returns null
                        // directly, which matches the list result type.
                        return null;
                    }

                    SQLiteDatabase db = helper.getReadableDatabase();
                    return (new S3ListDataDAO(db)).getAllS3ListData();
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][getS3ListDataAll] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // Only the List type is checked; the cast to List<FileEntity> is unchecked, so a wrong
        // element type would only fail when elements are read.
        if (!(result instanceof List)) result = null;
        return (List<FileEntity>) result;
    }


    /**
     * S3ListDataTableが保持する全てのレコードを削除する
     *
     * @param context
     * @return
     */
    public boolean deleteAll(final Context context) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    (new S3ListDataDAO(db)).deleteAllS3ListData();
                } catch (SQLException e) {
                    // Both catch blocks log the same message and rethrow, so
                    // android.database.SQLException and any other exception end the task the same
                    // way.
                    Logger.instance.logError("[PPS3ListDataBaseOperator][deleteAllS3ListData] : " + e.getMessage(), e);
                    throw e;
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][deleteAllS3ListData] : " + e.getMessage(), e);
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
     *  判定対象のテーブルが存在しているかを判断
     * @param context
     * @return
     */
    public boolean isTableExisting(Context context) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    SQLiteOpenHelper helper = S3ListDatabaseHelper.Companion.getInstance(context);
                    if (helper == null) {
                        return false;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();
                    // Only a query is made, so a readable database is enough; a false from the DAO
                    // and a missing helper both end as false.
                    return (new S3ListDataDAO(db)).isExistingS3ListDataTable();
                } catch (Exception e) {
                    Logger.instance.logError("[PPS3ListDataBaseOperator][isExistingS3ListDataTable] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        if (!(result instanceof Boolean)) result = null;
        Boolean resultOrNull = (Boolean) result;
        return resultOrNull != null ? resultOrNull : false;
    }
}
