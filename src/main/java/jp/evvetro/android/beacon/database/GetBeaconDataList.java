/*
 * Looks up one stored beacon row by UUID, major and minor, then attaches its tag list, as the task
 * behind BeaconDataBaseOperator.getBeaconData. The two reads use separate DAOs on one readable
 * database handle. It returns null when there is no helper or no matching row, and logs and
 * rethrows errors.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.entity.GeoAreaEntity;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

/**
 * iBeacon の取得処理
 */
public final class GetBeaconDataList extends RetryTask {
    public final Context context;
    public final String beaconUUID;
    public final String major;
    public final String minor;
    public final String beaconId;

    public GetBeaconDataList(Context context, String beaconUUID, String major, String minor, String beaconId) {
        this.context = context;
        this.beaconUUID = beaconUUID;
        this.major = major;
        this.minor = minor;
        this.beaconId = beaconId;
    }

    @Override
    public Object execute() {
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                return null;
            }
            SQLiteDatabase db = helper.getReadableDatabase();
            // The match uses the raw major and minor strings passed in by the caller.
            GeoAreaEntity beaconData = new BeaconDataDao(db).findBeacon(beaconUUID, major, minor);
            if (beaconData != null) {
                // The tags are matched on the _beacon_data_id column against beaconId, not against
                // a key read from the found row. beaconId must therefore be the ID the operator
                // derived from the bare PPAppleiBeacon.
                beaconData.setBeacons(new BeaconTagDao(db).findByColumn("_beacon_data_id", beaconId));
            }
            // When nothing matches, null is returned and no tag query runs.
            return beaconData;
        } catch (Exception e) {
            Logger.ins.logError(
                    "[PPBeaconDataBaseOperator][getBeaconDataList] : " + e.getMessage(), e);
            throw e;
        }
    }

}
