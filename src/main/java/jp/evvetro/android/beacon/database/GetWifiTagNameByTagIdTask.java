/*
 * Resolves a Wi-Fi tag name from its tag ID by returning WifiTagDataDao.findTagNameById on the
 * readable Wi-Fi database. A missing helper gives null, as does any non-String result once
 * WifiDataOperator.getWifiTagName checks the type. Exceptions are logged and rethrown.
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
 * タグIDからWiFiタグ名を取得するタスク。
 */
final class GetWifiTagNameByTagIdTask extends RetryTask {
  private final Context context;
  /**
   * WifiDataOperator.getWifiTagName checks this for null before it builds the task.
   */
  private final String tagId;

  GetWifiTagNameByTagIdTask(Context context, String tagId) {
    this.context = context;
    this.tagId = tagId;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        // A missing helper and an unknown tag both reach the caller as null.
        return null;
      }

      SQLiteDatabase db = helper.getReadableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      return new WifiTagDataDao(db).findTagNameById(tagId);
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPWifiDataBaseOperator][getWifiTagNameByTagId] : "), logger, e);
      throw e;
    }
  }
}
