/*
 * Reads every stored GeoAreaEntity through BeaconDataDao.getAll, as the task behind
 * BeaconDataBaseOperator.getAllBeaconData. It yields null when no helper exists and logs and
 * rethrows errors.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class GetAllBeaconData extends RetryTask {
    public final Context context;

    public GetAllBeaconData(Context context) {
        this.context = context;
    }

    @Override
    public Object execute() {
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                // The operator turns this null into a null list, so callers must handle null as
                // well as an empty list.
                return null;
            }
            // A writable handle is opened even though the task only reads.
            SQLiteDatabase db = helper.getWritableDatabase();
            return new BeaconDataDao(db).getAll();
        } catch (Exception e) {
            Logger.ins.logError(
                    "[PPBeaconDataBaseOperator][getAlliBeaconData] : " + e.getMessage(), e);
            throw e;
        }
    }
}
