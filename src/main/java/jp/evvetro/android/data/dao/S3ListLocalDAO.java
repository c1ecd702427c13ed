/*
 * Keeps one row per file type in the "s3_file_local" table with an S3 key and a last-modified
 * string. insertS3ListLocal and updateS3ListLocal write a FileEntity's key and time, the update
 * addressing a row by its _id. getS3ListLocalByType reads the first row for a type into an
 * EndpointEntity, and deleteS3ListLocalByType removes every row of that type. Type lookups quote
 * the type into SQL with sqlEscapeString.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.EndpointEntity;
import jp.evvetro.android.entity.FileEntity;
import jp.evvetro.android.util.Logger;

public final class S3ListLocalDAO extends BaseDao {
    /**
     * Returns the value of BaseDao.insert for a new row built from the type and the entity's key
     * and time.
     */
    public final long insertS3ListLocal(String fileType, FileEntity entity) {
        Intrinsics.checkParameterIsNotNull(fileType, "fileType");
        Intrinsics.checkParameterIsNotNull(entity, "entity");
        ContentValues contentValues = new ContentValues();
        contentValues.put("_file_type", fileType);
        contentValues.put("_s3_key", entity.getKey());
        contentValues.put("_file_last_modified", entity.getLastModified());
        String canonicalName = S3ListLocalDAO.class.getCanonicalName();
        if (canonicalName != null) {
            return insert(contentValues, canonicalName);
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Changes only the key and time of the row whose _id equals id, bound as a string such as "5".
     */
    public final void updateS3ListLocal(int id, FileEntity entity) {
        Intrinsics.checkParameterIsNotNull(entity, "entity");
        ContentValues contentValues = new ContentValues();
        contentValues.put("_s3_key", entity.getKey());
        contentValues.put("_file_last_modified", entity.getLastModified());
        String[] whereArgs = {String.valueOf(id)};
        StringBuilder sb = new StringBuilder();
        sb.append("_id");
        sb.append(" = ?");
        String canonicalName = S3ListLocalDAO.class.getCanonicalName();
        if (canonicalName != null) {
            update(contentValues, sb.toString(), whereArgs, canonicalName);
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Reads the first row whose _file_type matches; null when none matches.
     */
    public final EndpointEntity getS3ListLocalByType(String fileType) {
        Intrinsics.checkParameterIsNotNull(fileType, "fileType");
        StringBuilder sb = new StringBuilder();
        sb.append(getSelectAllSql());
        sb.append(" WHERE ");
        sb.append("_file_type");
        sb.append(" = ");
        // The type is quoted into the SQL, so "img" becomes _file_type = 'img', and the debug log
        // records the full statement with it.
        sb.append(DatabaseUtils.sqlEscapeString(fileType));
        sb.append(";");
        Logger logger = Logger.instance;
        logger.logDebug("[PPS3ListLocalDAO][getS3ListLocalByType] SQL:" + sb);
        Cursor cursor = null;
        try {
            String sql = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(sql, "sb.toString()");
            cursor = rawQuery(sql);
            if (cursor.getCount() == 0) {
                return null;
            } else if (!cursor.moveToFirst()) {
                return null;
            } else {
                EndpointEntity endpointEntity = new EndpointEntity();
                // Row columns map onto the EndpointEntity setters as written: _id to type,
                // _file_type to port, _s3_key to path, _file_last_modified to host.
                endpointEntity.setType(cursor.getInt(cursor.getColumnIndex("_id")));
                String type = cursor.getString(cursor.getColumnIndex("_file_type"));
                Intrinsics.checkExpressionValueIsNotNull(type, "cursor.getString(cursor.…Index(Columns.FILE_TYPE))");
                endpointEntity.setPort(type);
                String s3Key = cursor.getString(cursor.getColumnIndex("_s3_key"));
                Intrinsics.checkExpressionValueIsNotNull(s3Key, "cursor.getString(cursor.…umnIndex(Columns.S3_KEY))");
                endpointEntity.setPath(s3Key);
                String lastModified = cursor.getString(cursor.getColumnIndex("_file_last_modified"));
                Intrinsics.checkExpressionValueIsNotNull(lastModified, "cursor.getString(cursor.…umns.FILE_LAST_MODIFIED))");
                endpointEntity.setHost(lastModified);
                return endpointEntity;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row whose _file_type equals the escaped literal; no bind arguments are passed
     * since the value is already in the clause.
     */
    public final void deleteS3ListLocalByType(String fileType) {
        Intrinsics.checkParameterIsNotNull(fileType, "fileType");
        StringBuilder sb = new StringBuilder();
        sb.append("_file_type");
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(fileType));
        delete(sb.toString(), null);
    }

    public S3ListLocalDAO(SQLiteDatabase dbArg) {
        super(dbArg, "s3_file_local");
    }
}
