/*
 * Asks BeaconDataDao whether the beacon data table exists, as the task behind
 * BeaconDataBaseOperator.isExistingBeaconDataTable. A missing helper yields FALSE and exceptions
 * are logged and rethrown.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class IsExistingBeaconDataTable extends RetryTask {
    public final Context context;

    public IsExistingBeaconDataTable(Context context) {
        this.context = context;
    }

    @Override
    public Object execute() {
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                // FALSE here cannot be told apart from a real "table absent" answer.
                return Boolean.FALSE;
            }
            SQLiteDatabase db = helper.getReadableDatabase();
            // The DAO's answer is returned as is. If it is not a Boolean, the operator turns it
            // into false.
            return new BeaconDataDao(db).isExistingBeaconDataTable();
        } catch (Exception e) {
            Logger.ins.logError(
                    "[PPBeaconDataBaseOperator][isExistingBeaconDataTable] : " + e.getMessage(), e);
            throw e;
        }
    }
}
