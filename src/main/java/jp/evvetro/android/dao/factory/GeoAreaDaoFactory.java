/*
 * Hands out DAOs for the geo-area tables, with a writable and a readable getter for each DAO type.
 * Each getter first fetches the shared GeoAreaDatabaseHelper through getSQLiteOpenHelper and
 * returns null when no helper comes back, so callers must check for null. A new DAO object is
 * built on every call. The helper behind it is the one GeoAreaDatabaseHelper caches for the whole
 * process.
 */
package jp.evvetro.android.dao.factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.data.dao.GeoAreaDataDAO;
import jp.evvetro.android.data.dao.GeoAreaLocationDataDao;
import jp.evvetro.android.data.dao.GeoAreaTagDataDao;
import jp.evvetro.android.database2.GeoAreaDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class GeoAreaDaoFactory {

    /**
     * All getters are static, so this instance carries no state and calls behave the same with or
     * without it.
     */
    public static final GeoAreaDaoFactory instance = new GeoAreaDaoFactory();

    private GeoAreaDaoFactory() {
    }

    /**
     * Any exception thrown while getting the helper is logged and turned into null. The helper can
     * also be null when its storage directory could not be created.
     */
    private static SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
        SQLiteOpenHelper sqLiteOpenHelper = null;

        try {
            sqLiteOpenHelper = GeoAreaDatabaseHelper.companion.getInstance(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPGeoAreaDaoFactory][getSQLiteOpenHelper] : " + e.getMessage(), e);
        }

        return sqLiteOpenHelper;
    }

    public static GeoAreaDataDAO getWritableGeoAreaDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            // Errors from opening the database are not caught here and propagate to the caller.
            SQLiteDatabase writableDatabase = dh.getWritableDatabase();
            return new GeoAreaDataDAO(writableDatabase);
        }

        return null;
    }

    public static GeoAreaDataDAO getReadableGeoAreaDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            // Usually the same connection as the writable one. The platform hands back a read-only
            // handle only when the database cannot be opened for writing.
            SQLiteDatabase readableDatabase = dh.getReadableDatabase();
            return new GeoAreaDataDAO(readableDatabase);
        }

        return null;
    }

    public static GeoAreaTagDataDao getWritableGeoAreaTagDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            SQLiteDatabase writableDatabase = dh.getWritableDatabase();
            return new GeoAreaTagDataDao(writableDatabase);
        }

        return null;
    }

    public static GeoAreaTagDataDao getReadableGeoAreaTagDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            SQLiteDatabase readableDatabase = dh.getReadableDatabase();
            return new GeoAreaTagDataDao(readableDatabase);
        }

        return null;
    }

    public static GeoAreaLocationDataDao getWritableGeoAreaLocationDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            SQLiteDatabase writableDatabase = dh.getWritableDatabase();
            return new GeoAreaLocationDataDao(writableDatabase);
        }

        return null;
    }

    public static GeoAreaLocationDataDao getReadableGeoAreaLocationDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            SQLiteDatabase readableDatabase = dh.getReadableDatabase();
            return new GeoAreaLocationDataDao(readableDatabase);
        }

        return null;
    }

}
