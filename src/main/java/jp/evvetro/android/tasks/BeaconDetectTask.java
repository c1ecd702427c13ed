/*
 * Acts as a singleton front for beacon scanning. Every call creates a new BeaconScanManager and
 * passes it one job: start, stop, reset, interval detection or the depart judgement. Any Exception
 * the manager throws is caught and written as an error log through ExceptionConverter and
 * LogCreateHandler. It is never rethrown. The depart judgement is the only job run under the
 * shared static lock, and it is skipped while AlarmPrefs reports the depart alarm flag as set.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.beacon.scan.BeaconScanManager;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.AlarmPrefs;
import kotlin.jvm.internal.Intrinsics;

public final class BeaconDetectTask {

    // Serializes the depart judgement between callers.
    private static final Object lock;

    public static final BeaconDetectTask INSTANCE;

    /**
     * A failure is only logged, so the caller gets no signal that the reset did not happen.
     */
    public final void resetBeaconDetect(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        BeaconScanManager beaconScanManager = new BeaconScanManager();
        try {
            beaconScanManager.resetBeaconScan(context);
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
        }
    }

    /**
     * Runs one interval detection pass. Errors are logged and swallowed, the same as in
     * resetBeaconDetect.
     */
    public final void detectIntervalRun(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        BeaconScanManager beaconScanManager = new BeaconScanManager();
        try {
            beaconScanManager.detectIntervalRun(context);
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
        }
    }

    /**
     * This method is static, unlike the other entry points, so it is called on the class rather
     * than on INSTANCE.
     */
    public static void runDepartExecution(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        try {
            // The flag check sits inside the lock, so two concurrent callers never interleave the
            // check with departExecutionRun. An exception from reading the flag is logged like any
            // other failure.
            synchronized (lock) {
                if (AlarmPrefs.INSTANCE.isBeaconDepartAlarmFlag(context)) {
                    Logger.instance.logDebug("[PPBeaconDetectTask][departExecutionRun] アラーム登録済のため、Depart判定・登録処理を行わない.");
                } else {
                    BeaconScanManager beaconScanManager = new BeaconScanManager();
                    beaconScanManager.departExecutionRun(context);
                }
            }
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
        }
    }

    /**
     * The constructor is private, so the only instance is the INSTANCE built in the static
     * initializer.
     */
    private BeaconDetectTask() {
    }

    static {
        BeaconDetectTask beaconDetectTask = new BeaconDetectTask();
        INSTANCE = beaconDetectTask;
        lock = new Object();
    }

    /**
     * Returns whatever startBeaconScan reports, or false if it throws. A false result can
     * therefore mean either a refused start or an error.
     */
    public final boolean startBeaconDetect(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.instance.logDebug("[PPBeaconDetectTask][startBeaconDetect]");
        BeaconScanManager beaconScanManager = new BeaconScanManager();
        try {
            return beaconScanManager.startBeaconScan(context);
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            return false;
        }
    }

    /**
     * Like startBeaconDetect, false covers both a refusal from stopBeaconScan and a caught
     * exception.
     */
    public final boolean stopBeaconDetect(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        BeaconScanManager beaconScanManager = new BeaconScanManager();
        try {
            return beaconScanManager.stopBeaconScan(context);
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
            return false;
        }
    }
}
