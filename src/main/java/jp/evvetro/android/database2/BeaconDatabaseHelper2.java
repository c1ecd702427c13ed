/*
 * Opens and caches one shared helper for the beacon database file under /ppsdk2/db, and defines
 * the schema written when that file is first created. Callers go through Companion.getInstance,
 * which checks the directory through the shared columns helper, builds this helper once and stores
 * it in the static instance field that getInstance and setInstance read and write. onCreate first
 * creates pp_beacon_data and then runs a statement taken from BeaconDatabaseHelper.Companion
 * against the same new database.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

/**
 * PP Beaconデータのデータベースヘルパクラスです。
 * 
 *
 */
public final class BeaconDatabaseHelper2 extends BaseDatabaseHelper {

    // DBファイルパス
    private static final String DB_NAME = "/ppsdk2/db/ppbeacon.ppdb";
    // DBバージョン
    private static final int DB_VERSION = 1;

    // インスタンス
    private static BeaconDatabaseHelper2 instance = null;
    // コンパニオンオブジェクト
    public final static Companion companion = new Companion();
    // Callers reach the companion as Companion.
    public static final Companion Companion = companion;
    // コンストラクタ
    private BeaconDatabaseHelper2(Context context) {
        // Passes the fixed file path and version 1 to the base helper, with null as the third
        // argument.
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static final BeaconDatabaseHelper2 getInstance() {
        return instance;
    }

    public static final void setInstance(BeaconDatabaseHelper2 instance) {
        // Replaces the cached helper outright; Companion.getInstance builds a new one only while
        // this field is null, so setting null here makes the next Companion call try again.
        BeaconDatabaseHelper2.instance = instance;
    }

    /**
     * テーブルの作成SQL文の生成
     *
     * @return SQL文
     */
    private String buildCreateTableSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE TABLE ").append("pp_beacon_data").append(" ( ")
                .append(columns.getPrimaryKeyColumn())
                .append("_product_no")
                    .append(" TEXT NOT NULL COLLATE nocase, ")
                .append("_name")
                    .append(" TEXT NOT NULL, ")
                .append("_latitude")
                    .append(" REAL NOT NULL, ")
                .append("_longitude")
                    .append(" REAL NOT NULL, ")
                .append("_property")
                    .append(" TEXT NOT NULL, ")
                .append("_beaconkey")
                    .append(" TEXT NOT NULL, ")
                .append("_hashkey")
                    .append(" TEXT NOT NULL, ")
                .append("_beacon_date")
                    .append(" TEXT NOT NULL, ")
                .append("_server_date")
                    .append(" TEXT NOT NULL, ")
                .append(columns.getCommonColumns())
                .append(" ); ");
        // The statement begins with whatever text columns.getPrimaryKeyColumn returns, then the
        // nine beacon columns, each NOT NULL, and ends with columns.getCommonColumns; _product_no
        // uses COLLATE nocase, so 'ABC' and 'abc' compare equal.
        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.buildCreateTableSql());
        // Runs in the same creation pass, after pp_beacon_data has been created.
        db.execSQL(BeaconDatabaseHelper.Companion.getSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the two versions; no table is changed on a downgrade.
        Logger.Companion.logDebug("[PPPPBeaconDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    /**
     * <b>PP Beaconデータ　コンパニオンオブジェクトクラス</b><br>
     *	DBへのインスタンスの取得を行う。
     * 
     *  
     */
    public static final class Companion {

        /**
         * コンストラクタです。
         *	インスタンスの取得は行いません。
         */
        private Companion() {

        }

        /**
         * PP Beaconデータベースヘルパーのインスタンスを返します。
         * 
         * @return PP Beaconデータベースヘルパーのインスタンス
         */
        public final synchronized BeaconDatabaseHelper2 getInstance(Context context) {
            // インスタンスがnullの場合、作成を行う。
            if (BeaconDatabaseHelper2.getInstance() == null) {
                // ファイルディレクトリが存在していれば処理を続行
                if (BeaconDatabaseHelper2.columns.ensureDirectoryExists(context, BeaconDatabaseHelper2.DB_NAME)) {
                    // The helper is built only when ensureDirectoryExists returns true; if it
                    // returns false the field stays null, this call returns null and a later call
                    // tries again.
                    BeaconDatabaseHelper2.setInstance(new BeaconDatabaseHelper2(context));
                }
            }
            // The method is synchronized on the single Companion object, so two threads cannot
            // both see null and build two helpers through this path; after the first success every
            // call returns that same object, whatever context it passes.
            return BeaconDatabaseHelper2.getInstance();
        }

        /** The name the operators' tasks call getInstance by. */
        public final BeaconDatabaseHelper2 getHelper(Context context) {
            // Delegates, so both names share the same lock and the same cached helper.
            return getInstance(context);
        }
    }
}
