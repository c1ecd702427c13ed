/*
 * Bulk-inserts beacon entities and their tag details into two databases. Each database has its own
 * transaction, opened before any write. All entity rows are inserted first through BeaconDataDao2.
 * Then the tags of each entity that has any are saved through BeaconTagDao. Both transactions are
 * marked successful only after every write returns, and the finally block ends whichever
 * transactions were begun, so an exception leaves both uncommitted.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.BeaconDataDao2;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.entity.ExtendedGeoEntity;
import jp.evvetro.android.database2.BeaconDatabaseHelper;
import jp.evvetro.android.database2.BeaconDatabaseHelper2;
import jp.evvetro.android.util.Logger;

public final class RegisterBeaconDataTask extends RetryTask {
    private final Context context;
    private final List<ExtendedGeoEntity> bdEntityList;

    public RegisterBeaconDataTask(final Context context, final List<ExtendedGeoEntity> bdEntityList) {
        this.context = context;
        this.bdEntityList = bdEntityList;
    }

    @Override
    public Object execute() {
        // Kept null until each transaction has begun, so the finally block calls endTransaction
        // only on databases whose transaction actually started.
        SQLiteDatabase beaconDb = null;
        SQLiteDatabase itemDb = null;
        try {
            final SQLiteOpenHelper beaconHelper = BeaconDatabaseHelper2.Companion.getHelper(this.context);
            final SQLiteOpenHelper itemHelper = BeaconDatabaseHelper.Companion.getHelper(this.context);
            // Both helpers are needed before anything is opened, so a missing one returns FALSE
            // with no database touched.
            if (beaconHelper == null || itemHelper == null) {
                return Boolean.FALSE;
            }
            final SQLiteDatabase openedBeaconDb = beaconHelper.getWritableDatabase();
            //noinspection ConstantConditions
            openedBeaconDb.beginTransaction();
            // Assigned only after beginTransaction succeeds. This keeps endTransaction paired with
            // a transaction that was really started.
            beaconDb = openedBeaconDb;
            final SQLiteDatabase openedItemDb = itemHelper.getWritableDatabase();
            //noinspection ConstantConditions
            openedItemDb.beginTransaction();
            itemDb = openedItemDb;
            // The whole list goes in through a single insertAll call before any tag is written.
            new BeaconDataDao2(beaconDb).insertAll(bdEntityList);
            for (ExtendedGeoEntity bdEntity : bdEntityList) {
                // Entities with a null tag list are skipped. An empty list is still passed to
                // saveAll.
                if (null != bdEntity.getBeacons()) {
                    // A new BeaconTagDao is created for each entity, all on the same itemDb inside
                    // its open transaction.
                    final BeaconTagDao beaconTagDao = new BeaconTagDao(itemDb);
                    //noinspection ConstantConditions
                    beaconTagDao.saveAll(bdEntity.getBeacons());
                }
            }
            //noinspection ConstantConditions
            beaconDb.setTransactionSuccessful();
            //noinspection ConstantConditions
            itemDb.setTransactionSuccessful();

            // Returned after both transactions are marked successful. The commits themselves
            // happen in endTransaction in the finally block.
            return Boolean.TRUE;
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPPPBeaconDataBaseOperator][registerBeaconData] : " + e.getMessage(), e);
            throw e;
        } finally {
            // The nested try/finally makes sure itemDb's transaction is still ended even if ending
            // beaconDb's transaction throws.
            try {
                if (beaconDb != null) {
                    beaconDb.endTransaction();
                }
            } finally {
                if (itemDb != null) {
                    itemDb.endTransaction();
                }
            }
        }
    }
}
