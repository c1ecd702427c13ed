/*
 * Holds the cached helper for the notification database at schema version 3, with one table,
 * notification_data, holding per-notification counts and times. A new file gets the full version 3
 * table through onCreate. An existing file at an older version is brought forward by onUpgrade,
 * which SQLiteOpenHelper calls with the stored version as oldVersion and 3 as newVersion.
 * getInstance creates the directory before constructing the helper so the file can be opened
 * there.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

public final class NotificationDatabaseHelper extends BaseDatabaseHelper {

    public static final class NotificationDatabaseHelperCompanion {

        /**
         * Synchronized on the companion. When the directory cannot be made, it returns null and
         * leaves the cache empty, so later calls retry.
         */
        public final synchronized NotificationDatabaseHelper getInstance(Context context) {
            //データベース保存先ディレクトリを生成
            if (NotificationDatabaseHelper.instance == null) {
                if (columns.ensureDirectoryExists(context, "/ppsdk2/db/notification.ppdb")) {
                    NotificationDatabaseHelper.instance = new NotificationDatabaseHelper(context);
                }
            }
            return NotificationDatabaseHelper.instance;
        }

    }

    private static NotificationDatabaseHelper instance = null;

    public static final NotificationDatabaseHelperCompanion companion = new NotificationDatabaseHelperCompanion();

    private NotificationDatabaseHelper(Context context) {
        // Version 3 drives the migrations: files stored at 1 or 2 are upgraded, and files at 3
        // open as they are.
        super(context, "/ppsdk2/db/notification.ppdb", null, 3);
    }

    private final String buildNotificationTableSql() {
        StringBuilder sb = new StringBuilder();
        final String tableName = "notification_data";

        // The version 3 shape. _notified_time and _reset_time may be null, while the counts are
        // NOT NULL with no default and must be set on every insert.
        sb.append("CREATE TABLE ").append(tableName).append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_notification_id").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_notified_count").append(" ").append("INTEGER NOT NULL").append(", ")
                .append("_tag_id").append(" ").append("TEXT NOT NULL").append(", ")
                .append("_notified_time").append(" ").append("TEXT").append(", ")
                .append("_reset_time").append(" ").append("TEXT").append(", ")
                .append("_opened_count").append(" ").append("INTEGER NOT NULL").append(", ")
                .append(columns.getCommonColumns())
                .append(" );");

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.INSTANCE.logDebug("[PPNotificationDataBaseHelper][onCreate]");
        db.execSQL(buildNotificationTableSql());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.INSTANCE.logDebug("[PPNotificationDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.INSTANCE.logDebug("[PPNotificationDataBaseHelper][onUpgrade] oldVersion: " + oldVersion + " , newVersion: " + newVersion);
        // Version 1 lacks all three later columns, so all three are added. For example, old 1 and
        // new 3 take this branch and never reach the version 2 branch, since this branch already
        // adds _opened_count.
        if (oldVersion == 1 && newVersion >= 2) {
            StringBuilder alter1 = new StringBuilder();
            alter1.append("ALTER TABLE ")
                .append("notification_data")
                .append(" ADD COLUMN ")
                .append("_notified_time")
                .append(" TEXT")
                .append("; ");
            StringBuilder alter2 = new StringBuilder();
            alter2.append("ALTER TABLE ")
                .append("notification_data")
                .append(" ADD COLUMN ")
                .append("_reset_time")
                .append(" TEXT")
                .append("; ");
            StringBuilder alter3 = new StringBuilder();
            // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given; DEFAULT
            // 0 also fills the existing rows.
            alter3.append("ALTER TABLE ")
                .append("notification_data")
                .append(" ADD COLUMN ")
                .append("_opened_count")
                .append(" INTEGER NOT NULL DEFAULT 0")
                .append("; ");
            Logger.INSTANCE.logDebug("[PPNotificationDataBaseHelper] alter3: " + alter3);
            // Statements run in order, each on its own. If one fails, the error is only logged and
            // the remaining ones still run. Opening still succeeds and records the new version.
            for (StringBuilder alter : new StringBuilder[] {alter1, alter2, alter3}) {
                try {
                    db.execSQL(alter.toString());
                } catch (Exception e) {
                    Logger.INSTANCE.logError("[PPNotificationDataBaseHelper][onUpgrade] : " + e.getMessage(), e);
                }
            }
        } else if (oldVersion == 2 && newVersion >= 3) {
            StringBuilder alter = new StringBuilder();
            alter.append("ALTER TABLE ")
                .append("notification_data")
                .append(" ADD COLUMN ")
                .append("_opened_count")
                .append(" INTEGER NOT NULL DEFAULT 0")
                .append("; ");
            Logger.INSTANCE.logDebug("[PPNotificationDataBaseHelper] alter: " + alter);
            // A failure here, such as the column already existing, is logged and the upgrade still
            // completes.
            try {
                db.execSQL(alter.toString());
            } catch (Exception e) {
                Logger.INSTANCE.logError("[PPNotificationDataBaseHelper][onUpgrade] : " + e.getMessage(), e);
            }
        }
    }
}
