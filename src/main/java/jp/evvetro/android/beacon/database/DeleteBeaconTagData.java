/*
 * Deletes the beacon tag rows for one kind through BeaconTagDao.deleteByKind, as the task behind
 * BeaconDataBaseOperator.deleteBeaconTagData. It returns FALSE without a helper, TRUE after the
 * delete, and logs and rethrows failures.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class DeleteBeaconTagData extends RetryTask {
    public final Context context;
    public final String beaconKind;

    public DeleteBeaconTagData(Context context, String beaconKind) {
        this.context = context;
        this.beaconKind = beaconKind;
    }

    @Override
    public Object execute() {
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                // The operator passes this FALSE through unchanged, so a missing helper reads as a
                // failed delete.
                return Boolean.FALSE;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            new BeaconTagDao(db).deleteByKind(beaconKind);
        } catch (Exception e) {
            Logger.ins.logError(
                    "[PPBeaconDataBaseOperator][deleteAllBeaconTagData] : " + e.getMessage(), e);
            // Errors are rethrown, not mapped to FALSE. The operator's Boolean narrowing therefore
            // only ever sees FALSE from the missing-helper case.
            throw e;
        }
        return Boolean.TRUE;
    }
}
