/*
 * Saves beacon groups and their beacons in one SQLite transaction. execute inserts every
 * BeaconGroup through WifiDataDao, then inserts each group's BeaconItem list through
 * WifiTagDataDao. It marks the transaction successful only after all inserts return. The finally
 * block ends the transaction, so an exception rolls back the writes to both tables before it is
 * logged and rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.data.dao.WifiDataDao;
import jp.evvetro.android.data.dao.WifiTagDataDao;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.database2.WifiDatabaseHelper;
import jp.evvetro.android.entity.BeaconGroup;
import jp.evvetro.android.entity.BeaconItem;
import jp.evvetro.android.util.Logger;

/**
 * WifiData と WifiTagData を1つのトランザクションで保存するタスク。
 */
final class RegisterWifiDataTask extends RetryTask {
  private final Context context;
  private final List<BeaconGroup> beaconGroups;

  RegisterWifiDataTask(Context context, List<BeaconGroup> beaconGroups) {
    this.context = context;
    this.beaconGroups = beaconGroups;
  }

  @Override
  public Object execute() {
    SQLiteDatabase db = null;
    try {
      SQLiteOpenHelper helper = WifiDatabaseHelper.Companion.getHelper(context);
      if (helper == null) {
        // db is still null at this point, so the finally block skips endTransaction.
        return false;
      }

      db = helper.getWritableDatabase();
      if (db == null) {
        Intrinsics.throwNpe();
      }

      db.beginTransaction();
      new WifiDataDao(db).insertAll(beaconGroups);
      for (BeaconGroup group : beaconGroups) {
        WifiTagDataDao tagDataDao = new WifiTagDataDao(db);
        List<BeaconItem> beacons = group.getBeacons();
        // A group with a null beacon list throws here, which rolls back the WifiData rows already
        // inserted for every group.
        if (beacons == null) {
          Intrinsics.throwNpe();
        }
        tagDataDao.insertAll(beacons);
      }
      // Reached only after every insert succeeds. Without this call, endTransaction in finally
      // rolls everything back.
      db.setTransactionSuccessful();
      return true;
    } catch (Exception e) {
      Logger.INSTANCE.logError("[PPWifiDataBaseOperator][registerWifiData] : " + e.getMessage(), e);
      throw e;
    } finally {
      if (db != null) {
          db.endTransaction();
      }
    }
  }
}
