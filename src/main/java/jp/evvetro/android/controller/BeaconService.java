/*
 * Controls beacon detection through one shared BeaconService instance. On the start path, the
 * method first checks the stored beacon start flag and the Bluetooth permissions. It then
 * refreshes the beacon list through MeasurementManager, starts BeaconDetectTask and records the
 * result in the PermissionPrefs beacon start flag. The stop path runs only while that flag is set,
 * and it always clears the flag. Because the flag is shared state, a second start while it is set
 * returns early and a stop without it does nothing. setUpBeaconDetection re-checks the permission
 * gates, then either restarts detection or stops it, depending on the service start flag.
 */
package jp.evvetro.android.controller;

import android.content.Context;

import common.util.text.log.LogHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.manager.MeasurementManager;
import jp.evvetro.android.tasks.BeaconDetectTask;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.appconfig.PermissionPrefs;

public final class BeaconService {

    /**
     * Companion and Companions refer to the same object, and its getInstance only forwards to the
     * static singleton.
     */
    public static final Companion Companion = new Companion(null);
    /** The service controller's name for the companion. */
    public static final Companion Companions = Companion;

    /**
     * Created eagerly when the class loads, so every getInstance call returns this one object.
     */
    private static final BeaconService instance = new BeaconService();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final BeaconService getInstance() {
            return BeaconService.getInstance();
        }
    }

    private BeaconService() {
    }

    public static final BeaconService getInstance() {
        return instance;
    }

    /**
     * Any exception from the version check is logged and treated as false, so setUpBeaconDetection
     * returns quietly instead of failing.
     */
    private final boolean isJellyBeanOrHigher() {
        try {
            return PackageUtil.INSTANCE.isBuildVersionAtLeast443();
        } catch (Exception e2) {
            LogHelper.logException(e2, LogHelper.newBuilder("[PPBeaconController][isJellyBeanOrHigher] : "), Logger.INSTANCE, e2);
            return false;
        }
    }

    /**
     * Callers do the flag and permission checks before this runs. The beacon list is refreshed
     * before starting so that detection uses current data. On success, a proximity-start log is
     * written and the beacon start flag is set. On failure, the flag is cleared so a later start
     * call tries again.
     */
    private final void startBeaconDetection(Context context) {
        Logger.INSTANCE.logDebug("[PPBeaconController][startBeaconDetectionControl]");
        MeasurementManager manager = MeasurementManager.Companion.getInstance(context);
        manager.updateBeaconList();
        if (BeaconDetectTask.INSTANCE.startBeaconDetect(context)) {
            Logger.INSTANCE.logDebug("Beacon measure has been begun.");
            LogCreateHandler.Companion.createProximityStartLog(context);
            PermissionPrefs.INSTANCE.enableBeaconStart(context);
            return;
        }
        Logger.INSTANCE.logDebug("Failed in beacon measure starting.");
        PermissionPrefs.INSTANCE.disableBeaconStart(context);
    }

    /**
     * Both BLUETOOTH_ADMIN and BLUETOOTH must be granted. If either is missing, a
     * SecurityException is thrown, and callers catch it, log an error and return.
     */
    private final void checkBluetoothPermission(Context context) {
        PackageUtil packageUtil = PackageUtil.INSTANCE;
        if (packageUtil.hasPermission(context, "android.permission.BLUETOOTH_ADMIN")) {
            if (packageUtil.hasPermission(context, "android.permission.BLUETOOTH")) {
                return;
            }
        }
        throw new SecurityException();
    }

    /**
     * The flag is cleared whether or not the task reports a successful stop, so a failed stop
     * still lets startBeaconDetectionControl start again.
     */
    private final void stopBeaconDetection(Context context) {
        if (BeaconDetectTask.INSTANCE.stopBeaconDetect(context)) {
            Logger.INSTANCE.logDebug("Beacon measure was suspended.");
        } else {
            Logger.INSTANCE.logDebug("Failed in beacon measure stopping.");
        }
        PermissionPrefs.INSTANCE.disableBeaconStart(context);
    }

    public final void startBeaconDetectionControl(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.INSTANCE.logDebug("[PPBeaconController][startBeaconDetectionControl]");
        // A set flag means detection is already running, so nothing more is done. Otherwise, any
        // Exception from the permission check is logged and detection is not started.
        if (!PermissionPrefs.INSTANCE.isBeaconStartFlag(context)) {
            try {
                checkBluetoothPermission(context);
            } catch (Exception e2) {
                Logger.INSTANCE.logError("AndroidManifest Bluetooth Permission Error.", e2);
                return;
            }
        } else {
            Logger.INSTANCE.logDebug("[PPBeaconController][startBeaconDetection] 既に検知中のため以降の処理を行わない: ビーコン");
            return;
        }
        startBeaconDetection(context);
    }

    public final void stopBeaconDetectionControl(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // When the flag shows detection is not running, stop has no effect.
        if (!PermissionPrefs.INSTANCE.isBeaconStartFlag(context)) {
            return;
        }
        stopBeaconDetection(context);
    }

    /** The service stop's name for stopBeaconDetectionControl. */
    public final void stopService(Context context) {
        stopBeaconDetectionControl(context);
    }

    public final void setUpBeaconDetection(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.INSTANCE.logDebug("[PPBeaconController][setUpBeaconDetection]");
        // Returns silently unless beacon start permission is stored and the version check passes.
        if (!PermissionPrefs.INSTANCE.isStartPermissionsBeacon(context)) {
            return;
        }
        if (!isJellyBeanOrHigher()) {
            return;
        }
        try {
            checkBluetoothPermission(context);
        } catch (SecurityException e2) {
            Logger.INSTANCE.logError("AndroidManifest Bluetooth Permission Error.", e2);
            return;
        }
        // With the service start flag set, BeaconDetectTask is started directly rather than
        // through startBeaconDetection. As a result, the beacon list is not refreshed and the
        // beacon start flag is left unchanged here. Otherwise, detection is stopped and the flag
        // is cleared.
        if (PermissionPrefs.INSTANCE.isServiceStartFlag(context)) {
            Logger.INSTANCE.logDebug("[PPBeaconController][setUpBeaconDetection] Bluetoothの状態が変更になったため、ビーコン検知開始");
            BeaconDetectTask.INSTANCE.startBeaconDetect(context);
        } else {
            stopBeaconDetection(context);
        }
    }
}
