/*
 * Opens the configuration SQLite database at a fixed path under the app's files directory, and
 * makes sure the parent directory exists before the file is first opened. On that first open,
 * SQLiteOpenHelper calls onCreate to build the single pp_logger_cfg table. The version is fixed at
 * 1 and onUpgrade changes nothing. ConfigStore builds a new helper for each call and closes it
 * afterwards.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 設定データベースを管理するヘルパクラスを定義します。
 */
public final class ConfigDatabaseHelper extends SQLiteOpenHelper {

    /**
     * コンパニオンオブジェクトです。
     */
    public static final Companion Companion = new Companion(null);

    /**
     * イニシャライザ。
     *
     * @param context コンテキスト。
     */
    public ConfigDatabaseHelper(Context context) {
        // The full path is passed as the name, so the file is placed under the files directory
        // rather than the default databases directory. SQLiteOpenHelper does not open the file
        // here, only on the first getReadableDatabase or getWritableDatabase call, so the
        // directory made below exists in time.
        super(context, context.getFilesDir().toString() + "/db/profilepassportlogger/pplogger_cfg.ppdb", null, 1);
        Intrinsics.checkParameterIsNotNull(context, "context");
        final File file = new File(context.getFilesDir().toString() + "/db/profilepassportlogger/pplogger_cfg.ppdb");
        final File dir = file.getParentFile();
        if (dir == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // 同名のファイルがあれば削除してディレクトリを作成する
        if (dir.exists()) {
            // A directory already in place needs nothing more; a plain file with the directory's
            // name is removed so mkdirs can make the directory there.
            if (!dir.isFile()) {
                return;
            }
            dir.delete();
        }
        dir.mkdirs();
    }

    /**
     * DBを作成します。
     *
     * @param db データベースオブジェクト。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        String sql;
        StringBuilder doc = new StringBuilder();
        doc.append("CREATE TABLE ");
        doc.append("pp_logger_cfg");
        doc.append(" ( ");
        doc.append("type");
        doc.append(" text, ");
        doc.append("key");
        doc.append(" text, ");
        doc.append("value");
        doc.append(" text, ");
        // The composite key allows one value per type and key pair, which is what lets
        // ConfigStore's INSERT OR REPLACE overwrite an earlier value.
        doc.append("PRIMARY KEY ( type,key )");
        doc.append(") ");
        sql = doc.toString();
        db.execSQL(sql);
    }

    /**
     * DBをアップグレードします。
     *
     * @param db         データベースオブジェクト。
     * @param oldVersion アップグレード前のDBバージョン。
     * @param newVersion アップグレード後のDBバージョン。
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkParameterIsNotNull(db, "db");
    }

    /**
     * {@link ConfigDatabaseHelper}のコンパニオンオブジェクトです。
     */
    public static final class Companion {

        /**
         * イニシャライザ。
         */
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
