/*
 * Handles geofence transition broadcasts by posting the work to a geo-area handler thread, where
 * enter and exit events are dispatched. The posted task first drops the event when geo-area is
 * switched off or the detection limit is reached. It then reads the GeofencingEvent from the
 * intent. Request ids starting with "PolyGeoArea" are treated as polygon areas and other ids as
 * circle areas handled by GeoAreaCircleSessionTask. After per-id handling, both paths pass the
 * whole event to GeneralGeoAreaJudge and then may restart GeoAreaTask monitoring from the
 * triggering location.
 */
package jp.evvetro.android.geoarea.receiver;

import common.util.text.log.LogHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.controller.PPSDKController;
import jp.evvetro.android.tasks.DetectionCounter;
import jp.evvetro.android.tasks.GeneralGeoAreaJudge;
import jp.evvetro.android.tasks.GeoAreaCircleSessionTask;
import jp.evvetro.android.tasks.GeoAreaTask;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.GeofencePrefs;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;

public final class PPGeoAreaReceiver extends BroadcastReceiver {
    private final void geofenceEnter(Context context, GeofencingEvent geofencingEvent) {
        List<Geofence> triggerGeoList;
        // Starts true. Only a triggering "PolyGeoAreaLarge" id turns it off, which skips the
        // restart at the end.
        boolean setGeoAreaForPolygonDetect = true;
        triggerGeoList = geofencingEvent.getTriggeringGeofences();
        // A null or empty list returns before the judge, the limit check and the restart run.
        if (triggerGeoList == null || triggerGeoList.size() == 0) {
            return;
        }
        Logger logger = Logger.instance;

        // Used here only for the log line; it is read again below for the restart.
        Location triggerdLocation = geofencingEvent.getTriggeringLocation();

        logger.logDebug(LogHelper.newBuilder("[PPGeoAreaReceiver][geofenceEnter] \u30b8\u30aa\u30a8\u30ea\u30a2\u691c\u77e5\u4f4d\u7f6e\u60c5\u5831: ")
                .append(triggerdLocation).toString());
        for (Geofence geofence : triggerGeoList) {
            Logger logger2 = Logger.instance;

            logger2.logDebug("[PPGeoAreaReceiver][geofenceEnter] \u767a\u751fID : " + geofence.getRequestId());
            // Ids that are null or empty are skipped and get neither circle nor polygon handling.
            if (!TextUtils.isEmpty(geofence.getRequestId())) {
                String geoId = geofence.getRequestId();

                Intrinsics.checkExpressionValueIsNotNull(geoId, "geo.requestId");
                // A case-sensitive prefix test, since ignoreCase is false.
                if (StringsKt.startsWith(geoId, "PolyGeoArea", false)) {
                    if (!Intrinsics.areEqual(geofence.getRequestId(), "PolyGeoAreaLarge")) {
                        // Polygon entry history is stored only when the development flag is set.
                        if (AppMeta.INSTANCE.isSdkDevelopFlag(context)) {
                            PPLogsSharedPreferences pPLogsSharedPreferences = PPLogsSharedPreferences.instance;
                            String geoAreaId = geofence.getRequestId();

                            Intrinsics.checkExpressionValueIsNotNull(geoAreaId, "geo.requestId");
                            pPLogsSharedPreferences.setPolygonGeoInfoHistory(context, geoAreaId);
                        }
                    } else {
                        // A single large id in the batch turns off the restart for the whole
                        // event, even when other ids also triggered.
                        setGeoAreaForPolygonDetect = false;
                    }
                } else {
                    GeoAreaCircleSessionTask.Companion companion = GeoAreaCircleSessionTask.Companion;
                    String circleGeoId = geofence.getRequestId();

                    Intrinsics.checkExpressionValueIsNotNull(circleGeoId, "geo.requestId");
                    companion.enterGeoAreaCircle(context, circleGeoId);
                }
            }
        }
        GeneralGeoAreaJudge.INSTANCE.handleGeofencingEvent(context, geofencingEvent);
        // Checked again after the judge has run. When the limit is reached, geo-area is stopped
        // and monitoring is not restarted.
        if (DetectionCounter.INSTANCE.getInstance(context).isGeoAreaLimitReached()) {
            PPSDKController controller = PPSDKController.INSTANCE.getInstance();

            controller.stopGeoArea(context);
            return;
        }
        Location triggerdLocation2 = geofencingEvent.getTriggeringLocation();
        // A null triggering location throws here. The exception ends the run in the task's catch
        // block, so no restart happens.
        Intrinsics.checkExpressionValueIsNotNull(triggerdLocation2, "geofencingEvent.triggeringLocation");
        setGeoAreaForPolygonDetect(context, setGeoAreaForPolygonDetect, triggerdLocation2);
    }

    private final void geofenceExit(Context context, GeofencingEvent geofencingEvent) {
        List<Geofence> triggerGeoList;

        triggerGeoList = geofencingEvent.getTriggeringGeofences();
        if (triggerGeoList == null || triggerGeoList.size() == 0) {
            return;
        }
        Logger logger = Logger.instance;
        Location triggerdLocation = geofencingEvent.getTriggeringLocation();

        logger.logDebug(LogHelper.newBuilder("[PPGeoAreaReceiver][geofenceExit] \u30b8\u30aa\u30a8\u30ea\u30a2\u96e2\u8131\u4f4d\u7f6e\u60c5\u5831: ")
                .append(triggerdLocation).toString());
        // Collects only circle ids, which are then removed from the stored circle monitoring.
        ArrayList<String> deleteGeoIdList = new ArrayList<>();
        for (Geofence geofence : triggerGeoList) {
            Logger logger2 = Logger.instance;
            logger2.logDebug("[PPGeoAreaReceiver][geofenceExit] \u767a\u751fID : " + geofence.getRequestId());
            // There is no empty check here, unlike the enter path. A null id throws at the next
            // check, which skips the remaining ids, the judge and the restart.
            String geoId = geofence.getRequestId();

            Intrinsics.checkExpressionValueIsNotNull(geoId, "geo.requestId");
            // Polygon ids get no per-id handling on exit and are not deleted.
            if (!StringsKt.startsWith(geoId, "PolyGeoArea", false)) {
                GeoAreaCircleSessionTask.Companion companion = GeoAreaCircleSessionTask.Companion;
                String circleGeoId = geofence.getRequestId();

                Intrinsics.checkExpressionValueIsNotNull(circleGeoId, "geo.requestId");
                companion.leaveGeoAreaCircle(context, circleGeoId);
                deleteGeoIdList.add(geofence.getRequestId());
            }
        }
        // Runs even when the list is empty, for example when only polygon ids triggered.
        GeofencePrefs.INSTANCE.deleteCircleGeoMonitoringWithGeoId(context, deleteGeoIdList);
        GeneralGeoAreaJudge.INSTANCE.handleGeofencingEvent(context, geofencingEvent);
        Location triggerdLocation2 = geofencingEvent.getTriggeringLocation();
        Intrinsics.checkExpressionValueIsNotNull(triggerdLocation2, "geofencingEvent.triggeringLocation");
        // Exit always asks for a restart, whereas enter can skip it.
        setGeoAreaForPolygonDetect(context, true, triggerdLocation2);
    }

    private final void setGeoAreaForPolygonDetect(Context context, boolean reStart, Location triggerdLocation) {
        // When reStart is false the call does nothing.
        if (reStart) {
            GeoAreaTask geoAreaTask = GeoAreaTask.instance;

            geoAreaTask.reStartGeoAreaMonitoring(context, triggerdLocation, false, true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        try {
            Logger logger = Logger.instance;
            logger.logContext(context);
            logger.logDebug("[PPGeoAreaReceiver][onReceive] onHandleIntent ---------------------------");
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    try {
                        PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
                        // When the start flag is off, the event is ignored entirely.
                        if (!permissionPrefs.isGeoareaStartFlag(context)) {
                            Logger logger = Logger.instance;
                            logger.logDebug("[PPGeoAreaReceiver][onReceive] \u30b8\u30aa\u6a5f\u80fd\u505c\u6b62\u4e2d\u306e\u305f\u3081\u3001\u4ee5\u964d\u306e\u51e6\u7406\u3092\u884c\u308f\u306a\u3044.");
                            return;
                        }
                        if (DetectionCounter.INSTANCE.getInstance(context).isGeoAreaLimitReached()) {
                            Logger logger = Logger.instance;
                            logger.logDebug("[PPGeoAreaReceiver][onReceive] \u30b8\u30aa\u691c\u77e5\u4e0a\u9650\u306b\u9054\u3057\u3066\u3044\u308b\u305f\u3081\u3001AT/LEFT\u51e6\u7406\u3092\u884c\u308f\u306a\u3044.");
                            // The flag is read again. If it is still set, geo-area is stopped
                            // through the controller; either way no transition is handled.
                            if (permissionPrefs.isGeoareaStartFlag(context)) {
                                logger.logDebug("[PPGeoAreaReceiver][onReceive] \u30b8\u30aa\u691c\u77e5\u4e0a\u9650\u306b\u9054\u3057\u3066\u3044\u308b\u304c\u30b8\u30aa\u505c\u6b62\u3057\u3066\u3044\u306a\u3044\u305f\u3081\u3001\u505c\u6b62\u51e6\u7406\u547c\u3073\u51fa\u3057.");
                                PPSDKController controller = PPSDKController.INSTANCE.getInstance();
                                controller.stopGeoArea(context);
                                return;
                            }
                            return;
                        }
                        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                        // Intents without geofencing data, or events that report an error, are
                        // dropped without logging.
                        if (geofencingEvent == null || geofencingEvent.hasError()) {
                            return;
                        }
                        int geofenceTransition = geofencingEvent.getGeofenceTransition();
                        // Dwell and any other value are ignored.
                        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            geofenceEnter(context, geofencingEvent);
                        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                            geofenceExit(context, geofencingEvent);
                        }
                    } catch (Exception exception) {
                        Logger logger = Logger.instance;
                        LogHelper.logWithBuilder(exception, LogHelper.newBuilder("[PPGeoAreaReceiver][onReceive] run : "), logger, exception);
                    }
                }
            };
            // Returns the handler task instance after it has been given the context, and that
            // instance posts the runnable to its geo-area thread.
            MainHandlerThreadTask handlerThreadTask = MainHandlerThreadTask.companion.setAppContext(context);
            handlerThreadTask.postGeoAreaThread(task);
        } catch (Exception exception) {
            Logger logger = Logger.instance;
            LogHelper.logWithBuilder(exception, LogHelper.newBuilder("[PPGeoAreaReceiver][onReceive] : "), logger, exception);
        }
    }
}
