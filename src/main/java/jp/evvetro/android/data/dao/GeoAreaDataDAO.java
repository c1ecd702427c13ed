/*
 * Reads and writes geo-area rows in the geo_area_data SQLite table, reusing ZoneEntity fields to
 * carry each area's bounding box and type columns. Every public method except saveGeoAreaDataList
 * wraps a private query helper in a RetryTask. The catch logs and rethrows, and the returned
 * Object is narrowed with instanceof, falling back to null, false or 0. saveGeoAreaDataList
 * instead builds one parameterized INSERT and hands its rows straight to insertBatch. readEntity
 * and saveGeoAreaDataList must keep the same column-to-field mapping, or saved areas come back
 * with values in the wrong fields.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * ジオエリアデーターテーブルのDAO
 */
public final class GeoAreaDataDAO extends BaseDao {

    /**
     * テーブル名
     */
    private static final String TABLE_NAME = "geo_area_data";

    /**
     * コンストラクタ
     *
     * @param dbArg SQLiteDatabase
     */
    public GeoAreaDataDAO(SQLiteDatabase dbArg) {
        super(dbArg, TABLE_NAME);
    }


    /**
     * ジオエリアデータに保存されているジオエリアの中で現在位置を外枠の緯度経度範囲の間にジオエリアの情報のリストを取得する
     * <p>
     * 指定範囲内のすべてのデータを取得し返す。
     * </p>
     *
     * @param location ロケーション情報
     * @return 位置情報が所定の範囲内に含まれるジオエリアリスト
     */
    public List<ZoneEntity> getInsideOutlineGeoAreas(Location location) {
        // Runs the bounding-box query through RetryTask; the catch logs and rethrows, so a failure
        // still reaches executeWithRetry instead of being swallowed here.
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    return selectInsideOutline(location);
                } catch (Exception e) {
                    Logger.INSTANCE.e("[PPGeoAreaDataDAO][getInsideOutlineGeoAreaPolygonList] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // instanceof checks only for a List, not its element type; null comes back only when
        // executeWithRetry yields a non-List, while a query with no matches gives an empty list.
        return result instanceof List ? (List<ZoneEntity>) result : null;
    }

    /**
     * ジオエリアデータに保存されているジオエリアからジオエリアIDに紐づくジオエリア情報を1件のみ取得する
     *
     * @param geoAreaId 取得するジオエリアのID
     * @return ジオエリアID対応する情報
     */
    public ZoneEntity getGeoAreaData(int geoAreaId) {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    return selectById(geoAreaId);
                } catch (Exception e) {
                    Logger.INSTANCE.e("[PPGeoAreaDataDAO][getGeoAreaDataWithGeoAreaID] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // null both when no row has the id and when executeWithRetry yields something other than a
        // ZoneEntity.
        return result instanceof ZoneEntity ? (ZoneEntity) result : null;
    }

    /**
     * ジオエリアデータテーブルに受信したジオエリアを保存する
     *
     * @param gadEntityList 受信したジオエリア情報のリスト
     */
    public void saveGeoAreaDataList(List<ZoneEntity> gadEntityList) {
        // The order of column names appended here must match the order in which values are added
        // to qList below.
        StringBuilder sbInsert = new StringBuilder(getInsertSql());
        sbInsert.append(" (").append(Columns.GEO_AREA_ID);
        sbInsert.append(",").append(Columns.GEO_AREA_NAME);
        sbInsert.append(",").append(Columns.GEO_AREA_SOUTH_WEST_LAT);
        sbInsert.append(",").append(Columns.GEO_AREA_SOUTH_WEST_LON);
        sbInsert.append(",").append(Columns.GEO_AREA_NORTH_EAST_LAT);
        sbInsert.append(",").append(Columns.GEO_AREA_NORTH_EAST_LON);
        sbInsert.append(",").append(Columns.GEO_AREA_SHAPE_TYPE);
        sbInsert.append(",").append(Columns.GEO_AREA_TYPE);
        sbInsert.append(",").append(Columns.NG_FLAG);
        sbInsert.append(",").append(Columns.CREATED);
        sbInsert.append(",").append(Columns.UPDATE_CLASS);
        sbInsert.append(",").append(Columns.MODIFIED);
        sbInsert.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
        String sql = sbInsert.toString();

        // One inner list per entity, holding its bind values as strings in column order.
        List<List<String>> arguments = new ArrayList<>();

        // A null list throws NullPointerException here; an empty list leaves arguments empty.
        for (ZoneEntity entity : gadEntityList) {

            List<String> qList = new ArrayList<>();
            // Field-to-column mapping: code to area id, label to name, latitude and longitude to
            // the south-west corner, radius and altitude to the north-east corner, minRssi to
            // shape type, maxRssi to area type; readEntity reverses exactly this.
            qList.add(String.valueOf(entity.getCode()));
            qList.add(entity.getLabel());
            qList.add(String.valueOf(entity.getLatitude()));
            qList.add(String.valueOf(entity.getLongitude()));
            qList.add(String.valueOf(entity.getRadius()));
            qList.add(String.valueOf(entity.getAltitude()));
            qList.add(String.valueOf(entity.getMinRssi()));
            qList.add(String.valueOf(entity.getMaxRssi()));
            // The NG flag is stored as 1 for every saved row, the value selectNgFlaggedCount
            // counts, so newly saved areas are included in getGeoAreaDataRecordCount.
            qList.add("1");

            arguments.add(qList);
        }

        // Called directly rather than inside a RetryTask; the class's canonical name is passed
        // along to insertBatch.
        insertBatch(sql, arguments, GeoAreaDataDAO.class.getCanonicalName());

    }

    /**
     * 登録されているジオエリアデータを削除する
     *
     * @return 処理結果
     */
    public boolean deleteAllGeoAreaData() {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    // Returns true only if delete completes without throwing; nothing delete
                    // returns is inspected.
                    delete(null, null);
                    return true;
                } catch (Exception e) {
                    Logger.INSTANCE.e("[PPGeoAreaDataDAO][deleteAllGeoAreaData] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // false whenever executeWithRetry yields anything other than Boolean.TRUE.
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * ジオエリアデータテーブルが作成されているか否か判定を行う
     *
     * @return true : テーブルが存在する / false : テーブルが存在しない
     */
    public boolean isExistingGeoAreaDataTable() {

        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    // Treats the table as existing when the check query returns no row; see
                    // checkTableExists.
                    return checkTableExists();
                } catch (Exception e) {
                    Logger.INSTANCE.e("[PPGeoAreaDataDAO][isExistingGeoAreaDataTable] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * ジオエリアデータテーブルに保存されているジオエリアの数を取得する
     *
     * @return ジオエリアの数
     */
    public int getGeoAreaDataRecordCount() {
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    return selectNgFlaggedCount();
                } catch (Exception e) {
                    Logger.INSTANCE.e("[PPGeoAreaDataDAO][getGeoAreaDataRecordCount] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();
        // Falls back to 0 when the result is not an Integer, which looks the same to callers as a
        // table with no flagged rows.
        return result instanceof Integer ? (Integer) result : 0;
    }

    /**
     * DBに保存されているジオエリアの全ジオエリアIDのリストを取得する
     *
     * @return ジオエリアIDリスト
     */
    public List<Integer> getAllGeoAreaIdList() {

        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    return selectAllGeoAreaIds();
                } catch (Exception e) {
                    Logger.INSTANCE.e("[PPGeoAreaDataDAO][getAllGeoAreaIdList] : " + e.getMessage(), e);
                    throw e;
                }
            }
        }.executeWithRetry();

        // null only when the result is not a List; an empty table gives an empty list.
        return result instanceof List ? (List<Integer>) result : null;
    }

    // ----------------------------- DB 操作 -----------------------------

    /**
     * ジオエリアを複数取得する
     *
     * @param location ロケーション情報
     * @return 位置情報が所定の範囲内に含まれるジオエリアリスト
     */
    private List<ZoneEntity> selectInsideOutline(Location location) {

        StringBuilder sb = new StringBuilder(getSelectAllSql());
        // Only shape type 2 rows are considered, and the point must lie strictly inside the stored
        // box: with SW (35.0, 139.0) and NE (36.0, 140.0), (35.5, 139.5) matches but (35.0, 139.5)
        // does not, since 35.0 < 35.0 is false.
        sb.append(" WHERE ").append(Columns.GEO_AREA_SHAPE_TYPE).append(" = 2");
        sb.append(" AND ").append(Columns.GEO_AREA_SOUTH_WEST_LAT);
        // Coordinates are appended as Java double text into the SQL rather than bound as
        // arguments.
        sb.append(" < ").append(location.getLatitude());
        sb.append(" AND ").append(Columns.GEO_AREA_SOUTH_WEST_LON);
        sb.append(" < ").append(location.getLongitude());
        sb.append(" AND ").append(Columns.GEO_AREA_NORTH_EAST_LAT);
        sb.append(" > ").append(location.getLatitude());
        sb.append(" AND ").append(Columns.GEO_AREA_NORTH_EAST_LON);
        sb.append(" > ").append(location.getLongitude());
        sb.append(";");
        String sql = sb.toString();
        Cursor cursor = null;
        List<ZoneEntity> results = new ArrayList<>();
        //CHECKSTYLE:OFF
        try {
            cursor = rawQuery2(sql);
            // moveToFirst positions the cursor on row 0, so each pass reads the current row before
            // advancing, and the loop stops after count rows.
            if (cursor.moveToFirst()) {
                final int count = cursor.getCount();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        ZoneEntity entity = readEntity(cursor);
                        results.add(entity);
                        cursor.moveToNext();
                    }
                    return results;
                }
            }
        } finally {
            // Closed in finally so the cursor is released on both return paths and when the query
            // or reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row matched; the result is then an empty list, never null.
        return results;
        //CHECKSTYLE:ON
    }

    /**
     * ジオエリア情報をID一件指定する
     *
     * @param geoAreaId ジオエリアid
     * @return 指定したIDの位置情報
     */
    private ZoneEntity selectById(int geoAreaId) {
        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(" WHERE ").append(Columns.GEO_AREA_ID);
        // sqlEscapeString wraps the id text in single quotes, so the comparison is against a
        // quoted literal, for example 42 becomes '42'.
        sb.append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(geoAreaId)));
        sb.append(";");
        String sql = sb.toString();

        Cursor cursor = null;
        ZoneEntity entity = null;
        //CHECKSTYLE:OFF
        try {
            cursor = rawQuery2(sql);
            if (cursor.moveToFirst()) {
                final int count = cursor.getCount();
                if (count != 0) {
                    // Only the first matching row is read; if several rows share the id, the rest
                    // are ignored.
                    entity = readEntity(cursor);
                    return entity;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Still null here, meaning no row had the id.
        return entity;
        //CHECKSTYLE:ON
    }

    /**
     * カーソルからZoneEntityオブジェクトを生成する
     *
     * @param cursor DBカーソル
     * @return geoAreaEntity ZoneEntityオブジェクト
     */
    private ZoneEntity readEntity(Cursor cursor) {
        // Reads the row the cursor currently points at without moving it; callers advance the
        // cursor themselves. It needs every column below in the result set, which getSelectAllSql
        // queries provide.
        ZoneEntity geoAreaEntity = new ZoneEntity();
        // The row's own _id goes into type, and the area id goes into code.
        geoAreaEntity.setType(cursor.getInt(cursor.getColumnIndex(Columns._ID)));
        geoAreaEntity.setCode(cursor.getInt(cursor.getColumnIndex(Columns.GEO_AREA_ID)));

        String labelName = cursor.getString(cursor.getColumnIndex(Columns.GEO_AREA_NAME));
        geoAreaEntity.setLabel(labelName);

        geoAreaEntity.setLatitude(cursor.getDouble(cursor.getColumnIndex(Columns.GEO_AREA_SOUTH_WEST_LAT)));
        geoAreaEntity.setLongitude(cursor.getDouble(cursor.getColumnIndex(Columns.GEO_AREA_SOUTH_WEST_LON)));
        // radius and altitude carry the north-east latitude and longitude, mirroring
        // saveGeoAreaDataList.
        geoAreaEntity.setRadius(cursor.getDouble(cursor.getColumnIndex(Columns.GEO_AREA_NORTH_EAST_LAT)));
        geoAreaEntity.setAltitude(cursor.getDouble(cursor.getColumnIndex(Columns.GEO_AREA_NORTH_EAST_LON)));
        geoAreaEntity.setMinRssi(cursor.getInt(cursor.getColumnIndex(Columns.GEO_AREA_SHAPE_TYPE)));
        geoAreaEntity.setMaxRssi(cursor.getInt(cursor.getColumnIndex(Columns.GEO_AREA_TYPE)));
        // Beacons and points are not kept in this table, so they are always null on read.
        geoAreaEntity.setBeacons(null);
        geoAreaEntity.setPoints(null);
        // The created, modified, NG flag and update class columns are carried in title,
        // description, version and name.
        geoAreaEntity.setTitle(cursor.getString(cursor.getColumnIndex(Columns.CREATED)));
        geoAreaEntity.setDescription(cursor.getString(cursor.getColumnIndex(Columns.MODIFIED)));
        geoAreaEntity.setVersion(cursor.getInt(cursor.getColumnIndex(Columns.NG_FLAG)));
        geoAreaEntity.setName(cursor.getString(cursor.getColumnIndex(Columns.UPDATE_CLASS)));

        return geoAreaEntity;
    }

    /**
     * ジオエリアテーブルに保存されているジオエリアの数.
     */
    private int selectNgFlaggedCount() {
        // Counts rows with NG flag 1 by fetching them in full and reading the cursor's row count.
        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(" WHERE ").append(Columns.NG_FLAG);
        sb.append(" = 1;");
        String sql = sb.toString();

        int count = 0;
        Cursor cursor = null;
        //CHECKSTYLE:OFF
        try {
            cursor = rawQuery2(sql);
            // count stays 0 when moveToFirst fails because no row matched.
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
        //CHECKSTYLE:ON
    }

    /**
     * ジオエリアIDのみリストで取得する
     *
     * @return ジオエリアIDリスト
     */
    private List<Integer> selectAllGeoAreaIds() {

        StringBuilder sb = new StringBuilder();
        // Selects only the id column, so readEntity cannot be used on this cursor.
        sb.append("SELECT ").append(Columns.GEO_AREA_ID).append(" FROM ").append(getTableName()).append(";");
        String sql = sb.toString();
        Cursor cursor = null;
        final List<Integer> results = new ArrayList<>();
        //CHECKSTYLE:OFF
        try {
            cursor = rawQuery2(sql);
            // No rows means an empty list is returned, not null.
            if (!cursor.moveToFirst()) {
                return results;
            }
            int count = cursor.getCount();
            if (count == 0) {
                return results;
            }
            for (int i = 0; i < count; i++) {
                // There is no ORDER BY, so the ids come back in whatever order SQLite returns the
                // rows.
                int id = cursor.getInt(cursor.getColumnIndex(Columns.GEO_AREA_ID));
                results.add(id);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
        //CHECKSTYLE:ON
    }

    // ---------------------------- ヘルパー ----------------------------

    /**
     * テーブルの存在チェックを行う.<br>
     * 結果が取得できない場合は存在するものとみなす。
     *
     * @return チェック結果が「1」の場合 true
     */
    private boolean checkTableExists() {

        Cursor c = null;
        //CHECKSTYLE:OFF
        try {
            c = rawQuery2(getTableCheckSql());
            // When the check query returns no row, exists defaults to "1" and the table counts as
            // existing; otherwise the first column of the first row decides, so "0" gives false.
            String exists = (c.moveToFirst() && c.getCount() > 0) ? c.getString(0) : "1";
            // TextUtils.equals compares a null column value as unequal to "1", giving false.
            return TextUtils.equals(exists, "1");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        //CHECKSTYLE:ON
    }

    /**
     * Column names of geo_area_data; the private constructor keeps this a pure constant holder.
     */
    private static final class Columns {

        private Columns() {
        }

        /**
         * Read into ZoneEntity.type by readEntity but never written by saveGeoAreaDataList.
         */
        static final String _ID = "_id";

        static final String GEO_AREA_ID = "_geo_area_id";

        static final String GEO_AREA_NAME = "_geo_area_name";

        static final String GEO_AREA_SOUTH_WEST_LAT = "_geo_area_south_west_lat";

        static final String GEO_AREA_SOUTH_WEST_LON = "_geo_area_south_west_lon";

        static final String GEO_AREA_NORTH_EAST_LAT = "_geo_area_north_east_lat";

        static final String GEO_AREA_NORTH_EAST_LON = "_geo_area_north_east_lon";

        static final String GEO_AREA_SHAPE_TYPE = "_geo_area_shape_type";

        static final String GEO_AREA_TYPE = "_geo_area_type";

        static final String NG_FLAG = "_ng_flag";

        static final String CREATED = "_created";

        static final String UPDATE_CLASS = "_update_class";

        static final String MODIFIED = "_modified";
    }

}
