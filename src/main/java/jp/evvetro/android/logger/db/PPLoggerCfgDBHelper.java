/*
 * Opens the settings SQLite database beside the app database and creates the pp_logger_cfg table
 * on first open. Each row holds text type, key and value columns. The composite primary key on
 * type and key lets each pair appear only once, so a plain insert of an existing pair fails.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * ProfilePassport管理者設定definition情報
 */
public class PPLoggerCfgDBHelper extends SQLiteOpenHelper {

    /** pp_設定テーブル */
    public static final String TN_PP_LOGGER_CFG = "pp_logger_cfg";
    /** ＜pp_設定＞TYPE */
    public static final String TNC_TYPE = "type";
    /** pp_設定＞KEY */
    public static final String TNC_KEY = "key";
    /** ＜pp_設定＞VALUE */
    public static final String TNC_VALUE = "value";
    /** DBバージョン */
    public static final int DATABASE_VERSION = 1;
    /** DB名 */
    public static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_cfg.ppdb";

    /**
     * PPLoggerCfgDBHelper テーブル定義＆初期化
     */
    public PPLoggerCfgDBHelper(Context context) {
        // As in the app helper, an absolute path is used under the files directory, and the
        // directory is prepared after super because the database file is opened lazily.
        super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);

        StringBuilder dbPath = new StringBuilder();
        dbPath.append(context.getFilesDir());
        dbPath.append(DATABASE_NAME);

        //ディレクトリの有無
        File dbFile = new File(dbPath.toString());
        File parentFile = dbFile.getParentFile();
        // A plain file that occupies the directory path is removed so that mkdirs can create the
        // directory. The outcome of both calls is ignored.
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

        // ＜pp_設定テーブル＞-----
        StringBuilder deviceBuilder = new StringBuilder();
        // Builds "CREATE TABLE pp_logger_cfg ( type text, key text, value text, PRIMARY KEY (
        // type,key )) ". Rows with the same key under different types can coexist.
        deviceBuilder.append("CREATE TABLE ");
        deviceBuilder.append(TN_PP_LOGGER_CFG);
        deviceBuilder.append(" ( ");
        deviceBuilder.append(TNC_TYPE);
        deviceBuilder.append(" text, ");
        deviceBuilder.append(TNC_KEY);
        deviceBuilder.append(" text, ");
        deviceBuilder.append(TNC_VALUE);
        deviceBuilder.append(" text, ");
        deviceBuilder.append("PRIMARY KEY ( ");
        deviceBuilder.append(TNC_TYPE);
        deviceBuilder.append(",");
        deviceBuilder.append(TNC_KEY);
        deviceBuilder.append(" )) ");
        db.execSQL(deviceBuilder.toString());

    }

    /**
     * Version 1 has no migrations, and raising the version alone leaves the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int pOldVersion, int pNewVersion) {
        // Upgradeする場合使用
        return;
    }
}
