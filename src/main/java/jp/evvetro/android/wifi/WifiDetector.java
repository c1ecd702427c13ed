/*
 * Keeps one shared Wi-Fi detection controller whose WifiSettings are created lazily from the first
 * Context passed in, then changed in memory by the public methods. Each public method first calls
 * ensureState. It then either changes a setting or the enabled flag, and starts PPWifiScanService
 * through startService when detection is enabled. stopDetection reverses this: it clears the flag,
 * stops the WIFI session in DetectionController and stops the service. On API 26 and above the
 * service is never started, so every start attempt returns false or does nothing.
 */
package jp.evvetro.android.wifi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.session.DetectionController;
import jp.evvetro.android.session.SessionType;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.wifi.service.PPWifiScanService;

public final class WifiDetector {
    public static final WifiDetector.Companion Companion = new WifiDetector.Companion(null);
    /**
     * Created eagerly when the class loads, so getInstance and Companion.getInstance return this
     * same object every time.
     */
    private static final WifiDetector instance = new WifiDetector();
    /**
     * Null until the first public call; after that the values read from preferences are never
     * reloaded, and a later Context does not replace them.
     */
    private WifiSettings state;

    public static final WifiDetector getInstance(){
        return Companion.getInstance();
    }

    /**
     * Returns true only when the platform reports a started component; it returns false on API
     * 26+, when startService returns null, or when a SecurityException is thrown. No other
     * exception is caught.
     */
    private final boolean startService(Context context, String command){
        boolean started = false;
        try {
            // Wi-Fi detection is not available from Android 8.0 (API 26) on, so the service is not started there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.INSTANCE.logDebug("[PPWifiManager][tryStartUpdateService] Android8.0以上ではWifi検知機能は使用できないためサービススタートしない.");
                return false;
            }

            Intent intent = new Intent(context.getApplicationContext(), PPWifiScanService.class);
            // A null command starts the service without the "command" extra. onAlarmTime is the
            // only caller here that passes a command.
            if (command != null) {
                intent.putExtra("command", command);
            }

            ComponentName componentName = context.startService(intent);
            if (componentName != null) {
                Logger.INSTANCE.logDebug("[PPWifiManager][tryStartUpdateService] started service: " + componentName);
                started = true;
            }
            return started;
        } catch (SecurityException e) {
            // The error is recorded through LogCreateHandler as well as the debug log, so a
            // permission failure leaves a persistent trace even though the caller only sees false.
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            Logger.INSTANCE.logDebug("[PPWifiManager][tryStartUpdateService] SecurityException:" + e);
            return false;
        }
    }

    private final void ensureState(Context context){
        if(this.state == null) {
            this.state = new WifiSettings(context);
        }

    }

    /**
     * Never returns null, because ensureState has just run; the returned object is the shared
     * state, so changes made through it affect later enabled checks.
     */
    public final WifiSettings getState(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        return this.state;
    }

    public final void updateArriveTime(Context context, int time){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        WifiSettings current = this.state;
        // The state was set just above, so this branch only throws a NullPointerException if the
        // field became null in between.
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // The int is widened to the long field; nothing here checks its range or persists it.
        current.setArriveTime(time);
        current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // A time change restarts the service only when detection is already on, so the running
        // service can pick up the new value; when disabled, the value is only stored.
        if(current.getEnabled()) {
            this.startService(context, null);
        }

    }

    public final void updateDepartTime(Context context, int time){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        WifiSettings current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // Like the arrive time, stored in memory only and applied by restarting the service when
        // enabled.
        current.setDepartTime(time);
        current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        if(current.getEnabled()) {
            this.startService(context, null);
        }

    }

    public final boolean startDetection(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        WifiSettings current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // The flag is set before the start attempt and stays true even when startService returns
        // false, such as on API 26+. Later calls to restartIfEnabled will therefore retry.
        current.setEnabled(true);
        return this.startService(context, null);
    }

    public final void restartIfEnabled(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        WifiSettings current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        if(current.getEnabled()) {
            this.startService(context, null);
        }

    }

    public final void onAlarmTime(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        WifiSettings current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        if(current.getEnabled()) {
            // The command extra lets the service tell an alarm-triggered start apart from a plain
            // start or restart.
            this.startService(context, "process_on_alarm_time_event");
        }

    }

    public final boolean stopDetection(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.ensureState(context);
        WifiSettings current = this.state;
        if(current == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // The flag and the WIFI session are cleared before stopService is called, so they are off
        // even if stopping the service throws.
        current.setEnabled(false);
        DetectionController.Companion.getInstance().stopDetection(context, SessionType.WIFI);
        boolean stopped = false;

        StringBuilder message;
        try {
            boolean result = context.stopService(new Intent(context.getApplicationContext(), PPWifiScanService.class));
            message = new StringBuilder();
            message.append("PPWifiManager#startWifiDetect started service result:");
            message.append(result);
            Logger.INSTANCE.logDebug(message.toString());
            // True means only that stopService did not throw; a false result from it, with no
            // running service, still returns true here.
            stopped = true;
        } catch (SecurityException e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            message = new StringBuilder();
            message.append("PPWifiManager#startWifiDetect SecurityException:");
            message.append(e);
            Logger.INSTANCE.logDebug(message.toString());
        }

        return stopped;
    }

    public static final class Companion {
        private Companion(){}

        public Companion(DefaultConstructorMarker marker){
            this();
        }

        public final WifiDetector getInstance(){
            return WifiDetector.instance;
        }
    }
}
