/*
 * Opens the app-information SQLite database at a fixed path under the app's files directory and
 * creates its single tn_app table the first time the database is opened. The schema is at version
 * 1, and upgrades perform no steps.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * ProfilePassportアプリDB
 */
public class PPLoggerAppDBHelper extends SQLiteOpenHelper {

    // ＜テーブルクラス定義＞
    //アプリ情報テーブル
    public static final String TN_APP = "tn_app";
    //アプリ情報テーブル
    public static final String TNC_ID = "id";
    public static final String TNC_APP = "app";
    public static final String TNC_STATUS = "status";
    public static final String TNC_CREATED = "created";


    /** DBバージョン */
    public static final int DATABASE_VERSION = 1;
    /** DB名 */
    public static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_app.ppdb";

    /**
     * PPLoggerAppDBHelper テーブル定義＆初期化
     */
    public PPLoggerAppDBHelper(Context context) {
        // The name passed to super is an absolute path, so the database sits under
        // files/db/profilepassportlogger. The parent directory can be created after super because
        // SQLiteOpenHelper opens the file only on the first get…Database call.
        super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);

        StringBuilder dbPath = new StringBuilder();
        dbPath.append(context.getFilesDir());
        dbPath.append(DATABASE_NAME);

        //ディレクトリの有無
        File dbFile = new File(dbPath.toString());
        File parentFile = dbFile.getParentFile();
        // If the parent path exists as a plain file, it is deleted and recreated as a directory.
        // The results of mkdirs and delete are not checked.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        } else {
            if (parentFile.isFile()) {
                parentFile.delete();
                parentFile.mkdirs();
            }
        }

    }

    /**
     * onCreate
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {

        // ＜アプリ情報テーブル＞-----
        StringBuilder deviceBuilder = new StringBuilder();
        // Builds "CREATE TABLE tn_app ( id integer primary key autoincrement, app text, status
        // integer, created text ); ". Autoincrement keeps ids from being reused after rows are
        // deleted.
        deviceBuilder.append("CREATE TABLE ");
        deviceBuilder.append(TN_APP);
        deviceBuilder.append(" ( ");
        deviceBuilder.append(TNC_ID);
        deviceBuilder.append(" integer primary key autoincrement, ");
        deviceBuilder.append(TNC_APP);
        deviceBuilder.append(" text, ");
        deviceBuilder.append(TNC_STATUS);
        deviceBuilder.append(" integer, ");
        deviceBuilder.append(TNC_CREATED);
        deviceBuilder.append(" text ); ");
        db.execSQL(deviceBuilder.toString());

    }

    /**
     * Raising DATABASE_VERSION makes SQLite call this with the old and new numbers. As written, it
     * changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int pOldVersion, int pNewVersion) {
        // Upgradeする場合使用
        return;
    }
}
