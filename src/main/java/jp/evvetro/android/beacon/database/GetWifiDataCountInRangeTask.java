/*
 * Counts WifiData rows inside given latitude and longitude ranges by passing both range lists to
 * WifiDataDao.countByLatLonRange on the readable Wi-Fi database.
 * WifiDataOperator.countWifiDataInRange builds those lists, splitting ranges that wrap past the
 * limits. With no helper the result is 0L, and errors are logged and rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.WifiDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.WifiDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * 指定の緯度経度で絞り込みした件数を返すタスク。
 */
final class GetWifiDataCountInRangeTask extends RetryTask {
  private final Context context;
  /**
   * Each pair is a (min, max) bound as built by the operator. The list reference is stored as
   * passed.
   */
  private final ArrayList<Pair<Double, Double>> latRanges;
  private final ArrayList<Pair<Double, Double>> lonRanges;

  GetWifiDataCountInRangeTask(
      Context context,
      ArrayList<Pair<Double, Double>> latRanges,
      ArrayList<Pair<Double, Double>> lonRanges
  ) {
    this.context = context;
    this.latRanges = latRanges;
    this.lonRanges = lonRanges;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        // Written as 0L so the boxed value is a Long, which matches the operator's instanceof Long
        // check.
        return 0L;
      }

      SQLiteDatabase db = helper.getReadableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      return new WifiDataDao(db).countByLatLonRange(latRanges, lonRanges);
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][getWifiDataCountInRange] : "), logger, e);
      throw e;
    }
  }
}
