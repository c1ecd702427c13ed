package jp.evvetro.android.beacon.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

import jp.evvetro.android.database2.ErrorLogDatabaseHelper;
import jp.evvetro.android.database2.GeoAreaDatabaseHelper;
import jp.evvetro.android.database2.NotificationDatabaseHelper;
import jp.evvetro.android.database2.S3ListDatabaseHelper;
import jp.evvetro.android.database2.SendLogDatabaseHelper;

/**
 * The SDK keeps one database helper per file in a static field, while each Robolectric test has
 * its own files directory; tests close and forget those helpers so every test opens its own files.
 */
final class DatabaseHelpers {

    private DatabaseHelpers() {
    }

    static void forget() throws Exception {
        for (Class<?> c : new Class<?>[] {ErrorLogDatabaseHelper.class, GeoAreaDatabaseHelper.class,
                NotificationDatabaseHelper.class, S3ListDatabaseHelper.class, SendLogDatabaseHelper.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
            if (helper != null) {
                helper.close();
            }
            field.set(null, null);
        }
    }
}
