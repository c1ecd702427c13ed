/*
 * Fetches the beacon tag rows whose _beacon_tag_id column equals the given ID, as the task behind
 * BeaconDataBaseOperator.getBeaconTags. It returns null without a helper and logs and rethrows
 * errors.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class GetBeaconTagDataList extends RetryTask {
    public final Context context;
    public final String beaconTagId;

    public GetBeaconTagDataList(Context context, String beaconTagId) {
        this.context = context;
        this.beaconTagId = beaconTagId;
    }

    @Override
    public Object execute() {
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                // This null passes through the operator, so getBeaconTags can return null as well
                // as a list.
                return null;
            }
            SQLiteDatabase db = helper.getReadableDatabase();
            // This filters on _beacon_tag_id, while GetBeaconDataList filters the same DAO on
            // _beacon_data_id.
            return new BeaconTagDao(db).findByColumn("_beacon_tag_id", beaconTagId);
        } catch (Exception e) {
            Logger.ins.logError(
                    "[PPBeaconDataBaseOperator][getBeaconTagDataList] : " + e.getMessage(), e);
            throw e;
        }
    }
}
