/*
 * Opens the logging database at a fixed path under the app's files directory and creates its one
 * table, tn_logging, on first use. The constructor makes sure the parent directory exists before
 * any open.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * ロギング機能を提供するDBのヘルパークラスです<br>
 */
public class PPLoggerLoggingDBHelper extends SQLiteOpenHelper
{
    //DB名
    public static final String  DATABASE_NAME = "/db/profilepassportlogger/loging.ppdb";

    //DBバージョン
    public static final int DATABASE_VERSION = 1;

    //テーブル名
    public static final String  TN_LOGGING = "tn_logging";

    //IDカラム名
    public static final String  TNC_ID = "id";

    //詳細カラム名
    public static final String  TNC_DETAIL = "detail";

    //送信済みカラム名
    public static final String  TNC_SENDED = "sended";

    //作成日カラム名
    public static final String  TNC_CREATED = "created";

    /**
     * コンストラクタ<br>
     * <p>
     * @param context コンテキスト
     */
    public PPLoggerLoggingDBHelper(Context context) {
        // SQLiteOpenHelper opens the file only when a database is first requested, so the
        // directory work below still comes before the file is created.
        super(context, (context.getFilesDir() + DATABASE_NAME), null, DATABASE_VERSION);

        String path = context.getFilesDir() + DATABASE_NAME;

        //DBディレクトリ作成
        File dbDir = new File(path).getParentFile();

        //既に存在しているか判定
        if (!dbDir.exists())
        {
            // mkdirs also creates any missing parent folders; its result is not checked.
            dbDir.mkdirs();
        }else if(dbDir.isFile()){

            //ファイルの場合ディレクトリに作り変える
            dbDir.delete();
            // A plain file with the directory's name would stop the database file from being
            // created, so it is deleted and replaced with a directory.
            dbDir.mkdirs();
        }
    }

    /**
     * Runs only when the database file does not yet exist. The id column autoincrements, and
     * created is stored as text.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        //ロギングテーブル作成
        db.execSQL("CREATE TABLE " + TN_LOGGING
                + " ( " + TNC_ID       + " integer primary key autoincrement, "
                        + TNC_DETAIL   + " text, "
                        + TNC_SENDED   + " text, "
                        + TNC_CREATED  + " text"
                        + " );");
    }

    /**
     * Left empty, so raising DATABASE_VERSION would not change an existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
