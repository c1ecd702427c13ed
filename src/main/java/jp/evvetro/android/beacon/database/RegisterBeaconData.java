/*
 * Saves a batch of GeoAreaEntity rows and each entity's tag list in one SQLite transaction, as the
 * task behind BeaconDataBaseOperator.registerBeaconData. Rows go in first with
 * BeaconDataDao.saveAll, then tags entity by entity with BeaconTagDao. setTransactionSuccessful is
 * reached only if every save finishes, so endTransaction in finally commits the whole batch or
 * rolls all of it back.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.entity.BeaconDetail;
import jp.evvetro.android.entity.GeoAreaEntity;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class RegisterBeaconData extends RetryTask {
    public final Context context;
    /**
     * The raw List is cast to List<GeoAreaEntity> in execute. An element of another type throws
     * ClassCastException inside the transaction and causes a rollback.
     */
    public final List beaconDataList;

    public RegisterBeaconData(Context context, List beaconDataList) {
        this.context = context;
        this.beaconDataList = beaconDataList;
    }

    @Override
    public Object execute() {
        // db is declared outside the try so finally can end the transaction. It stays null when
        // the helper is missing, and finally then skips endTransaction.
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper helper = BeaconDatabaseHelper.INSTANCE.getHelper(context);
            if (helper == null) {
                return Boolean.FALSE;
            }
            db = helper.getWritableDatabase();
            // The transaction starts before any save, so a failure in the tag loop also undoes the
            // rows already saved by saveAll.
            db.beginTransaction();
            new BeaconDataDao(db).saveAll(beaconDataList);
            for (GeoAreaEntity entity : (List<GeoAreaEntity>) beaconDataList) {
                // Entities with a null tag list are skipped, while an empty list is still passed
                // to saveAll.
                if (entity.getBeacons() != null) {
                    BeaconTagDao tagDao = new BeaconTagDao(db);
                    List<BeaconDetail> tags = entity.getBeacons();
                    tagDao.saveAll(tags);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.ins.logError("[PPBeaconDataBaseOperator][registerBeaconData] : " + e.getMessage(), e);
            throw e;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        // TRUE is returned only after finally has ended the transaction, which commits once
        // setTransactionSuccessful has run.
        return Boolean.TRUE;
    }
}
