/*
 * Reads, batch-inserts and deletes rows of the geo_area_tag_data table, mapping each row onto a
 * BeaconSignal. The private id query builds a SELECT on the base select statement, maps rows
 * inline and closes its cursor. getGeoAreaTagDataWithGeoAreaID runs that query inside a RetryTask
 * through the static access$ bridge and casts the result back to a list. insertAll sends rows
 * through a seven-placeholder INSERT via insertBatch, and deleteAllGeoAreaTagData calls delete2
 * with null arguments inside another RetryTask.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.entity.BeaconSignal;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class GeoAreaTagDataDao extends BaseDao {
    public GeoAreaTagDataDao(SQLiteDatabase dbArg) {
        super(dbArg, "geo_area_tag_data");
        Intrinsics.checkParameterIsNotNull(dbArg, "dbArg");
    }

    /**
     * Returns every row whose _geo_area_id equals the argument, or an empty list when moveToFirst
     * finds no row. sqlEscapeString quotes the id, so 7 is written as '7'.
     */
    private final List<BeaconSignal> getByGeoAreaId(int geoAreaId) {
        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(" WHERE ");
        sb.append("_geo_area_id");
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(geoAreaId)));
        sb.append(";");
        ArrayList<BeaconSignal> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(query, "sb.toString()");
            cursor = rawQuery2(query);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count != 0) {
                    int i = 0;
                    // Reads exactly count rows from the first onward, advancing the cursor after
                    // each one; a count of 2 reads rows 0 and 1.
                    while (true) {
                        int next = i + 1;
                        BeaconSignal entity = new BeaconSignal();
                        // Columns map onto BeaconSignal setters regardless of name: _id to type,
                        // _geo_area_id to rssi, _geo_area_tag_id to uuid, _geo_area_tag_name to
                        // macAddress, _created to title, _modified to description, _ng_flag to
                        // version and _update_class to name.
                        entity.setType(cursor.getInt(cursor.getColumnIndex("_id")));
                        entity.setRssi(cursor.getInt(cursor.getColumnIndex("_geo_area_id")));
                        // The tag id is passed through without a null check. A null tag name, date
                        // or update-class string below makes its Kotlin check throw
                        // IllegalStateException and aborts the query.
                        entity.setUuid(cursor.getString(cursor.getColumnIndex("_geo_area_tag_id")));
                        String string = cursor.getString(cursor.getColumnIndex("_geo_area_tag_name"));
                        Intrinsics.checkExpressionValueIsNotNull(string, "cursor.getString(cursor.…lumns.GEO_AREA_TAG_NAME))");
                        entity.setMacAddress(string);
                        String value = cursor.getString(cursor.getColumnIndex("_created"));
                        Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…BaseDAO.Columns.CREATED))");
                        entity.setTitle(value);
                        value = cursor.getString(cursor.getColumnIndex("_modified"));
                        Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…aseDAO.Columns.MODIFIED))");
                        entity.setDescription(value);
                        entity.setVersion(cursor.getInt(cursor.getColumnIndex("_ng_flag")));
                        value = cursor.getString(cursor.getColumnIndex("_update_class"));
                        Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…AO.Columns.UPDATE_CLASS))");
                        entity.setName(value);
                        arrayList.add(entity);
                        cursor.moveToNext();
                        if (next >= count) {
                            break;
                        }
                        i = next;
                    }
                }
            }
            return arrayList;
        } catch (Exception e) {
            // The exception is rethrown unchanged, and the finally block closes the cursor on both
            // the normal and the failing path.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Static bridge that lets the RetryTask body below call the private query.
     */
    public static final List access$getByGeoAreaId(GeoAreaTagDataDao dao, int geoAreaId) {
        return dao.getByGeoAreaId(geoAreaId);
    }

    /**
     * Runs the id query inside a RetryTask. A failure is logged with its text and rethrown from
     * execute.
     */
    public final List<BeaconSignal> getGeoAreaTagDataWithGeoAreaID(final int geoAreaId) {
        RetryTask task = new RetryTask() {

            @Override
            public Object execute() {
                try {
                    return GeoAreaTagDataDao.access$getByGeoAreaId(GeoAreaTagDataDao.this, geoAreaId);
                } catch (Exception e) {
                    Logger logger = Logger.INSTANCE;
                    StringBuilder stringBuilder = new StringBuilder("[PPGeoAreaTagDataDAO][getGeoAreaTagDataWithGeoAreaID] : ");
                    stringBuilder.append(e);
                    logger.logException(stringBuilder.toString(), e);
                    throw e;
                }
            }
        };
        Object result = task.executeWithRetry();
        // Any List result is returned as it is; a null or non-List result becomes null, so callers
        // must check for null.
        return (List) (result instanceof List ? result : null);
    }

    /**
     * Each inner list must give the seven placeholder values in the column order written below,
     * with _update_class before _modified.
     */
    public final void insertAll(List<List<String>> insertList) {
        Intrinsics.checkParameterIsNotNull(insertList, "insertList");
        StringBuilder stringBuilder = new StringBuilder(getInsertSql());
        stringBuilder.append(" (");
        stringBuilder.append("_geo_area_id");
        stringBuilder.append(",");
        stringBuilder.append("_geo_area_tag_id");
        stringBuilder.append(",");
        stringBuilder.append("_geo_area_tag_name");
        stringBuilder.append(",");
        stringBuilder.append("_ng_flag");
        stringBuilder.append(",");
        stringBuilder.append("_created");
        stringBuilder.append(",");
        stringBuilder.append("_update_class");
        stringBuilder.append(",");
        stringBuilder.append("_modified");
        stringBuilder.append(") VALUES(?,?,?,?,?,?,?);");
        String sql = stringBuilder.toString();
        Intrinsics.checkExpressionValueIsNotNull(sql, "sql.toString()");
        // The canonical name is never null for this top-level class, so throwNpe is not reached.
        // The name goes to insertBatch together with the rows.
        String canonicalName = GeoAreaTagDataDao.class.getCanonicalName();
        if (canonicalName == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        insertBatch(sql, insertList, canonicalName);
    }

    /**
     * Calls delete2 with null arguments inside a RetryTask. An exception is logged and rethrown
     * from execute.
     */
    public final boolean deleteAllGeoAreaTagData() {
        RetryTask task = new RetryTask() {

            @Override
            public Object execute() {
                try {
                    GeoAreaTagDataDao.this.delete2(null, null);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    Logger logger = Logger.INSTANCE;
                    StringBuilder stringBuilder = new StringBuilder("[PPGeoAreaTagDataDAO][deleteAllGeoAreaTagData] : ");
                    stringBuilder.append(e);
                    logger.logException(stringBuilder.toString(), e);
                    throw e;
                }
            }
        };
        Object result = task.executeWithRetry();
        // Returns true only for a Boolean true result; null or any other result gives false.
        Boolean deleted = (Boolean) (result instanceof Boolean ? result : null);
        return deleted != null ? deleted.booleanValue() : false;
    }
}
