/*
 * Reads every session record: execute opens the session database for reading through
 * SessionDatabaseHelper and returns whatever SessionDataDao.findAll yields. A missing helper gives
 * null, which SessionDataOperator passes on as a null list, and exceptions are logged and
 * rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;
import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.SessionDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.SessionDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * 全セッションデータを取得するタスク。
 */
final class GetAllSessionDataTask extends RetryTask {
  private final Context context;

  GetAllSessionDataTask(Context context) {
    this.context = context;
  }

  @Override
  public Object execute() {
    try {
      SQLiteOpenHelper helper = SessionDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        return null;
      }

      // Read access is enough here. If the database is not obtained, the check below throws into
      // the catch.
      SQLiteDatabase db = helper.getReadableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(db, "db");
      return new SessionDataDao(db).findAll();
    } catch (Exception e) {
      Logger logger = Logger.INSTANCE;
      LogHelper.appendMessageAndLog(e, LogHelper.newBuilder("[PPSessionDataBaseOperator][getAllPPSessionDataList] : "), logger, e);
      throw e;
    }
  }
}
