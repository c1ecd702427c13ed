/*
 * Runs scheduled SDK work for JobScheduler on the handler thread from MainHandlerThreadTask.
 * onStartJob posts a task that dispatches on the job id: the two batch ids go to doBatchTask with
 * a network flag from the extras, and the two adjust-log ids go to doSendAdjustLog with a log type
 * from the extras. Every posted run ends with jobFinished. The non-network batch reconciles
 * geo-area, beacon and WiFi detection with permissions, remote stops and detection limits, while
 * the network batch requests a token and runs measurement. Both batches record their run time and
 * pass job keys to BatchTaskManager.
 */
package jp.evvetro.android.schedule;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Date;

import jp.evvetro.android.beacon.scan.BeaconScanManager;
import jp.evvetro.android.controller.PPSDKController;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.log.LogSendNetworkManager;
import jp.evvetro.android.manager.MeasurementManager;
import jp.evvetro.android.request.AppAuthRequest;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.DetectionCounter;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.DebugUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.NetworkInfoUtil;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.appconfig.BatchPrefs;
import jp.evvetro.android.util.appconfig.JobExecutionPrefs;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;

@TargetApi(21)
public final class PPJobService extends JobService {
    /**
     * Extras key holding JOB_NETWORK_FLAG_TRUE or JOB_NETWORK_FLAG_FALSE for the batch jobs.
     */
    public static final String BUNDLE_JOB_TASK_NETWORK_FLAG = "BUNDLE_JOB_TASK_NETWORK_FLAG";
    public static final Companion Companion = new Companion(null);
    public static final int JOB_NETWORK_FLAG_FALSE = 1;

    /**
     * PersistableBundle.getInt returns 0 for a missing key, so a batch job whose extras lack
     * BUNDLE_JOB_TASK_NETWORK_FLAG compares equal to this value and runs as the network batch.
     */
    public static final int JOB_NETWORK_FLAG_TRUE = 0;
    /**
     * Both adjust-log ids take the same path in onStartJob; the log type comes from the extras,
     * and the id itself is passed on to finishAdjustLogJob.
     */
    public static final int PP_JOB_ID_LOG_ADJUSTMENT_CLICK = 3589;
    public static final int PP_JOB_ID_LOG_ADJUSTMENT_IMP = 3588;
    /**
     * Ids 3585 and 3586 both reach doBatchTask, and the extras flag, not the id, decides which
     * branch runs.
     */
    public static final int PP_JOB_ID_NETWORK_BATCH = 3585;

    public static final int PP_JOB_ID_NOT_NETWORK_BATCH = 3586;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * For each of geo-area, beacon and WiFi, compares whether detection should run now with the
     * stored start flag and calls PPSDKController only on a mismatch. It starts when detection is
     * wanted but not flagged, stops when it is flagged but no longer wanted, and does nothing when
     * the two agree.
     */
    private final void checkPermissions(Context context) {
        boolean shouldStartGeo;
        boolean shouldStartBeacon;
        boolean shouldStartWifi = true;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        // A full remote stop returns before any detector is started or stopped, leaving the
        // current flags as they are.
        if (PermissionPrefs.INSTANCE.isRemoteStopPpsdk(applicationContext)) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] PPSDKリモート全停止中は処理しない.");
            return;
        }
        // The array is read by index in the order geo-area, beacon, WiFi.
        boolean[] shouldDetect = PackageUtil.INSTANCE.getShouldDetect(context);
        boolean canDetectGeo = shouldDetect[0];
        boolean canDetectBeacon = shouldDetect[1];
        boolean canDetectWifi = shouldDetect[2];
        Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] 各検知可能有無 ジオ:" + canDetectGeo + ", ビーコン:" + canDetectBeacon + ", WiFi:" + canDetectWifi);
        boolean isGeoareaStartFlag = PermissionPrefs.INSTANCE.isGeoareaStartFlag(context);
        boolean isBeaconStartFlag = PermissionPrefs.INSTANCE.isBeaconStartFlag(context);
        boolean isWifiStartFlag = PermissionPrefs.INSTANCE.isWifiStartFlag(context);
        Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ジオ検知起動 :" + isGeoareaStartFlag);
        Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ビーコン検知起動 :" + isBeaconStartFlag);
        Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] WiFi検知起動 :" + isWifiStartFlag);
        // Geo-area should run only with start permission, no remote stop, the detection limit not
        // reached and PackageUtil allowing it, and any one failing makes it false. For example,
        // with permission granted and no remote stop but the limit reached, the result is false,
        // so a flagged geo-area detector is stopped.
        if (!PermissionPrefs.INSTANCE.isStartPermissionsGeoarea(context) || PermissionPrefs.INSTANCE.isRemoteStopGeoarea(context) || DetectionCounter.Companion.getInstance(context).isGeoAreaLimitReached() || !canDetectGeo) {
            shouldStartGeo = false;
        } else {
            shouldStartGeo = true;
        }
        if (shouldStartGeo && !isGeoareaStartFlag) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ネガティブオン:  GeoArea");
            PPSDKController.Companion.getInstance().startGeoArea(context);
        } else if (!shouldStartGeo && isGeoareaStartFlag) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ネガティブオフ:  GeoArea");
            PPSDKController.Companion.getInstance().stopGeoArea(context);
        }
        if (!PermissionPrefs.INSTANCE.isStartPermissionsBeacon(context) || PermissionPrefs.INSTANCE.isRemoteStopBeacon(context) || DetectionCounter.Companion.getInstance(context).isBeaconLimitReached() || !canDetectBeacon) {
            shouldStartBeacon = false;
        } else {
            shouldStartBeacon = true;
        }
        if (shouldStartBeacon && !isBeaconStartFlag) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ネガティブオン:  Beacon");
            PPSDKController.Companion.getInstance().startBeacon(context);
        } else if (!shouldStartBeacon && isBeaconStartFlag) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ネガティブオフ:  Beacon");
            PPSDKController.Companion.getInstance().stopBeacon(context);
        }
        // Unlike geo-area and beacon, WiFi has no detection-limit check, so only permission,
        // remote stop and PackageUtil decide.
        if (!PermissionPrefs.INSTANCE.isStartPermissionsWifi(context) || PermissionPrefs.INSTANCE.isRemoteStopWifi(context) || !canDetectWifi) {
            shouldStartWifi = false;
        }
        if (shouldStartWifi && !isWifiStartFlag) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ネガティブオン:  WiFi");
            PPSDKController.Companion.getInstance().startWifi(context);
        } else if (!shouldStartWifi && isWifiStartFlag) {
            Logger.INSTANCE.logDebug("[PPJobService][checkPermissions] ネガティブオフ:  WiFi");
            PPSDKController.Companion.getInstance().stopWifi(context);
        }
    }

    /**
     * Synchronized together with doSendAdjustLog on this instance, so on one service object the
     * two do not run at the same time.
     */
    private final synchronized void doBatchTask(boolean isNetwork) {
        Logger.INSTANCE.logDebug("[PPJobService] doBatchTask : " + isNetwork);
        // Collects BatchTaskManager job keys: the network path adds two and the non-network path
        // one, and they all run together at the end.
        ArrayList jobKeys = new ArrayList();
        if (isNetwork) {
            jobKeys.add("prepare.user.authentication.task");
            jobKeys.add("prepare.send.feedback.task");
            // The token request runs before measurement. Its result is only logged, so a failed
            // request does not stop the rest of the network batch.
            startGetTokenRequest();
            MeasurementManager.Companion companion = MeasurementManager.Companion;
            Context applicationContext = getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
            companion.getInstance(applicationContext).execute();
        } else {
            // The controller refresh is limited to API 24 and up, and on older versions the batch
            // goes straight to the permission check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PPSDKController.Companion.getInstance().refresh(getApplicationContext());
            }
            Context applicationContext = getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
            checkPermissions(applicationContext);
            jobKeys.add("prepare.three.hour.batch.task");
            if (!PermissionPrefs.INSTANCE.isRemoteStopPpsdk(getApplicationContext())) {
                Logger.INSTANCE.logDebug("[PPJobService][バッチ]ユーザーログ作成チェック");
                LogCreateHandler.INSTANCE.createUserStatisticsLog(getApplicationContext());
            } else {
                Logger.INSTANCE.logDebug("[PPJobService][バッチ]リモート全停止中はユーザーログを作成しない");
            }
            // The counter is refreshed before the beacon limit is read, so the check below sees
            // the refreshed state.
            DetectionCounter.Companion.getInstance(getApplicationContext()).refresh();
            // At the limit no restart is posted. The stop below repeats the checkPermissions rule
            // with the counter read after its refresh, and it runs only while the beacon start
            // flag is still set.
            if (DetectionCounter.Companion.getInstance(getApplicationContext()).isBeaconLimitReached()) {
                Logger.INSTANCE.logDebug("[PPJobService] 検知上限のためビーコンリスタートしない");
                if (PermissionPrefs.INSTANCE.isBeaconStartFlag(getApplicationContext())) {
                    Logger.INSTANCE.logDebug("[PPJobService] 検知上限中に検知停止してないため、ビーコン停止処理");
                    PPSDKController instance = PPSDKController.Companion.getInstance();
                    Context beaconContext = getApplicationContext();
                    Intrinsics.checkExpressionValueIsNotNull(beaconContext, "applicationContext");
                    instance.stopBeacon(beaconContext);
                }
            } else {
                // Restarts the beacon scan when beacon detection is running
                MainHandlerThreadTask.Companion.getInstance(getApplicationContext()).post(new Runnable() {
                    @Override
                    public final void run() {
                        // The start flag is read when the task runs on the handler thread, not
                        // when it is posted, and errors are logged so they do not escape the
                        // handler.
                        try {
                            Logger.INSTANCE.logDebug("[PPJobService] ビーコンスキャンをリスタート判定.");
                            Context applicationContext = PPJobService.this.getApplicationContext();
                            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
                            if (PermissionPrefs.INSTANCE.isBeaconStartFlag(applicationContext)) {
                                Logger.INSTANCE.logDebug("[PPJobService] ビーコンスキャンをリスタート開始.");
                                BeaconScanManager beaconScanManager = new BeaconScanManager();
                                Context scanContext = PPJobService.this.getApplicationContext();
                                Intrinsics.checkExpressionValueIsNotNull(scanContext, "applicationContext");
                                beaconScanManager.restartScan(scanContext);
                            }
                        } catch (Exception e) {
                            Logger.INSTANCE.logError("[PPJobService]ビーコンスキャンリスタート : " + e.getMessage(), e);
                        }
                    }
                });
            }
        }
        BatchPrefs batchPrefs = BatchPrefs.INSTANCE;
        Context prefsContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(prefsContext, "applicationContext");
        // Records the current epoch milliseconds as the last run of this batch kind, keyed by
        // isNetwork, before the job keys execute.
        batchPrefs.setBatchJobDoTime(prefsContext, new Date().getTime(), isNetwork);
        BatchTaskManager.Companion taskManagerCompanion = BatchTaskManager.Companion;
        Context taskContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(taskContext, "applicationContext");
        // executeJobsForKeys runs inside the log call, so the jobs execute here and only their
        // return value appears in the log.
        Logger.INSTANCE.logDebug("[PPJobService] バッチ実行 : " + taskManagerCompanion.getInstance(taskContext).executeJobsForKeys(jobKeys));
    }

    /**
     * Does nothing while the whole SDK is remotely stopped. Otherwise it asks the
     * LogSendNetworkManager obtained for the application context to send logs of the given type.
     */
    private final synchronized void doSendAdjustLog(String sendLogType) {
        Logger.INSTANCE.logDebug("[PPJobService] doSendAdjustLog");
        if (PermissionPrefs.INSTANCE.isRemoteStopPpsdk(getApplicationContext())) {
            Logger.INSTANCE.logDebug("[doSendAdjustLog] PPSDKサービス停止中のためログ送信しない");
            return;
        }
        LogSendNetworkManager.Companion companion = LogSendNetworkManager.Companion;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        LogSendNetworkManager.requestLogSend$default(companion.obtain(applicationContext), sendLogType, 0L, null, 6, null);
    }

    private final void startGetTokenRequest() {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        // requestAndStore reports success as a boolean, which only selects the log message below.
        if (new AppAuthRequest(applicationContext).requestAndStore()) {
            Logger.INSTANCE.logDebug("[PPJobService][startGetTokenRequest] gettoken処理 正常終了.");
        } else {
            Logger.INSTANCE.logDebug("[PPJobService][startGetTokenRequest] gettoken処理 異常終了.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger instance = Logger.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        instance.logContext(applicationContext);
        instance.logDebug("[PPJobService] onCreate.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.INSTANCE.logDebug("[PPJobService] onDestroy.");
    }

    /**
     * Returns true only after posting the work, which tells JobScheduler the job continues until
     * jobFinished is called from the task's finally block. Without the PPSDK start permission it
     * returns false, so the job counts as done at once and nothing is posted.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Intrinsics.checkParameterIsNotNull(jobParameters, "params");
        Logger.INSTANCE.logDebug("[PPJobService] onStartJob");
        PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        if (permissionPrefs.isStartPermissionsPpsdk(applicationContext)) {
            MainHandlerThreadTask.Companion.getInstance(getApplicationContext()).post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        int jobId = jobParameters.getJobId();
                        Context context = PPJobService.this.getApplicationContext();
                        Intrinsics.checkExpressionValueIsNotNull(context, "applicationContext");
                        Logger.INSTANCE.logDebug("[PPJobService] onStartJob jobId:" + jobId + ", isNetwork:" + NetworkInfoUtil.Companion.isNetworkConnected(context));
                        // In debug mode each started job id is stored through JobExecutionPrefs.
                        if (DebugUtil.Companion.isDebugMode(context)) {
                            JobExecutionPrefs.Companion.saveJobId(context, jobId);
                        }
                        // Ids other than the four constants fall through both branches, log the
                        // end line and still reach jobFinished.
                        if (PP_JOB_ID_NETWORK_BATCH != jobId && PP_JOB_ID_NOT_NETWORK_BATCH != jobId) {
                            if (PP_JOB_ID_LOG_ADJUSTMENT_IMP == jobId || PP_JOB_ID_LOG_ADJUSTMENT_CLICK == jobId) {
                                PersistableBundle extras = jobParameters.getExtras();
                                Intrinsics.checkExpressionValueIsNotNull(extras, "params.extras");
                                String sendLogType = extras.getString("intent_key_send_log_type");
                                // A missing log type throws here; the catch logs it,
                                // finishAdjustLogJob is skipped, and finally still ends the job.
                                if (sendLogType == null) {
                                    Intrinsics.throwNpe();
                                }
                                Logger.INSTANCE.logDebug("[PPJobService] onStartJob sendLogType:" + sendLogType);
                                PPJobService.this.doSendAdjustLog(sendLogType);
                                PPLogsSharedPreferences.INSTANCE.finishAdjustLogJob(context, jobId);
                            }
                        } else {
                            PersistableBundle extras = jobParameters.getExtras();
                            Intrinsics.checkExpressionValueIsNotNull(extras, "params.extras");
                            // Example: a flag of 0 or a missing key gives isNetwork true, and a
                            // flag of 1 gives false.
                            boolean isNetwork = extras.getInt(BUNDLE_JOB_TASK_NETWORK_FLAG) == JOB_NETWORK_FLAG_TRUE;
                            PPJobService.this.doBatchTask(isNetwork);
                        }
                        Logger.INSTANCE.logDebug("[PPJobService] onStartJob jobId:" + jobId + " end.");
                    } catch (Exception e) {
                        Logger.INSTANCE.logError("[PPJobService][onStartJob] : " + e.getMessage(), e);
                    } finally {
                        // Passing false asks JobScheduler not to reschedule, so a failed run is
                        // not retried through this call.
                        PPJobService.this.jobFinished(jobParameters, false);
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Intrinsics.checkParameterIsNotNull(jobParameters, "params");
        Logger.INSTANCE.logDebug("[PPJobService] onStopJob");
        return false;
    }
}
