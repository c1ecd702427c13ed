/*
 * Drives geo-area monitoring through one shared GeofenceService instance. Before starting, the
 * service asks GeoAreaUtil whether monitoring may start and refreshes the geo-area list through
 * MeasurementManager. It then starts GeoAreaTask at the best last known location and mirrors the
 * result in the PermissionPrefs geo-area start flag. Stopping always clears that flag.
 * rePasteGeofence re-registers the areas only while both the start permission and the start flag
 * are set. startGeofenceMonitoring, stopService and refresh only forward to these paths.
 */
package jp.evvetro.android.controller;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.manager.MeasurementManager;
import jp.evvetro.android.tasks.GeoAreaTask;
import jp.evvetro.android.util.GeoAreaUtil;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.PermissionPrefs;

public final class GeofenceService {

    public static final Companion Companion = new Companion(null);
    /** The service controller's name for the companion. */
    public static final Companion Companions = Companion;

    private static final GeofenceService instance = new GeofenceService();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final GeofenceService getInstance() {
            return GeofenceService.getInstance();
        }
    }

    private GeofenceService() {
    }

    public static final GeofenceService getInstance() {
        return instance;
    }

    public final void startGeofenceMonitoringControl(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.INSTANCE.logDebug("[PPGeoAreaController][startGeofenceMonitoringControl] ジオエリア検知開始の実処理.");
        // When canStartGeoArea is false, nothing happens: no log is written and the flag keeps its
        // previous value.
        if (GeoAreaUtil.INSTANCE.canStartGeoArea(context)) {
            MeasurementManager manager = MeasurementManager.Companion.getInstance(context);
            // The list is refreshed before monitoring starts, so the task registers the current
            // areas.
            manager.updateGeoAreaList();
            Logger.INSTANCE.logDebug("[PPGeoAreaController][startGeofenceMonitoringControl] ジオエリア検知リスト取得・更新終了.");
            // On success, a start log is written and the flag is set. On failure, the flag is
            // cleared, so rePasteGeofence will treat monitoring as stopped.
            if (GeoAreaTask.Companion.startGeoAreaMonitoring(context, LocationUtil.Companion.getBestLastKnownLocation(context))) {
                LogCreateHandler.Companion.createGeoAreaStartLog(context);
                PermissionPrefs.INSTANCE.enableGeoareaStart(context);
                return;
            }
            PermissionPrefs.INSTANCE.disableGeoareaStart(context);
        }
    }

    public final void stopGeofenceMonitoring(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.INSTANCE.logDebug("[PPGeoAreaController][stopGeofenceMonitoring]");
        GeoAreaTask.Companion.stopGeoAreaMonitoring(context);
        // Cleared regardless of what stopGeoAreaMonitoring achieved, so rePasteGeofence returns
        // early afterwards.
        PermissionPrefs.INSTANCE.disableGeoareaStart(context);
    }

    /** PPSDKController's name for startGeofenceMonitoringControl. */
    public final void startGeofenceMonitoring(Context context) {
        startGeofenceMonitoringControl(context);
    }

    /** The service stop's name for stopGeofenceMonitoring. */
    public final void stopService(Context context) {
        stopGeofenceMonitoring(context);
    }

    /** The geo-area list update's and the batch's name for rePasteGeofence. */
    public final void refresh(Context context) {
        rePasteGeofence(context);
    }

    public final void rePasteGeofence(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.INSTANCE.logDebug("[PPGeoAreaController][rePasteGeofence] サークルジオエリアの貼り直しを行う.");
        if (!PermissionPrefs.INSTANCE.isStartPermissionsGeoarea(context)) {
            Logger.INSTANCE.logDebug("[PPGeoAreaController][rePasteGeofence] ジオエリア検知起動拒否のため、処理終了.");
            return;
        }
        // Re-registering is skipped when the stored flag says monitoring is not running.
        if (!PermissionPrefs.INSTANCE.isGeoareaStartFlag(context)) {
            Logger.INSTANCE.logDebug("[PPGeoAreaController][rePasteGeofence] ジオエリア検知停止中のため、処理終了.");
            return;
        }
        // Monitoring restarts at the latest known location without going through
        // startGeofenceMonitoringControl. The area list is therefore not refreshed, and the start
        // flag is left as it is. Both boolean arguments are passed as true.
        Location bestLastKnownLocation = LocationUtil.Companion.getBestLastKnownLocation(context);
        GeoAreaTask.Companion.reStartGeoAreaMonitoring(context, bestLastKnownLocation, true, true);
    }
}
