/*
 * Reads, writes and deletes string settings in the pp_logger_cfg table, grouped by a type and
 * keyed by a key. Every method takes the shared static lock, opens a fresh ConfigDatabaseHelper,
 * runs one statement and closes the helper in finally, so calls in this process run one at a time
 * and no connection stays open between them. Failures are logged and reported to LogCreateHandler
 * rather than thrown: loadConfig then returns null, deleteConfig returns false, and saveConfig
 * returns with nothing saved.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.Logger;

/**
 * 設定情報を管理するクラスです。
 */
public final class ConfigStore {

    /**
     * シングルトンインスタンスです。
     */
    public static final ConfigStore INSTANCE = new ConfigStore();

    /**
     * 排他制御用のロックオブジェクト。
     */
    private static final Object lock = new Object();

    /**
     * イニシャライザ。
     */
    private ConfigStore() {
    }

    /**
     * 設定情報のロードを行います。
     *
     * @param context コンテキスト。
     * @param type    種別。
     * @return 設定情報を格納したMapクラス。<br/>
     * 設定情報を復元出来なかった場合はnull。
     */
    public final HashMap<String, String> loadConfig(Context context, String type) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(type, "type");
        final Logger logger = Logger.instance;
        SQLiteOpenHelper helper = null;
        Cursor cursor = null;
        HashMap<String, String> result;
        // The lock is static and shared with saveConfig and deleteConfig, so loads, saves and
        // deletes from any thread run one at a time.
        synchronized (lock) {
            try {
                helper = new ConfigDatabaseHelper(context);
                // 設定情報を復元する
                cursor = helper.getReadableDatabase().rawQuery(" SELECT key,value FROM pp_logger_cfg WHERE  type = ?", new String[]{type});
                // With no row for the type, moveToFirst is false and this empty map is returned,
                // which a caller can tell apart from the null returned on failure.
                HashMap<String, String> hMap = new HashMap<>();
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex("key"));
                        String value = cursor.getString(cursor.getColumnIndex("value"));
                        // A stored null key or value fails these checks and throws, so the catch
                        // below turns the whole load into null rather than skipping that row.
                        Intrinsics.checkExpressionValueIsNotNull(key, "key");
                        Intrinsics.checkExpressionValueIsNotNull(value, "value");
                        // Rows (a,k1,x) and (a,k2,y) loaded with type a give {k1=x, k2=y}; rows of
                        // other types are left out by the WHERE clause.
                        hMap.put(key, value);
                    } while (cursor.moveToNext());
                }
                result = hMap;
            } catch (Exception e) {
                // ログに記録する
                logger.logWithTagAndError("PPLC", "Exception", e);
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
                result = null;
            } finally {
                // Close failures are only logged, so they never replace the result already chosen.
                try {
                    if (helper != null) {
                        helper.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    logger.logWithTagAndError("PPLC", "Exception", e);
                }
            }
            return result;
        }
    }

    /**
     * 設定情報の保存を行います。
     *
     * @param context コンテキスト。
     * @param type    種別。
     * @param key     キー。
     * @param value   値。
     */
    public final void saveConfig(Context context, String type, String key, String value) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(value, "value");
        final Logger logger = Logger.instance;
        SQLiteOpenHelper helper = null;
        synchronized (lock) {
            try {
                // getWritableDatabase creates the file and table on first use. Because (type,key)
                // is the primary key, INSERT OR REPLACE overwrites: saving (a,k,1) then (a,k,2)
                // leaves one row holding 2.
                helper = new ConfigDatabaseHelper(context);
                // 設定情報を保存する
                helper.getWritableDatabase().execSQL(" INSERT OR REPLACE INTO pp_logger_cfg(type,key,value) VALUES (?,?,?)", new String[]{type, key, value});
            } catch (Exception e) {
                // ログに記録する
                logger.logWithTagAndError("PPLC", "Exception", e);
                // The error is only logged and reported, so the caller gets no sign that the value
                // was not saved.
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            } finally {
                if (helper != null) {
                    try {
                        helper.close();
                    } catch (Exception e) {
                        logger.logWithTagAndError("PPLC", "Exception", e);
                    }
                }
            }
        }
    }

    /**
     * 指定したキーの設定情報を削除します。
     *
     * @param context コンテキスト。
     * @param key     キー。
     * @return 削除処理に成功した場合はtrue。
     */
    public final boolean deleteConfig(Context context, String key) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(key, "key");
        final Logger logger = Logger.instance;
        boolean result;
        SQLiteOpenHelper helper = null;
        synchronized (lock) {
            try {
                // The delete matches on key alone, so one call removes that key under every type,
                // for example both (a,k) and (b,k). Deleting an absent key still returns true.
                helper = new ConfigDatabaseHelper(context);
                // 設定情報を削除する
                helper.getWritableDatabase().execSQL(" DELETE FROM pp_logger_cfg WHERE key = ?", new String[]{key});
                result = true;
            } catch (Exception e) {
                // ログに記録する
                logger.logWithTagAndError("PPLC", "Exception", e);
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
                result = false;
            } finally {
                if (helper != null) {
                    try {
                        helper.close();
                    } catch (Exception e) {
                        logger.logWithTagAndError("PPLC", "Exception", e);
                    }
                }
            }
            return result;
        }
    }

}
