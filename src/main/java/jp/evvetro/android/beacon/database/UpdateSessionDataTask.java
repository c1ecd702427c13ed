/*
 * Writes session data: execute opens the session database for writing through
 * SessionDatabaseHelper and passes the list of (Boolean, SdkSettings) pairs to
 * SessionDataDao.saveSessions. It returns true once that call returns, or false with no helper,
 * and logs any exception under the updateData tag before rethrowing it.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.SessionDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.entity.SdkSettings;
import jp.evvetro.android.database2.SessionDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * セッションデータを更新するタスク。
 */
final class UpdateSessionDataTask extends RetryTask {
  private final Context context;
  /**
   * Never empty when built by SessionDataOperator.updateSessionData, which answers true itself for
   * an empty list.
   */
  private final List<? extends Pair<Boolean, SdkSettings>> dataList;

  UpdateSessionDataTask(Context context, List<? extends Pair<Boolean, SdkSettings>> dataList) {
    this.context = context;
    this.dataList = dataList;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = SessionDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        return false;
      }

      SQLiteDatabase db = helper.getWritableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      // true only means saveSessions returned without throwing; how each pair's Boolean is used is
      // decided inside the DAO.
      new SessionDataDao(db).saveSessions(dataList);
      return true;
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPSessionDataBaseOperator][updateData] : "), logger, e);
      throw e;
    }
  }
}
