/*
 * Reads and writes rows of the geo_area_location_data table as ZonePoint objects. Three private
 * queries each build SELECT text on the base select statement, walk the cursor through readEntity
 * and close it. The public getters run those queries inside a RetryTask through the static access$
 * bridges, log any failure before rethrowing it, and cast the task's Object result back to a list.
 * insertAll sends string rows through a nine-placeholder INSERT via insertBatch, and
 * deleteAllGeoAreaLocationData calls delete2 with null arguments inside another RetryTask.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.entity.ZonePoint;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class GeoAreaLocationDataDao extends BaseDao {
    /**
     * Holds no state or methods; the single instance is built through the marker constructor
     * because the no-argument constructor is private.
     */
    public static final Companion companion = new Companion(null);

    public GeoAreaLocationDataDao(SQLiteDatabase dbArg) {
        super(dbArg, "geo_area_location_data");
        Intrinsics.checkParameterIsNotNull(dbArg, "dbArg");
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Takes the Kotlin marker type and delegates to the private constructor, which is how the
         * static field above creates its instance.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Copies the current cursor row into a new ZonePoint without moving the cursor, so each caller
     * advances it. Columns map onto setters regardless of name: _id to type, _geo_area_id to
     * pointId, _geo_area_location_num to floor, _geo_area_radius to sequence, _created to title,
     * _modified to description, _ng_flag to version and _update_class to name.
     */
    private final ZonePoint readEntity(Cursor cursor) {
        ZonePoint entity = new ZonePoint();
        entity.setType(cursor.getInt(cursor.getColumnIndex("_id")));
        entity.setPointId(cursor.getInt(cursor.getColumnIndex("_geo_area_id")));
        entity.setFloor(cursor.getInt(cursor.getColumnIndex("_geo_area_location_num")));
        entity.setLatitude(cursor.getDouble(cursor.getColumnIndex("_geo_area_latitude")));
        entity.setLongitude(cursor.getDouble(cursor.getColumnIndex("_geo_area_longitude")));
        entity.setSequence(cursor.getInt(cursor.getColumnIndex("_geo_area_radius")));
        String string = cursor.getString(cursor.getColumnIndex("_created"));
        // A null _created, _modified or _update_class value makes these Kotlin checks throw
        // IllegalStateException, which aborts the whole query that called readEntity.
        Intrinsics.checkExpressionValueIsNotNull(string, "cursor.getString(cursor.…BaseDAO.Columns.CREATED))");
        entity.setTitle(string);
        String modified = cursor.getString(cursor.getColumnIndex("_modified"));
        Intrinsics.checkExpressionValueIsNotNull(modified, "cursor.getString(cursor.…aseDAO.Columns.MODIFIED))");
        entity.setDescription(modified);
        entity.setVersion(cursor.getInt(cursor.getColumnIndex("_ng_flag")));
        String updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
        Intrinsics.checkExpressionValueIsNotNull(updateClass, "cursor.getString(cursor.…AO.Columns.UPDATE_CLASS))");
        entity.setName(updateClass);
        return entity;
    }

    /**
     * Returns rows with a positive radius whose stored latitude and longitude lie strictly inside
     * a box around the given point, offset by 0.1644960707323709 in latitude and 0.135200594618643
     * in longitude. For latitude 35.0 and longitude 139.0 the box runs from about 34.8355 to
     * 35.1645 and from about 138.8648 to 139.1352. A row lying exactly on an edge is excluded
     * because every bound is a strict comparison.
     */
    private final List<ZonePoint> getCircleLocationRange(double latitude, double longitude) {
        Logger logger = Logger.INSTANCE;
        StringBuilder stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleLocationRangeData] lat/lon: ");
        stringBuilder.append(latitude);
        String str = ", ";
        stringBuilder.append(str);
        stringBuilder.append(longitude);
        logger.logDebug(stringBuilder.toString());
        // Circle areas inside a fixed latitude/longitude box around the given point
        StringBuilder sql = new StringBuilder(getSelectAllSql());
        sql.append(" WHERE ");
        sql.append("_geo_area_radius");
        sql.append(" > 0");
        sql.append(" AND ");
        sql.append("_geo_area_latitude");
        sql.append(" < ");
        // The doubles are appended in Java's default text form, so the bounds enter the SQL as
        // literals rather than as bound arguments.
        sql.append(latitude + 0.1644960707323709);
        sql.append(" AND ");
        sql.append("_geo_area_longitude");
        sql.append(" < ");
        sql.append(longitude + 0.135200594618643);
        sql.append(" AND ");
        sql.append("_geo_area_latitude");
        sql.append(" > ");
        sql.append(latitude - 0.1644960707323709);
        sql.append(" AND ");
        sql.append("_geo_area_longitude");
        sql.append(" > ");
        sql.append(longitude - 0.135200594618643);
        sql.append(" ;");
        ArrayList<ZonePoint> galdEntityList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = sql.toString();
            Intrinsics.checkExpressionValueIsNotNull(query, "sql.toString()");
            cursor = rawQuery2(query);
            // moveToFirst returns false on an empty result. The loop is then skipped, and the
            // empty list is returned after its size is logged.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                logger = Logger.INSTANCE;
                StringBuilder countMessage = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleLocationRangeData] count : ");
                countMessage.append(count);
                logger.logDebug(countMessage.toString());
                // Returning here skips the size log below. The result is still an empty list, not
                // null.
                if (count == 0) {
                    return galdEntityList;
                }
                int i = 0;
                // Reads exactly count rows: readEntity takes the current row, then the cursor
                // advances, and the loop stops once next reaches count. For example, a count of 3
                // reads rows 0, 1 and 2.
                while (true) {
                    int next = i + 1;
                    galdEntityList.add(readEntity(cursor));
                    cursor.moveToNext();
                    if (next >= count) {
                        break;
                    }
                    i = next;
                }
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged. The finally block still closes the cursor, on
            // both the normal and the failing path.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger sizeLogger = Logger.INSTANCE;
        StringBuilder sizeMessage = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleLocationRangeData] galdEntityList size : ");
        sizeMessage.append(galdEntityList.size());
        sizeLogger.logDebug(sizeMessage.toString());
        return galdEntityList;
    }

    /**
     * Returns every row whose _geo_area_id equals the argument, or an empty list. sqlEscapeString
     * quotes the number, so id 42 is written into the WHERE clause as '42'.
     */
    private final List<ZonePoint> getByGeoAreaId(int geoAreaId) {
        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(" WHERE ");
        sb.append("_geo_area_id");
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(geoAreaId)));
        sb.append(";");
        ArrayList<ZonePoint> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(query, "sb.toString()");
            cursor = rawQuery2(query);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count != 0) {
                    int i = 0;
                    while (true) {
                        int next = i + 1;
                        arrayList.add(readEntity(cursor));
                        cursor.moveToNext();
                        if (next >= count) {
                            break;
                        }
                        i = next;
                    }
                }
            }
            // The list is returned from inside try, so the finally block closes the cursor only
            // after every row has been read.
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
     * Unlike getCircleLocationRange, this query applies no position bounds: every row with a
     * radius above zero is returned.
     */
    private final List<ZonePoint> getCircleGeoAreas() {
        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(" WHERE ");
        sb.append("_geo_area_radius");
        sb.append(" > 0;");
        ArrayList<ZonePoint> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(query, "sb.toString()");
            cursor = rawQuery2(query);
            if (cursor.moveToFirst()) {
                Logger logger;
                int count = cursor.getCount();
                logger = Logger.INSTANCE;
                StringBuilder countMessage = new StringBuilder("[PPGeoAreaLocationDataDAO] circleGALocationData count : ");
                countMessage.append(count);
                logger.logDebug(countMessage.toString());
                if (count != 0) {
                    int i = 0;
                    while (true) {
                        int next = i + 1;
                        arrayList.add(readEntity(cursor));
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
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Static bridges through which the anonymous RetryTask bodies below call the private query
     * methods.
     */
    public static final List access$getByGeoAreaId(GeoAreaLocationDataDao dao, int geoAreaId) {
        return dao.getByGeoAreaId(geoAreaId);
    }

    public static final List access$getCircleGeoAreas(GeoAreaLocationDataDao dao) {
        return dao.getCircleGeoAreas();
    }

    public static final List access$getCircleLocationRange(GeoAreaLocationDataDao dao, double latitude, double longitude) {
        return dao.getCircleLocationRange(latitude, longitude);
    }

    /**
     * Runs getCircleLocationRange inside a RetryTask via executeWithRetry. A query exception is
     * logged with its text and rethrown from execute, and RetryTask decides what happens next.
     */
    public final List<ZonePoint> getCircleGeoAreaRangeLocationData(final double latitude, final double longitude) {
        RetryTask task = new RetryTask() {

            @Override
            public Object execute() {
                Logger logger;
                StringBuilder stringBuilder;
                List galdEntityList;
                try {
                    galdEntityList = GeoAreaLocationDataDao.access$getCircleLocationRange(GeoAreaLocationDataDao.this, latitude, longitude);
                } catch (Exception e) {
                    logger = Logger.INSTANCE;
                    stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleGeoAreaRangeLocationData] : ");
                    stringBuilder.append(e);
                    logger.logException(stringBuilder.toString(), e);
                    throw e;
                }
                logger = Logger.INSTANCE;
                stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleGeoAreaRangeLocationData] list size : ");
                stringBuilder.append(galdEntityList.size());
                logger.logDebug(stringBuilder.toString());
                return galdEntityList;
            }
        };
        Object result = task.executeWithRetry();
        // The task result arrives as Object. It is returned only if TypeIntrinsics accepts it as a
        // mutable list; any other value becomes null, so callers must handle null as well as an
        // empty list.
        return (List) (TypeIntrinsics.isMutableList(result) ? result : null);
    }

    /**
     * Wraps getByGeoAreaId in a RetryTask the same way as the range getter above, but logs no list
     * size.
     */
    public final List<ZonePoint> getAllGeoAreaLocationDataWithGeoAreaID(final int geoAreaId) {
        RetryTask task = new RetryTask() {

            @Override
            public Object execute() {
                try {
                    return GeoAreaLocationDataDao.access$getByGeoAreaId(GeoAreaLocationDataDao.this, geoAreaId);
                } catch (Exception e) {
                    Logger logger = Logger.INSTANCE;
                    StringBuilder stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][getAllGeoAreaLocationDataWithGeoAreaID] : ");
                    stringBuilder.append(e);
                    logger.logException(stringBuilder.toString(), e);
                    throw e;
                }
            }
        };
        Object result = task.executeWithRetry();
        return (List) (TypeIntrinsics.isMutableList(result) ? result : null);
    }

    /**
     * Each inner list must supply the nine placeholder values in the column order written below.
     * Here _update_class comes before _modified, which is not the order in which readEntity reads
     * them.
     */
    public final void insertAll(List<? extends List<String>> galdEntityList) {
        Intrinsics.checkParameterIsNotNull(galdEntityList, "galdEntityList");
        StringBuilder stringBuilder = new StringBuilder(getInsertSql());
        stringBuilder.append(" (");
        stringBuilder.append("_geo_area_id");
        stringBuilder.append(",");
        stringBuilder.append("_geo_area_location_num");
        stringBuilder.append(",");
        stringBuilder.append("_geo_area_latitude");
        stringBuilder.append(",");
        stringBuilder.append("_geo_area_longitude");
        stringBuilder.append(",");
        stringBuilder.append("_geo_area_radius");
        stringBuilder.append(",");
        stringBuilder.append("_ng_flag");
        stringBuilder.append(",");
        stringBuilder.append("_created");
        stringBuilder.append(",");
        stringBuilder.append("_update_class");
        stringBuilder.append(",");
        stringBuilder.append("_modified");
        stringBuilder.append(") VALUES(?,?,?,?,?,?,?,?,?);");
        String sql = stringBuilder.toString();
        Intrinsics.checkExpressionValueIsNotNull(sql, "sql.toString()");
        // getCanonicalName returns null only for local, anonymous or array types, so for this
        // top-level class the throwNpe branch is not taken. The name is passed to insertBatch
        // together with the rows.
        String canonicalName = GeoAreaLocationDataDao.class.getCanonicalName();
        if (canonicalName == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        insertBatch(sql, galdEntityList, canonicalName);
    }

    /**
     * Wraps getCircleGeoAreas the same way as getCircleGeoAreaRangeLocationData, and logs an entry
     * line before the query runs.
     */
    public final List<ZonePoint> getCircleGeoAreaLocationData() {
        RetryTask task = new RetryTask() {

            @Override
            public Object execute() {
                Logger logger;
                StringBuilder stringBuilder;
                List galdEntityList;
                logger = Logger.INSTANCE;
                logger.logDebug("[PPGeoAreaLocationDataDAO][getCircleGeoAreaLocationData]");
                try {
                    galdEntityList = GeoAreaLocationDataDao.access$getCircleGeoAreas(GeoAreaLocationDataDao.this);
                } catch (Exception e) {
                    Logger errorLogger = Logger.INSTANCE;
                    stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleGeoAreaLocationData] : ");
                    stringBuilder.append(e);
                    errorLogger.logException(stringBuilder.toString(), e);
                    throw e;
                }
                stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][getCircleGeoAreaLocationData] list size : ");
                stringBuilder.append(galdEntityList.size());
                // Reuses the logger fetched at the top of execute; both variables refer to
                // Logger.INSTANCE.
                logger.logDebug(stringBuilder.toString());
                return galdEntityList;
            }
        };
        Object result = task.executeWithRetry();
        return (List) (TypeIntrinsics.isMutableList(result) ? result : null);
    }

    /**
     * Calls delete2 with null arguments inside a RetryTask. An exception is logged and rethrown
     * from execute.
     */
    public final boolean deleteAllGeoAreaLocationData() {
        RetryTask task = new RetryTask() {

            @Override
            public Object execute() {
                try {
                    GeoAreaLocationDataDao.this.delete2(null, null);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    Logger logger = Logger.INSTANCE;
                    StringBuilder stringBuilder = new StringBuilder("[PPGeoAreaLocationDataDAO][deleteAllGeoAreaLocationData] : ");
                    stringBuilder.append(e);
                    logger.logException(stringBuilder.toString(), e);
                    throw e;
                }
            }
        };
        Object result = task.executeWithRetry();
        // Returns true only when the task yields Boolean true; a null or non-Boolean result is
        // reported as false.
        Boolean deleted = (Boolean) (result instanceof Boolean ? result : null);
        return deleted != null ? deleted.booleanValue() : false;
    }
}
