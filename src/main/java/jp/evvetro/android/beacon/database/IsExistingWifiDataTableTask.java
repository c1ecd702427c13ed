/*
 * Reports whether the WifiData table exists by returning WifiDataDao.hasTable on the readable
 * Wi-Fi database. A missing helper gives false, the same default the operator uses for a
 * non-Boolean result, and exceptions are logged and rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.WifiDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.WifiDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * WifiData を保持するテーブルが存在するかを確認するタスク。
 */
final class IsExistingWifiDataTableTask extends RetryTask {
  private final Context context;

  IsExistingWifiDataTableTask(Context context) {
    this.context = context;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        return false;
      }

      // The database is opened before the table check, so a failure to open it is logged and
      // rethrown rather than reported as false.
      SQLiteDatabase db = helper.getReadableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      return new WifiDataDao(db).hasTable();
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][isExistingWifiDataTable] : "), logger, e);
      throw e;
    }
  }
}
