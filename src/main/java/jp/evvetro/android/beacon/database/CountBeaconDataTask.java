/*
 * Counts beacon rows through BeaconDataDao2 on a readable database from BeaconDatabaseHelper2,
 * with the count run as a RetryTask.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao2;
import jp.evvetro.android.database2.BeaconDatabaseHelper2;
import jp.evvetro.android.util.Logger;

public final class CountBeaconDataTask extends RetryTask {
    private final Context context;

    public CountBeaconDataTask(final Context context) {
        this.context = context;
    }

    @Override
    public Object execute() {
        try {
            final SQLiteOpenHelper helper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            // Returns 0 without touching the database when no helper is available. The operator
            // maps this to the same value as an empty table.
            if (helper == null) {
                return 0;
            }
            final SQLiteDatabase db = helper.getReadableDatabase();
            //noinspection ConstantConditions
            return new BeaconDataDao2(db).countBeaconData();
        } catch (Exception e) {
            // The exception is logged and then rethrown, so it goes back to executeWithRetry
            // instead of being swallowed here.
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][getPPBeaconDataCount] : " + e.getMessage(), e);
            throw e;
        }
    }
}
