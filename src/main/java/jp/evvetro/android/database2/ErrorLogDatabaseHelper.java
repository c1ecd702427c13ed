/*
 * Provides one cached SQLiteOpenHelper for the error-log database, whose single table
 * error_log_data holds one row per recorded error with its error details and a set of state
 * fields, nearly all stored as text. getInstance creates the directory before building the helper
 * so the file can be opened there. onCreate builds the table when the file is first opened.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ErrorLogDatabaseHelper extends BaseDatabaseHelper {

    public static final class ErrorLogDatabaseHelperCompanion {

        /**
         * Lazily builds the helper under the companion's lock. When the directory cannot be made,
         * it returns null without caching anything, so later calls can retry.
         */
        public final synchronized ErrorLogDatabaseHelper getInstance(Context context) {
            // データベース保存先ディレクトリを生成
            if (instance == null) {
                if (columns.ensureDirectoryExists(context, "/ppsdk2/db/errorLog.ppdb")) {
                    instance = new ErrorLogDatabaseHelper(context);
                }
            }
            return instance;
        }

        /** The name the operators' tasks call getInstance by. */
        public final ErrorLogDatabaseHelper getHelper(Context context) {
            return getInstance(context);
        }

    }

    /**
     * Shared across all callers once set; only getInstance assigns it.
     */
    private static ErrorLogDatabaseHelper instance = null;

    public static final ErrorLogDatabaseHelperCompanion companion = new ErrorLogDatabaseHelperCompanion();
    // Callers reach the companion as Companion.
    public static final ErrorLogDatabaseHelperCompanion Companion = companion;

    /**
     * Version 1, and the same relative name that getInstance checks, so the directory and the
     * database file agree.
     */
    private ErrorLogDatabaseHelper(Context context) {
        super(context, "/ppsdk2/db/errorLog.ppdb", null, 1);
    }

    private final String buildErrorLogTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "error_log_data";

        // Only the two counters and _ng_flag have defaults. Every other column is NOT NULL without
        // a default and must be supplied on each insert, or SQLite rejects the row.
        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_send_log_fault_count").append(" ").append("INTEGER NOT NULL DEFAULT '0'").append(", ")
                .append("_duplicate_log_count").append(" ").append("INTEGER NOT NULL DEFAULT '0'").append(", ")
                .append("_sdk_version").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_random").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_app_key").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_pp_uuid").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_package_name").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_log_create_time").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_log_create_date").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_sdk_version_code").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_location_state").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_sdk_push_state").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_bluetooth_state").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_wifi_state").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_network_state").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_sdk_started").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_beacon_started").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_geo_started").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_wifi_started").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_total_storage").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_free_storage").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_stack_trace").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_error_code").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_error_name").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_error_message").append(" ").append("TEXT NOT NULL").append(", ")
                .append(columns.getCommonColumns())
                .append(" ); ");

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created. With no onDowngrade override here,
        // SQLiteOpenHelper's default handling applies to a file with a higher stored version.
        db.execSQL(buildErrorLogTableSql());
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is below the constructor's version.
     * At version 1, a new file goes through onCreate instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
