/*
 * Stores location fixes in the tn_location table and reads them back, through a
 * PPLoggerLocationDBHelper that each method opens and closes for itself. Every method holds
 * LOG_DB_SYNC_OBJ for its whole database session, so inserts, queries and deletes in this process
 * never overlap. Timestamps are millisecond longs, and the date filters use a strict "created <
 * time" test. Failures are not thrown to the caller: they go to
 * PPLoggerErrorLogTask.generateErrorLog as an exception built by PPLoggerExceptionFactory. The
 * readers then return null, while the writers just return. LocationDBEntity carries one row, in
 * the column order of the SELECT statements.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * ロケーションDB操作ユーティリティクラスです<br>
 */
public class PPLoggerLocationDBUtil
{
    //ロケーション追加SQL
    public static final String  SET_LOCATION_VALUE_SQL = " INSERT OR REPLACE INTO "
                                                        + "tn_location"
                                                        + "(" + "latitude" + ","
                                                              + "longitude" + ","
                                                              + "accuracy" + ","
                                                              + "provider" + ","
                                                              + "created"
                                                        + ") VALUES (?,?,?,?,?)";

    //ロケーションリスト取得SQL
    public static final String GET_LOCATION_LIST_SQL = " SELECT "
                                                        + "id" + ","
                                                        + "latitude" + ","
                                                        + "longitude" + ","
                                                        + "accuracy" + ","
                                                        + "provider" + ","
                                                        + "created"
                                                        + " FROM "
                                                        + "tn_location"
                                                        + " WHERE "
                                                        + "created"
                                                        + " < ?";

    //最後のロケーションリスト取得SQL
    public static final String GET_LAST_LOCATION_LIST_SQL = " SELECT DISTINCT "
                                                        + "id" + ","
                                                        + "latitude" + ","
                                                        + "longitude" + ","
                                                        + "accuracy" + ","
                                                        + "provider" + ","
                                                        + "MAX(created) AS created"
                                                        + " FROM "
                                                        + "tn_location"
                                                        + " GROUP BY "
                                                        + "provider" ;

    //ロケーション削除SQL
    public static final String DEL_LOC_LIST_SQL = " DELETE FROM "
                                                        + "tn_location"
                                                        + " WHERE "
                                                        + "created"
                                                        + " < ?";
    //同期用オブジェクト
    public static final Object LOG_DB_SYNC_OBJ = new Object();

    /**
     * 指定日以前のデータを削除します<br><br>
     * 
     * @param context
     *             コンテキスト
     * @param time
     *             時間ミリ秒
     */
    public static void delLocationListBeforeDate(Context context,
                                                 long time)
    {
        // A null context returns at once, with no database work and no error log.
        if (context == null)
        {
            return;
        }
        // The same public lock guards all four methods, so a delete cannot run while another
        // thread is part way through reading or inserting rows.
        synchronized(LOG_DB_SYNC_OBJ)
        {
            // Stays null if the helper constructor throws; the finally block checks for that
            // before closing.
            PPLoggerLocationDBHelper helper = null;

            try
            {
                helper = new PPLoggerLocationDBHelper(context);

                //データベース取得
                SQLiteDatabase db = helper.getWritableDatabase();

                //削除実行
                db.execSQL(DEL_LOC_LIST_SQL,
                        new String[]{
                            String.valueOf(time)
                        });
            }  catch (Exception e) {

                //エラー通知タスク実行
                PPLoggerErrorLogTask.generateErrorLog(context,
                        PPLoggerExceptionFactory.generateException(e));
            } finally {

                // A failure while closing is swallowed so that it cannot replace the outcome of
                // the delete, which has already been committed or logged.
                if (null != helper)
                {
                    try
                    {
                        helper.close();
                    }  catch (Exception e) {
                        //エラー時には何もしない
                    }
                }
            }
        }
    }

    /**
     * 最新のロケーションDBEntityを取得します<br>
     * <br>
     * 
     * @param context
     *             コンテキスト
     * @return ロケーションのハッシュ
     */
    public static HashMap<String,LocationDBEntity> getLastLocationDBEntityHash(Context context)
    {
        // Callers must tell null, meaning no context or a failed query, apart from an empty map,
        // meaning the table has no rows.
        if (context == null)
        {
            return null;
        }

        synchronized(LOG_DB_SYNC_OBJ)
        {
            // Both locals start as null so the finally block can close only what was actually
            // opened.
            PPLoggerLocationDBHelper  helper = null;
            Cursor c = null;

            try
            {
                helper = new PPLoggerLocationDBHelper(context);

                //データベース取得
                SQLiteDatabase db = helper.getReadableDatabase();

                // Groups rows by provider and takes MAX(created). For such a query SQLite takes
                // the bare columns id, latitude, longitude and accuracy from the row that holds
                // the maximum, so each group gives that provider's newest fix.
                c = db.rawQuery(GET_LAST_LOCATION_LIST_SQL, null);

                HashMap<String,LocationDBEntity> tmp = new HashMap<String,LocationDBEntity>();

                //column index取得
                int i_id = c.getColumnIndex("id");
                // The aggregate is aliased "AS created", so the same column name works here as in
                // the plain list query.
                int i_lat = c.getColumnIndex("latitude");
                int i_lng = c.getColumnIndex("longitude");
                int i_acc = c.getColumnIndex("accuracy");
                int i_pro = c.getColumnIndex("provider");
                int i_date = c.getColumnIndex("created");

                // An empty table makes moveToFirst false, so an empty map is returned.
                if (c.moveToFirst())
                {
                    do{
                        LocationDBEntity entity = new LocationDBEntity();

                        entity.id = c.getLong(i_id);
                        entity.latitude = c.getDouble(i_lat);
                        entity.longitude = c.getDouble(i_lng);
                        entity.accuracy = c.getDouble(i_acc);
                        entity.provider = c.getString(i_pro);
                        entity.created = c.getLong(i_date);

                        // Each provider is its own group, so each provider key is written once and
                        // holds its newest fix.
                        tmp.put(entity.provider,entity);

                    }while(c.moveToNext());
                }

                // The return happens inside try, but the finally block still closes the cursor and
                // the helper before the caller gets the map.
                return tmp;

            }  catch (Exception e) {

                //エラー通知タスク実行
                PPLoggerErrorLogTask.generateErrorLog(context,
                        PPLoggerExceptionFactory.generateException(e));

                // Rows already read are dropped, and the caller gets null rather than a partial
                // map.
                return null;
            } finally {

                try
                {
                    if (null != c)
                    {
                        c.close();
                    }

                    if (null != helper)
                    {
                        helper.close();
                    }
                } catch (Exception e) {
                    //エラー時には何もしない
                }
            }
        }
    }

    /**
     * 指定時間以前のロケーションリストを取得します<br>
     * <br>
     * 
     * @param context
     *             コンテキスト
     * @param time
     *             時間ミリ秒
     * @return ロケーションリスト
     */
    public static List<LocationDBEntity> getLocationValueBeforeDate(Context context,
                                                                    long time)
    {
        // As with the latest-fix query, null here means no context, and an error later also
        // returns null.
        if (context == null)
        {
            return null;
        }

        synchronized(LOG_DB_SYNC_OBJ)
        {
            PPLoggerLocationDBHelper  helper = null;
            Cursor c = null;

            try
            {
                helper = new PPLoggerLocationDBHelper(context);

                //データベース取得
                SQLiteDatabase db = helper.getReadableDatabase();

                // The bound time makes the query strict: with time 1000, a row created at 999 is
                // returned and one created at 1000 is not.
                c = db.rawQuery(GET_LOCATION_LIST_SQL,
                        new String[]{
                            String.valueOf(time)
                        });

                // The query has no ORDER BY, so the list is in whatever order SQLite returns the
                // rows.
                ArrayList<LocationDBEntity> tmp = new ArrayList<LocationDBEntity>();

                //column index取得
                int i_id = c.getColumnIndex("id");
                int i_lat = c.getColumnIndex("latitude");
                int i_lng = c.getColumnIndex("longitude");
                int i_acc = c.getColumnIndex("accuracy");
                int i_pro = c.getColumnIndex("provider");
                int i_date = c.getColumnIndex("created");

                // No matching rows gives an empty list, not null.
                if (c.moveToFirst())
                {
                    do{
                        LocationDBEntity entity = new LocationDBEntity();

                        entity.id = c.getLong(i_id);
                        entity.latitude = c.getDouble(i_lat);
                        entity.longitude = c.getDouble(i_lng);
                        entity.accuracy = c.getDouble(i_acc);
                        entity.provider = c.getString(i_pro);
                        entity.created = c.getLong(i_date);

                        tmp.add(entity);

                    }while(c.moveToNext());
                }

                // The cursor and helper are closed in the finally block after this value has been
                // computed.
                return tmp;

            }  catch (Exception e) {

                //エラー通知タスク実行
                PPLoggerErrorLogTask.generateErrorLog(context,
                        PPLoggerExceptionFactory.generateException(e));

                // A failure part way through the cursor loop drops the rows gathered so far.
                return null;
            } finally {

                try
                {
                    if (null != c)
                    {
                        c.close();
                    }

                    if (null != helper)
                    {
                        helper.close();
                    }
                } catch (Exception e) {
                    //エラー時には何もしない
                }
            }
        }
    }

    /**
     * ロケーション履歴に履歴値を設定します<br>
     * 
     * @param context
     *             コンテキスト
     * @param latitude
     *             緯度
     * @param longitude
     *             経度
     * @param accuracy
     *             精度
     * @param provider
     *             プロバイダ
     * @param time
     *             時間ミリ秒
     */
    public static void setLocationValue(Context context,
                                        double  latitude,
                                        double  longitude,
                                        double  accuracy,
                                        String  provider,
                                        long    time)
    {
        // Rows without a provider are refused, since provider is the key of the map built from the
        // latest-fix query.
        if (context == null || provider == null)
        {
            return;
        }
        // Holding the lock keeps this insert from landing between another thread's read of rows
        // and its delete of the same rows.
        synchronized(LOG_DB_SYNC_OBJ)
        {
            PPLoggerLocationDBHelper helper = null;

            try
            {
                // Each call makes a new helper and closes it in the finally block, so no
                // connection stays open between inserts.
                helper = new PPLoggerLocationDBHelper(context);

                //データベース取得
                SQLiteDatabase db = helper.getWritableDatabase();

                //追加実行
                db.execSQL(SET_LOCATION_VALUE_SQL,
                        new Object[]{
                            latitude,
                            longitude,
                            accuracy,
                            provider,
                            time
                        });
            }  catch (Exception e) {

                //エラー通知タスク実行
                PPLoggerErrorLogTask.generateErrorLog(context,
                        PPLoggerExceptionFactory.generateException(e));
            } finally {

                // Closing releases the database opened just above; a close error is ignored, since
                // the insert itself has already finished or been logged.
                if (null != helper)
                {
                    try
                    {
                        helper.close();
                    }  catch (Exception e) {
                        //エラー時には何もしない
                    }
                }
            }
        }
    }
    
    /**
     * ロケーションDBのエンティティです<br>
     * 
     */
    public static class LocationDBEntity
    {
        //ID
        public long    id;
        
        //作成日
        public long    created;
        
        //緯度
        public double  latitude;
        
        //経度
        public double  longitude;
        
        //精度
        public double  accuracy;
        
        //プロバイダ
        public String  provider;
        
        /**
         * Joins the fields as space-separated "name:value" pairs, for example "id:3 latitude:35.0
         * longitude:139.0 accuracy:10.0 provider:gps created:1000".
         */
        @Override
        public String toString()
        {
            return "id:"
                    + id
                    + " "
                    + "latitude:"
                    + latitude
                    + " "
                    + "longitude:"
                    + longitude
                    + " "
                    + "accuracy:"
                    + accuracy
                    + " "
                    + "provider:"
                    + provider
                    + " "
                    + "created:"
                    + created;
        }
        
    }
}
