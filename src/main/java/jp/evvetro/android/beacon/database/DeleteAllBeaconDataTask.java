/*
 * Clears the beacon data by calling dropTable on a writable database from BeaconDatabaseHelper2,
 * as a RetryTask. It reports TRUE once the drop returns and FALSE when no helper is available.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao2;
import jp.evvetro.android.database2.BeaconDatabaseHelper2;
import jp.evvetro.android.util.Logger;

public final class DeleteAllBeaconDataTask extends RetryTask {
    private final Context context;

    public DeleteAllBeaconDataTask(final Context context) {
        this.context = context;
    }

    @Override
    public Object execute() {
        try {
            final SQLiteOpenHelper helper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            // With no helper there is nothing to drop, so the task returns FALSE instead of
            // throwing.
            if (helper == null) {
                return Boolean.FALSE;
            }
            final SQLiteDatabase db = helper.getWritableDatabase();
            //noinspection ConstantConditions
            new BeaconDataDao2(db).dropTable();
            // TRUE means only that dropTable returned without an exception.
            return Boolean.TRUE;
        } catch (SQLException e) {
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.getMessage(), e);
            throw e;
        }
    }
}
