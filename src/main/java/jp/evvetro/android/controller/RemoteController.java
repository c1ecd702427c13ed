/*
 * Applies remote stop and release commands to the whole SDK and to beacon, geo-area, Wi-Fi, time
 * push and error log handling. Every execute method follows the same order. It compares the
 * requested flag with the one stored in PermissionPrefs and returns if they are equal, then stores
 * the new flag, then stops or restarts the feature. Because of this comparison, a repeated command
 * does nothing, so the same command can arrive many times without acting twice. Starting and
 * stopping go through the PPSDKController singleton. Time push only asks UserInputUtil for a token
 * request, and the error log only passes the flag to PPLogger.
 */
package jp.evvetro.android.controller;

import android.content.Context;

import common.util.text.log.LogHelper;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.config.StopType;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.UserInputUtil;
import jp.evvetro.android.appconfig.PermissionPrefs;

public final class RemoteController {
    /**
     * Restarts only when the SDK has start permission. It runs the scheduled batch jobs first,
     * then starts the SDK with two null arguments and true. Without permission, the SDK stays
     * stopped even though its remote stop flag is now clear.
     */
    private final void restartPpsdkService(Context context) {
        if (PermissionPrefs.INSTANCE.isStartPermissionsPpsdk(context)) {
            Logger.INSTANCE.logDebug("[PPRemoteController][restartPPSDKService] 再起動: PPSDK");
            BatchTaskManager.Companion.getInstance(context).executeScheduledJobs();
            PPSDKController.Companion.getInstance().startSdk(context, null, null, true);
        }
    }

    private final void executePpsdkProcess(Context context, boolean stopFlag) {
        LogHelper.logWithMemo("[PPRemoteController][executePPSDKProcess] リモート停止フラグ: PPSDK:", stopFlag, Logger.INSTANCE);
        if (PermissionPrefs.INSTANCE.isRemoteStopPpsdk(context) == stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executePPSDKProcess] リモート停止フラグが同じため終了: PPSDK");
            return;
        }
        // The flag is stored before acting, so a later call with the same value returns early even
        // if the stop or restart below did nothing.
        PermissionPrefs.INSTANCE.setRemoteStopPpsdk(context, stopFlag);
        if (!stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executePPSDKProcess] リモート停止しない: PPSDK");
            restartPpsdkService(context);
            return;
        }
        Logger.INSTANCE.logDebug("[PPRemoteController][executePPSDKProcess] リモート停止: PPSDK");
        // Stops only if the service start flag shows the SDK running. The remote stop flag is
        // already stored either way.
        if (PermissionPrefs.INSTANCE.isServiceStartFlag(context)) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executePPSDKProcess] 停止: PPSDK");
            PPSDKController.Companion.getInstance().stopSdk(context);
        }
    }

    private final void restartBeaconDetection(Context context) {
        // Release restarts beacon detection only with stored beacon start permission.
        if (PermissionPrefs.INSTANCE.isStartPermissionsBeacon(context)) {
            Logger.INSTANCE.logDebug("[PPRemoteController][restartBeaconDetection] 再起動: ビーコン");
            PPSDKController.Companion.getInstance().startBeaconDetection(context);
        }
    }

    private final void executeBeaconProcess(Context context, boolean stopFlag) {
        LogHelper.logWithMemo("[PPRemoteController][executeBeaconProcess] リモート停止フラグ: ビーコン:", stopFlag, Logger.INSTANCE);
        if (PermissionPrefs.INSTANCE.isRemoteStopBeacon(context) == stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeBeaconProcess] リモート停止フラグが同じため終了: ビーコン");
            return;
        }
        PermissionPrefs.INSTANCE.setRemoteStopBeacon(context, stopFlag);
        if (!stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeBeaconProcess] リモート停止しない: ビーコン");
            restartBeaconDetection(context);
            return;
        }
        Logger.INSTANCE.logDebug("[PPRemoteController][executeBeaconProcess] リモート停止: ビーコン");
        // Stops only while the beacon start flag shows detection running.
        if (PermissionPrefs.INSTANCE.isBeaconStartFlag(context)) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeBeaconProcess] 停止: ビーコン");
            PPSDKController.Companion.getInstance().stopBeaconDetection(context);
        }
    }

    private final void restartWifiDetection(Context context) {
        if (PermissionPrefs.INSTANCE.isStartPermissionsWifi(context)) {
            Logger.INSTANCE.logDebug("[PPRemoteController][restartWiFiDetection] 再起動: WiFi");
            PPSDKController.Companion.getInstance().startWifiDetection(context);
        }
    }

    private final void executeGeoAreaProcess(Context context, boolean stopFlag) {
        LogHelper.logWithMemo("[PPRemoteController][executeGeoAreaProcess] リモート停止フラグ: ジオエリア:", stopFlag, Logger.INSTANCE);
        if (PermissionPrefs.INSTANCE.isRemoteStopGeoarea(context) == stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeGeoAreaProcess] リモート停止フラグが同じため終了: ジオエリア");
            return;
        }
        PermissionPrefs.INSTANCE.setRemoteStopGeoarea(context, stopFlag);
        // On release, geo-area monitoring is restarted without a start-permission check in this
        // method, unlike the beacon and Wi-Fi paths.
        if (stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeGeoAreaProcess] リモート停止: ジオエリア");
            if (PermissionPrefs.INSTANCE.isGeoareaStartFlag(context)) {
                Logger.INSTANCE.logDebug("[PPRemoteController][executeGeoAreaProcess] 停止: ジオエリア");
                PPSDKController.Companion.getInstance().stopGeoAreaMonitoring(context);
                return;
            }
            return;
        }
        Logger.INSTANCE.logDebug("[PPRemoteController][executeGeoAreaProcess] リモート停止しない: ジオエリア(再起動)");
        PPSDKController.Companion.getInstance().startGeoAreaMonitoring(context);
    }

    private final void executeWifiProcess(Context context, boolean stopFlag) {
        LogHelper.logWithMemo("[PPRemoteController][executeWiFiProcess] リモート停止フラグ: WiFi:", stopFlag, Logger.INSTANCE);
        if (PermissionPrefs.INSTANCE.isRemoteStopWifi(context) == stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeWiFiProcess] リモート停止フラグが同じため終了: WiFi");
            return;
        }
        PermissionPrefs.INSTANCE.setRemoteStopWifi(context, stopFlag);
        if (stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeWiFiProcess] リモート停止: WiFi");
            // Stops only while the Wi-Fi start flag shows detection running.
            if (PermissionPrefs.INSTANCE.isWifiStartFlag(context)) {
                Logger.INSTANCE.logDebug("[PPRemoteController][executeWiFiProcess] 停止: WiFi");
                PPSDKController.Companion.getInstance().stopWifiDetection(context);
                return;
            }
            return;
        }
        Logger.INSTANCE.logDebug("[PPRemoteController][executeWiFiProcess] リモート停止しない: WiFi");
        restartWifiDetection(context);
    }

    private final void executeErrorLogProcess(Context context, boolean stopFlag) {
        LogHelper.logWithMemo("[PPRemoteController][executeErrorLogProcess] リモート停止フラグ: エラーログ:", stopFlag, Logger.INSTANCE);
        // The stored error-log value is written as the stop flag itself, so true is the stopped
        // state. For example, stopFlag=true stored once makes a second true command return here.
        if (PermissionPrefs.INSTANCE.isErrorLog(context) == stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeErrorLogProcess] リモート停止フラグが同じため終了: エラーログ");
            return;
        }
        PermissionPrefs.INSTANCE.setErrorLog(context, stopFlag);
        // A failure to reach PPLogger is only logged. The stored flag stays updated, so a retry
        // with the same flag returns early.
        try {
            PPLogger logger = PPLogger.Companion.getInstance(context);
            logger.setStopFlagOfErrorLog(stopFlag);
        } catch (Exception e2) {
            LogHelper.logException(e2, LogHelper.newBuilder("[PPRemoteController][executeErrorLogProcess] : "), Logger.INSTANCE, e2);
        }
    }

    private final void executeTimePushProcess(Context context, boolean stopFlag) {
        LogHelper.logWithMemo("[PPRemoteController][executeTimePushProcess] リモート停止フラグ: TimePush:", stopFlag, Logger.INSTANCE);
        if (PermissionPrefs.INSTANCE.isRemoteStopTimePush(context) == stopFlag) {
            Logger.INSTANCE.logDebug("[PPRemoteController][executeTimePushProcess] リモート停止フラグが同じため終了: TimePush");
            return;
        }
        PermissionPrefs.INSTANCE.setRemoteStopTimePush(context, stopFlag);
        Logger.INSTANCE.logDebug(stopFlag ? "[PPRemoteController][executeTimePushProcess] リモート停止: TimePush" : "[PPRemoteController][executeTimePushProcess] リモート停止しない: TimePush");
        // Stop and release both end with the same token request, and the new flag is already
        // stored by this point.
        UserInputUtil.INSTANCE.requestUserInputForToken(context);
    }

    /**
     * Clears every feature's remote stop except the SDK-wide one, in a fixed order. A feature
     * whose flag is already clear is skipped, while a cleared stop can restart beacon, geo-area or
     * Wi-Fi detection.
     */
    public final void releaseRemoteAllStopForSDKStart(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.INSTANCE.logDebug("[PPRemoteController][releaseRemoteAllStopForSDKStart] 起動時リモート全停止解除");
        executeBeaconProcess(context, false);
        executeGeoAreaProcess(context, false);
        executeWifiProcess(context, false);
        executeTimePushProcess(context, false);
        executeErrorLogProcess(context, false);
    }

    /**
     * The name must equal one of the StopType constant names; any other name is ignored.
     */
    public final void handleRemoteStop(Context context, String remoteStopFuncName, boolean stopFlag) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(remoteStopFuncName, "remoteStopFuncName");
        // Comparison uses equals on the exact enum constant name, so "BEACON_STOP" reaches
        // executeBeaconProcess but "beacon_stop" does nothing.
        if (Intrinsics.areEqual(remoteStopFuncName, StopType.PPSDK_STOP.name())) {
            executePpsdkProcess(context, stopFlag);
        } else if (Intrinsics.areEqual(remoteStopFuncName, StopType.BEACON_STOP.name())) {
            executeBeaconProcess(context, stopFlag);
        } else if (Intrinsics.areEqual(remoteStopFuncName, StopType.GEOAREA_STOP.name())) {
            executeGeoAreaProcess(context, stopFlag);
        } else if (Intrinsics.areEqual(remoteStopFuncName, StopType.WIFI_STOP.name())) {
            executeWifiProcess(context, stopFlag);
        } else if (Intrinsics.areEqual(remoteStopFuncName, StopType.TIME_NOTIFICATION_STOP.name())) {
            executeTimePushProcess(context, stopFlag);
        } else if (Intrinsics.areEqual(remoteStopFuncName, StopType.ERROR_LOG_STOP.name())) {
            executeErrorLogProcess(context, stopFlag);
        }
    }

    public final void executeRemoteAllStop(Context context, boolean stopFlag) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        LogHelper.logWithMemo("[PPRemoteController][executeRemoteAllStop] リモート全停止(解除) : ", stopFlag, Logger.INSTANCE);
        // The SDK-wide process runs first, followed by each feature in the release order. With
        // stopFlag true, each feature stop afterwards still checks that feature's own start flag.
        executePpsdkProcess(context, stopFlag);
        executeBeaconProcess(context, stopFlag);
        executeGeoAreaProcess(context, stopFlag);
        executeWifiProcess(context, stopFlag);
        executeTimePushProcess(context, stopFlag);
        executeErrorLogProcess(context, stopFlag);
    }
}
