/*
 * Writes a single beacon entity through BeaconDataDao2.insertBeaconData on a writable database
 * from BeaconDatabaseHelper2, as a RetryTask. The returned row id is turned into TRUE or FALSE.
 * Only the beacon database is written; any tag list on the entity is not saved here.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao2;
import jp.evvetro.android.entity.ExtendedGeoEntity;
import jp.evvetro.android.database2.BeaconDatabaseHelper2;
import jp.evvetro.android.util.Logger;

public final class UpdateBeaconDataTask extends RetryTask {
    private final Context context;
    private final ExtendedGeoEntity bdEntity;

    public UpdateBeaconDataTask(final Context context, final ExtendedGeoEntity bdEntity) {
        this.context = context;
        this.bdEntity = bdEntity;
    }

    @Override
    public Object execute() {
        try {
            final SQLiteOpenHelper helper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            if (helper == null) {
                // With no helper the task returns FALSE without attempting the write.
                return Boolean.FALSE;
            }
            final SQLiteDatabase beaconDb = helper.getWritableDatabase();
            // The update is done through insertBeaconData, and its long result is the only success
            // signal.
            long result = new BeaconDataDao2(beaconDb).insertBeaconData(bdEntity);
            // Only a positive result counts as success. For example, 5 gives TRUE, while 0 or -1
            // gives FALSE.
            return (0 < result) ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][updateBeaconData] : " + e.getMessage(), e);
            throw e;
        }
    }
}
