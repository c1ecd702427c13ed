/*
 * Runs Bluetooth LE beacon scanning on API 21 and later through one shared ScanCallback.
 * startBeaconScan and restartBeaconScan store the context, build balanced-mode settings and hand
 * off to startBeaconDetect. startBeaconDetect builds the filter list from the two beacon databases
 * and starts the scan only when at least one filter exists. Each scan result is posted to the
 * beacon thread, checked against the detection limit and passed as raw advertisement bytes plus
 * RSSI to BeaconSessionTask2. The stored context is shared by all callbacks, and stopBeaconScan
 * clears it, so results handled after a stop are dropped.
 */
package jp.evvetro.android.beacon.scan

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2
import jp.evvetro.android.controller.PPSDKController
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.entity.GeoAreaEntity
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.BeaconSessionTask2
import jp.evvetro.android.tasks.DetectionCounter
import jp.evvetro.android.tasks.MainHandlerThreadTask
import jp.evvetro.android.util.BeaconScanFilterUtil
import jp.evvetro.android.util.Logger

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BeaconScanCallBack private constructor() : android.bluetooth.le.ScanCallback() {

    /**
     * Holds the single instance, because scans are started and stopped by callback identity and
     * every caller must pass the same object.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BeaconScanCallBack? = null

        /**
         * Synchronized so that two threads calling at once cannot each create an instance.
         */
        @Synchronized
        fun getInstance(): BeaconScanCallBack {
            if (instance == null) {
                instance = BeaconScanCallBack()
            }
            return instance as BeaconScanCallBack
        }
    }

    /**
     * Set by startBeaconScan and restartBeaconScan, cleared by stopBeaconScan, and read later by
     * the scan callbacks on other threads.
     */
    private var context: Context? = null

    /**
     * The context must already be set, since the !! reads throw otherwise.
     */
    private fun startBeaconDetect(bleScanner: BluetoothLeScanner, bleScanSettings: ScanSettings) {
        val scanFilterList = ArrayList<ScanFilter>()
        // The service filter is added only when the second beacon table has rows.
        if (BeaconDataBaseOperator2.getBeaconDataCount(context!!) > 0) {
            val serviceFilter: ScanFilter = BeaconScanFilterUtil.instance.createServiceFilter()
            Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] scanFilter: $serviceFilter")
            scanFilterList.add(serviceFilter)
        } else {
            Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] PPビーコン用フィルター登録なし.")
        }

        // Adds one manufacturer filter per distinct UUID, so entries with UUIDs A, A, B give two
        // filters even when their major and minor differ.
        var iBeaconList: List<GeoAreaEntity>? = BeaconDataBaseOperator.getAllBeaconData(context!!)
        if (iBeaconList != null && !iBeaconList.isEmpty()) {
            Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] iBeaconList: " + iBeaconList.size)
            val uuidList = ArrayList<String>()
            for (iBeaconEntity in iBeaconList) {
                try {
                    // uuidList only records UUIDs that parsed, so a malformed UUID that appears
                    // again is parsed, fails and is logged again.
                    if (uuidList.contains(iBeaconEntity.beaconUUID)) {
                        continue
                    }
                    Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] " + "登録UUID: "
                            + iBeaconEntity.beaconUUID + ", " + "major: " + iBeaconEntity.code + ", " + "minor: " + iBeaconEntity.priority)
                    val manufacturerUUID = UUID.fromString(iBeaconEntity.beaconUUID)
                    val scanFilter: ScanFilter = BeaconScanFilterUtil.instance.createManufacturerFilter(manufacturerUUID)
                    scanFilterList.add(scanFilter)
                    uuidList.add(iBeaconEntity.beaconUUID)
                    Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] scanFilter: $scanFilter")
                } catch (e: Exception) {
                    // A UUID that UUID.fromString rejects is logged and skipped, and the remaining
                    // entries still get their filters.
                    Logger.instance.logWithException(e,"[PPBeaconScanCallBack][startBeaconDetect] : ", e)
                }

            }
        } else {
            Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] iビーコン用フィルター登録なし.")
        }

        Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] scanFilterList size : " + scanFilterList.size)
        // With no filters the method returns without scanning rather than starting a scan that
        // would match every advertisement.
        if (scanFilterList.isEmpty()) {
            Logger.instance.logDebug("[PPBeaconScanCallBack][startBeaconDetect] フィルターがないためスキャンを行わない.")
            return
        }
        bleScanner.startScan(scanFilterList, bleScanSettings, this)
    }

    /**
     * Stops and then starts again with filters rebuilt from the current database contents, so that
     * changes to the beacon tables take effect.
     */
    fun restartBeaconScan(context: Context) {
        Logger.instance.logDebug("[PPBeaconScanCallBack][restartBeaconScan] ビーコンスキャンのリスタート.")
        this.context = context
        val bluetoothAdapter = BeaconScanManager().getBluetoothAdapter(context)
        val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
        bluetoothLeScanner?.let {
            // Stopping first is needed, because starting again with a callback that is already
            // registered is rejected as already started.
            it.stopScan(this)

            val bleScanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()?.let {
                    startBeaconDetect(bluetoothLeScanner, it)
                }
                ?: Logger.instance.logDebug("[PPBeaconScanCallBack][restartScan] scanSettings is null.")

        } ?: kotlin.run {
            Logger.instance.logDebug("[PPBeaconScanCallBack][restartScan] bluetoothLeScanner is null.")
        }
    }

    /**
     * Returns false when no LE scanner is available, for example while Bluetooth is off, and
     * clears the context in both cases.
     */
    fun stopBeaconScan(blAdapter: BluetoothAdapter): Boolean {
        var bluetoothLeScanner: BluetoothLeScanner? = blAdapter.bluetoothLeScanner

        if (bluetoothLeScanner == null) {
            context = null
            return false
        }

        bluetoothLeScanner.stopScan(this)
        context = null
        return true
    }

    /**
     * The context is stored even when this returns false.
     */
    fun startBeaconScan(context: Context, blAdapter: BluetoothAdapter): Boolean {
        this.context = context
        val bleScanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
        val bluetoothLeScanner = blAdapter.bluetoothLeScanner
        // From Android M onward, scanning needs fine location permission, so without it the method
        // returns false before any scan starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        if (bluetoothLeScanner == null || bleScanSettings == null) {
            return false
        }

        // Returns true even when startBeaconDetect found no filters and did not start a scan.
        startBeaconDetect(bluetoothLeScanner, bleScanSettings)

        return true
    }


    /**
     * Moves the work onto the beacon thread and checks the context again inside the Runnable,
     * because stopBeaconScan may have cleared it after the result was posted.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)

        try {
            MainHandlerThreadTask.appContext(context).postBeaconThread(Runnable {
                try {
                    if (context == null) {
                        return@Runnable
                    }
                    val scanRecord: ScanRecord? = result.scanRecord ?: return@Runnable

                    // 既にスキャンが上限値に達している場合には処理を行わない
                    if (DetectionCounter.getCounter(context!!).isBeaconLimitReached()) {
                        Logger.instance.logDebug("[PPBeaconScanCallBack][onScanResult]検知数が上限値に到達したため、ビーコン検知処理を停止")
                        if (PermissionPrefs.isBeaconStartFlag(context!!)) {
                            Logger.instance.logDebug("[PPBeaconScanCallBack][onScanResult] ビーコン検知数が上限に達しているが検知中になっているので、ビーコン機能を停止")
                            PPSDKController.instance.stopBeacon(context!!)
                        }
                        return@Runnable
                    }
                    val scanData: ByteArray = scanRecord!!.getBytes()
                    val rssi = result.rssi
                    BeaconSessionTask2.handleScanRecord(context!!, scanData, rssi)
                } catch (e: Exception) {
                    Logger.instance.logWithException(e,"[PPBeaconScanCallBack][onScanResult] : ", e)
                }
            })
        } catch (e: Exception) {
            // Only a failure to post the Runnable reaches this point, and it is turned into an
            // error log.
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }

    }

    /**
     * Maps the error code to a message on the main thread, and for an already-started failure
     * restarts the scan when a context is still stored.
     */
    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)

        MainHandlerThreadTask.appContext(context).postMainThread(Runnable {
            try {
                var errorMessage: String
                when (errorCode) {
                    ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                        errorMessage = "Already started bluetooth."

                        if (context != null) {
                            restartBeaconScan(context!!)
                        } else {
                            Logger.instance.logDebug("[PPBeaconScanCallBack][onScanFailed][SCAN_FAILED_ALREADY_STARTED] Context is null.")
                        }
                    }
                    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> errorMessage = "Bluetooth service start failure."
                    ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> errorMessage = "Unsupported bluetooth scan service."
                    ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> errorMessage = "Bluetooth service internal error occurrence."
                    else -> errorMessage = "ErrorCode:" + errorCode + ", " + "Failed BLE Start"
                }

                Logger.instance.logDebug("[PPBeaconScanCallBack][onScanFailed] errorMessage: $errorMessage")

                // An already-started failure is only logged locally, and every other code also
                // produces an error log.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    // ログを送信しない
                    return@Runnable
                }

                LogCreateHandler.createErrorLog(context, ExceptionConverter.convertWithName(null, errorMessage))
            } catch (e: Exception) {
                Logger.instance.logWithException(e,"[PPBeaconScanCallBack][onScanFailed] : ", e)
            }
        })
    }
}
