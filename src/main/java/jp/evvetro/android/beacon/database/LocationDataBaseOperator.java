/*
 * Saves, reads and deletes location rows through a singleton whose public methods each run one
 * RetryTask subclass via executeWithRetry and unwrap the Object it returns. Each task gets a
 * helper from LocationDatabaseHelper, opens the database, performs one LocationDataDao call, logs
 * and rethrows any exception, and closes the helper in a finally block. A missing helper makes a
 * task return null or false, which the callers map to -1L, null or false.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.data.dao.LocationDataDao;
import jp.evvetro.android.database2.LocationDatabaseHelper;
import jp.evvetro.android.entity.NoticeEntity;
import jp.evvetro.android.util.Logger;

public final class LocationDataBaseOperator {

    public static final LocationDataBaseOperator instance = new LocationDataBaseOperator();

    private LocationDataBaseOperator() {}

    /**
     * Instance method, unlike the two static ones below; the insert result comes back as a long,
     * and -1L is returned when the task yields null or a non-Long.
     */
    public final long registerLocationData(final Context context, final NoticeEntity sldEntity) {
        final Object execResult = new RegisterLocationDataTask(context, sldEntity).executeWithRetry();
        final Long result = execResult instanceof Long ? (Long) execResult : null;
        return result != null ? result : -1L;
    }

    public static List<NoticeEntity> getLocationDataList(final Context context, final int count) {
        Object execResult = new GetLocationDataListTask(context, count).executeWithRetry();
        // count is forwarded to getLimited unchanged; list elements are not type-checked, and null
        // comes back when the helper is missing.
        return execResult instanceof List<?> ? (List<NoticeEntity>) execResult : null;
    }

    /**
     * true only means deleteByIds completed without throwing; an empty idList is passed on to the
     * DAO as is.
     */
    public static boolean deleteAllLocationDataList(final Context context, final ArrayList<Integer> idList) {
        Object execResult = new DeleteAllLocationDataTask(context, idList).executeWithRetry();
        Boolean result = execResult instanceof Boolean ? (Boolean) execResult : null;
        return result != null ? result : false;
    }

    private static final class RegisterLocationDataTask extends RetryTask {
        private final Context context;
        private final NoticeEntity entity;

        RegisterLocationDataTask(final Context context, final NoticeEntity entity) {
            this.context = context;
            this.entity = entity;
        }

        @Override
        public Object execute() {
            // Declared outside the try so the finally block can reach it and close it whether the
            // insert succeeded or threw.
            SQLiteOpenHelper helper = null;
            try {
                helper = LocationDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return null;
                }

                SQLiteDatabase db = helper.getWritableDatabase();
                LocationDataDao dao = new LocationDataDao(db);
                long result = dao.insert(this.entity);
                // The long is boxed to Long on return, which is the type registerLocationData
                // checks for.
                return result;
            } catch (Exception e) {
                // After logging, the rethrow still runs the finally block, so the helper is closed
                // before the exception leaves execute.
                Logger.INSTANCE.logError("[PPLocationDataBaseOperator][registerLocationData] is failed. ", e);
                throw e;
            } finally {
                // the helper is closed after every operation
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    private static final class GetLocationDataListTask extends RetryTask {
        private final Context context;
        private final int count;

        GetLocationDataListTask(final Context context, final int count) {
            this.context = context;
            this.count = count;
        }

        @Override
        public Object execute() {
            SQLiteOpenHelper helper = null;
            try {
                helper = LocationDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return null;
                }

                SQLiteDatabase db = helper.getReadableDatabase();
                LocationDataDao dao = new LocationDataDao(db);
                ArrayList<NoticeEntity> result = dao.getLimited(this.count);
                return result;
            } catch (Exception e) {
                Logger.INSTANCE.logError("[PPLocationDataBaseOperator][getLocationDataList] is failed. ", e);
                throw e;
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    private static final class DeleteAllLocationDataTask extends RetryTask {
        private final Context context;
        /**
         * Held as a raw ArrayList; the Integer element type is enforced only by the constructor's
         * parameter.
         */
        private final ArrayList idList;

        DeleteAllLocationDataTask(final Context context, final ArrayList<Integer> idList) {
            this.context = context;
            this.idList = idList;
        }

        @Override
        public Object execute() {
            SQLiteOpenHelper helper = null;
            try {
                helper = LocationDatabaseHelper.Companion.getHelper(this.context);
                if (helper == null) {
                    return false;
                }

                SQLiteDatabase db = helper.getWritableDatabase();
                LocationDataDao dao = new LocationDataDao(db);
                dao.deleteByIds(this.idList);
                return true;
            } catch (Exception e) {
                Logger.INSTANCE.logError("[PPLocationDataBaseOperator][deleteAllLocationDataList] is failed. ", e);
                throw e;
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }
}
