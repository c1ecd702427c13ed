/*
 * Opens and caches one shared helper for the WiFi database and defines two tables, wifi_data and
 * wifi_tag_data, plus an index on the tag table's _wifi_id. Both tables have a case-insensitive
 * _wifi_id column, and the index lets tag rows be looked up by that id. Companion.getInstance
 * builds the helper lazily once the directory check passes and stores it in the static instance
 * field; onCreate runs the three statements in order, each table before the index that depends on
 * it.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * <b>PPWiFiデータのデータベースヘルパクラス</b><br>
 * 
 * 
 */
public final class WifiDatabaseHelper extends BaseDatabaseHelper {

	// DBファイルパス
	private static final String DB_NAME = "/ppsdk2/db/wifi.ppdb";
	// DBバージョン
	private static final int DB_VERSION = 1;

	// インスタンス
	private static WifiDatabaseHelper instance = null;

    // コンパニオンオブジェクト
    public final static Companion companion = new Companion();
    // Callers reach the companion as Companion.
    public static final Companion Companion = companion;
	// コンストラクタ
	private WifiDatabaseHelper(Context context) {
		// The fixed file path and version 1 go to the base helper, with null as the third
		// argument.
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static final WifiDatabaseHelper getInstance() {
		return instance;
	}

	public static final void setInstance(WifiDatabaseHelper instance) {
		// Overwrites the cached helper; Companion.getInstance builds a new one only while this
		// field is null.
		WifiDatabaseHelper.instance = instance;
	}

    /**
     * wifiテーブルの作成SQL文の生成
     *
     */
	private String buildWifiTableSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE TABLE ").append("wifi_data")
                .append(" ( ")
				.append(columns.getPrimaryKeyColumn())
						.append("_wifi_id")
								.append(" TEXT NOT NULL COLLATE nocase, ")
						.append("_wifi_uuid")
								.append(" TEXT NOT NULL COLLATE nocase, ")
						.append("_bssid")
								.append(" TEXT NOT NULL COLLATE nocase, ")
						.append("_wifi_name")
								.append(" TEXT NOT NULL, ")
						.append("_latitude")
								.append(" REAL NOT NULL, ")
						.append("_longitude")
								.append(" REAL NOT NULL, ")
						.append("_visibility")
								.append(" TEXT NOT NULL, ")
				.append(columns.getCommonColumns())
				.append(" ); ");

        // _wifi_id, _wifi_uuid and _bssid use COLLATE nocase, so a BSSID stored in upper case
        // matches the same value written in lower case; _latitude and _longitude are REAL, and
        // every column here is NOT NULL.
        return sb.toString();
    }

	/**
	 * Wifiタグテーブルの作成SQL文の生成
	 *
	 */
	private String buildWifiTagTableSql() {
		// StringBuilder作成
		StringBuilder sb = new StringBuilder();
		// SQL文構築
		sb.append("CREATE TABLE ").append("wifi_tag_data")
				.append(" ( ")
					.append(columns.getPrimaryKeyColumn())
						.append("_wifi_id")
								.append(" TEXT NOT NULL COLLATE nocase, ")
						.append("_wifi_tag_id")
								.append(" TEXT NOT NULL, ")
						.append("_wifi_tag_name")
								.append(" TEXT, ")
					.append(columns.getCommonColumns())
				.append(" ); ");
		// _wifi_tag_name is the only column here allowed to be null; each tag row still needs
		// _wifi_id and _wifi_tag_id.
		return sb.toString();
	}

	/**
	 * インデックス作成SQL生成
	 */
	private String buildTagIndexSql() {
		// StringBuilder作成
		StringBuilder sb = new StringBuilder();
		// SQL文構築
		sb.append("CREATE INDEX TAG_INDEX ON ").append("wifi_tag_data").append(" (")
				.append("_wifi_id").append(");");
		// Yields CREATE INDEX TAG_INDEX ON wifi_tag_data (_wifi_id);, so finding the tags of one
		// WiFi id needs no full table scan.
		return sb.toString();
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
		db.execSQL(this.buildWifiTableSql());
		db.execSQL(this.buildWifiTagTableSql());
		// Must run after wifi_tag_data has been created, or the index has no table to attach to.
		db.execSQL(this.buildTagIndexSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * <b>PPWiFiデータ コンパニオンオブジェクトクラス</b><br>
	 *	DBへのインスタンスの取得を行う。
	 * 
	 * 
	 */
	public static final class Companion {

		/**
 		 * コンストラクタ
         * <p>インスタンスの取得は行いません。</p>
		 */
		private Companion() {

		}

		/**
		 * PPWiFiデータデータベースヘルパーのインスタンスを返します。
         *
         * @param context コンテキスト
         * @return PPWiFiデータデータベースヘルパーのインスタンス
		 */
        public final synchronized WifiDatabaseHelper getInstance(Context context) {
			// インスタンスがnullの場合、作成を行う。
			if (WifiDatabaseHelper.getInstance() == null) {
				// ファイルディレクトリが存在していれば処理を続行
				if (WifiDatabaseHelper.columns.ensureDirectoryExists(context, WifiDatabaseHelper.DB_NAME)) {
					// Built only when the directory check succeeds; otherwise the field stays
					// null, this call returns null and a later call tries again.
					WifiDatabaseHelper.setInstance(new WifiDatabaseHelper(context));
				}
			}
			// Synchronized on the single Companion, so concurrent first calls create at most one
			// helper; later calls return it whatever context they pass.
			return WifiDatabaseHelper.getInstance();
		}

		/** The name the operators' tasks call getInstance by. */
		public final WifiDatabaseHelper getHelper(Context context) {
			// Delegates, so both names share the same lock and the same cached helper.
			return getInstance(context);
		}
	}
}
