/*
 * Builds SQLiteOpenHelpers for the location database, whose one table location_data holds text
 * location entries with a time zone. Unlike the other helpers here, nothing is cached. Every
 * createInstance or getHelper call returns a new helper object for the same file, or null when the
 * directory cannot be created.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

public final class LocationDatabaseHelper extends BaseDatabaseHelper {

    public static final class LocationDatabaseHelperCompanion {

        /**
         * Synchronized on the companion but keeps no instance, so the lock only serializes the
         * directory check and construction. Separate helpers each hold their own connection once
         * opened.
         */
        public final synchronized LocationDatabaseHelper createInstance(Context context) {
            //データベース保存先ディレクトリを生成
            if (columns.ensureDirectoryExists(context, "/ppsdk2/db/location.ppdb")) {
                return new LocationDatabaseHelper(context);
            }
            return null;
        }

        /** The name the location operator's tasks call createInstance by. */
        public final LocationDatabaseHelper getHelper(Context context) {
            return createInstance(context);
        }
    }

    public static final LocationDatabaseHelperCompanion companion = new LocationDatabaseHelperCompanion();
    // Callers reach the companion as Companion.
    public static final LocationDatabaseHelperCompanion Companion = companion;

    private LocationDatabaseHelper(Context context) {
        super(context, "/ppsdk2/db/location.ppdb", null, 1);
    }

    private final String buildLocationTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "location_data";

        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_loc_data").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_timezone").append(" ").append("TEXT NOT NULL").append(", ")
                .append(columns.getCommonColumns())
                .append(" ); ");

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(buildLocationTableSql());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logging only, so a higher stored version does not make opening throw.
        Logger.INSTANCE.logDebug("[PPLocationDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
