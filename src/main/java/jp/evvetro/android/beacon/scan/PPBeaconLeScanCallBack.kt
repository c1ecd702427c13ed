/*
 * A process-wide LE scan callback for beacon detection. startBeaconDetect stores a Context and
 * starts an unfiltered legacy scan. Each onLeScan result is wrapped in a Runnable and handed to
 * postBeaconThread, so the work runs off the Bluetooth callback. There the detection limit is
 * checked first: once it is reached, beacon detection is stopped through PPSDKController;
 * otherwise the raw record and RSSI go to BeaconSessionTask2. stopBeaconDetect stops the scan and
 * clears the Context, which makes later and already queued callbacks do nothing.
 */
package jp.evvetro.android.beacon.scan

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import jp.evvetro.android.controller.PPSDKController
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.BeaconSessionTask2
import jp.evvetro.android.tasks.DetectionCounter
import jp.evvetro.android.tasks.MainHandlerThreadTask
import jp.evvetro.android.util.Logger
import jp.evvetro.android.appconfig.PermissionPrefs

@TargetApi(Build.VERSION_CODES.KITKAT)
class PPBeaconLeScanCallBack private constructor() : BluetoothAdapter.LeScanCallback {
    companion object {
        /**
         * The singleton keeps a Context between start and stop, which lint reports as a static
         * leak.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PPBeaconLeScanCallBack? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(): PPBeaconLeScanCallBack {
            if (instance == null) {
                instance = PPBeaconLeScanCallBack()
            }
            return instance as PPBeaconLeScanCallBack
        }
    }

    private var context: Context? = null

    /**
     * A NullPointerException from stopLeScan is only logged, so the context is still cleared
     * afterwards.
     */
    fun stopBeaconDetect(blAdapter: BluetoothAdapter){
        try {
            blAdapter.stopLeScan(this)
        } catch (np: NullPointerException) {
            Logger.logError("[PPBeaconLeScanCallBack][stopBeaconDetect] : " + np.message, np)
        }
        context = null
    }
    fun startBeaconDetect(context : Context ,blAdapter : BluetoothAdapter) : Boolean{
        this.context = context
        // A null UUID array means no service filter, so every LE advertisement reaches onLeScan.
        blAdapter.startLeScan(null, this)
        return true
    }

    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        val scanRecordCopy = scanRecord
        var taskCall : Runnable = Runnable {
            try {
                // The context is read when the task runs, not when it is posted, so a stop in
                // between turns the queued task into a no-op.
                val context = context?:return@Runnable
                if (DetectionCounter.getInstance(context).isBeaconLimitReached()) {
                    Logger.logDebug("[PPBeaconLeScanCallBack][onLeScan]検知数が上限値に到達したため、ビーコン検知処理を停止")
                    // Stop is requested only while the stored flag shows detection as started.
                    if (PermissionPrefs.isBeaconStartFlag(this.context!!)) {
                        Logger.logDebug("[PPBeaconLeScanCallBack][onLeScan] ビーコン検知数が上限に達しているが検知中になっているので、ビーコン機能を停止")
                        PPSDKController.getInstance().stopBeacon(this.context!!)
                    }
                    return@Runnable
                }

                BeaconSessionTask2.handleScanRecord(this.context!!, scanRecordCopy, rssi)
            } catch (e: Exception) {
                Logger.logError("[PPBeaconLeScanCallBack][onLeScan] : " + e.message, e)
            }
        }
        try {
            // With no context, detection has been stopped, so the scan result is dropped without
            // posting anything.
            MainHandlerThreadTask.setAppContext(context ?: return).postBeaconThread(taskCall)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }
    }
}
