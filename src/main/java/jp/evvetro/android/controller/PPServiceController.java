/*
 * Controls starting and stopping of the SDK through one shared controller reached with getInstance
 * or the companion. Both public start methods check connectivity, request an auth token and branch
 * on the reply code: 2000 runs the normal startup sequence, 9999 runs the start task in
 * remote-stop mode, and any other code reports failure 1003. Both non-failure paths then compare
 * the result with the stored stop flag, reset the detection counter, report success and obtain the
 * batch task manager. remoteStartPPSDKService repeats most of the normal startup steps without
 * authentication, while stopPPSDKService takes those pieces down again.
 */
package jp.evvetro.android.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.sender.SDKManagerListenerSender;
import jp.evvetro.android.manager.MeasurementManager;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.request.AppAuthRequest;
import jp.evvetro.android.schedule.PPScheduleManager;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.DetectionCounter;
import jp.evvetro.android.util.AppAuthUtil;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.NetworkInfoUtil;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.util.UserInputUtil;
import jp.evvetro.android.util.WakeLockUtils;
import jp.evvetro.android.appconfig.AppConfigSharedPreferences;
import jp.evvetro.android.appconfig.CommonPreferences;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;
import kotlin.jvm.internal.DefaultConstructorMarker;
import org.jetbrains.annotations.NotNull;

/** SDKサービスの開始・停止を制御するクラスです。 */
public final class PPServiceController {

    /**
     * Eagerly built in the static initializer, so every caller of getInstance or the companion
     * shares this one controller and its lack of fields means no per-call state is kept here.
     */
    private static final PPServiceController instance;
    static {
        instance = new PPServiceController();
    }

    @NotNull
    public static final Companion companion = new Companion(null);

    private PPServiceController() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor taking an ignored marker argument; it only delegates to the private
         * constructor so the companion field can be created.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Delegates to the static getInstance, so both access routes return the same object.
         */
        @NotNull
        public final PPServiceController getInstance() {
            return PPServiceController.getInstance();
        }
    }

    @NotNull
    public final static PPServiceController getInstance() {
        return instance;
    }

    /**
     * Creates the user/area log at most about once per configured interval, using a timestamp
     * stored in PPLogsSharedPreferences as the last creation time.
     */
    private final void createUserAndAreaLogOnceDay(@NotNull Context context) {
        Logger.INSTANCE.logDebug("[PPServiceController][createUserAndAreaLogOnceDay] アプリ起動_ユーザー/位置情報ログ作成");
        LogCreateHandler logCreateHandler = LogCreateHandler.INSTANCE;
        logCreateHandler.initialize(context);

        DateUtil dateUtil = DateUtil.INSTANCE;
        Date now = new Date();
        long nowMillis = dateUtil.toMillis(now);
        PPLogsSharedPreferences ppLogsPrefs = PPLogsSharedPreferences.INSTANCE;
        long createMillis = ppLogsPrefs.getUserAndAreaLogCreateTime(context);

        Logger.INSTANCE.logDebug("[PPServiceController][createUserAndAreaLogOnceDay] アプリ起動_create: " + createMillis);
        Logger.INSTANCE.logDebug("[PPServiceController][createUserAndAreaLogOnceDay] アプリ起動_now: " + nowMillis);

        // Example: with an interval of 86,400,000 ms the limit becomes 86,100,000 ms, so a log
        // last created 86,160,000 ms ago (23h56m) is already due.
        long diffMillis = nowMillis - createMillis;
        // 作成間隔より5分早くても作成対象とする
        long timeLimitMillis = AppConfigSharedPreferences.INSTANCE.getUserAndAreaLogInterval(context) - 300000;

        // A negative difference means the stored time is later than now, for example after the
        // device clock moved back; treating it as due stops creation from being blocked until the
        // clock catches up.
        if (diffMillis >= timeLimitMillis || diffMillis < 0) {
            Date date = new Date();
            long millis = dateUtil.toMillis(date);
            // The timestamp is saved before the log is created, so the interval restarts even if
            // log creation itself fails; it takes a fresh time rather than reusing nowMillis.
            ppLogsPrefs.setUserAndAreaLogCreateTime(context, millis);
            logCreateHandler.createUserAndAreaLog(context);
        }
    }

    /** EvveTroLoggerを開始する */
    private final void startEvveTroLogger(@NotNull Context context) {
        try {
            PPLogger.Companion companion = PPLogger.Companion;
            PPLogger logger = companion.getInstance(context);
            // An IllegalStateException from getting or starting the logger is only logged at debug
            // level, so startup continues without the EvveTroLogger.
            logger.start();
        } catch (IllegalStateException e) {
            Logger.INSTANCE.logDebug("Don't start EvveTroLogger : " + e.getLocalizedMessage());
        }
    }

    /** PPLogger停止処理 */
    private final void stopPPLogger(@NotNull Context context) {
        try {
            // Works by reflection so the code runs whether or not the PPLogger classes are
            // present; getLogger is a static method looked up as declared and made accessible
            // before invoking it.
            Class<?> cl = Class.forName("jp.pplogger.android.PPLogger");
            Method methodGetLogger = cl.getDeclaredMethod("getLogger", Context.class);
            methodGetLogger.setAccessible(true);
            Object obj = methodGetLogger.invoke(null, context);
            // stop is found with getMethod, so it must be public, and it is invoked on the
            // instance returned by getLogger.
            Method methodLoggerStop = cl.getMethod("stop");
            methodLoggerStop.invoke(obj);

            // Lives in the same try block, so if PPLogger is missing or its stop fails, the push
            // manager's start flag is not cleared either.
            Class<?> classObj = Class.forName("jp.pp.android.push.PPPushManager");
            Method methodSetPPLoggerStartFlag = classObj.getMethod("setPPLoggerStartFlag", Context.class, Boolean.TYPE);
            methodSetPPLoggerStartFlag.invoke(null, context, false);

        } catch (ClassNotFoundException e) {
            // The reflective failures are only logged at debug level; any other exception falls
            // through to the last handler and is written as an error log.
            Logger.INSTANCE.logDebug("Don't stop PPLogger:ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Logger.INSTANCE.logDebug("Don't stop PPLogger:NoSuchMethodException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.INSTANCE.logDebug("Don't stop PPLogger:IllegalAccessException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.INSTANCE.logDebug("Don't stop PPLogger:IllegalArgumentException: " +e.getMessage());
        } catch (InvocationTargetException e){
            Logger.INSTANCE.logDebug("Don't stop PPLogger:InvocationTargetException: " + e.getMessage());
        } catch (Exception e) {
            LogCreateHandler.createErrorLog$default(context, ExceptionConverter.convert(e), null, 4, null);
        }
    }

    /** EvveTroLogger停止処理 */
    private final void stopEvveTroLogger(@NotNull Context context) {
        try {
            PPLogger.Companion companion = PPLogger.Companion;
            PPLogger logger = companion.getInstance(context);
            logger.stop();
        } catch (Exception e) {
            // Any failure to obtain or stop the logger is swallowed and logged, so the stop
            // sequence in stopPPSDKService always continues.
            Logger.INSTANCE.logDebug("[PPServiceController][stopEvveTroLogger] : " + e);
        }
    }

    /**
     * リモート停止解除によるSDK再起動
     *
     * @param context {@link Context}
     */
    public final void remoteStartPPSDKService(@NotNull Context context) {
        // Unlike the start methods there is no network check, no token request and no listener,
        // and MeasurementManager is not started; only the service flag and the local startup steps
        // are run.
        Logger.INSTANCE.logDebug("[PPServiceController][remoteStartPPSDKService] リモート全停止解除によるSDK再起動.");

        PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
        permissionPrefs.setServiceStartFlag(context, true);

        // PPLoggerの停止処理
        stopPPLogger(context);
        // EvveTroLoggerの開始処理
        startEvveTroLogger(context);
        // 入力情報の取得・更新依頼
        UserInputUtil.INSTANCE.requestUserInput(context, false);
        // 一日一回、ユーザー/位置情報ログを作成
        createUserAndAreaLogOnceDay(context);
        // 位置情報の計測開始
        LocationUtil.INSTANCE.startLocationService(context);
        // バッチタスクの起動
        BatchTaskManager.Companions.getInstance(context);
    }

    /**
     * PPSDKサービスの開始
     *
     * @param context {@link Context}
     */
    public final void startPPSDKService(@NotNull Context context, @NotNull String appId, @NotNull PPSDKManagerListener ppsdkManagerListener) {

        Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKService] PPSDKサービス起動処理");
        // Every outcome of this method, success or failure code, goes to the caller's listener
        // through this sender.
        SDKManagerListenerSender sdkManagerListenerSender = new SDKManagerListenerSender(ppsdkManagerListener);

        // Failure 1001: an empty or null appId returns before any network or preference work.
        if (TextUtils.isEmpty(appId)) {
            sdkManagerListenerSender.notifyServiceStartFailure(1001);
            return;
        }
        NetworkInfoUtil networkInfoUtil = NetworkInfoUtil.INSTANCE;

        // Without a connection the method reports failure 1002 and returns without touching
        // preferences or starting anything.
        if (networkInfoUtil.isNetworkConnected(context)) {
            final PPSDKConfig config = PPSDKConfig.Companion.getInstance(context);
            // The app ID is stored as the auth key before the token request below is built.
            config.setAuthKey(appId);

            PackageUtil packageUtil = PackageUtil.INSTANCE;
            packageUtil.updatePpsdkVersion(context);

            AppAuthUtil appAuthUtil = AppAuthUtil.INSTANCE;
            AppAuthRequest appAuthRequest = new AppAuthRequest(context);
            // checkResponse may return null; in that case replyCode stays 0 and the flow falls
            // into the failure branch with code 1003.
            Pair resultMap = appAuthUtil.checkResponse(appAuthRequest.requestAuthToken(false));

            boolean remoteFlag = false;
            Integer replyCode = 0;
            if (resultMap != null) {
                replyCode = (Integer) resultMap.first;
            }
            HashMap respHeaders;
            // Reply 2000 is the normal start: the returned headers are saved as credentials before
            // any service is started.
            if (replyCode != null && replyCode == 2000) {
                respHeaders = (HashMap) resultMap.second;
                appAuthUtil.saveAppAuthCredentials(context, respHeaders);

                PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
                // When the SDK was previously in remote stop, the flag is cleared and the batch
                // manager instance is reset before the start task runs, so the later getInstance
                // call builds a new one.
                if (permissionPrefs.isRemoteStopPpsdk(context)) {
                    permissionPrefs.setRemoteStopPpsdk(context, false);
                    BatchTaskManager.Companions.resetInstance();
                    PPStartTask ppstarttask = new PPStartTask();
                    ppstarttask.start(context);
                }
                // The rest of this branch repeats the sequence in remoteStartPPSDKService, adding
                // the MeasurementManager start at the end.
                permissionPrefs.setServiceStartFlag(context, true);

                // PPLoggerの停止処理
                stopPPLogger(context);
                // EvveTroLoggerの開始処理
                startEvveTroLogger(context);
                // 入力情報の取得・更新依頼
                UserInputUtil.INSTANCE.requestUserInput(context, false);
                // 一日一回、ユーザー/位置情報ログを作成
                createUserAndAreaLogOnceDay(context);
                // 位置情報の計測開始
                LocationUtil.INSTANCE.startLocationService(context);
                MeasurementManager.Companions.getInstance(context).start();

            } else if (replyCode != null && replyCode == 9999) {
                // Reply 9999 is the remote full stop: credentials are still saved, but the start
                // task runs in stop mode and no logger, location or measurement service is
                // started.
                Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKService] SDK起動_リモート全停止");
                // 認証結果取得
                HashMap authData = (HashMap) resultMap.second;

                appAuthUtil.saveAppAuthCredentials(context, authData);

                // 全停止開始処理
                PPStartTask startTask = new PPStartTask();
                startTask.start(context, true);
                // This flag records whether the token reply was remote stop; it is compared with
                // the AppConfig stop state below, and a mismatch clears the measurement data, e.g.
                // reply 2000 while AppConfig still says stopped.
                remoteFlag = true;
            } else { // 認証エラー
                // Any reply other than 2000 or 9999, including a null reply, reports 1003 and
                // returns before the flag comparison, counter reset or batch start.
                Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKService] SDK起動_認証失敗 : " + replyCode);
                sdkManagerListenerSender.notifyServiceStartFailure(1003);
                return;
            }

            //AppConfigSharedPreferencesのフラグとリモート全停止状態が違う場合AppConfig情報をクリアする
            if (remoteFlag != AppConfigSharedPreferences.INSTANCE.isStop(context)) {
                Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKService] gettokenとAppConfigのリモート全停止状態が異なるため、DBのAppConfig情報をクリア.");
                MeasurementManager measurementManager = MeasurementManager.Companions.getInstance(context);
                measurementManager.clear();
            }
            // Reached on both the 2000 and 9999 paths, after which the listener receives the
            // started notice and the batch manager is obtained.
            DetectionCounter detectionCounter = DetectionCounter.Companions.getInstance(context);
            detectionCounter.reset();

        } else {
            sdkManagerListenerSender.notifyServiceStartFailure(1002);
            return;
        }

        // PPSDK開始処理完了
        sdkManagerListenerSender.notifyServiceStarted();

        // バッチタスクの起動
        BatchTaskManager.Companions.getInstance(context);
    }

    /**
     * PPSDKサービスの開始（パーミッション確認リクエスト>成功後用）
     *
     * @param context {@link Context}
     */
    public final void startPPSDKServiceForPermissionRequest(@NotNull Context context, @NotNull SDKManagerListenerSender sender) {

        // Same flow as startPPSDKService, but there is no appId check and no auth key is set, so
        // it relies on the key already stored in PPSDKConfig; results go to the sender supplied by
        // the caller.
        Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKServiceForPermissionRequest] PPSDKサービス起動処理, context:"
                + context + ", sender:" + sender);

        NetworkInfoUtil networkInfoUtil = NetworkInfoUtil.INSTANCE;

        // No connection reports 1002 through the given sender and returns.
        if (networkInfoUtil.isNetworkConnected(context)) {
            PackageUtil packageUtil = PackageUtil.INSTANCE;
            packageUtil.updatePpsdkVersion(context);

            AppAuthUtil appAuthUtil = AppAuthUtil.INSTANCE;
            AppAuthRequest appAuthRequest = new AppAuthRequest(context);
            // A null result from checkResponse leaves replyCode at 0, which ends in the 1003
            // failure branch.
            Pair resultMap = appAuthUtil.checkResponse(appAuthRequest.requestAuthToken(false));

            boolean remoteFlag = false;
            Integer replyCode = 0;
            if (resultMap != null) {
                replyCode = (Integer) resultMap.first;
            }
            HashMap respHeaders;
            // Reply 2000: save credentials, leave remote stop if it was set, then run the normal
            // startup sequence.
            if (replyCode != null && replyCode == 2000) {
                respHeaders = (HashMap) resultMap.second;
                appAuthUtil.saveAppAuthCredentials(context, respHeaders);
                PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
                if (permissionPrefs.isRemoteStopPpsdk(context)) {
                    permissionPrefs.setRemoteStopPpsdk(context, false);
                    BatchTaskManager.Companions.resetInstance();
                    PPStartTask ppstarttask = new PPStartTask();
                    ppstarttask.start(context);
                }
                permissionPrefs.setServiceStartFlag(context, true);

                // PPLoggerの停止処理
                stopPPLogger(context);
                // EvveTroLoggerの開始処理
                startEvveTroLogger(context);
                // 入力情報の取得・更新依頼
                UserInputUtil.INSTANCE.requestUserInput(context, false);
                // 一日一回、ユーザー/位置情報ログを作成
                createUserAndAreaLogOnceDay(context);
                // 位置情報の計測開始
                LocationUtil.INSTANCE.startLocationService(context);
                MeasurementManager.Companions.getInstance(context).start();

            } else if (replyCode != null && replyCode == 9999){
                Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKServiceForPermissionRequest] SDK起動_リモート全停止");
                // 認証結果取得
                HashMap authData = (HashMap) resultMap.second;

                appAuthUtil.saveAppAuthCredentials(context, authData);

                // 全停止開始処理
                PPStartTask startTask = new PPStartTask();
                // Reply 9999: the start task runs in stop mode and remoteFlag is set for the
                // AppConfig comparison below.
                startTask.start(context, true);
                remoteFlag = true;
            } else { // 認証エラー
                Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKServiceForPermissionRequest] SDK起動_認証失敗 : " + replyCode);
                // Authentication failure returns here, skipping the success notice and the batch
                // start.
                sender.notifyServiceStartFailure(1003);
                return;
            }

            //AppConfigSharedPreferencesのフラグとリモート全停止状態が違う場合AppConfig情報をクリアする
            if (remoteFlag != AppConfigSharedPreferences.INSTANCE.isStop(context)) {
                Logger.INSTANCE.logDebug("[PPServiceController][startPPSDKServiceForPermissionRequest] gettokenとAppConfigのリモート全停止状態が異なるため、DBのAppConfig情報をクリア.");
                MeasurementManager measurementManager = MeasurementManager.Companions.getInstance(context);
                measurementManager.clear();
            }
            // Shared by both non-failure replies, just before success is reported and the batch
            // manager is obtained.
            DetectionCounter detectionCounter = DetectionCounter.Companions.getInstance(context);
            detectionCounter.reset();

        } else {
            sender.notifyServiceStartFailure(1002);
            return;
        }

        // PPSDK開始処理完了
        sender.notifyServiceStarted();

        // バッチタスクの起動
        BatchTaskManager.Companions.getInstance(context);
    }

    /**
     * PPSDKサービスの停止
     *
     * @param context {@link Context}
     */
    public final void stopPPSDKService(@NotNull Context context) {
        // Stops outbound networking first, then each detection service that its start flag marks
        // as running, then the logger, batch alarms, jobs and location, and finally resets shared
        // instances.
        Logger.INSTANCE.logDebug("[PPServiceController][stopPPSDKService] SDK停止処理");

        // The network executor is shut down before anything else, so requests made by the later
        // steps go through PPNetworkManager only if it accepts work after shutdown.
        PPNetworkManager.Companions.getInstance(context).shutdownExecutor();

        // ビーコンのバックグラウンド/フォアグラウンド処理の停止
        PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
        // Each detection service is stopped only when its start flag in PermissionPrefs is set;
        // services whose flag is false are left alone.
        if (permissionPrefs.isBeaconStartFlag(context)) {
            BeaconService.Companions.getInstance().stopService(context);
        }
        // ジオフェンスのバックグラウンド/フォアグラウンド処理の停止
        if (permissionPrefs.isGeoareaStartFlag(context)) {
            // The geofence service follows the same rule, keyed on the geoarea start flag.
            GeofenceService.Companions.getInstance().stopService(context);
        }

        // WiFiのバックグラウンド/フォアグラウンド処理の停止
        if (permissionPrefs.isWifiStartFlag(context)) {
            // WiFi detection is stopped through WifiController rather than a service; the steps
            // after this clear the stored registration ID, release user input, stop the logger and
            // batches, clear the service flag and release held wake locks.
            WifiController.Companions.getInstance().stopWifiDetection(context);
        }

        // 保存されている登録IDをクリア
        CommonPreferences.INSTANCE.setFcmRegistrationId(context, null);

        // 入力情報の取得・更新依頼 入力情報解除
        UserInputUtil.INSTANCE.requestUserInput(context, true);
        // EvveTroLoggerの停止処理
        stopEvveTroLogger(context);
        // バッチを停止
        BatchTaskManager.Companions.stopAlarm(context);
        // バックグラウンドJobのキャンセル
        PPScheduleManager.Companions.getInstance(context).cancelAllBatchJob();
        // サービス制御フラグ
        permissionPrefs.setServiceStartFlag(context, false);
        // 位置情報の計測終了
        LocationUtil.INSTANCE.stopLocationService(context);
        // BatchTaskManager内のインスタンスを初期化
        BatchTaskManager.Companions.resetInstance();
        // WakeLock解放
        WakeLockUtils.INSTANCE.clearObjSet();
    }
}
