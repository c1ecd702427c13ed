/*
 * Opens the logging SQLite database at a fixed path under the app's files directory, creating the
 * parent directory first when needed. On first open onCreate builds the tn_logging table. The
 * version is fixed at 1 and onUpgrade only checks its argument.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * ログデータベースを管理するヘルパクラスを定義します。
 */
public final class LogDatabaseHelper extends SQLiteOpenHelper {

    /**
     * コンパニオンオブジェクトです。
     */
    public static final Companion Companion = new Companion(null);

    /**
     * イニシャライザ。
     *
     * @param context コンテキスト。
     */
    public LogDatabaseHelper(Context context) {
        // データベースを構築する
        super(context, context.getFilesDir().toString() + "/db/profilepassportlogger/loging.ppdb", null, 1);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The path is rebuilt with the same string given to super, so the directory made below is
        // the one the database file opens in.
        final File file = new File(context.getFilesDir().toString() + "/db/profilepassportlogger/loging.ppdb");
        final File dir = file.getParentFile();
        if (dir == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // 同名のファイルがあれば削除してディレクトリを作成する
        if (dir.exists()) {
            // An existing directory is used as is; a file in its place is deleted before mkdirs.
            if (!dir.isFile()) {
                return;
            }
            dir.delete();
        }
        dir.mkdirs();
    }

    /**
     * データベースの作成を行います。
     *
     * @param db データベースオブジェクト。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        // Besides an autoincrement id, the table holds detail, sended and created, all stored as
        // text.
        db.execSQL("CREATE TABLE tn_logging ( id integer primary key autoincrement, detail text, sended text, created text );");
    }

    /**
     * データベースのアップグレードを行います。
     *
     * @param db         データベースオブジェクト。
     * @param oldVersion 以前のバージョン。
     * @param newVersion 新しいバージョン。
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing alters the schema, so an older file keeps tn_logging as it is.
        Intrinsics.checkParameterIsNotNull(db, "db");
    }

    /**
     * {@link LogDatabaseHelper}のコンパニオンオブジェクトです。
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
