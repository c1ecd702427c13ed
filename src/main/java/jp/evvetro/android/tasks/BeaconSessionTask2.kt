/*
 * Turns BLE scan records and server beacon-auth responses into beacon session updates.
 * handleScanRecord checks fixed header bytes to choose processPPBeacon or processAppleiBeacon.
 * Each path finds a PPiBeacon, either in the local beacon database or through a server auth call.
 * Each path ends in the synchronized handleBeacon, which drives BeaconSessionTask and
 * BeaconTagSessionManager. A companion-level map keeps each locally decrypted beacon key with its
 * battery value for ten minutes, so later scans of that key skip decryption.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.PPiBeaconVisit.PPiBeaconVisitStatus
import jp.evvetro.android.beacon.BeaconAuthRequestControl
import jp.evvetro.android.request.BeaconAuthRequest
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2
import jp.evvetro.android.entity.ExtendedGeoEntity
import jp.evvetro.android.ble.scan.ScanRecordUtil
import jp.evvetro.android.controller.PPSDKController
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.NetworkInfoUtil
import jp.evvetro.android.appconfig.SettingsSharedPreferences

class BeaconSessionTask2 {

    /**
     * Needs an Int under "rssi" in hashMap; when it is missing or not an Int, nothing happens. A
     * null parse of the JSON also ends the call; otherwise a PPPPBeacon is built with 0 as its
     * last argument and passed with the rssi to handleBeacon.
     */
    fun handleReceivedBeaconAuth(context: Context, jsonData: String, hashMap: HashMap<String, Any>) {
        Logger.instance.logDebug("[PPBeaconSessionTask][handleReceivedBeaconAuth] jsonData: " + jsonData)
        val rssi = hashMap.get("rssi") as? Int

        if (rssi == null) return

        val request = BeaconAuthRequest(context)
        val ppBeaconEntity: ExtendedGeoEntity? = request.parseBeaconResponse(jsonData)
        if (ppBeaconEntity != null) {
            Logger.instance.logDebug("[PPBeaconSessionTask][handleReceivedBeaconAuth] 復号化できたのでセッション処理開始 beaconKey: ${ppBeaconEntity.label}")
            val beacon = PPPPBeacon(ppBeaconEntity.uuid, ppBeaconEntity.major, ppBeaconEntity.beacons, 0)
            handleBeacon(context, beacon, rssi)
        }
    }

    companion object {

        /**
         * Shared by every caller in the process and created on first use by getBeaconMap. An entry
         * is removed only when getDetectedBeacon finds it expired.
         */
        private var detectedBeacons: HashMap<String, DetectedBeacon>? = null

        private fun getBeaconMap(): HashMap<String, DetectedBeacon> {
            if (detectedBeacons == null) {
                detectedBeacons = HashMap()
            }
            return detectedBeacons as HashMap<String, DetectedBeacon>
        }

        /**
         * A match on the fixed bytes sends the record to processPPBeacon; anything else goes to
         * processAppleiBeacon.
         */
        fun handleScanRecord(sContext: Context, scanRecord: ByteArray, rssi: Int) {
            if (isAppleiBeaconRecord(scanRecord)) {
                processPPBeacon(sContext, scanRecord, rssi) // PPBeacon
            } else {
                processAppleiBeacon(sContext, scanRecord, rssi) // Apple iBeaconのみ
            }
        }

        private fun processAppleiBeacon(
            context: Context,
            scanRecord: ByteArray,
            rssi: Int
        ) {
            val beaconValues = ScanRecordUtil.parseIBeaconValues(scanRecord)

            // An empty list means the record could not be parsed; otherwise index 0 is the UUID, 1
            // the major and 2 the minor. Beacons not found in the local database are dropped
            // silently.
            if (beaconValues.isEmpty()) return
            val beaconUUID = beaconValues[0]
            val major = beaconValues[1]
            val minor = beaconValues[2]
            val beacon = BeaconDataBaseOperator.getPPiBeacon(context, beaconUUID, major, minor)
            if (beacon != null) {
                Logger.instance.logDebug("[PPBeaconSessionTask][processAppleiBeacon] beaconUUID:" + beaconUUID + ", major:" + major + ", minor:" + minor)
                BeaconSessionTask2.handleBeacon(context, beacon, rssi)
            }
        }

        private fun processPPBeacon(
            context: Context,
            scanRecord: ByteArray,
            rssi: Int
        ) {
            // There are three outcomes. A key cached within ten minutes skips decryption and goes
            // to handleBeacon. A new key that decrypts locally is only cached, and the call
            // returns. A new key that cannot be decrypted falls back to server auth, which may be
            // throttled or sent through FCM.
            val beaconKey = ScanRecordUtil.getBeaconKey(scanRecord)

            val beacon: PPiBeacon
            var ppBeaconEntity: ExtendedGeoEntity? = null
            val battery: Int
            val detectedBeacon = getDetectedBeacon(beaconKey)
            if (detectedBeacon != null) {
                //2回目以降は復号処理を省く
                Logger.instance.logDebug("[PPBeaconSessionTask][processPPBeacon] 復号化処理を省略 beaconKey:" + beaconKey)
                battery = detectedBeacon.value
                ppBeaconEntity = BeaconDataBaseOperator2.getBeaconDataByKey(context, beaconKey)
                // The cache holds only the battery value, so the entity is re-read; a key that has
                // left the database ends the call.
                if (ppBeaconEntity == null) return
                beacon = PPPPBeacon(
                    ppBeaconEntity?.uuid,
                    ppBeaconEntity?.major,
                    ppBeaconEntity?.beacons,
                    battery
                )

            } else {
                val ppBeacon = judgePPBeaconInList(context, scanRecord)
                if (ppBeacon == null) return
                var result: ByteArray? = null
                // Decryption is tried only when the entity has a non-empty region. An exception is
                // logged and treated as a failed decryption, so the call falls through to server
                // auth.
                if (!TextUtils.isEmpty(ppBeacon.region)) {
                    try {
                        result = ScanRecordUtil.decryptBeaconData(
                            context,
                            scanRecord,
                            ppBeacon
                        )
                    } catch (e: Exception) {
                        Logger.instance.logDebug("[PPBeaconSessionTask][processPPBeacon] : " + e.message)
                    }
                }
                if (result != null && result.isNotEmpty()) {
                    battery = ScanRecordUtil.getBattery(result)
                    addDetectedPPBeacon(beaconKey, battery)
                    // This scan does not reach handleBeacon; a later scan of the same key within
                    // ten minutes takes the cached branch.
                    return
                }

                // When canRequestBeaconAuth refuses this key at the current time, the scan is
                // dropped.
                if (!BeaconAuthRequestControl.instance.canRequestBeaconAuth(beaconKey, System.currentTimeMillis(), true)) {
                    return  // リトライ規制
                }

                Logger.instance.logDebug("[PPBeaconSessionTask][processPPBeacon] 復号化できないのでサーバ認証 beaconKey:" + beaconKey)
                val request = BeaconAuthRequest(context)
                // When offline, or when FCM is forced, auth goes through requestFcmBeaconAuth and
                // no session update happens in this call.
                if (!NetworkInfoUtil.isNetworkConnected(context) || SettingsSharedPreferences.isFcmCommunicationForced(context)) {
                    request.requestFcmBeaconAuth(scanRecord, rssi)
                    return
                }

                // Blocking server auth; a null entity ends the call, and the beacon gets 0 as its
                // last argument.
                ppBeaconEntity = BeaconAuthRequest(context).requestBeaconAuth(scanRecord)
                if (ppBeaconEntity == null) return
                Logger.instance.logDebug("[PPBeaconSessionTask][processPPBeacon] 復号化できたのでセッション処理開始 beaconKey: " + ppBeaconEntity?.label)
                beacon = PPPPBeacon(ppBeaconEntity?.uuid, ppBeaconEntity?.major, ppBeaconEntity?.beacons, 0)
            }
            handleBeacon(context, beacon, rssi)
        }

        /**
         * Calls run one at a time across threads because of the lock on the companion. A
         * PPAppleiBeacon with no name only sends visit notifications and returns before the limit
         * check. For other beacons, a null visit or null status ends the call, and tag dispatch
         * runs only when tags is non-null. Reaching the DetectionCounter limit stops beacon
         * scanning.
         */
        @Synchronized
        fun handleBeacon(context: Context, beacon: PPiBeacon, battery: Int) {

            if (beacon is PPAppleiBeacon && beacon.name == null) { // Apple iBeaconのみ
                notifyBeaconVisits(context, beacon.beaconID, beacon)
                return
            }
            // PPBeaconのみ, Apple iBeacon & Tag セッション
            val beaconVisit = BeaconSessionTask.judgeBeaconSession(context, beacon.beaconID, battery, beacon)
            if (beaconVisit?.getPPiBeaconVisitStatus() == null) return

            if (beacon.tags != null) {
                dispatchVisitStatus(context, beacon.beaconID, beaconVisit)
            }
            if (DetectionCounter.getInstance(context).isBeaconLimitReached()) {
                Logger.instance.logDebug("[PPBeaconSessionTask][judgesBeaconSession] ビーコン検知数が上限に達したので、ビーコン機能を停止")
                PPSDKController.getInstance().stopBeacon(context)
            }
        }

        fun processPendingVisits(context: Context) {
            val beaconVisits = BeaconSessionTask.getPendingVisits(context)
            BeaconTagSessionManager.handleVisits(context, beaconVisits)
        }

        fun judgesBeaconDepartSession(context: Context): Boolean {
            Logger.instance.logDebug("[PPBeaconSessionTask][judgesBeaconDepartSession] ビーコン、ビーコンタグのDepart判定.")

            // Pending visits are handed on before the exit checks. With &&, isTagDeparted runs
            // only when isBeaconExited returned true.
            processPendingVisits(context)

            val isExitBeacon = BeaconSessionTask.isBeaconExited(context)

            return isExitBeacon && BeaconTagSessionManager.isTagDeparted(context)
        }

        private fun judgePPBeaconInList(context: Context, beaconBytes: ByteArray): ExtendedGeoEntity? {
            Logger.instance.logDebug("[PPBeaconSessionTask][judgePPBeaconInList] beaconBytes:" + beaconBytes)

            val beaconKey = ScanRecordUtil.getBeaconKey(beaconBytes)

            return BeaconDataBaseOperator2.getBeaconDataByKey(context, beaconKey)
        }

        //検知済みビーコン情報を検索 nullの場合はサーバ要求へ
        private fun getDetectedBeacon(beaconKey: String): DetectedBeacon? {
            // An entry stays valid for 600,000 ms (10 * 60 * 1000). If it was stored at time t, a
            // lookup at t + 599,999 returns it. A lookup at t + 600,001 removes it and returns
            // null, which sends processPPBeacon down the decryption path.
            val detectedData: DetectedBeacon? = getBeaconMap().get(beaconKey)
            val date: Date? = detectedData?.date
            if (date != null) {
                val beaconDate = date.time
                val currentDate = Date().time
                val diffDate = currentDate - beaconDate
                //10分以内の検知ならば有効
                if (diffDate <= 10 * 60 * 1000) {
                    return detectedData
                } else {
                    //10分以上経過した検知データ削除
                    getBeaconMap().remove(beaconKey)
                }
            }
            return null
        }

        /**
         * 検知済みリストへビーコン追加
         */
        private fun addDetectedPPBeacon(beaconKey: String, battery: Int) {
            Logger.instance.logDebug("[PPBeaconSessionTask][addDetectedPPBeacon] beaconKey:" + beaconKey + " battery:" + battery)
            // Storing a new date restarts the ten-minute window for this key and replaces any
            // earlier battery value.
            val date = Date()
            val datedBeacon = DetectedBeacon(date, battery)
            getBeaconMap().put(beaconKey, datedBeacon)
        }

        private fun dispatchVisitStatus(
            context: Context,
            beaconQuery: String,
            visit: PPiBeaconVisit
        ) {
            // Inside, Outside and CheckOutside each go to their own handler; any other status is
            // ignored.
            when (visit.getPPiBeaconVisitStatus()) {
                PPiBeaconVisitStatus.PPiBeaconVisitStatusInside -> {
                    BeaconTagSessionManager.handleInsideVisit(context, beaconQuery, visit)
                }
                PPiBeaconVisitStatus.PPiBeaconVisitStatusOutside -> {
                    BeaconTagSessionManager.handleOutsideVisit(context, beaconQuery, visit)
                }
                PPiBeaconVisitStatus.PPiBeaconVisitStatusCheckOutside -> {
                    BeaconTagSessionManager.handleCheckOutsideVisit(context, beaconQuery, visit)
                }
                else -> {
                    // no-op
                }
            }
        }

        fun isAppleiBeaconRecord(scanRecord: ByteArray): Boolean {

            // All eight bytes at offsets 3 to 10 must equal the constants. A record shorter than
            // 11 bytes makes indexing throw ArrayIndexOutOfBoundsException.
            return (scanRecord[3] == 0x03.toByte() && scanRecord[4] == 0x03.toByte()
                    && scanRecord[5] == 0x0f.toByte()
                    && scanRecord[6] == 0x18.toByte()
                    && scanRecord[7] == 0x17.toByte()
                    && scanRecord[8] == 0x16.toByte()
                    && scanRecord[9] == 0x0f.toByte()
                    && scanRecord[10] == 0x18.toByte())
        }

        private fun notifyBeaconVisits(
            context: Context,
            beaconQuery: String?,
            beacon: PPiBeacon
        ) {
            // A null result from createAppleiBeaconVisits ends the call without forwarding
            // anything.
            val result =
                BeaconSessionTask.createAppleiBeaconVisits(context, beaconQuery, beacon)
                    ?: return

            BeaconTagSessionManager.handleVisits(context, result)
        }

        fun processExitVisits(context: Context) {
            val beaconVisits = BeaconSessionTask.getExitVisits(context)
            BeaconTagSessionManager.handleExitVisits(context, beaconVisits)
        }
    }
}
