/*
 * Counts WifiData rows by calling WifiDataDao.countFlagged on the readable Wi-Fi database. It
 * returns 0L when no helper is available and logs then rethrows any exception.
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
 * WifiData の件数を返すタスク。
 */
final class GetWifiDataCountTask extends RetryTask {
  private final Context context;

  GetWifiDataCountTask(Context context) {
    this.context = context;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        // Boxed as a Long so WifiDataOperator.getWifiDataCount accepts it through its instanceof
        // Long check; an Integer would not match that check.
        return 0L;
      }

      SQLiteDatabase db = helper.getReadableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      return new WifiDataDao(db).countFlagged();
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][getWifiDataCount] : "), logger, e);
      throw e;
    }
  }
}
