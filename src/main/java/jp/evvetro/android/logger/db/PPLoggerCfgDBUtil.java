/*
 * Stores and reads configuration key/value rows, grouped by a type string, in the pp_logger_cfg
 * table. Each public method builds its own PPLoggerCfgDBHelper, runs one statement or a batch
 * inside one transaction, and closes the helper in a finally block, so no connection outlives a
 * call. Every method synchronizes on one shared lock, so calls from different threads run one at a
 * time. Failures are not thrown to the caller: they are handed to PPLoggerErrorLogTask and end as
 * a false, null or silent return.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerCfgDBUtil {

	/**
	 * Held by every method of this class for the whole open, use and close sequence, so two of
	 * these calls never work on the table at the same time within the process.
	 */
	public static final Object LOG_DB_SYNC_OBJ = new Object();

	/**
	 * Matches on key only, so the key is removed under every type at once.
	 */
	public static final String DELETE_CFG_VALUE_SQL = " DELETE FROM pp_logger_cfg WHERE key = ?";

	public static final String DELETE_ALL_SQL = " DELETE FROM pp_logger_cfg";

	public static final String GET_CFG_VALUE_SQL = " SELECT key,value FROM pp_logger_cfg WHERE  type = ?";

	/**
	 * INSERT OR REPLACE overwrites an existing row only when the new row breaks a unique
	 * constraint of the table; otherwise it adds a new row.
	 */
	public static final String SET_CFG_VALUE_SQL = " INSERT OR REPLACE INTO pp_logger_cfg(type,key,value) VALUES (?,?,?)";

	/**
	 * Empties the whole table whatever the type; a null context does nothing, and errors are
	 * logged rather than thrown.
	 */
	public static void deleteAll(Context context) {
		if (context == null) {
			return;
		}
		synchronized (LOG_DB_SYNC_OBJ) {
			PPLoggerCfgDBHelper cfgDBHelper = null;
			try {
				cfgDBHelper = new PPLoggerCfgDBHelper(context);
				cfgDBHelper.getWritableDatabase().execSQL(DELETE_ALL_SQL);
			} catch (Exception ex) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(ex));
			} finally {
				if (cfgDBHelper != null) {
					try {
						// Close failures are swallowed so they cannot hide an error that was
						// already logged.
						cfgDBHelper.close();
					} catch (Exception e) {
						// pass through exception.
					}
				}
			}
		}
	}

	/**
	 * Returns true when the DELETE ran without an exception, even if no row had the key; returns
	 * false for a null context or on failure.
	 */
	public static boolean deleteCfgValue(Context context, String cfgKey) {
		if (context == null) {
			return false;
		}
		boolean result = false;
		synchronized (LOG_DB_SYNC_OBJ) {
			PPLoggerCfgDBHelper cfgDBHelper = null;
			try {
				cfgDBHelper = new PPLoggerCfgDBHelper(context);
				cfgDBHelper.getWritableDatabase().execSQL(DELETE_CFG_VALUE_SQL, new String[] { cfgKey });
				result = true;
			} catch (Exception ex) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(ex));
			} finally {
				if (cfgDBHelper != null) {
					try {
						cfgDBHelper.close();
					} catch (Exception e) {
						// pass through exception.
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects every key/value of one type into a map. Returns an empty map when the type has no
	 * rows, and null for a null argument or when the query fails.
	 */
	public static HashMap<String, String> getCfgValueHash(Context context, String type) {
		if (context == null || type == null) {
			return null;
		}
		HashMap<String, String> hash = null;
		synchronized (LOG_DB_SYNC_OBJ) {
			PPLoggerCfgDBHelper cfgDBHelper = null;
			Cursor cursor = null;
			try {
				cfgDBHelper = new PPLoggerCfgDBHelper(context);
				cursor = cfgDBHelper.getReadableDatabase().rawQuery(GET_CFG_VALUE_SQL, new String[] { type });

				hash = new HashMap<String, String>();
				if (cursor.moveToFirst()) {
					while (true) {
						// If two rows share a key, the later one in cursor order wins, because put
						// overwrites.
						hash.put(cursor.getString(cursor.getColumnIndex("key")),
								cursor.getString(cursor.getColumnIndex("value")));
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
				// Returning from inside try still runs the finally block, so the helper and the
				// cursor are both closed before the caller gets the map.
				return hash;
			} catch (Exception ex) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(ex));
			} finally {
				if (cfgDBHelper != null) {
					try {
						cfgDBHelper.close();
					} catch (Exception e) {
						// pass through exception.
					}
				}
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						// pass through exception.
					}
				}
			}
		}
		// Reached only after the catch block has logged an error.
		return null;
	}

	/**
	 * A null cfgValue is not rejected; only context, type and key are required.
	 */
	public static void setCfgValue(Context context, String type, String cfgKey, String cfgValue) {
		if (context == null || type == null || cfgKey == null) {
			return;
		}
		synchronized (LOG_DB_SYNC_OBJ) {
			PPLoggerCfgDBHelper cfgDBHelper = null;
			try {
				cfgDBHelper = new PPLoggerCfgDBHelper(context);
				cfgDBHelper.getWritableDatabase().execSQL(SET_CFG_VALUE_SQL, new String[] { type, cfgKey, cfgValue });
			} catch (Exception ex) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(ex));
			} finally {
				if (cfgDBHelper != null) {
					try {
						cfgDBHelper.close();
					} catch (Exception e) {
						// pass through exception.
					}
				}
			}
		}
	}

	/**
	 * Writes every pair under one type. A null or empty list returns before the database is
	 * opened.
	 */
	public static void setCfgValueList(Context context, String type, List<Pair<String, String>> cfgList) {
		if (context == null || type == null || cfgList == null || cfgList.size() == 0) {
			return;
		}
		synchronized (LOG_DB_SYNC_OBJ) {
			PPLoggerCfgDBHelper cfgDBHelper = null;
			try {
				cfgDBHelper = new PPLoggerCfgDBHelper(context);
				SQLiteDatabase db = cfgDBHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					for (Pair<String, String> cfgValue : cfgList) {
						db.execSQL(SET_CFG_VALUE_SQL, new String[] { type, cfgValue.first, cfgValue.second });
					}
					// Reached only after every insert succeeds. If any execSQL throws,
					// endTransaction runs without this mark and the whole batch is rolled back;
					// for example, a three-item list that fails on its second item leaves none of
					// the three stored.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (Exception ex) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(ex));
			} finally {
				if (cfgDBHelper != null) {
					try {
						cfgDBHelper.close();
					} catch (Exception e) {
						// pass through exception.
					}
				}
			}
		}
	}
}
