/*
 * Chooses the scan implementation by build version number and links starting and stopping scans to
 * alarms and visit processing. A number of 500 or above uses BeaconScanCallBack, a number from 443
 * to 499 uses PPBeaconLeScanCallBack, and lower numbers are unsupported. Below 500, scanning
 * alternates: a successful start sets the interval alarm, and a successful stop sets the execution
 * alarm and judges departures. startBeaconScan, resetBeaconScan and detectIntervalRun find
 * Bluetooth off, then depart every beacon and cancel all alarms.
 */
package jp.evvetro.android.beacon.scan

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import jp.evvetro.android.appconfig.SettingsSharedPreferences
import jp.evvetro.android.beacon.schedule.BeaconDetectAlarmManager
import jp.evvetro.android.tasks.BeaconSessionTask2
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.PackageUtil

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconScanManager {

    /**
     * The legacy branch ignores the result of stopBeaconDetect and returns true, so a number of
     * 444 always reports success, while 500 or above returns the callback's result.
     */
    private fun stopBluetoothManager(bluetoothAdapter: BluetoothAdapter): Boolean {
        val buildVersionNumber = PackageUtil.getBuildVersionNumber()
        if (buildVersionNumber >= 500) {
            Logger.instance.logDebug("[PPBeaconScanManager][stopBluetoothManager] ビーコン検知停止5.0以上: $buildVersionNumber")
            return BeaconScanCallBack.getInstance().stopBeaconScan(bluetoothAdapter)
        } else if (buildVersionNumber >= 443 && buildVersionNumber < 500) {
            Logger.instance.logDebug("[PPBeaconScanManager][stopBluetoothManager] ビーコン検知停止4.4.3 ~ 4.4.4: $buildVersionNumber")
            PPBeaconLeScanCallBack.getInstance().stopBeaconDetect(bluetoothAdapter)
        } else {
            Logger.instance.logDebug("This android is Unsupported version.")
            return false
        }
        return true
    }

    /**
     * For example, 443 takes the legacy callback, 499 does too, and 442 returns false without
     * starting anything.
     */
    private fun startBluetoothManager(context: Context, bluetoothAdapter: BluetoothAdapter): Boolean {
        val result: Boolean
        val buildVersionNumber = PackageUtil.getBuildVersionNumber()
        if (buildVersionNumber >= 500) {
            Logger.instance.logDebug("[PPBeaconScanManager][startBluetoothManager] ビーコン検知開始5.0以上: $buildVersionNumber")
            result = BeaconScanCallBack.getInstance().startBeaconScan(context, bluetoothAdapter)
        } else if (buildVersionNumber >= 443 && buildVersionNumber < 500) {
            Logger.instance.logDebug("[PPBeaconScanManager][startBluetoothManager] ビーコン検知開始4.4.3 ~ 4.4.4: $buildVersionNumber")
            result = PPBeaconLeScanCallBack.getInstance().startBeaconDetect(context, bluetoothAdapter)
        } else {
            Logger.instance.logDebug("This android is Unsupported version.")
            result = false
        }
        return result
    }

    /**
     * Delay comes from getIntervalTime seconds, and when reading or converting it fails, the alarm
     * is still set, with 0 passed as the time.
     */
    private fun setBeaconDetectExecutionAlarm(context: Context) {
        var beaconDetectTimeMilli: Long = 0
        try {
            beaconDetectTimeMilli = DateUtil.getMillisAfterSeconds(SettingsSharedPreferences.instance.getIntervalTime(context))
        } catch (e: Exception) {
            Logger.instance.logWithException(e,"[PPBeaconScanManager][setBeaconDetectExecutionAlarm] : ", e)
        }

        BeaconDetectAlarmManager.getInstance().setBeaconDetectSchedule(context, beaconDetectTimeMilli)
    }

    /**
     * This alarm, set after a start, is timed from getExecutionTime seconds, and on failure it
     * falls back to passing 0, the same as the other alarm.
     */
    private fun setBeaconDetectIntervalAlarm(context: Context) {
        var beaconDetectTimeMilli: Long = 0
        try {
            beaconDetectTimeMilli = DateUtil.getMillisAfterSeconds(SettingsSharedPreferences.instance.getExecutionTime(context))
        } catch (e: Exception) {
            Logger.instance.logWithException(e,"[PPBeaconScanManager][setBeaconDetectIntervalAlarm] : ", e)
        }

        BeaconDetectAlarmManager.getInstance().setBeaconDetectIntervalSchedule(context, beaconDetectTimeMilli)
    }

    private fun removeBeaconDetectAlarm(context: Context) {
        Logger.instance.logDebug("[PPBeaconScanManager][removeBeaconDetectAlarm]")
        BeaconDetectAlarmManager.getInstance().cancelBeaconSchedules(context)
    }

    private fun judgesBeaconDepart(context: Context) {
        Logger.instance.logDebug("[PPBeaconScanManager][judgesBeaconDepart]")

        BeaconSessionTask2.processPendingVisits(context)
    }

    private fun departAllBeacon(context: Context) {
        Logger.instance.logDebug("[PPBeaconScanManager][departAllBeacon]")

        BeaconSessionTask2.processExitVisits(context)
    }

    /**
     * Fails early when the device lacks the LE feature, and treats Bluetooth being off as a full
     * stop by departing all beacons and cancelling alarms.
     */
    fun startBeaconScan(context: Context): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false
        }
        val bluetoothAdapter = getBluetoothAdapter(context)
        if (!bluetoothAdapter.isEnabled) {
            // Bluetoothがオフならばアラームを削除してリターン
            departAllBeacon(context)
            removeBeaconDetectAlarm(context)
            return false
        }
        // Below 500, the interval alarm is set before the start and whatever the start returns,
        // unlike resetBeaconScan, which sets it only after a successful start.
        if (PackageUtil.getBuildVersionNumber() < 500) {
            setBeaconDetectIntervalAlarm(context)
        }
        return startBluetoothManager(context, bluetoothAdapter)
    }

    /**
     * Does nothing below 500.
     */
    fun restartBeaconScan(context: Context) {
        val buildVersionNumber = PackageUtil.getBuildVersionNumber()
        if (buildVersionNumber >= 500) {
            BeaconScanCallBack.getInstance().restartBeaconScan(context)
        }
    }

    /** PPJobService's name for restartBeaconScan. */
    fun restartScan(context: Context) = restartBeaconScan(context)


    /**
     * 実際のビーコンの検知を止める
     *
     * @param context アプリケーションコンテキスト
     */
    fun stopBeaconScan(context: Context): Boolean {
        // Departures and alarm removal happen before the scan is stopped, so visits are closed
        // even when stopBluetoothManager returns false.
        Logger.instance.logDebug("[PPBeaconScanManager][stopBeaconScan]")
        departAllBeacon(context)
        removeBeaconDetectAlarm(context)
        val bluetoothAdapter = getBluetoothAdapter(context)
        return stopBluetoothManager(bluetoothAdapter)
    }

    /**
     * Bluetoothの再起動メソッド
     *
     * @param context アプリケーションコンテキスト
     */
    fun resetBeaconScan(context: Context) {
        val bluetoothAdapter = getBluetoothAdapter(context)
        if (!bluetoothAdapter.isEnabled) {
            // Bluetoothがオフならばアラームを削除してリターン
            departAllBeacon(context)
            removeBeaconDetectAlarm(context)
            return
        }
        // Reports whether the scan start succeeded, and only a success leads to the next interval
        // alarm.
        val bluetoothManager = startBluetoothManager(context, bluetoothAdapter)

        // ビーコン検知成功した場合に次のタイマーを登録
        if (bluetoothManager && PackageUtil.getBuildVersionNumber() < 500) {
            setBeaconDetectIntervalAlarm(context)
        }
    }

    /**
     * Bluetoothのスキャンを停止し、Depart判定を行うメソッド
     *
     * @param context アプリケーションコンテキスト
     */
    fun detectIntervalRun(context: Context) {
        val bluetoothAdapter = getBluetoothAdapter(context)
        if (!bluetoothAdapter.isEnabled) {
            Logger.instance.logDebug("[PPBeaconScanManager][detectIntervalRun]bluetoothAdapter is not enable.")
            departAllBeacon(context)
            removeBeaconDetectAlarm(context)
            return
        }
        // Departures are judged only after a successful stop, and from 500 upward that needs an
        // available LE scanner.
        val bluetoothManager = stopBluetoothManager(bluetoothAdapter)

        // ビーコン検知停止に成功した場合に次のタイマーを登録
        if (bluetoothManager) {
            if (PackageUtil.getBuildVersionNumber() < 500) {
                setBeaconDetectExecutionAlarm(context)
            }
            judgesBeaconDepart(context)
        }
    }

    fun departExecutionRun(context: Context) {
        Logger.instance.logDebug("[PPBeaconScanManager][departExecutionRun] Depart処理実行開始.")

        // When every session has departed, the chain ends here, and otherwise another depart alarm
        // is scheduled, so the check repeats until it returns true.
        if (BeaconSessionTask2.judgesBeaconDepartSession(context)) {
            Logger.instance.logDebug("[PPBeaconScanManager][departExecutionRun] セッション全てDepart.")
            return
        }
        BeaconDetectAlarmManager.getInstance().setBeaconDepartSchedule(context)
    }

    /**
     * Looks up the adapter anew on each call, so the caller always gets the system's current
     * adapter rather than one kept by this class.
     */
    fun getBluetoothAdapter(context: Context): BluetoothAdapter {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        return bluetoothManager.adapter
    }
}
