/*
 * Creates and holds one process-wide SQLiteOpenHelper for the beacon database, which has a
 * beacon_data table and a beacon_tag_data table. getInstance first makes sure the storage
 * directory exists and only then builds the helper. SQLiteOpenHelper runs onCreate the first time
 * the file is opened, executing both CREATE TABLE statements. The companion is the public entry
 * point under several aliases and also exposes the tag-table SQL.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

public final class BeaconDatabaseHelper extends BaseDatabaseHelper {

    public static final class BeaconDatabaseHelperCompanion {

        /**
         * _beacon_data_id is compared case-insensitively through COLLATE nocase, like _beacon_uuid
         * in the beacon table; the common columns close the list.
         */
        public final String getTagTableSql() {
            final String tableName = "beacon_tag_data";

            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                    .append(columns.getPrimaryKeyColumn())
                    .append("_beacon_data_id").append(" ").append("TEXT NOT NULL COLLATE nocase").append(", ")
                    .append("_beacon_tag_id").append(" ").append("TEXT NOT NULL").append(", ")
                    .append("_beacon_tag_name").append(" ").append("TEXT").append(", ")
                    .append("_beacon_kind").append(" ").append("TEXT").append(", ")
                    .append(columns.getCommonColumns())
                    .append(" ); ");

            return sb.toString();
        }

        /**
         * Synchronized on the companion, so concurrent first calls build only one helper. If the
         * directory cannot be created, null is returned and nothing is cached, so the next call
         * tries again.
         */
        public synchronized BeaconDatabaseHelper getInstance(Context context) {
            // データベース保存先ディレクトリを生成
            if (instance == null) {
                if (columns.ensureDirectoryExists(context, "/ppsdk2/db/beacon.ppdb")) {
                    instance = new BeaconDatabaseHelper(context);
                }
            }
            return instance;
        }

        /** The name the operators' tasks call getInstance by. */
        public final BeaconDatabaseHelper getHelper(Context context) {
            return getInstance(context);
        }

        /** The name BeaconDatabaseHelper2 calls getTagTableSql by. */
        public final String getSql() {
            return getTagTableSql();
        }
    }

    /**
     * Cached helper shared by all callers; only getInstance assigns it.
     */
    private static BeaconDatabaseHelper instance = null;

    public static final BeaconDatabaseHelperCompanion companion = new BeaconDatabaseHelperCompanion();
    // Callers reach the companion under these names too.
    public static final BeaconDatabaseHelperCompanion INSTANCE = companion;
    public static final BeaconDatabaseHelperCompanion Companion = companion;

    /**
     * Private, so helpers come only from getInstance; version 1 with no cursor factory.
     */
    private BeaconDatabaseHelper(Context context) {
        super(context, "/ppsdk2/db/beacon.ppdb", null, 1);
    }

    private final String buildBeaconTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "beacon_data";

        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_beacon_uuid").append(" ").append("TEXT NOT NULL COLLATE nocase").append(", ")
                .append("_major").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_minor").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_beacon_name").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_latitude").append(" ").append("REAL NOT NULL").append(", ")
                .append("_longitude").append(" ").append("REAL NOT NULL").append(", ")
                .append("_beacon_property").append(" ").append("TEXT").append(", ")
                .append(columns.getCommonColumns())
                .append(" ); ");

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in the same onCreate call, so a newly created file has both.
        db.execSQL(buildBeaconTableSql());
        db.execSQL(companion.getTagTableSql());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding with a log only means that opening a file with a higher stored version does
        // not throw, as SQLiteOpenHelper's default would.
        Logger.INSTANCE.logDebug("PPSendLogDataBaseHelper#onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
