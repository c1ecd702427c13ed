/*
 * Opens the location SQLite database at a fixed path under the app's files directory, creating its
 * parent directory first when needed. On first open SQLiteOpenHelper runs onCreate, which builds
 * the tn_location table that LocationStore inserts into, reads and prunes. The version is fixed at
 * 1 and onUpgrade changes nothing.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 位置情報データベースを管理するヘルパクラスを定義します。
 */
public final class LocationDatabaseHelper extends SQLiteOpenHelper {

    /**
     * コンパニオンオブジェクトです。
     */
    public static final Companion Companion = new Companion(null);

    /**
     * イニシャライザ。
     *
     * @param context コンテキスト。
     */
    public LocationDatabaseHelper(Context context) {
        super(context, context.getFilesDir().toString() + "/db/profilepassportlogger/pplogger_location.ppdb", null, 1);
        Intrinsics.checkParameterIsNotNull(context, "context");
        final File file = new File(context.getFilesDir().toString() + "/db/profilepassportlogger/pplogger_location.ppdb");
        final File dir = file.getParentFile();
        if (dir == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // 同名のファイルがあれば削除してディレクトリを作成する
        if (dir.exists()) {
            // A directory already in place is kept; a file blocking the path is deleted so mkdirs
            // can create the directory.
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
        doc.append("tn_location");
        doc.append(" ( ");
        doc.append("id");
        // SQLite fills in id on each insert, and LocationStore never supplies one, so every saved
        // location becomes a new row.
        doc.append(" integer primary key autoincrement, ");
        doc.append("latitude");
        doc.append(" real, ");
        doc.append("longitude");
        doc.append(" real, ");
        doc.append("accuracy");
        doc.append(" real, ");
        doc.append("provider");
        doc.append(" text, ");
        // created is declared text; LocationStore writes a long into it and compares it with a
        // cutoff bound as a string.
        doc.append("created");
        doc.append(" text ");
        doc.append("); ");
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
        // Only the null check runs, so a file opened at an older version keeps its table
        // unchanged.
        Intrinsics.checkParameterIsNotNull(db, "db");
    }

    /**
     * {@link LocationDatabaseHelper}のコンパニオンオブジェクトです。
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
