/*
 * Removes every stored beacon-data row through BeaconDataDao.deleteAll, as the task behind
 * BeaconDataBaseOperator.deleteAllBeaconData. It returns FALSE when no helper is available, TRUE
 * once the delete returns, and logs then rethrows any exception.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class DeleteAllBeaconData extends RetryTask {
    public final Context context;

    public DeleteAllBeaconData(Context context) {
        this.context = context;
    }

    @Override
    public Object execute() {
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                return Boolean.FALSE;
            }
            // No transaction is opened here, unlike RegisterBeaconData, so the delete runs as a
            // single statement call on the DAO.
            SQLiteDatabase db = helper.getWritableDatabase();
            new BeaconDataDao(db).deleteAll();
        } catch (SQLException e) {
            Logger.ins.logError("[PPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Logger.ins.logError("[PPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.getMessage(), e);
            throw e;
        }
        return Boolean.TRUE;
    }
}
