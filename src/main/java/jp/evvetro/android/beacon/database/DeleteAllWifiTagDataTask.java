/*
 * Removes all WifiTagData: execute takes the writable Wi-Fi database from WifiDatabaseHelper and
 * calls WifiTagDataDao.dropTable, returning true once that returns. It returns false when no
 * helper exists, and any exception is logged under the deleteAllWifiTagData tag and rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.WifiTagDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.WifiDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * WifiTagData を全て削除するタスク。
 */
final class DeleteAllWifiTagDataTask extends RetryTask {
  private final Context context;

  DeleteAllWifiTagDataTask(Context context) {
    this.context = context;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        return false;
      }

      SQLiteDatabase db = helper.getWritableDatabase();
      // Throws if getWritableDatabase gave null; the catch below then logs and rethrows it like
      // any other error.
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      new WifiTagDataDao(db).dropTable();
      return true;
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][deleteAllWifiTagData] : "), logger, e);
      throw e;
    }
  }
}
