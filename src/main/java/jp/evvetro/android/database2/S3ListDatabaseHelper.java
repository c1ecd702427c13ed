/*
 * Opens and caches one shared helper for the S3 file list database and defines its schema: an
 * s3_file_data table, an s3_file_local table and an index on the local table's _file_type column.
 * Companion.getInstance builds the helper lazily once the directory check passes and keeps it in
 * the static instance field shared with getInstance and setInstance. onCreate runs the three
 * statements in order, each table before the index that needs it. onUpgrade does nothing, so
 * changing DB_VERSION alone alters no existing table.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

/**
 * S3ファイルリストのデータベースヘルパクラスです。
 * 
 *		
 */
public final class S3ListDatabaseHelper extends BaseDatabaseHelper {

    // DBファイルパス
    private static final String DB_NAME = "/ppsdk2/db/s3list.ppdb";
    // DBバージョン
    private static final int DB_VERSION = 1;

    /**
     * インスタンス
     */
    private static S3ListDatabaseHelper instance = null;

    // コンパニオンオブジェクト
    public final static Companion companion = new Companion();
    // Callers reach the companion as Companion.
    public static final Companion Companion = companion;

    // コンストラクタ
    private S3ListDatabaseHelper(Context context) {
        // Passes the fixed file path and version 1 to the base helper, with null as the third
        // argument.
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static final S3ListDatabaseHelper getInstance() {
        return instance;
    }

    public static final void setInstance(S3ListDatabaseHelper instance) {
        // Overwrites the cached helper; Companion.getInstance builds a new one only while this
        // field is null.
        S3ListDatabaseHelper.instance = instance;
    }

    /**
     * テーブルの作成SQL文の生成
     * @return S3ファイル情報(s3_file_data)テーブルのSQL文
     */
    private String buildS3FileDataTableSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE TABLE ").append("s3_file_data")
                .append(" ( ")
                    .append(columns.getPrimaryKeyColumn())
                        .append("_s3_key")
                            .append(" TEXT NOT NULL COLLATE nocase, ")
                        .append("_file_last_modified")
                            .append(" TEXT NOT NULL COLLATE nocase, ")
                        .append("_file_size")
                            .append(" TEXT NOT NULL COLLATE nocase, ")
                    .append(columns.getCommonColumns())
                .append(" ); ");
        // All three s3_file_data columns are TEXT, NOT NULL and COLLATE nocase, so _file_size is
        // stored and compared as text: '100' sorts before '9' because '1' comes before '9'.
        return sb.toString();
    }

    /**
     * テーブルの作成SQL文の生成
     * @return S3ファイルローカル(s3_file_local)テーブルのSQL文
     */
    private String buildS3FileLocalTableSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE TABLE ").append("s3_file_local")
                .append(" ( ")
                    .append(columns.getPrimaryKeyColumn())
                        .append("_file_type")
                            .append(" TEXT NOT NULL COLLATE nocase, ")
                        .append("_s3_key")
                            .append(" TEXT NOT NULL COLLATE nocase, ")
                        .append("_file_last_modified")
                            .append(" TEXT NOT NULL COLLATE nocase, ")
                    .append(columns.getCommonColumns())
                .append(" ); ");
        // Same shape as s3_file_data, with _file_type in place of _file_size; _s3_key has the same
        // case-insensitive collation in both tables.
        return sb.toString();
    }
    
    /**
     * インデックスの作成SQL文の生成
     */
    private String buildTypeIndexSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE INDEX TYPE_INDEX ON ").append("s3_file_local")
                .append(" (").append("_file_type").append(");");
        // Yields CREATE INDEX TYPE_INDEX ON s3_file_local (_file_type);, which serves lookups
        // filtered by file type.
        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Logs the database object before any table exists in it.
        Logger.Companion.logDebug("[PPS3ListDataBaseHelper][onCreate] db : " + db);
        db.execSQL(this.buildS3FileDataTableSql());
        db.execSQL(this.buildS3FileLocalTableSql());
        // The index must come after its table; run any earlier, it would fail because
        // s3_file_local would not exist yet.
        db.execSQL(this.buildTypeIndexSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * <b>S3ファイルリスト　コンパニオンオブジェクトクラス</b><br>
     * DBへのインスタンスの取得を行う。
     * 
     *   
     */
    public static final class Companion {

        /**
         * コンストラクタ<br>
         * インスタンスの取得は行いません。
         */
        private Companion() {

        }

        /**
         * S3ファイルリストヘルパーのインスタンスを返します。
         *
         * @return S3ファイルリストヘルパーのインスタンス
         */
        public final synchronized S3ListDatabaseHelper getInstance(Context context) {
            // インスタンスがnullの場合、作成を行う。
            if (S3ListDatabaseHelper.getInstance() == null) {
                // ファイルディレクトリが存在していれば処理を続行
                if (S3ListDatabaseHelper.columns.ensureDirectoryExists(context, S3ListDatabaseHelper.DB_NAME)) {
                    // Built only when the directory check succeeds; otherwise the field stays
                    // null, this call returns null and a later call tries again.
                    S3ListDatabaseHelper.setInstance(new S3ListDatabaseHelper(context));
                }
            }
            // Synchronized on the single Companion, so concurrent first calls through here create
            // at most one helper; later calls return that helper whatever context they pass.
            return S3ListDatabaseHelper.getInstance();
        }
    }
}
