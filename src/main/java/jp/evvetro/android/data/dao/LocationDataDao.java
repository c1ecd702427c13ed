/*
 * Stores location payloads, each with the current timezone offset, in the location_data table;
 * reads them back in bounded batches as NoticeEntity objects; and removes rows by id. insert fills
 * ContentValues for the base insert helper. getLimited builds a SELECT with a LIMIT clause.
 * deleteByIds compiles and executes a DELETE whose IN list is built from the given ids.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.NoticeEntity;
import jp.evvetro.android.util.DateUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class LocationDataDao extends BaseDao {
    public LocationDataDao(SQLiteDatabase db) {
        super(db, "location_data");
        Intrinsics.checkParameterIsNotNull(db, "db");
    }

    /**
     * Writes the entity's label to _loc_data and DateUtil's current timezone offset to _timezone,
     * then returns whatever the base insert returns.
     */
    public final long insert(NoticeEntity sldEntity) {
        Intrinsics.checkParameterIsNotNull(sldEntity, "sldEntity");
        ContentValues contentValues = new ContentValues();
        contentValues.put("_loc_data", sldEntity.getLabel());
        contentValues.put("_timezone", DateUtil.INSTANCE.getTimezoneOffset());
        String canonicalName = LocationDataDao.class.getCanonicalName();
        if (canonicalName == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        return insert(contentValues, canonicalName);
    }

    /**
     * Returns up to limit rows in the order SQLite yields them; an empty table gives an empty list
     * because moveToFirst is false. SQLite treats a negative LIMIT as no limit, so a limit of -1
     * returns every row.
     */
    public final ArrayList<NoticeEntity> getLimited(int limit) {
        StringBuilder sb = new StringBuilder("SELECT *");
        sb.append(" FROM ");
        sb.append(getTableName());
        sb.append(" LIMIT ");
        sb.append(limit);
        sb.append(";");
        ArrayList<NoticeEntity> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(query, "sb.toString()");
            cursor = rawQuery2(query);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                int i = 0;
                while (true) {
                    int next = i + 1;
                    NoticeEntity entity = new NoticeEntity();
                    // _id goes to type, _loc_data to label, and _timezone, read as text, to
                    // summary.
                    entity.setType(cursor.getInt(cursor.getColumnIndex("_id")));
                    entity.setLabel(cursor.getString(cursor.getColumnIndex("_loc_data")));
                    entity.setSummary(cursor.getString(cursor.getColumnIndex("_timezone")));
                    arrayList.add(entity);
                    cursor.moveToNext();
                    if (next >= count) {
                        break;
                    }
                    i = next;
                }
            }
            return arrayList;
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Joins the ids with commas, so [3, 7, 9] gives WHERE _id IN(3, 7, 9). An empty list gives
     * IN(), which SQLite accepts and which matches no rows.
     */
    public final void deleteByIds(ArrayList<Integer> idList) {
        Intrinsics.checkParameterIsNotNull(idList, "idList");
        StringBuilder stringBuilder = new StringBuilder(getDeleteSql());
        stringBuilder.append(" WHERE ");
        stringBuilder.append("_id IN(");
        StringBuilder ids = new StringBuilder();
        Iterator it = idList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (ids.length() > 0) {
                ids.append(", ");
            }
            // A null element makes this check throw IllegalStateException before any SQL runs.
            Intrinsics.checkExpressionValueIsNotNull(next, "id");
            ids.append(((Number) next).intValue());
        }
        stringBuilder.append(ids);
        stringBuilder.append(")");
        stringBuilder.append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDb().compileStatement(stringBuilder.toString());
            if (statement != null) {
                statement.execute();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The compiled statement is closed whether execute succeeds or throws.
            if (statement != null) {
                statement.close();
            }
        }
    }
}
