/*
 * Opens and caches one shared helper for the send log database and defines its single
 * send_log_data table. Companion.getInstance builds the helper once the directory check passes and
 * stores it in the static instance field; onCreate creates the table, onUpgrade does nothing and
 * onDowngrade only logs the versions.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.util.Logger;

/**
 * <b>送信ログデータ(sendLog.ppdb)のデータベースヘルパクラス</b><br>
 *
 * 		
 */
public final class SendLogDatabaseHelper extends BaseDatabaseHelper {

	// DBファイルパス
	private static final String DB_NAME = "/ppsdk2/db/sendLog.ppdb";
	// DBバージョン
	private static final int DB_VERSION = 1;

	// インスタンス
	private static SendLogDatabaseHelper instance = null;

    // コンパニオンオブジェクト
    public final static Companion companion = new Companion();
    // Callers reach the companion as Companion.
    public static final Companion Companion = companion;
	// コンストラクタ
	private SendLogDatabaseHelper(Context context) {
		// The fixed file path and version 1 go to the base helper, with null as the third
		// argument.
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static final SendLogDatabaseHelper getInstance() {
		return instance;
	}

	public static final void setInstance(SendLogDatabaseHelper instance) {
		// Overwrites the cached helper; Companion.getInstance builds a new one only while this
		// field is null.
		SendLogDatabaseHelper.instance = instance;
	}

    /**
     * テーブル作成SQLの生成
	 *
     * @return SQL文
     */
	private String buildSendLogTableSql() {
        // StringBuilder作成
        StringBuilder sb = new StringBuilder();
        // SQL文構築
        sb.append("CREATE TABLE ").append("send_log_data")
                .append(" ( ")
					.append(columns.getPrimaryKeyColumn())
						.append("_send_log")
							.append(" TEXT NOT NULL, ")
						.append("_send_log_type")
							.append(" TEXT NOT NULL, ")
						.append("_send_log_fault_count")
							.append(" INTEGER NOT NULL DEFAULT '0', ")
					.append(columns.getCommonColumns())
				.append(" ); ");

        // _send_log_fault_count is NOT NULL with DEFAULT '0', so an insert that omits it stores 0;
        // _send_log and _send_log_type have no default and must be supplied.
        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
		db.execSQL(this.buildSendLogTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs; send_log_data is left as it is.
		Logger.Companion.logDebug("[PPSendLogDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion);
	}


	/**
	 * <b>送信ログデータデータベースヘルパーのインスタンス取得するためのクラス</b><br>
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
		 * <b>送信ログデータデータベースヘルパーのインスタンスを返します。</b><br>
 		 *
         * @param context コンテキスト
         * @return 送信ログデータデータベースヘルパーのインスタンス
		 */
        public final synchronized SendLogDatabaseHelper getInstance(Context context) {
			// インスタンスがnullの場合、作成を行う。
			if (SendLogDatabaseHelper.getInstance() == null) {
				// ファイルディレクトリが存在していれば処理を続行
				if (SendLogDatabaseHelper.columns.ensureDirectoryExists(context, SendLogDatabaseHelper.DB_NAME)) {
					// Runs only when the directory check succeeds; otherwise this call returns
					// null and the next call tries again.
					SendLogDatabaseHelper.setInstance(new SendLogDatabaseHelper(context));
				}
			}
			// Synchronized on the single Companion, so at most one helper is created through this
			// path; later calls return it whatever context they pass.
			return SendLogDatabaseHelper.getInstance();
		}
	}
}
