/*
 * Looks up one beacon by product number and attaches its tag details, reading from two separate
 * databases. The beacon row comes from BeaconDatabaseHelper2 through BeaconDataDao2. The tags come
 * from BeaconDatabaseHelper through BeaconTagDao, matched on the _beacon_data_id column. The tags
 * are fetched only after the beacon row is found, and the result is the entity, or null.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao2;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.entity.BeaconDetail;
import jp.evvetro.android.entity.ExtendedGeoEntity;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.database2.BeaconDatabaseHelper2;
import jp.evvetro.android.util.Logger;

public final class GetBeaconDataByIdTask extends RetryTask {
    private final Context context;
    private final String ppbeaconId;

    public GetBeaconDataByIdTask(final Context context, final String ppbeaconId) {
        this.context = context;
        this.ppbeaconId = ppbeaconId;
    }

    @Override
    public Object execute() {
        try {
            final SQLiteOpenHelper beaconHelper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            // Without the beacon helper no lookup is possible, so null is returned. The operator
            // passes null through unchanged.
            if (beaconHelper == null) {
                return null;
            }
            final SQLiteDatabase beaconDb = beaconHelper.getReadableDatabase();
            // The caller's id is matched as a product number here, and the same id is used again
            // below as the tag key.
            ExtendedGeoEntity beaconData = new BeaconDataDao2(beaconDb).findByProductNo(ppbeaconId);
            if (beaconData != null) {
                final SQLiteOpenHelper itemHelper = BeaconDatabaseHelper.Companion.getHelper(this.context);
                // Even when the beacon row was found, a missing tag helper makes the whole result
                // null instead of returning the entity without tags.
                if (itemHelper == null) {
                    return null;
                }
                final SQLiteDatabase itemDb = itemHelper.getReadableDatabase();
                // Tags are matched on the raw ppbeaconId, not on a field of the loaded entity. The
                // key-based lookup uses the entity's uuid instead.
                final List<BeaconDetail> list = new BeaconTagDao(itemDb).findByColumn("_beacon_data_id", ppbeaconId);
                beaconData.setBeacons(list);
                return beaconData;
            }
            // Reached only when no row matched, so this returns null.
            return beaconData;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][getPPBeaconDataList] : " + e.getMessage(), e);
            throw e;
        }
    }
}
