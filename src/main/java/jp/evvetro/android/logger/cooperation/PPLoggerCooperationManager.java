/*
 * Relays location data from the logger to a receiver class in the host app, and starts or stops
 * the screen-receiver work. sendLocationInfo checks a location with PPLoggerCooperationChecker,
 * then posts it to a lazily created background HandlerThread, where a new
 * PPLoggerCooperationLocationOperator processes it with this manager as its listener.
 * onCreateLocationData broadcasts a finished entity as JSON while holding SYNC_OBJ.
 * startGpsOperatorProcess allows at most one GPS operator start per 10 seconds and delays each
 * start by 2 seconds. The broadcast and the screen-receiver start and stop do nothing while the
 * configured cooperation mode is off.
 */
package jp.evvetro.android.logger.cooperation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import java.util.Date;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerPermissionUtil;
import jp.evvetro.android.logger.PPLoggerReceiverManager;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.task.PPLoggerTaskUtil;
import jp.evvetro.android.logger.util.PPLoggerLocationUtil;

/**
 * PPLoggerCooperationManager
 */
public final class PPLoggerCooperationManager implements PPLoggerCooperationListener {

    /**
     * インスタンス
     */
    public static PPLoggerCooperationManager sInstance;
    /** 同期用オブジェクト */
    public static final Object SYNC_OBJ = new Object();

    /**
     * gps処理間隔ミリ秒【10秒】
     */
    public static final long GPS_PROCESSING_INTERVAL = 10000L;
    /**
     * gps処理開始遅延間隔ミリ秒【2秒】
     */
    public static final long GPS_COOPERATION_START_DELAY = 2000L;
    /**
     * ログ収集連携サービス用の名称
     */
    public static final String PP_LOGGER_SERVICE_THREAD_NAME = "logger_cooperation_service";
    /** ロケーションデータ */
    public static final String PP_LOCATION_DATA_KEY = "pp_location_data";
    /** ロケーション情報 */
    public static final String PP_LOCATION_PROVIDER_KEY = "pp_location_provider";
    /** ロケーション種別 */
    public static final String PP_LOCATION_TYPE_KEY = "pp_location_type";
    /** ロケーションーWIFI */
    public static final String PP_LOCATION_WIFI_KEY = "pp_location_wifi";
    /** エラーメッセージ */
    public static final String PP_LOCATION_ERROR_MESSAGE_KEY = "pp_location_error_message";
    /** ロケーション配信アクション */
    public static final String PP_LOCATION_ACTION = "jp.evvetro.location.android.PP_LOCATION_ACTION";
    /** ロケーション取得失敗アクション */
    public static final String PP_FAILURE_LOCATION_ACTION = "jp.evvetro.location.android.PP_FAILURE_LOCATION_ACTION";

    /** アプリ側レシーバクラス */
    public static final String PP_LOCATION_RECEIVER_CLASS_NAME = "com.android.alog.StartReceiver";
    /** アプリ側レシーバクラス（テスト用） */
    public static final String PP_LOCATION_RECEIVER_TEST_CLASS_NAME = "jp.co.ktec.sdktest.DemoSDKReceiver";

    /** 連携ダミーレシーバクラス */
    public static final String PP_LOCATION_DUMMY_RECEIVER_CLASS_NAME = "dummy.evvetro.receiver.DummyCooperationReceiver";

    /** GPS処理日時 */
    public Date mGpsProcessDate;

    /** GPSオペレータ */
    public PPLoggerCooperationGPSOperator mCooperationGpsOperator;

    /** コンテキスト */
    public Context mContext;

    /** loggerIntent Looper */
    public Looper mLoggerCooperationServiceLooper;

    /** loggerIntent Handler */
    public Handler mLoggerCooperationServiceHandler;

    /** コンストラクタ */
    public PPLoggerCooperationManager(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * インスタンスを取得します。
     * @param ctx
     * @return
     */
    public static synchronized PPLoggerCooperationManager getInstance(Context ctx) {
        // The Context passed on the first call is kept for the life of the process; later calls
        // return the same instance and ignore their ctx argument.
        if (null == sInstance) {
            sInstance = new PPLoggerCooperationManager(ctx);
        }
        return sInstance;
    }

    /**
     * ログ収集連携用Looperを取得する。
     *
     * @return Looper
     */
    private Looper getLoggerCooperationServiceLooper() {
        // HandlerThread.getLooper blocks until the new thread has prepared its Looper, so the
        // field is never set to null here while the thread is alive.
        if(null == mLoggerCooperationServiceLooper) {
            HandlerThread thread = new HandlerThread(PP_LOGGER_SERVICE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mLoggerCooperationServiceLooper = thread.getLooper();
        }
        return mLoggerCooperationServiceLooper;
    }

    /**
     * Handlerをクリアする。
     */
    public final void clearHandler(){
        // quitSafely lets messages already due run and then ends the thread. The handler is
        // cleared as well, so the next getLoggerCooperationServiceHandler builds a new thread and
        // handler instead of posting to the stopped looper.
        if(null != mLoggerCooperationServiceLooper) {
            mLoggerCooperationServiceLooper.quitSafely();
            mLoggerCooperationServiceLooper = null;
        }
        mLoggerCooperationServiceHandler = null;
    }

    /**
     * ログ収集連携用Handlerを取得する。
     *
     * @return Handler
     */
    public final Handler getLoggerCooperationServiceHandler() {
        // The handler is bound to the background looper, so Runnables posted through it run off
        // the caller's thread, one at a time in posting order.
        if(null == mLoggerCooperationServiceHandler) {
            mLoggerCooperationServiceHandler = new Handler(getLoggerCooperationServiceLooper());
        }
        return mLoggerCooperationServiceHandler;
    }

    /**
     * ロケーションがない時に呼ばれます。
     * @param locationType ロケーションタイプ
     * @param prv プロバイダ
     * @param errorMessage エラーメッセージ
     */
    @Override
    public final void onNoLocation(int locationType, String prv, String errorMessage) {
        if (null == mContext) {
            return;
        }

        try {
            if (!"不明".equals(prv)) {
                "gps".equals(prv);
            }
        } catch (Exception e){
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }
    }

    /**
     * データ作成時点で呼ばれます。
     * @param ent ロケーションEntity
     */
    @Override
    public final void onCreateLocationData(PPLoggerCooperationLocationEntity ent) {
        // SYNC_OBJ is static, so broadcasts from every thread are serialized, including callbacks
        // that arrive from the background looper.
        synchronized (SYNC_OBJ) {
            sendLocationBroadcast(ent);
        }
    }

    /**
     * ロケーション情報をブロードキャストで配信します。
     * @param ent
     */
    private void sendLocationBroadcast(PPLoggerCooperationLocationEntity ent) {

        if(null == mContext || null == ent) {
            return;
        }

        //転送モードをチェック
        boolean mode = PPLoggerCfgManager.getManager(mContext).getCfgCooperationMode();
        // With cooperation mode off, nothing is sent and the send count is not incremented.
        if(!mode) {
            return;
        }

        //NWチェック
        String errorMessage = PPLoggerCooperationChecker.checkCooperationSend(mContext, ent);
        // A non-empty message from the checker means the send is refused: it is reported through
        // onNoLocation, and the method returns before the count-up, so only entities that pass the
        // check are counted.
        if (!TextUtils.isEmpty(errorMessage)) {
            onNoLocation(ent.getLocationType(), ent.getPrv(), errorMessage);
            return;
        }

        //転送カウントアップ
        PPLoggerCooperationChecker.countUpCooperationSendCount(mContext, ent);

        // The receiver class is looked up by name at run time. If the host app does not contain
        // it, ClassNotFoundException ends the send silently, after the count has already been
        // incremented.
        try {
            //転送用レシーバクラス取得
            Class clazz = Class.forName(PP_LOCATION_RECEIVER_CLASS_NAME);

            //ブロードキャスト
            Intent intent = new Intent(mContext, clazz);
            // The explicit Intent targets only that receiver class and carries the entity's JSON
            // string under PP_LOCATION_DATA_KEY.
            intent.setAction(PP_LOCATION_ACTION);
            intent.putExtra(PP_LOCATION_DATA_KEY, ent.getJsonStr());
            mContext.sendBroadcast(intent);

        } catch (ClassNotFoundException e) {
            // レシーバクラスが存在しない場合には何もしない
            return;

        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
            return;
        }
    }


    /**
     * ロケーション情報をセットします。
     * @param location swichLocation
     * @param openCvLocationType GPS/NW(0 or 1)
     */
    public final synchronized void sendLocationInfo(final Location location, final int openCvLocationType) {

        if (null == mContext) {
            return;
        }

        //Fusedロケーション取得時
        if (null != location && location.getProvider().equals("fused")) {
            // For a "fused" fix, setFusedLocationProvider compares it with the last known GPS and
            // network fixes before the send check runs.
            setFusedLocationProvider(location);
        }

        // A null location skips the send check and is still posted, so the operator receives null.
        if (null!=location) {
            //転送NWチェック
            String errorMessage = PPLoggerCooperationChecker.checkCooperationSend(mContext, location, openCvLocationType);
            if (!TextUtils.isEmpty(errorMessage)) {
                onNoLocation(openCvLocationType, location.getProvider(), errorMessage);
                return;
            }
        }

        try {
            // A new operator is created for each post, and exceptions inside run are swallowed so
            // the background looper keeps serving later posts.
            getLoggerCooperationServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {

                        PPLoggerCooperationLocationOperator locationOperator = new PPLoggerCooperationLocationOperator(mContext, PPLoggerCooperationManager.this);
                        locationOperator.startProcess(location, openCvLocationType);
                    } catch (Exception e) {
                        // 例外は無視する
                    }
                }
            });
        } catch (Exception e) {
            // This catches failures while creating the thread or handler, or while posting, and
            // records them through the error log task.
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }



    }

    /**
     * FusedLocationProviderを設定する。
     * @param location
     */
    private void setFusedLocationProvider(Location location) {

        // Both fixes stay null without permission. GPS needs fine location, while network accepts
        // fine or coarse, and judgeFusedLocationProvider receives whatever nulls remain.
        Location gpsLocation = null;
        Location nwLocation = null;
        //取得位置情報を解析
        if (PPLoggerPermissionUtil.isPermissionEnable(mContext,Manifest.permission.ACCESS_FINE_LOCATION)){
            gpsLocation = PPLoggerLocationUtil.getLastKnownLocation(mContext, LocationManager.GPS_PROVIDER);
        }
        if (PPLoggerPermissionUtil.isPermissionEnable(mContext,Manifest.permission.ACCESS_FINE_LOCATION) ||
                PPLoggerPermissionUtil.isPermissionEnable(mContext,Manifest.permission.ACCESS_COARSE_LOCATION)){
            nwLocation = PPLoggerLocationUtil.getLastKnownLocation(mContext, LocationManager.NETWORK_PROVIDER);
        }
        PPLoggerLocationUtil.judgeFusedLocationProvider(location, gpsLocation, nwLocation);
    }

    /**
     * GPSOperator処理を開始します。
     */
    public final void startGpsOperatorProcess(final int locationType) {

        if(null == mContext) {
            return;
        }

        //ロケーションチェック
        String errorMessage = PPLoggerCooperationChecker.checkCooperationSend(mContext, locationType, true, null);
        // The check is called with the flag true and no entity. Any error message is reported
        // under the GPS provider name and stops the start.
        if (!TextUtils.isEmpty(errorMessage)) {
            onNoLocation(locationType,LocationManager.GPS_PROVIDER, errorMessage);
            return;
        }

        try {
            // A new GPS run is considered only when no operator exists yet or the previous one
            // reports that it has ended.
            if(null == mCooperationGpsOperator || mCooperationGpsOperator.isProcessEnd()) {

                //現在の日時を取得
                Date currentDate = new Date();
                // Throttle example: with mGpsProcessDate at 0 ms, a call at 9,999 ms gives 0 +
                // 10,000 > 9,999 and returns, while a call at 10,000 ms is not greater and
                // proceeds. The date is stored before the delayed start, so calls made while the
                // start is pending are also rejected.
                if(null != mGpsProcessDate &&
                        (mGpsProcessDate.getTime() + GPS_PROCESSING_INTERVAL) > currentDate.getTime()) {
                    //準備中の為
                    return;
                }
                //GPS処理プロセス日時を更新
                mGpsProcessDate = currentDate;

                //間隔をあけるためDelayさせる。
                Handler h = new Handler();
                // new Handler() binds to the calling thread's Looper and throws if that thread has
                // none; the outer catch then logs it. The Runnable runs on that thread 2 seconds
                // later and replaces mCooperationGpsOperator.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCooperationGpsOperator = new PPLoggerCooperationGPSOperator(mContext, PPLoggerCooperationManager.this, locationType);
                            mCooperationGpsOperator.startProcess();
                        } catch (Exception e) {
                            // 例外は無視する
                        }
                    }
                }, GPS_COOPERATION_START_DELAY);
            }
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }
    }

    /**
     * ログ収集用サービス連携クラスを起動する。
     */
    public final void startScreenReceiverService() {
        if(null == mContext) {
            return;
        }

        //連携モードをチェック
        if(!PPLoggerCfgManager.getManager(mContext).getCfgCooperationMode()){
            return;
        }

        // On API 26 (Android 8.0) and above, background service starts are restricted, so the
        // screen receiver is registered and a job is scheduled. Below that level,
        // PPLoggerCooperationService is started directly. Failures on either path are dropped
        // without logging.
        try {
            //26以上の場合
            if(26 <= Build.VERSION.SDK_INT) {
                PPLoggerReceiverManager.registerScreenReceiver(mContext);
                //スケジューラー実行
                int result = PPLoggerTaskUtil.scheduleScreenJob(mContext);
                if(1 == result) {

                }


            } else {
                Intent intent = new Intent(mContext.getApplicationContext(), PPLoggerCooperationService.class);
                mContext.startService(intent);
            }
        } catch (Exception e) {
            // サービス起動失敗の場合ログを出力しない
            return;
        }
    }


    /**
     * ログ収集用サービス連携を停止する。
     */
    public final void stopScreenReceiverService() {
        // Stopping is gated on the cooperation mode too, so it does nothing while the mode is off.
        if(null == mContext) {
            return;
        }

        //連携モードをチェック
        if(!PPLoggerCfgManager.getManager(mContext).getCfgCooperationMode()){
            return;
        }

        try {
            //26以上の場合
            if(26 <= Build.VERSION.SDK_INT) {
                // On API 26 and above, stopping cancels the job by id. On lower levels it stops
                // the started service.
                PPLoggerTaskUtil.cancelJob(mContext, 2416);
            } else {
                Intent intent = new Intent(mContext.getApplicationContext(), PPLoggerCooperationService.class);
                mContext.stopService(intent);
            }
        } catch (Exception e) {
            // サービス停止失敗の場合ログを出力しない
            return;
        }
    }

}
