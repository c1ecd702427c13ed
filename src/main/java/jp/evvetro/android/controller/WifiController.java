/*
 * Starts and stops Wi-Fi detection through one shared instance, reached via getInstance or the
 * Companion object. A start flag in PermissionPrefs guards starting. startWifiDetection returns
 * early when the flag is set, checks the two Wi-Fi permissions, starts the MeasurementManager
 * Wi-Fi list request and then WifiDetector, and sets or clears the flag from the detector's
 * result. stopWifiDetection stops the detector and always clears the flag.
 */
package jp.evvetro.android.controller;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.manager.MeasurementManager;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.wifi.WifiDetector;

/**
 * WifiController.
 * Wi-Fi検知の開始・停止を制御する。
 */
public final class WifiController {
    private static final WifiController instance = new WifiController();

    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    /** The service controller's name for the companion. */
    public static final Companion Companions = companion;

    private WifiController() {
    }

    

    public static final WifiController getInstance() {
        return instance;
    }

    /**
     * Throws a SecurityException with no message when either Wi-Fi permission is missing;
     * startWifiDetection catches it, logs and returns.
     */
    private final void checkPermissions(Context context) {
        PackageUtil packageUtil = PackageUtil.INSTANCE;
        if (!packageUtil.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")
                || !packageUtil.hasPermission(context, "android.permission.CHANGE_WIFI_STATE")) {
            throw new SecurityException();
        }
    }

    /**
     * Start Wifi measure
     */
    public final void startWifiDetection(Context context) {
        // すでに検知中の場合は何もせず、以降の処理を行わない。
        Logger logger;
        boolean wifiStartFlag = PermissionPrefs.INSTANCE.isWifiStartFlag(context);
        // This class sets the flag only after a successful start, so a repeated call returns
        // before touching the detector.
        if (wifiStartFlag) {
            logger = Logger.instance;
            logger.logDebug("[PPWifiController][startWifiDetection] 既に検知中のため以降の処理を行わない: WiFi");
            return;
        }

        try {
            this.checkPermissions(context);
        } catch (SecurityException e) {
            logger = Logger.instance;
            String message = "AndroidManifest Permission Error.";
            logger.logError(message, e);
            return;
        }

        // Permissions were checked first, so neither the list request nor the detector starts
        // without them.
        MeasurementManager.INSTANCE.getInstance(context).startWifiListRequest();
        boolean success = WifiDetector.Companion.getInstance().startDetection(context);
        if (success) {
            Logger.instance.logDebug("Wifi measure has been begun.");
            LogCreateHandler.INSTANCE.createWifiStartLog(context);
            PermissionPrefs.INSTANCE.enableWifiStart(context);
        } else {
            Logger.instance.logDebug("Failed in wifi measure starting.");
            // Clearing on failure lets a later call retry instead of being blocked by the flag.
            PermissionPrefs.INSTANCE.disableWifiStart(context);
        }

    }

    /**
     * Stop Wifi measure.
     */
    public final void stopWifiDetection(Context context) {
        if (WifiDetector.Companion.getInstance().stopDetection(context)) {
            Logger.instance.logDebug("Wifi measure was suspended.");
        } else {
            Logger.instance.logDebug("Failed in wifi measure stopping.");
        }

        // Cleared whatever stopDetection returned, so the next start is not blocked after a failed
        // stop.
        PermissionPrefs.INSTANCE.disableWifiStart(context);

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is unused; this only forwards to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final WifiController getInstance() {
            return WifiController.getInstance();
        }
    }
}
