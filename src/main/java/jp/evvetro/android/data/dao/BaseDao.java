/*
 * Base for table-specific DAOs that wraps one SQLiteDatabase and one table name and stamps each
 * write with bookkeeping columns. Single-row insert and update add these to ContentValues through
 * addMetadata. The batch methods append them to each row's string list through
 * Companion.appendValues, then bind every value by position to a compiled statement. The get…Sql
 * helpers build a statement prefix or a table-existence query from the table name, and several
 * public methods are plain aliases of others.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

public abstract class BaseDao {
    public static final Companion Companion = new Companion(null);
    private final SQLiteDatabase db;
    private final String tableName;

    public BaseDao(SQLiteDatabase db, String dbTableName) {
        this.db = db;
        this.tableName = dbTableName;
    }

    /**
     * Writes _update_class as classObj.toString() and _modified as the current time, and writes
     * _created only when isInsert, so an update keeps the stored creation time. The zero-padded
     * timestamp format makes these strings sort in time order. The caller's ContentValues is
     * changed in place.
     */
    private final void addMetadata(ContentValues values, Object classObj, boolean isInsert) {
        if (isInsert) {
            values.put("_created", DateUtil.INSTANCE.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        values.put("_update_class", classObj.toString());
        values.put("_modified", DateUtil.INSTANCE.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
    }

    /**
     * Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert fails, since that
     * call reports errors by its return value.
     */
    public final long insert(ContentValues values, Object classObj) {
        addMetadata(values, classObj, true);
        return this.db.insert(this.tableName, null, values);
    }

    /**
     * args must be non-null because args.length is read for the debug log before the update runs;
     * the result is the count of rows changed.
     */
    public final long update(ContentValues values, String whereClause, String[] args, Object classObj) {
        addMetadata(values, classObj, false);
        Logger.instance.logDebug(LogHelper.builder("update tableName: ").append(this.tableName).append(" values: ")
                .append(values).append(" whereClause: ").append(whereClause).append(" args_no: ").append(args.length)
                .toString());
        int length = args.length;
        for (int i = 0; i < length; i++) {
            Logger.instance.logDebug("update args i: " + i + " val: " + args[i]);
        }
        return this.db.update(this.tableName, values, whereClause, args);
    }

    /**
     * Returns the count of deleted rows; a null whereClause deletes every row of the table.
     */
    public final long delete(String whereClause, String[] args) {
        return this.db.delete(this.tableName, whereClause, args);
    }

    public final Cursor rawQuery(String query) {
        // No selection arguments are passed, so the query must be complete; the caller owns the
        // returned Cursor and must close it.
        Cursor rawQuery = this.db.rawQuery(query, null);
        return rawQuery;
    }

    public final String getTableCheckSql() {
        // Yields one row whose COUNT(*) is 1 if the table exists and 0 if not; the table name goes
        // into the quoted literal as is.
        return LogHelper.concat(LogHelper.builder("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='"), this.tableName, "';");
    }

    // Inserts every row without a transaction; errors are logged and rethrown.
    public final void insertBatch(String sql, List<? extends List<String>> valuesList, Object classObj) {
        SQLiteStatement statement = null;
        try {
            statement = this.db.compileStatement(sql);
            for (List<String> list : valuesList) {
                // appendValues adds _created, _update_class and _modified to the row list itself,
                // so row lists must be mutable and the SQL needs three more placeholders than row
                // values; e.g. row [a, b] binds ?1=a, ?2=b, ?3=created, ?4=class, ?5=modified.
                List<String> values = Companion.appendValues(list, classObj, true);
                int valueSize = values.size();
                // SQLite bind indexes start at 1, hence i runs 1..size and reads values.get(i -
                // 1).
                for (int i = 1; i <= valueSize; i++) {
                    String value = values.get(i - 1);
                    if (value == null) {
                        // A null is bound as an empty string, so the column gets '' rather than
                        // SQL NULL.
                        value = "";
                    }
                    statement.bindString(i, value);
                }
                // With no transaction each row commits by itself, so rows inserted before a
                // failure stay in the table.
                statement.executeInsert();
            }
        } catch (Exception e) {
            Logger.instance.logError("[PPBaseDAO][insertStatement] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    // Runs every row in one transaction; errors are logged and rethrown, leaving the transaction rolled back.
    public final void updateDeleteBatch(String sql, List<? extends List<String>> valuesList, Object classObj, List<? extends List<String>> extraValues) {
        this.db.beginTransaction();
        SQLiteStatement statement = null;
        try {
            statement = this.db.compileStatement(sql);
            int size = valuesList.size();
            for (int index = 0; index < size; index++) {
                // Updates append only _update_class and _modified, then the row's extraValues
                // entry, so placeholders run SET values, _update_class, _modified, then WHERE
                // args; e.g. [x] with extra [id7] binds ?1=x, ?2=class, ?3=modified, ?4=id7.
                List<String> values = Companion.appendValues(valuesList.get(index), classObj, false);
                // A non-empty extraValues needs an entry for every row index; a shorter list
                // throws IndexOutOfBoundsException, which is logged and rethrown.
                if (extraValues != null && !extraValues.isEmpty()) {
                    values.addAll(extraValues.get(index));
                }
                int valueSize = values.size();
                for (int i = 1; i <= valueSize; i++) {
                    String value = values.get(i - 1);
                    if (value == null) {
                        value = "";
                    }
                    statement.bindString(i, value);
                }
                statement.executeUpdateDelete();
            }
            // Reached only after every row ran, so endTransaction in finally commits; if an
            // exception skips this line, the whole batch is rolled back.
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.instance.logError("[PPBaseDAO][updateDeleteTransaction] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            this.db.endTransaction();
        }
    }

    public final String getSelectAllSql() {
        return LogHelper.builder("SELECT * FROM ").append(this.tableName).toString();
    }

    // Inserts every row in one transaction; errors are logged and rethrown.
    public final void insertBatchInTransaction(String sql, List<? extends List<String>> valuesList, Object classObj) {
        this.db.beginTransaction();
        SQLiteStatement statement = null;
        try {
            statement = this.db.compileStatement(sql);
            for (List<String> list : valuesList) {
                List<String> values = Companion.appendValues(list, classObj, true);
                int valueSize = values.size();
                for (int i = 1; i <= valueSize; i++) {
                    String value = values.get(i - 1);
                    if (value == null) {
                        value = "";
                    }
                    statement.bindString(i, value);
                }
                statement.executeInsert();
            }
            // Only reached when every row inserted, so the batch commits all rows or none.
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.instance.logError("[PPBaseDAO][insertTransaction] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            this.db.endTransaction();
        }
    }

    /**
     * Returns only the leading clause; callers must append the columns and VALUES part, as with
     * the DELETE and UPDATE prefixes below.
     */
    public final String getInsertSql() {
        return LogHelper.builder("INSERT INTO ").append(this.tableName).toString();
    }

    public final String getDeleteSql() {
        return LogHelper.builder("DELETE FROM ").append(this.tableName).toString();
    }

    public final String getUpdateSql() {
        return LogHelper.builder("UPDATE ").append(this.tableName).toString();
    }

    // The DAOs call some of the methods above under these second names.
    public final Cursor rawQuery2(String query) {
        return rawQuery(query);
    }

    public final Cursor query(String query) {
        return rawQuery(query);
    }

    public final long delete2(String whereClause, String[] args) {
        return delete(whereClause, args);
    }

    public final String getTableExistsSql() {
        return getTableCheckSql();
    }

    public final void executeBatchInsert(String sql, List<? extends List<String>> valuesList, Object classObj) {
        // Delegates to the transactional insert, not to insertBatch.
        insertBatchInTransaction(sql, valuesList, classObj);
    }

    public final void executeBatchUpdate(String sql, List<? extends List<String>> valuesList, Object classObj, List<? extends List<String>> extraValues) {
        updateDeleteBatch(sql, valuesList, classObj, extraValues);
    }

    public final SQLiteDatabase getDb() {
        return this.db;
    }

    public final String getTableName() {
        return this.tableName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Appends the bookkeeping columns: _created (inserts only), _update_class and _modified.
        public final List<String> appendValues(List<String> valueList, Object classObj, boolean isInsert) {
            // The list passed in is changed and returned; a null timestamp from formatNow becomes
            // a NullPointerException, which the batch methods log and rethrow.
            if (isInsert) {
                String createdTime = DateUtil.INSTANCE.formatNow("yyyy/MM/dd HH:mm:ss.SSS");
                if (createdTime != null) {
                    valueList.add(createdTime);
                } else {
                    throw new NullPointerException();
                }
            }
            valueList.add(classObj.toString());
            String modifiedTime = DateUtil.INSTANCE.formatNow("yyyy/MM/dd HH:mm:ss.SSS");
            if (modifiedTime != null) {
                valueList.add(modifiedTime);
                return valueList;
            }
            throw new NullPointerException();
        }
    }
}
