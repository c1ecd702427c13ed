/*
 * Stores, looks up, counts and removes error log rows through a singleton that wraps each database
 * operation in its own RetryTask subclass. Every public method builds a task, calls
 * executeWithRetry and unwraps the returned Object, substituting a fixed fallback (-1, 0, false or
 * null) when the result is missing or of another type. Each task gets a helper from
 * ErrorLogDatabaseHelper, opens a writable or readable database, and hands it to a fresh
 * ErrorLogDao for a single call. A failure inside a task is logged with a method-specific tag and
 * rethrown, so the exception reaches executeWithRetry instead of being swallowed.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

import common.util.text.log.LogHelper;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.ErrorLogDao;
import jp.evvetro.android.database2.ErrorLogDatabaseHelper;
import jp.evvetro.android.entity.LogDataEntity;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.util.Logger;

public final class ErrorLogDataBaseOperator {

    /**
     * The constructor is private, so this is the only instance; callers reach every method through
     * it except registerErrorLogData, which is static.
     */
    public static final ErrorLogDataBaseOperator instance = new ErrorLogDataBaseOperator();

    private ErrorLogDataBaseOperator() {}

    /**
     * The task returns null whether or not a row was written, so nothing about success or the new
     * row is reported back to the caller.
     */
    public static void registerErrorLogData(final Context context, final LogDataEntity entity) {
        new RegisterErrorLogTask(context, entity).executeWithRetry();
    }

    public final int getSameErrorLogId(final Context context, final String errorMsg) {
        // An empty or null message returns -1 without touching the database, the same value
        // returned when no matching row is found or the helper is unavailable.
        if (TextUtils.isEmpty(errorMsg)) {
            return -1;
        }
        Object execResult = new GetSameErrorLogIdTask(context, errorMsg).executeWithRetry();
        // Any result that is not an Integer, including the null a task returns when the helper is
        // missing, collapses to -1.
        Integer result = execResult instanceof Integer ? (Integer) execResult : null;
        return result != null ? result : -1;
    }

    /**
     * The id is stored in the task's duplicateCount field and passed unchanged to
     * incrementDuplicateCount; true only means the DAO call returned without throwing.
     */
    public final boolean updateErrorLogDuplicateCount(final Context context, final int id) {
        Object execResult = new UpdateErrorLogDuplicateCountTask(context, id).executeWithRetry();
        Boolean result = execResult instanceof Boolean ? (Boolean) execResult : null;
        return result != null ? result : false;
    }

    public final boolean deleteErrorLogById(final Context context, final long id) {
        Object execResult = new DeleteErrorLogByIdTask(context, id).executeWithRetry();
        Boolean result = execResult instanceof Boolean ? (Boolean) execResult : null;
        return result != null ? result : false;
    }

    /**
     * An empty or null date returns false before any task is built; otherwise the date string is
     * passed as given to deleteErrorLogsBefore.
     */
    public final boolean deleteErrorLogByDate(final Context context, final String date) {
        if (TextUtils.isEmpty(date)) {
            return false;
        }
        Object execResult = new DeleteErrorLogByDateTask(context, date).executeWithRetry();
        Boolean result = execResult instanceof Boolean ? (Boolean) execResult : null;
        return result != null ? result : false;
    }

    public final boolean deleteOldestErrorLog(final Context context) {
        Object execResult = new DeleteOldestErrorLogTask(context).executeWithRetry();
        Boolean result = execResult instanceof Boolean ? (Boolean) execResult : null;
        return result != null ? result : false;
    }

    public final List<TextEntity> getSendErrorLogList(final Context context) {
        Object execResult = new GetSendErrorLogListTask(context).executeWithRetry();
        // Only the outer List type is checked before the cast, so element types are not verified
        // here; a null helper gives null rather than an empty list.
        return execResult instanceof List<?> ? (List<TextEntity>) execResult : null;
    }

    /**
     * Returns 0 both when the table is empty and when the task result is not an Integer, so
     * callers cannot tell the two apart.
     */
    public final int getErrorLogCount(final Context context) {
        Object execResult = new GetErrorLogCountTask(context).executeWithRetry();
        Integer result = execResult instanceof Integer ? (Integer) execResult : null;
        return result != null ? result : 0;
    }

    /**
     * Each task captures its inputs in final fields at construction, so execute can be invoked
     * more than once with the same arguments.
     */
    private static final class RegisterErrorLogTask extends RetryTask {
        private final Context context;
        private final LogDataEntity entity;

        RegisterErrorLogTask(final Context context, final LogDataEntity entity) {
            this.context = context;
            this.entity = entity;
        }

        @Override
        public Object execute() {
            try {
                // getHelper may return null, in which case the method returns null, the same value
                // as a successful insert.
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return null;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                // The value returned by insert is discarded.
                dao.insert(this.entity);
                return null;
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][registerErrorLogData] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class GetSameErrorLogIdTask extends RetryTask {
        private final Context context;
        private final String errorMsg;

        GetSameErrorLogIdTask(final Context context, final String errorMsg) {
            this.context = context;
            this.errorMsg = errorMsg;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return null;
                }
                // A readable database suffices because this task only queries.
                SQLiteDatabase db = helper.getReadableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                // The DAO result is returned as is; getSameErrorLogId turns anything that is not
                // an Integer into -1.
                return dao.findSameErrorLogId(this.errorMsg);
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][getSameErrorLogId] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class UpdateErrorLogDuplicateCountTask extends RetryTask {
        private final Context context;
        private final int duplicateCount;

        UpdateErrorLogDuplicateCountTask(final Context context, final int duplicateCount) {
            this.context = context;
            this.duplicateCount = duplicateCount;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    // A missing helper yields false, which updateErrorLogDuplicateCount passes
                    // through unchanged.
                    return false;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                dao.incrementDuplicateCount(this.duplicateCount);
                return true;
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][updateErrorLogDataDuplicateCount] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class DeleteErrorLogByIdTask extends RetryTask {
        private final Context context;
        private final long id;

        DeleteErrorLogByIdTask(final Context context, final long id) {
            this.context = context;
            this.id = id;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return false;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                // The DAO's outcome is not inspected, so true is returned whenever the call
                // completes, whether or not a row matched the id.
                dao.deleteById(this.id);
                return true;
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][deleteErrorLogDataWithID] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class DeleteErrorLogByDateTask extends RetryTask {
        private final Context context;
        private final String date;

        DeleteErrorLogByDateTask(final Context context, final String date) {
            this.context = context;
            this.date = date;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return false;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                dao.deleteErrorLogsBefore(this.date);
                return true;
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][deleteErrorLogDataByDate] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class DeleteOldestErrorLogTask extends RetryTask {
        private final Context context;

        DeleteOldestErrorLogTask(final Context context) {
            this.context = context;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return false;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                // Which row counts as oldest is decided by the DAO; this task only reports whether
                // the call completed.
                dao.deleteOldestErrorLog();
                return true;
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][deleteOldestErrorLog] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class GetSendErrorLogListTask extends RetryTask {
        private final Context context;

        GetSendErrorLogListTask(final Context context) {
            this.context = context;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return null;
                }
                SQLiteDatabase db = helper.getReadableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                // The DAO's list is returned directly; the only null produced by this task itself
                // is for a missing helper.
                return dao.getSendErrorLogs();
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][getAllSendErrorLogDataList] : "), logger, e);
                throw e;
            }
        }
    }

    private static final class GetErrorLogCountTask extends RetryTask {
        private final Context context;

        GetErrorLogCountTask(final Context context) {
            this.context = context;
        }

        @Override
        public Object execute() {
            try {
                SQLiteOpenHelper helper = ErrorLogDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    // Returning a boxed 0 matches the fallback in getErrorLogCount, so a missing
                    // helper reads as an empty table.
                    return 0;
                }
                SQLiteDatabase db = helper.getReadableDatabase();
                ErrorLogDao dao = new ErrorLogDao(db);
                return dao.getErrorLogCount();
            } catch (Exception e) {
                Logger logger = Logger.INSTANCE;
                LogHelper.logException(e, LogHelper.buildLogMessage("[PPErrorLogDataBaseOperator][getErrorLogCount] : "), logger, e);
                throw e;
            }
        }
    }
}
