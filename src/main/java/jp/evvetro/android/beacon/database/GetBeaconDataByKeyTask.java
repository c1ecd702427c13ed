/*
 * Looks up one beacon by its beacon key and attaches tag details from a second database. The
 * beacon row comes from BeaconDatabaseHelper2 through BeaconDataDao2. Its uuid is then used to
 * find BeaconTagDao rows in BeaconDatabaseHelper's database under _beacon_data_id. The tag query
 * depends on the entity loaded first, so the two reads must happen in this order.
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

public final class GetBeaconDataByKeyTask extends RetryTask {
    private final Context context;
    private final String beaconKey;

    public GetBeaconDataByKeyTask(final Context context, final String beaconKey) {
        this.context = context;
        this.beaconKey = beaconKey;
    }

    @Override
    public Object execute() {
        try {
            final SQLiteOpenHelper beaconHelper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            // With no beacon helper the task returns null, which the operator returns as is.
            if (beaconHelper == null) {
                return null;
            }
            final SQLiteDatabase beaconDb = beaconHelper.getReadableDatabase();
            final ExtendedGeoEntity beaconData = new BeaconDataDao2(beaconDb).findByBeaconKey(beaconKey);
            if (beaconData != null) {
                final SQLiteOpenHelper itemHelper = BeaconDatabaseHelper.Companion.getHelper(this.context);
                // A missing tag helper discards the beacon row that was already found and returns
                // null.
                if (itemHelper == null) {
                    return null;
                }
                final SQLiteDatabase itemDb = itemHelper.getReadableDatabase();
                // The tag key comes from the loaded entity's uuid, not from beaconKey. The tag
                // rows therefore reference the beacon by uuid.
                final List<BeaconDetail> list = new BeaconTagDao(itemDb).findByColumn("_beacon_data_id", beaconData.getUuid());
                beaconData.setBeacons(list);
                return beaconData;
            }
            // Only reached when findByBeaconKey found nothing, so the result is null.
            return beaconData;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][getPPBeaconDataListByBeaconKey] : " + e.getMessage(), e);
            throw e;
        }
    }
}
