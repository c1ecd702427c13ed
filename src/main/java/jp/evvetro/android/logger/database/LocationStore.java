/*
 * Stores device locations in the tn_location table, and reads or deletes those older than a
 * cutoff. saveLocation inserts one row per call, loadLocationsCreatedBefore returns the matching
 * rows as LocationRecord objects, and deleteLocationsCreatedBefore removes rows by the same
 * created < cutoff test, so the two can be paired to read and then prune old entries. All three
 * take one shared static lock, open a fresh LocationDatabaseHelper and close it in finally. Errors
 * are logged and sent to LogCreateHandler rather than thrown.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.Logger;

/**
 * 位置情報を管理するクラスです。
 */
public final class LocationStore {

    /**
     * 位置情報保持クラスです。
     */
    public static final class LocationRecord {

        /**
         * ID
         */
        private long recordId;

        /**
         * 緯度。
         */
        private double latitude;

        /**
         * 経度。
         */
        private double longitude;

        /**
         * 精度。
         */
        private double accuracy;

        /**
         * プロバイダ。
         */
        private String provider;

        /**
         * 生成日付。
         */
        private long created;

        /**
         * 緯度の取得。
         *
         * @return 緯度。
         */
        public final double getLatitude() {
            return this.latitude;
        }

        /**
         * 緯度の設定。
         *
         * @param latitude 緯度。
         */
        public final void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        /**
         * IDの設定
         *
         * @param id ID
         */
        public final void setRecordId(long id) {
            // recordId has no getter; loadLocationsCreatedBefore sets it from the id column, and
            // only toString reads it.
            this.recordId = id;
        }

        /**
         * プロバイダの設定。
         *
         * @param provider プロバイダ。
         */
        public final void setProvider(String provider) {
            this.provider = provider;
        }

        /**
         * 経度の取得。
         *
         * @return 経度
         */
        public final double getLongitude() {
            return this.longitude;
        }

        /**
         * 経度の設定。
         *
         * @param longitude 経度。
         */
        public final void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        /**
         * 生成日付の設定。
         *
         * @param created 生成日付。
         */
        public final void setCreated(long created) {
            this.created = created;
        }

        /**
         * 精度の取得。
         *
         * @return 精度
         */
        public final double getAccuracy() {
            return this.accuracy;
        }

        /**
         * 精度の設定。
         *
         * @param accuracy 精度。
         */
        public final void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        /**
         * プロバイダの取得。
         *
         * @return プロバイダ
         */
        public final String getProvider() {
            return this.provider;
        }

        /**
         * 生成日付の取得。
         *
         * @return 生成日付
         */
        public final long getCreated() {
            return this.created;
        }

        /**
         * Writes every field in a fixed order, for example "id:3 latitude:35.0 longitude:139.0
         * accuracy:10.0 provider:gps created:1000"; a null provider prints as "null".
         */
        @Override
        public String toString() {
            String string;
            StringBuilder sb = new StringBuilder();
            sb.append("id:");
            sb.append(this.recordId);
            sb.append(" latitude:");
            sb.append(this.latitude);
            sb.append(" longitude:");
            sb.append(this.longitude);
            sb.append(" accuracy:");
            sb.append(this.accuracy);
            sb.append(" provider:");
            sb.append(this.provider);
            sb.append(" created:");
            sb.append(this.created);
            string = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(string, "sb.toString()");
            return string;
        }
    }

    /**
     * シングルトンインスタンスです。
     */
    public static final LocationStore INSTANCE = new LocationStore();

    /**
     * 排他制御用のロックオブジェクト。
     */
    private static final Object lock = new Object();

    /**
     * イニシャライザ。
     */
    private LocationStore() {
    }

    /**
     * 位置情報のロードを行います。<br/>
     * 指定した日時より前の位置情報をロードします。
     *
     * @param context コンテキスト。
     * @param created 生成日付。
     * @return 位置情報。ロード出来なかった場合はnull。
     */
    public final List<LocationRecord> loadLocationsCreatedBefore(Context context, long created) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Logger logger = Logger.instance;
        SQLiteOpenHelper helper = null;
        Cursor cursor = null;
        List<LocationRecord> result;
        // The static lock is shared with saveLocation and deleteLocationsCreatedBefore, so reads
        // never interleave with inserts or deletes made through this class in the same process.
        synchronized (lock) {
            try {
                helper = new LocationDatabaseHelper(context);
                // The cutoff is bound as its decimal string and the test is strict, so a row whose
                // created equals the cutoff is neither loaded here nor deleted by
                // deleteLocationsCreatedBefore.
                cursor = helper.getReadableDatabase().rawQuery(" SELECT id,latitude,longitude,accuracy,provider,created FROM tn_location WHERE created < ?", new String[]{String.valueOf(created)});
                ArrayList<LocationRecord> arList = new ArrayList<>();
                // The indexes follow the SELECT list, from id at 0 to created at 5, and are looked
                // up once rather than for each row.
                int idIndex = cursor.getColumnIndex("id");
                int latitudeIndex = cursor.getColumnIndex("latitude");
                int longitudeIndex = cursor.getColumnIndex("longitude");
                int accuracyIndex = cursor.getColumnIndex("accuracy");
                int providerIndex = cursor.getColumnIndex("provider");
                int createdIndex = cursor.getColumnIndex("created");
                // With no matching rows the list stays empty, which callers can tell apart from
                // the null returned on failure.
                if (cursor.moveToFirst()) {
                    do {
                        // A new record is made for each row, so list entries share no state.
                        LocationRecord rec = new LocationRecord();
                        rec.setRecordId(cursor.getLong(idIndex));
                        rec.setLatitude(cursor.getDouble(latitudeIndex));
                        rec.setLongitude(cursor.getDouble(longitudeIndex));
                        rec.setAccuracy(cursor.getDouble(accuracyIndex));
                        rec.setProvider(cursor.getString(providerIndex));
                        rec.setCreated(cursor.getLong(createdIndex));
                        arList.add(rec);
                    } while (cursor.moveToNext());
                }
                result = arList;
            } catch (Exception e) {
                // ログに記録する
                logger.logWithTagAndError("PPLC", "Exception", e);
                // result becomes null, so a partial list built before the error is dropped.
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
                result = null;
            } finally {
                // Here the cursor is closed before its helper; close errors are only logged and do
                // not change the result.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (helper != null) {
                        helper.close();
                    }
                } catch (Exception e) {
                    logger.logWithTagAndError("PPLC", "Exception", e);
                }
            }
            return result;
        }
    }

    /**
     * 位置情報を保存します。
     *
     * @param context   コンテキスト。
     * @param latitude  緯度。
     * @param longitude 経度。
     * @param accuracy  精度。
     * @param provider  プロバイダ。
     * @param created   生成日付。
     */
    public final void saveLocation(Context context, double latitude, double longitude, double accuracy, String provider, long created) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // A null provider ends the call silently with nothing stored, before the lock is taken or
        // the database opened.
        if (provider == null) {
            return;
        }
        // 位置情報を保存する
        final Logger logger = Logger.instance;
        SQLiteOpenHelper helper = null;
        synchronized (lock) {
            try {
                // With no id supplied and no other unique column, INSERT OR REPLACE never meets a
                // conflict, so each call appends a row with the next id. The doubles and the long
                // are bound as boxed objects.
                helper = new LocationDatabaseHelper(context);
                helper.getWritableDatabase().execSQL(" INSERT OR REPLACE INTO tn_location(latitude,longitude,accuracy,provider,created) VALUES (?,?,?,?,?)", new Object[]{latitude, longitude, accuracy, provider, created});
            } catch (Exception e) {
                // ログに記録する
                logger.logWithTagAndError("PPLC", "Exception", e);
                // The failure is not returned, so a caller cannot tell that the location was lost.
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            } finally {
                if (helper != null) {
                    try {
                        helper.close();
                    } catch (Exception e) {
                        logger.logWithTagAndError("PPLC", "Exception", e);
                    }
                }
            }
        }
    }

    /**
     * 位置情報の削除を行います。<br/>
     * 指定した日時より前の位置情報を削除します。
     *
     * @param context コンテキスト。
     * @param created 生成日付。
     */
    public final void deleteLocationsCreatedBefore(Context context, long created) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Logger logger = Logger.instance;
        SQLiteOpenHelper helper = null;
        synchronized (lock) {
            try {
                // Uses the same strict created < cutoff test as the load. Each method takes the
                // lock separately, so a row saved between a load and this delete with an earlier
                // created value is removed without having been loaded.
                helper = new LocationDatabaseHelper(context);
                helper.getWritableDatabase().execSQL(" DELETE FROM tn_location WHERE created < ?", new String[]{String.valueOf(created)});
            } catch (Exception e) {
                // ログに記録する
                logger.logWithTagAndError("PPLC", "Exception", e);
                // As in saveLocation, the outcome is not returned.
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            } finally {
                if (helper != null) {
                    try {
                        helper.close();
                    } catch (Exception e) {
                        logger.logWithTagAndError("PPLC", "Exception", e);
                    }
                }
            }
        }
    }

}
