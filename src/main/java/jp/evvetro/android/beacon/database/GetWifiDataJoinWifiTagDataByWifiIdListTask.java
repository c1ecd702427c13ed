/*
 * Looks up WifiData joined with WifiTagData by Wi-Fi ID. execute reads the Wi-Fi database through
 * WifiDatabaseHelper and returns WifiDataDao.findByWifiIdList, which WifiDataOperator narrows to a
 * HashMap of String to BeaconGroup. No helper gives null, and any exception is logged under its
 * method tag and rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.WifiDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.WifiDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * WifiId の一覧から対応する WifiData/WifiTagData
 * のMapを返すタスク。
 */
final class GetWifiDataJoinWifiTagDataByWifiIdListTask extends RetryTask {
  private final Context context;
  /**
   * The operator checks this list for null and skips the task for an empty list, so it always has
   * at least one ID here.
   */
  private final List<String> wifiIdList;

  GetWifiDataJoinWifiTagDataByWifiIdListTask(Context context, List<String> wifiIdList) {
    this.context = context;
    this.wifiIdList = wifiIdList;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        // The operator returns this null as is, unlike the fresh empty map it gives for empty
        // input.
        return null;
      }

      SQLiteDatabase db = helper.getReadableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      return new WifiDataDao(db).findByWifiIdList(wifiIdList);
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][getWifiDataJoinWifiTagDataByWifiIdList] : "), logger,
          e);
      throw e;
    }
  }
}
