/*
 * Removes all stored WifiData as a RetryTask. execute opens the writable Wi-Fi database through
 * WifiDatabaseHelper and hands it to WifiDataDao.dropTable. It returns true once that call
 * returns, or false when no helper is available, and it logs and rethrows any failure.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.WifiDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.WifiDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * WifiData を全て削除するタスク。
 */
final class DeleteAllWifiDataTask extends RetryTask {
  private final Context context;

  DeleteAllWifiDataTask(Context context) {
    this.context = context;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      // Without a helper there is no database to clear, so false is returned and no table is
      // touched.
      if (helper == null) {
        return false;
      }

      SQLiteDatabase db = helper.getWritableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      new WifiDataDao(db).dropTable();
      return true;
    } catch (SQLException e) {
      // SQL errors are logged with their message and rethrown unchanged. The broader catch below
      // handles every other exception type under the same tag.
      Logger.INSTANCE.logError(LogHelper.newBuilder("[PPWifiDataBaseOperator][deleteAllWifiData] : ").append(e.getMessage()).toString(), e);
      throw e;
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][deleteAllWifiData] : "), logger, e);
      throw e;
    }
  }
}
