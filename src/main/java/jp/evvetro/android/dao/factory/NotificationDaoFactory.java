/*
 * Supplies NotificationDataDAO objects over the shared notification database, in a writable and a
 * readable form. Unlike the geo-area factory, its methods are instance methods, reached through
 * the single instance field. Both getters return null when the helper cannot be obtained, either
 * because getInstance threw (logged in getSQLiteOpenHelper) or because it returned null when the
 * storage directory could not be made.
 */
package jp.evvetro.android.dao.factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.data.dao.NotificationDataDAO;
import jp.evvetro.android.database2.NotificationDatabaseHelper;
import jp.evvetro.android.util.Logger;

public final class NotificationDaoFactory {

    public static final NotificationDaoFactory instance = new NotificationDaoFactory();

    private NotificationDaoFactory() {
    }

    private SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
        SQLiteOpenHelper sqLiteOpenHelper = null;

        try {
            sqLiteOpenHelper = NotificationDatabaseHelper.companion.getInstance(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPNotificationDaoFactory][getSQLiteOpenHelper] : " + e.getMessage(), e);
        }

        return sqLiteOpenHelper;
    }

    public NotificationDataDAO getWritableNotificationDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            SQLiteDatabase writableDatabase = dh.getWritableDatabase();
            // A fresh DAO is built per call; only the helper underneath is shared.
            return new NotificationDataDAO(writableDatabase);
        }

        return null;
    }

    public NotificationDataDAO getReadableNotificationDao(Context context) {
        SQLiteOpenHelper dh = getSQLiteOpenHelper(context);
        if (dh != null) {
            SQLiteDatabase readableDatabase = dh.getReadableDatabase();
            return new NotificationDataDAO(readableDatabase);
        }

        return null;
    }
}
