/*
 * Checks through BeaconDataDao2.tableExists whether the beacon table is present in
 * BeaconDatabaseHelper2's readable database. The check runs as a RetryTask, and the result is
 * passed back as the task's Object result.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao2;
import jp.evvetro.android.database2.BeaconDatabaseHelper2;
import jp.evvetro.android.util.Logger;

public final class IsBeaconTableExistingTask extends RetryTask {
    private final Context context;

    public IsBeaconTableExistingTask(final Context context) {
        this.context = context;
    }

    @Override
    public Object execute() {
        try {
            final SQLiteOpenHelper helper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            if (helper == null) {
                // A missing helper is reported as the table not existing, not as an error.
                return Boolean.FALSE;
            }
            final SQLiteDatabase db = helper.getReadableDatabase();
            //noinspection ConstantConditions
            return new BeaconDataDao2(db).tableExists();
        } catch (Exception e) {
            // Logged and rethrown, so the failure reaches executeWithRetry.
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][isExistingPPBeaconDataTable] : " + e.getMessage(), e);
            throw e;
        }
    }
}
