/*
 * Opens and caches one shared helper for the session database and defines its session_data table.
 * Unlike the other tables, which build on the shared columns helper, this one lists all its own
 * columns and declares a composite primary key. Companion.getInstance builds the helper lazily
 * once the directory check passes and keeps it in the static instance field; onUpgrade does
 * nothing and onDowngrade only logs.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

/**
 * <b>セッションデータ(session.ppdb)のデータベースヘルパクラス</b><br>
 * 
 * 		
 */
public final class SessionDatabaseHelper extends BaseDatabaseHelper {

	// DBファイルパス
	private static final String DB_NAME = "/ppsdk2/db/session.ppdb";
	// DBバージョン
	private static final int DB_VERSION = 1;

	// インスタンス
	private static SessionDatabaseHelper instance = null;

    // コンパニオンオブジェクト
    public final static Companion companion = new Companion();
    // Callers reach the companion as Companion.
    public static final Companion Companion = companion;

	// コンストラクタ
	private SessionDatabaseHelper(Context context) {
		// The fixed file path and version 1 go to the base helper, with null as the third
		// argument.
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static final SessionDatabaseHelper getInstance() {
		return instance;
	}

	public static final void setInstance(SessionDatabaseHelper instance) {
		// Overwrites the cached helper; Companion.getInstance builds a new one only while this
		// field is null.
		SessionDatabaseHelper.instance = instance;
	}

    /**
     * テーブル作成SQLの生成
	 *
     * @return SQL文
     */
	private String buildSessionTableSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE TABLE ").append("session_data")
                .append(" ( ")
				.append("_tag_flag")
						.append(" INTEGER NOT NULL, ")
				.append("_type")
						.append(" INTEGER NOT NULL, ")
				.append("_type_key")
						.append(" TEXT NOT NULL, ")
				.append("_session_id")
						.append(" TEXT NOT NULL, ")
				.append("_start_time")
						.append(" TEXT , ")
				.append("_last_update_time")
						.append(" TEXT, ")
				.append("_relat_type_key_list")
						.append(" TEXT, ")
				.append(" PRIMARY KEY ( ")
					.append("_tag_flag")
						.append(",")
					.append("_type")
						.append(",")
					.append("_type_key")
				.append(" ) ); ");

        // The key is (_tag_flag, _type, _type_key), so each combination holds one row: inserting
        // 1, 2, 'a' twice conflicts, while 1, 2, 'b' is a separate row. _start_time,
        // _last_update_time and _relat_type_key_list may be null; the first four columns may not.
        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
		// The only statement run when the database is created.
		db.execSQL(this.buildSessionTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the versions; session_data is left unchanged.
		Logger.Companion.logDebug("[PPSessionDatabaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion);
	}


	/**
	 * <b>セッションデータデータベースヘルパーのインスタンス取得するためのクラス</b><br>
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
		 * <b>セッションデータデータベースヘルパーのインスタンスを返します。</b><br>
 		 *
         * @param context コンテキスト
         * @return セッションデータデータベースヘルパーのインスタンス
		 */
        public final synchronized SessionDatabaseHelper getInstance(Context context) {
			// インスタンスがnullの場合、作成を行う。
			if (SessionDatabaseHelper.getInstance() == null) {
				// ファイルディレクトリが存在していれば処理を続行
				if (SessionDatabaseHelper.columns.ensureDirectoryExists(context, SessionDatabaseHelper.DB_NAME)) {
					// Built only when the directory check succeeds; otherwise this call returns
					// null and a later call tries again.
					SessionDatabaseHelper.setInstance(new SessionDatabaseHelper(context));
				}
			}
			// Synchronized on the single Companion, so concurrent first calls create at most one
			// helper; afterwards every call returns it, whatever context is passed.
			return SessionDatabaseHelper.getInstance();
		}

		/** The name the operators' tasks call getInstance by. */
		public final SessionDatabaseHelper getHelper(Context context) {
			// Delegates, so both names share the same lock and the same cached helper.
			return getInstance(context);
		}
	}
}
