/*
 * Manages the geo-area database through one cached helper. When the file is first created, it
 * builds three tables: geo_area_data with each area's corner coordinates and type codes,
 * geo_area_tag_data with tags per area, and geo_area_location_data with numbered points and a
 * radius per area. The child tables refer to an area through _geo_area_id, but no foreign key is
 * declared, so nothing in the schema enforces that link. Callers reach the helper either through
 * the companion or through the static getInstance, which forwards to it.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

public final class GeoAreaDatabaseHelper extends BaseDatabaseHelper {

    public static final class GeoAreaDatabaseHelperCompanion {

        /**
         * Locked on the companion, so at most one helper is built. Returns null and caches nothing
         * when the directory cannot be created.
         */
        public final synchronized GeoAreaDatabaseHelper getInstance(Context context) {
            //データベース保存先ディレクトリを生成
            if (instance == null) {
                if (columns.ensureDirectoryExists(context, "/ppsdk2/db/geoArea.ppdb")) {
                    instance = new GeoAreaDatabaseHelper(context);
                }
            }
            return instance;
        }

    }

    /**
     * Process-wide cache, read and written only inside the synchronized companion getInstance.
     */
    private static GeoAreaDatabaseHelper instance = null;

    public static final GeoAreaDatabaseHelperCompanion companion = new GeoAreaDatabaseHelperCompanion();

    /** The static form GeoAreaDatabaseOperator calls. */
    public static GeoAreaDatabaseHelper getInstance(Context context) {
        // Forwards to the companion, so both routes share the same lock and cached instance.
        return companion.getInstance(context);
    }

    private GeoAreaDatabaseHelper(Context context) {
        super(context, "/ppsdk2/db/geoArea.ppdb", null, 1);
    }

    private final String buildGeoAreaTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "geo_area_data";

        // _geo_area_id is a plain INTEGER, not the row key; _id is the key, so several rows may
        // carry the same area id.
        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_geo_area_id").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_geo_area_name").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_geo_area_south_west_lat").append(" ").append("REAL NOT NULL").append(", ")
                .append("_geo_area_south_west_lon").append(" ").append("REAL NOT NULL").append(", ")
                .append("_geo_area_north_east_lat").append(" ").append("REAL NOT NULL").append(", ")
                .append("_geo_area_north_east_lon").append(" ").append("REAL NOT NULL").append(", ")
                .append("_geo_area_shape_type").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_geo_area_type").append(" ").append("INTEGER NOT NULL").append(", ")
                .append(columns.getCommonColumns())
                .append(");");

        return sb.toString();
    }

    private final String buildGeoAreaTagTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "geo_area_tag_data";

        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_geo_area_id").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_geo_area_tag_id").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_geo_area_tag_name").append(" ").append("TEXT NOT NULL").append(", ")
                .append(columns.getCommonColumns())
                .append(");");

        return sb.toString();
    }

    private final String buildGeoAreaLocationTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "geo_area_location_data";

        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_geo_area_id").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_geo_area_location_num").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_geo_area_latitude").append(" ").append("REAL NOT NULL").append(", ")
                .append("_geo_area_longitude").append(" ").append("REAL NOT NULL").append(", ")
                .append("_geo_area_radius").append(" ").append("INTEGER NOT NULL").append(", ")
                .append(columns.getCommonColumns())
                .append(" );");

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs on the first open of a new file and creates all three tables in order. A failing
        // statement throws, and SQLiteOpenHelper's transaction around onCreate rolls the creation
        // back.
        db.execSQL(buildGeoAreaTableSql());
        db.execSQL(buildGeoAreaTagTableSql());
        db.execSQL(buildGeoAreaLocationTableSql());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logging only, so opening a file with a higher stored version does not throw as the
        // default would.
        Logger.INSTANCE.logDebug("[PPGeoAreaDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
