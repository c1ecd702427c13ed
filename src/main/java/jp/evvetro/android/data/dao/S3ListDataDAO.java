/*
 * Manages the "s3_file_data" table, which holds a list of S3 keys with last-modified time and size
 * as strings. insertS3ListData batch-inserts FileEntity rows, getAllS3ListData reads them all
 * back, and deleteAllS3ListData empties the table with a compiled statement.
 * isExistingS3ListDataTable runs the base table-check query and turns its first value into a
 * boolean. Every method builds its SQL from BaseDao's prefixes.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import common.util.text.log.LogHelper;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.FileEntity;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class S3ListDataDAO extends BaseDao {
    /**
     * Column order in the INSERT sets bind order; each entity gives key, last-modified and size,
     * in that order.
     */
    public final void insertS3ListData(List<FileEntity> bdEntityList) {
        Intrinsics.checkParameterIsNotNull(bdEntityList, "bdEntityList");
        StringBuilder sb = new StringBuilder(getInsertSql());
        LogHelper.appendPieces(sb, " (", "_s3_key", ",", "_file_last_modified");
        LogHelper.appendPieces(sb, ",", "_file_size", ",", "_ng_flag");
        LogHelper.appendPieces(sb, ",", "_created", ",", "_update_class");
        sb.append(",").append("_modified").append(")").append(" VALUES(?,?,?,?,?,?,?);");
        ArrayList rows = new ArrayList();
        for (FileEntity fileEntity : bdEntityList) {
            ArrayList values = new ArrayList();
            values.add(fileEntity.getKey());
            values.add(fileEntity.getLastModified());
            values.add(fileEntity.getSize());
            // The fourth value fills _ng_flag, so every inserted row is flagged "1".
            values.add("1");
            rows.add(values);
        }
        String sql = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(sql, "sql.toString()");
        String canonicalName = S3ListDataDAO.class.getCanonicalName();
        if (canonicalName != null) {
            executeBatchInsert(sql, rows, canonicalName);
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public final boolean isExistingS3ListDataTable() {
        // No row or a failed query is treated like a result of "1"
        String value;
        Cursor cursor = null;
        try {
            cursor = rawQuery(getTableCheckSql());
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                value = cursor.getString(0);
                // A NULL first column makes this check throw IllegalStateException, which the
                // catch below turns into "1" and so into true.
                Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(0)");
            } else {
                value = "1";
            }
        } catch (Exception e) {
            Logger.instance.logError("[PPS3ListDataDAO][isExistingS3ListDataTable] : " + e.getMessage(), e);
            value = "1";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the exact string "1" gives true; a value such as "0" returns false.
        if (Intrinsics.areEqual(value, "1")) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new list, empty when the table has no rows, with one FileEntity per row in cursor
     * order.
     */
    public final List<FileEntity> getAllS3ListData() {
        Cursor cursor = null;
        ArrayList<FileEntity> list = new ArrayList<>();
        try {
            cursor = rawQuery(getSelectAllSql());
            int count = cursor.getCount();
            Logger.instance.logDebug("[PPS3ListDataDAO][getAllS3ListData] S3リストデータ数: " + count);
            if (count == 0) {
                return list;
            }
            // A fresh cursor starts before the first row, so moveToNext visits every row, the
            // first included.
            while (cursor.moveToNext()) {
                FileEntity fileEntity = new FileEntity();
                String s3Key = cursor.getString(cursor.getColumnIndex("_s3_key"));
                // A NULL key, time or size throws out of the loop; the finally block still closes
                // the cursor and no partial list is returned.
                Intrinsics.checkExpressionValueIsNotNull(s3Key, "cursor.getString(cursor.…umnIndex(Columns.S3_KEY))");
                fileEntity.setKey(s3Key);
                String lastModified = cursor.getString(cursor.getColumnIndex("_file_last_modified"));
                Intrinsics.checkExpressionValueIsNotNull(lastModified, "cursor.getString(cursor.…umns.FILE_LAST_MODIFIED))");
                fileEntity.setLastModified(lastModified);
                String fileSize = cursor.getString(cursor.getColumnIndex("_file_size"));
                Intrinsics.checkExpressionValueIsNotNull(fileSize, "cursor.getString(cursor.…Index(Columns.FILE_SIZE))");
                fileEntity.setSize(fileSize);
                list.add(fileEntity);
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs BaseDao's delete SQL with no WHERE clause added here, removing every row it targets,
     * and closes the statement even if execute throws.
     */
    public final void deleteAllS3ListData() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDeleteSql());
        sb.append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDb().compileStatement(sb.toString());
            if (statement != null) {
                statement.execute();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    public S3ListDataDAO(SQLiteDatabase dbArg) {
        super(dbArg, "s3_file_data");
    }
}
