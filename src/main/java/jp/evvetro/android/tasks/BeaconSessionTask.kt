/*
 * Sorts each beacon detection into a first arrival, a continuing visit or a departure, using the
 * stored session for that beacon id, the RSSI thresholds and the time settings read from
 * SettingsSharedPreferences. Every outcome builds a PPiBeaconVisit, broadcasts it through
 * BeaconBroadcastSender and writes a log entry. The log takes the PP form with a battery string
 * when the beacon is a PPPPBeacon, and the iBeacon form otherwise. Arrivals add a session.
 * Departures found during detection delete their session by id. The periodic scans
 * (judgeBeaconDepart, judgeDetectingBeaconDepart) collect the positions of the sessions to depart
 * and delete them in one call after the loop. endSessions departs every session and then saves the
 * session file.
 */
package jp.evvetro.android.tasks

import android.content.Context
import java.util.concurrent.TimeUnit
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.BeaconSessionData
import jp.evvetro.android.beacon.session.BeaconArriveSession
import jp.evvetro.android.beacon.session.BeaconDepartSession
import jp.evvetro.android.beacon.session.BeaconSessionHelper
import jp.evvetro.android.beacon.session.BeaconSightingSession
import jp.evvetro.android.sender.BeaconBroadcastSender
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileStorage
import jp.evvetro.android.util.Logger
import jp.evvetro.android.appconfig.SettingsSharedPreferences

/**
 *  セッションを管理するクラス
 */
internal class BeaconSessionTask : BeaconSessionManager() {

    /**
     * Every function here lives in the companion and is called without an instance. The companion
     * declares no fields, so all session state is read through getSessionKeys, getSessionData and
     * getStoredSessionId.
     */
    companion object {

        /**
         * セッションが有るBeaconを再度検知した場合の処理
         * RSSIと経過時間を元に、Visit/Departを振り分ける
         * @param beaconId beaconId(e.g."0x005a001111111111_1_1")
         * @param beacon PPiBeacon
         */
        private fun onBeaconSighting(context: Context, beaconId: String, sessionId: String, rssi: Int, beacon: PPiBeacon): PPiBeaconVisit? {

            // Called only from onBeaconDetected, after getStoredSessionId has returned a non-empty
            // id for this beacon.
            val beaconSessionData = getSessionData(sessionId)

            // A threshold of 1 turns the RSSI test off, so departure then depends on elapsed time
            // alone. For any other value the signal must also be weaker than the threshold.
            // Example: with a threshold of -80, an RSSI of -85 and the decision time passed, the
            // beacon departs; an RSSI of -70 gives a visit instead.
            val departRssi: Int = SettingsSharedPreferences.instance.getDepartRssiThreshold(context)
            val isDepart = if (1 == departRssi) {
                isPassageBeaconDepartTime(context, beaconSessionData)
            } else {
                (rssi < departRssi) && isPassageBeaconDepartTime(context, beaconSessionData)
            }
            return if (isDepart) {
                onDetectBeaconDepartTask(context, beaconId, beaconSessionData, rssi, beacon)
            } else {
                onBeaconSightingTask(context, beaconId, beaconSessionData, rssi, beacon)
            }
        }

        /**
         * Beacon訪問メッセージの送信/ログ記録とsessionファイルの更新
         */
        private fun onBeaconSightingTask(context: Context,
                                         beaconId: String,
                                         beaconSessionData: BeaconSessionData,
                                         rssi: Int,
                                         beacon: PPiBeacon): PPiBeaconVisit? {
            Logger.instance.logDebug("[PPBeaconSessionManager][onBeaconSightingTask]")
            // When no visit can be built, the method returns before broadcasting, updating the
            // session or logging.
            val beaconVisit = BeaconSightingSession.createVisitSessionInfo(beacon, rssi, beaconSessionData)
            if (null == beaconVisit) {
                return null
            }
            BeaconBroadcastSender.onBeaconVisit(context, beaconVisit)
            val departRssi: Int = SettingsSharedPreferences.instance.getDepartRssiThreshold(context)
            // The session record is refreshed only for signals at or above the depart threshold,
            // or when the threshold is 1. A weak sighting is still broadcast, but the last
            // detection time is left unchanged, so the time checked in isPassageBeaconDepartTime
            // keeps growing. Example: with a threshold of -80, repeated readings at -85 never
            // refresh the session, and once the decision time passes they lead to a departure.
            if ((1 == departRssi) || (departRssi <= rssi)) {
                BeaconSightingSession.updateExistingSessionInfo(context, beaconId, beaconVisit.beaconSessionID, beaconVisit.startTime, beaconVisit.lastUpdateTime)
            }
            val bTime = beaconVisit.startTime
            val eTime = beaconVisit.lastUpdateTime
            // Start and last update times are logged as epoch milliseconds converted to strings.
            val bDate: Long = DateUtil.toMillis(bTime)
            val eDate: Long = DateUtil.toMillis(eTime)
            if (beacon is PPPPBeacon) {
                LogCreateHandler.createPPBeaconVisitLog(context, beaconId, beaconVisit.beaconSessionID, rssi.toString(), bDate.toString(), eDate.toString(), beaconVisit.dwellTime.toString(), beacon.batteryStr)
            } else {
                LogCreateHandler.createIBeaconVisitLog(context, beaconId, beaconVisit.beaconSessionID, rssi.toString(), bDate.toString(), eDate.toString(), beaconVisit.dwellTime.toString())
            }
            return beaconVisit
        }


        //region OnDetectBeaconDepart時
        /**
         * Depart判定済のセッションをDepartさせる
         */
        private fun onBeaconPassageTask(context: Context,
                                        beacon: PPiBeacon,
                                        beaconId: String,
                                        beaconSessionData: BeaconSessionData): PPiBeaconVisit? {
            val ptTag = PPiBeaconTag("", "", "")
            val beaconTags: MutableList<PPiBeaconTag> = mutableListOf()
            beaconTags.add(ptTag)

            // Builds the depart visit without an RSSI value. The session is not deleted here:
            // judgeDetectingBeaconDepart removes it later by its position in the list.
            val beaconDepartVisit = BeaconDepartSession.createDepartVisit(beacon, beaconSessionData) ?: return null
            BeaconBroadcastSender.onBeaconDepart(context, beaconDepartVisit)

            val bTime = beaconDepartVisit.startTime
            val eTime = beaconDepartVisit.lastUpdateTime
            val bDate: Long = DateUtil.toMillis(bTime)
            val eDate: Long = DateUtil.toMillis(eTime)
            if (beacon is PPPPBeacon) {
                LogCreateHandler.createPPBeaconDepartLog(context, beaconId, beaconDepartVisit.beaconSessionID, bDate.toString(), eDate.toString(), beaconDepartVisit.dwellTime.toString(), beacon.batteryStr)
            } else {
                LogCreateHandler.createIBeaconDepartLog(context, beaconId, beaconDepartVisit.beaconSessionID, bDate.toString(), eDate.toString(), beaconDepartVisit.dwellTime.toString())
            }
            return beaconDepartVisit
        }
        //endregion

        //region OnBeaconArrive時
        /**
         * Beacon到着メッセージの送信/ログ記録とsessionファイルへの追加
         */
        private fun onBeaconArriveTask(context: Context,
                                       beaconId: String,
                                       rssi: Int,
                                       beacon: PPiBeacon): PPiBeaconVisit {
            // Runs only for a beacon that has no stored session and whose RSSI passed
            // isBeaconArriveRssi.
            Logger.instance.logDebug("[PPBeaconSessionManager][onBeaconArriveTask] beaconId:$beaconId, rssi:$rssi start.")
            // Beacon検知情報作成
            val beaconArriveVisit = BeaconArriveSession.createArriveVisit(beacon, rssi)
            // Unlike the other visit builders, createArriveVisit returns a non-null visit, so an
            // arrival is always broadcast, stored and logged.
            BeaconBroadcastSender.onBeaconArrive(context, beaconArriveVisit)

            // セッションファイル更新
            BeaconArriveSession.addNewSessionInfo(context, beaconId, beaconArriveVisit.beaconSessionID, beaconArriveVisit.startTime)

            val bTime = beaconArriveVisit.startTime
            val eTime = beaconArriveVisit.lastUpdateTime
            val bDate: Long = DateUtil.toMillis(bTime)
            val eDate: Long = DateUtil.toMillis(eTime)
            if (beacon is PPPPBeacon) {
                LogCreateHandler.createPPBeaconArriveLog(context, beaconId, beaconArriveVisit.beaconSessionID, rssi.toString(), bDate.toString(), eDate.toString(), beaconArriveVisit.dwellTime.toString(), beacon.batteryStr)
            } else {
                LogCreateHandler.createIBeaconArriveLog(context, beaconId, beaconArriveVisit.beaconSessionID, rssi.toString(), bDate.toString(), eDate.toString(), beaconArriveVisit.dwellTime.toString())
            }

            // Each arrival adds one to the DetectionCounter kept for this context.
            val detectionNum = DetectionCounter.getInstance(context)
            detectionNum.increment()

            // Called last, after the new session has been stored and logged.
            BeaconDetectTask.runDepartExecution(context)

            Logger.instance.logDebug("[PPBeaconSessionManager][onBeaconArriveTask] beaconId:$beaconId end.")
            return beaconArriveVisit
        }
        //endregion

        /**
         * Beacon離脱メッセージの送信/ログ記録とセッションファイルの削除
         */
        private fun onDetectBeaconDepartTask(context: Context,
                                             beaconId: String,
                                             beaconSessionData: BeaconSessionData,
                                             rssi: Int,
                                             beacon: PPiBeacon): PPiBeaconVisit? {
            // Called from onBeaconSighting once the RSSI and time tests have decided on a
            // departure.
            Logger.instance.logDebug("[PPBeaconSessionManager][onDetectBeaconDepartTask]")

            // When no depart visit can be built, the method returns null and the session is kept,
            // so a later sighting checks it again.
            val beaconDepartVisit = BeaconDepartSession.createDepartVisitWithSessionData(beacon, rssi, beaconSessionData) ?: return null
            BeaconBroadcastSender.onBeaconDepart(context, beaconDepartVisit)
            // The session is removed by its id straight away, not by position as in the periodic
            // scans.
            BeaconDepartSession.deleteSessionInfo(context, beaconSessionData.sessionId)

            val bTime = beaconDepartVisit.startTime
            val eTime = beaconDepartVisit.lastUpdateTime
            val bDate: Long = DateUtil.toMillis(bTime)
            val eDate: Long = DateUtil.toMillis(eTime)
            if (beacon is PPPPBeacon) {
                LogCreateHandler.createPPBeaconDepartLog(context, beaconId, beaconDepartVisit.beaconSessionID, bDate.toString(), eDate.toString(), beaconDepartVisit.dwellTime.toString(), beacon.batteryStr)
            } else {
                LogCreateHandler.createIBeaconDepartLog(context, beaconId, beaconDepartVisit.beaconSessionID, bDate.toString(), eDate.toString(), beaconDepartVisit.dwellTime.toString())
            }
            return beaconDepartVisit
        }

        //region onBeaconDepartTask時

        /**
         * BeaconセッションからDepart時の処理
         */
        private fun onBeaconDepartTask(context: Context,
                                       beaconSessionData: BeaconSessionData): PPiBeaconVisit? {
            Logger.instance.logDebug("[PPBeaconSessionManager][onBeaconDepartTask]")
            // Works only from the stored session, with no live detection. It rebuilds a beacon
            // object from the stored beaconId and looks it up in one of the two beacon tables. It
            // does not delete the session; the callers do that.
            val beaconId =  beaconSessionData.beaconId
            val tmpBeaconIds = parseBeaconIds(beaconId)
            val tmpBeaconDepart: PPiBeaconVisit?
            if (null == tmpBeaconIds) {
                // When parseBeaconIds returns null, the id is treated as a PPPPBeacon and looked
                // up through BeaconDataBaseOperator2. A missing row still produces a beacon, with
                // null fields.
                val geoData = BeaconDataBaseOperator2.getBeaconData(context, beaconId)

                val beacon = if (null != geoData) {
                    PPPPBeacon(beaconId, geoData.getMaj(), geoData.beacons, 0)
                } else {
                    PPPPBeacon(beaconId, null, null, 0)
                }

                tmpBeaconDepart = BeaconDepartSession.createDepartVisit(beacon, beaconSessionData)
            } else {
                // Uses parts 0, 1 and 2 from parseBeaconIds for the lookup, so a non-null result
                // needs at least three elements.
                val geoFenceData = BeaconDataBaseOperator.instance.getBeaconData(context, tmpBeaconIds[0], tmpBeaconIds[1], tmpBeaconIds[2], beaconId)

                var major = 0
                var minor = 0
                try {
                    // The major is parsed before the minor. If the parts are "1" and "a", major
                    // becomes 1, and the failure on the minor leaves it at 0.
                    major = tmpBeaconIds[1].toInt()
                    minor = tmpBeaconIds[2].toInt()
                } catch (nfe: NumberFormatException) {
                    Logger.instance.logException("[PPBeaconSessionManager][onBeaconDepartTask]", nfe)
                }

                // DBに情報が無い場合
                if (null == geoFenceData) {
                    // With no stored row, the beacon is built with no URL or tags and the depart
                    // visit is built without session data.
                    val beacon = PPAppleiBeacon(tmpBeaconIds[0], major, minor, null, null)
                    tmpBeaconDepart = BeaconDepartSession.createDepartVisit(beacon, beaconSessionData)
                } else {
                    val beaconInfo: List<PPiBeaconTag> = BeaconSessionHelper.FACTORY.toBeaconTags(geoFenceData.beacons)
                    val beacon = PPAppleiBeacon(tmpBeaconIds[0], major, minor, geoFenceData.url, beaconInfo)
                    // With a stored row, the tags and URL come from the database, and the RSSI
                    // passed in is 0 because there is no live reading.
                    tmpBeaconDepart = BeaconDepartSession.createDepartVisitWithSessionData(beacon, 0, beaconSessionData)
                }

            }

            if (null == tmpBeaconDepart) {
                return null
            }
            BeaconBroadcastSender.onBeaconDepart(context, tmpBeaconDepart)

            val bTime = tmpBeaconDepart.startTime
            val eTime = tmpBeaconDepart.lastUpdateTime

            val bDate = DateUtil.toMillis(bTime)
            val eDate = DateUtil.toMillis(eTime)
            // The log form follows the type of the beacon inside the returned visit, not the
            // branch taken above.
            if (tmpBeaconDepart.pPiBeacon is PPPPBeacon) {
                LogCreateHandler.createPPBeaconDepartLog(context, beaconId, tmpBeaconDepart.beaconSessionID, bDate.toString(), eDate.toString(), tmpBeaconDepart.dwellTime.toString(), (tmpBeaconDepart.pPiBeacon as PPPPBeacon).batteryStr)
            } else {
                LogCreateHandler.createIBeaconDepartLog(context, beaconId, tmpBeaconDepart.beaconSessionID, bDate.toString(), eDate.toString(), tmpBeaconDepart.dwellTime.toString())
            }

            return tmpBeaconDepart

        }

        //endregion

        /**
         * 前回検知からの経過時間が判定時間を越えているか
         */
        private fun isPassageBeaconDepartTime(context: Context, sessionData: BeaconSessionData): Boolean {
            // Works in seconds. Returns true only if the time since the last detection, minus the
            // interval setting, is at least the decision time. Example: 50 s since the last
            // detection, an interval of 10 and a decision time of 30 give 40, which is 30 or more,
            // so the result is true.
            val lastDetectTime: String = sessionData.lastDetectTime
            var detectDiffTime = 0.toLong()
            try {
                val lastTime: Long = DateUtil.getSecondsSince(lastDetectTime)
                detectDiffTime = lastTime - SettingsSharedPreferences.instance.getIntervalTime(context)
            } catch (ex: Exception) {
                Logger.instance.logException("[PPBeaconSessionManager][isPassageBeaconDepartTime] : " + ex.message, ex)
            }
            // A negative difference means the interval has not yet passed since the last
            // detection, so there is no departure.
            if (0 > detectDiffTime) {
                return false
            }

            val decisionTime = SettingsSharedPreferences.instance.getDecisionTime(context)

            if (detectDiffTime < decisionTime) {
                Logger.instance.logDebug("[PPBeaconSessionManager][isPassageBeaconDepartTime] Because RSSI is lower than a threshold, don't Depart.")
                return false
            }

            return true
        }

        //region onDetectBeaconDepart時
        /**
         * セッションのBeaconの情報がDBに存在するか
         */
        private fun hasStoredSession(context: Context,
                                     beaconSessionData: BeaconSessionData): Boolean {
            // Returns true when the session's beacon has a row in its table. parseBeaconIds
            // chooses the table: a null result uses BeaconDataBaseOperator2 by the full id, and
            // otherwise BeaconDataBaseOperator is used with the three parts.
            val tmpBeaconIds = parseBeaconIds(beaconSessionData.beaconId)
            return if (null == tmpBeaconIds) {
                val geoDataForPPP = BeaconDataBaseOperator2.getBeaconData(context, beaconSessionData.beaconId)
                (null != geoDataForPPP)
            } else {
                val geoDataForApple = BeaconDataBaseOperator.instance.getBeaconData(context, tmpBeaconIds[0], tmpBeaconIds[1], tmpBeaconIds[2], beaconSessionData.beaconId)
                (null != geoDataForApple)
            }
        }
        //endregion


        //region onBeaconDetect
        /**
         * iBeacon Rssi判定
         */
        private fun isBeaconArriveRssi(context: Context, rssi: Int): Boolean {
            // With a threshold of 1 any RSSI counts as an arrival. Otherwise the RSSI must be at
            // least the threshold. Example: with a threshold of -75, an RSSI of -80 is rejected
            // and -70 is accepted.
            val rssiThreshold = SettingsSharedPreferences.instance.getArriveRssiThreshold(context)
            if ((1 != rssiThreshold) && (rssiThreshold > rssi)) {
                Logger.instance.logDebug("[PPBeaconSessionManager][isBeaconArriveRssi] Because RSSI is lower than a threshold, don't Arrive.")
                return false
            }
            return true
        }
        //endregion

        //region session.txtを保存
        private fun saveSessionFile(context: Context) {
            // Passes the file name "pp_session.txt" and the session directory under the app files
            // dir to FileStorage.saveFile.
            FileStorage.saveFile("pp_session.txt", FileStorage.getFileDir(context, "/files/ppsdk2/session/"))
        }
        //endregion

        //region endSessions時
        /**
         * 全セッションをDepartさせる
         */
        private fun collectDepartVisits(context: Context): MutableList<PPiBeaconVisit>? {
            // Returns null when there are no sessions. The returned list can be empty if no depart
            // visit could be built. Sessions are not deleted here.
            val sessionIds = getSessionKeys(context)
            if (null == sessionIds || sessionIds.isEmpty()) {
                return null
            }
            val departVisits = mutableListOf<PPiBeaconVisit>()
            for (sessionId in sessionIds) {
                val sessionData = getSessionData(sessionId)
                // Each session gets a beacon rebuilt from storage, because no live beacon is
                // available at this point.
                val visit = onBeaconDepartTask(context, sessionData)
                if (null != visit) {
                    departVisits.add(visit)
                }
            }
            return departVisits
        }

        /**
         * 各種セッションの処理
         */
        fun endSessions(context: Context): MutableList<PPiBeaconVisit>? {
            // Departures are collected before the session file is saved.
            val departVisits = collectDepartVisits(context)
            saveSessionFile(context)
            return departVisits
        }
        //endregion

        /**
         * 指定beaconIdのセッションのうち、Depart判定されたものをDepartさせる
         */
        fun judgeDetectingBeaconDepart(context: Context, beaconId: String, beacon: PPiBeacon): MutableList<PPiBeaconVisit>? {

            // Only sessions whose stored beaconId equals the beaconId argument are checked. The
            // beacon object passed in is used for every departure instead of one rebuilt from
            // storage.
            val sessionIds = getSessionKeys(context)
            if (null == sessionIds || sessionIds.isEmpty()) {
                return null
            }

            val removeLines = mutableListOf<Int>()
            val beaconVisits = mutableListOf<PPiBeaconVisit>()
            val len: Int = sessionIds.size
            for (count in 0 until len) {
                val beaconSessionData = getSessionData(sessionIds[count])
                if (beaconSessionData.beaconId == beaconId) {
                    var lastDetectDiffTIme = 0.toLong()
                    val lastDetectTime: String = beaconSessionData.lastDetectTime
                    try {
                        // Measured in milliseconds, with no interval subtracted, unlike
                        // isPassageBeaconDepartTime. A failure leaves the value at 0, which counts
                        // as recent.
                        val lastTime: Long = DateUtil.getMillisSince(lastDetectTime)
                        lastDetectDiffTIme = lastTime
                    } catch (ex: Exception) {
                        Logger.instance.logException("[PPBeaconSessionManager][judgesDetectingBeaconDepartSession] : " + ex.message, ex)
                    }

                    // 判定間隔 ミリ秒に変換
                    val departDecisionTime = TimeUnit.SECONDS.toMillis(SettingsSharedPreferences.instance.getDecisionTime(context).toLong())
                    Logger.instance.logDebug("[PPBeaconSessionManager][judgesDetectingBeaconDepartSession] departDecisionTime:$departDecisionTime, lastDetectDiffTIme: $lastDetectDiffTIme")

                    // 判定間隔を越えている、マイナス、あるいはDBに情報が無い場合、Departさせる
                    if ((departDecisionTime > lastDetectDiffTIme) && (0 <= lastDetectDiffTIme) && hasStoredSession(context, beaconSessionData)) {
                        continue
                    }
                    // The position is recorded before the visit is built. The session is deleted
                    // even when onBeaconPassageTask returns null.
                    removeLines.add(count)

                    val departVisit = onBeaconPassageTask(context, beacon, beaconId, beaconSessionData)
                    if (null != departVisit) {
                        beaconVisits.add(departVisit)
                    }

                }
            }

            // Returns null both when there are no sessions for this beacon and when every one was
            // kept.
            if (0 == removeLines.size) {
                return null
            }

            // The positions refer to the order of the list returned by getSessionKeys at the start
            // of this call.
            BeaconDepartSession.deleteDepartSessionsByLines(context, removeLines)
            return beaconVisits

        }

        /**
         * Beacon検知の種類を判定
         * セッションが無いなら、Arrive判定。
         * セッションが有るなら、RSSIと経過時間を元にVisitまたはDepartを判定する
         */
        fun onBeaconDetected(context: Context,
                             beaconId: String,
                             rssi: Int,
                             beacon: PPiBeacon): PPiBeaconVisit? {

            // A null or empty session id both mean that no session is stored for this beacon.
            val sessionId = getStoredSessionId(context, beaconId)

            var pPiBeaconVisit: PPiBeaconVisit? = null

            if (sessionId.isNullOrEmpty()) {

                // When the RSSI fails the arrive threshold, no session is created and the result
                // stays null.
                if (isBeaconArriveRssi(context, rssi)) {
                    pPiBeaconVisit = onBeaconArriveTask(context, beaconId, rssi, beacon)
                }
            } else {
                pPiBeaconVisit = onBeaconSighting(context, beaconId, sessionId, rssi, beacon)
            }

            return pPiBeaconVisit

        }

        /**
         * セッションファイルを参照して、一定時間Beaconを探知していないならDepartの表示メッセージを返す
         */
        fun judgeBeaconDepart(context: Context): MutableList<PPiBeaconVisit>? {

            // Scans every session, whatever its beacon, and departs it using a beacon rebuilt from
            // storage.
            val sessionIds = getSessionKeys(context)
            if (null == sessionIds || sessionIds.isEmpty()) {
                return null
            }

            val removeLines = mutableListOf<Int>()
            val beaconVisits = mutableListOf<PPiBeaconVisit>()
            val len: Int = sessionIds.size
            for (count in 0 until len) {
                val beaconSessionData = getSessionData(sessionIds[count])
                var lastDetectDiffTIme = 0.toLong()
                val lastDetectTime: String = beaconSessionData.lastDetectTime
                try {
                    // A failure leaves the elapsed time at 0, so that session is handled as
                    // recent.
                    val lastTime: Long = DateUtil.getMillisSince(lastDetectTime)
                    lastDetectDiffTIme = lastTime
                } catch (ex: Exception) {
                    Logger.instance.logException("[PPBeaconSessionManager][judgesBeaconDepartTask] : " + ex.message, ex)
                }

                // 判定間隔 ミリ秒に変換
                val departDecisionTime = TimeUnit.SECONDS.toMillis(SettingsSharedPreferences.instance.getDecisionTime(context).toLong())
                Logger.instance.logDebug("[PPBeaconSessionManager][judgesBeaconDepartTask] departDecisionTime:$departDecisionTime, lastDetectDiffTIme: $lastDetectDiffTIme")

                // 判定間隔内なら、IDが3要素でDBに情報が無いBeaconのみDepartさせる
                if ((departDecisionTime > lastDetectDiffTIme) && (0 <= lastDetectDiffTIme) && hasStoredSession(context, beaconSessionData)) {

                    val beaconId: String = beaconSessionData.beaconId
                    // Splitting with a limit of 0 keeps trailing empty strings, so dropLastWhile
                    // removes them. Example: "a_1_2_" becomes three parts, and "a_1" becomes two,
                    // which is never departed here.
                    val beaconInfo: Array<String> = Regex("_").split(beaconId, 0).dropLastWhile {
                        it.isEmpty()
                    }.toTypedArray()

                    // A recent session that passed hasStoredSession is departed only when its id
                    // has exactly three parts and BeaconDataBaseOperator has no row for those
                    // parts.
                    if ((3 == beaconInfo.size) && (null == BeaconDataBaseOperator.instance.getBeaconData(context, beaconInfo[0], beaconInfo[1], beaconInfo[2], beaconSessionData.beaconId))) {
                        val departVisit = onBeaconDepartTask(context, beaconSessionData)
                        if (null != departVisit) {
                            // Here the position is recorded only when a visit was built. A session
                            // whose depart visit is null stays stored, unlike in
                            // judgeDetectingBeaconDepart.
                            removeLines.add(count)
                            beaconVisits.add(departVisit)
                        }
                    }
                } else {
                    // Sessions that are stale, have a negative elapsed time or have no database
                    // row are departed.
                    val departVisit = onBeaconDepartTask(context, beaconSessionData)
                    if (null != departVisit) {
                        beaconVisits.add(departVisit)
                        removeLines.add(count)
                    }
                }
            }
            // Returns null, and deletes nothing, when no session departed.
            if (0 == removeLines.size) {
                return null
            }

            BeaconDepartSession.deleteDepartSessionsByLines(context, removeLines)
            return beaconVisits
        }

        fun isSessionEmpty(context: Context): Boolean {
            // True when getSessionKeys returns null or an empty list.
            val ids = getSessionKeys(context)
            return (null == ids || ids.isEmpty())
        }

        /** The names BeaconSessionTask2 calls these by. */
        fun judgeBeaconSession(context: Context, beaconId: String, rssi: Int, beacon: PPiBeacon) = onBeaconDetected(context, beaconId, rssi, beacon)
        /**
         * Returns null, not an empty list, when no session departs.
         */
        fun getPendingVisits(context: Context) = judgeBeaconDepart(context)
        fun isBeaconExited(context: Context) = isSessionEmpty(context)
        /**
         * A null beaconId falls back to the beacon's own beaconID, so only sessions stored under
         * that id are checked.
         */
        fun createAppleiBeaconVisits(context: Context, beaconId: String?, beacon: PPiBeacon) = judgeDetectingBeaconDepart(context, beaconId ?: beacon.beaconID, beacon)
        /**
         * Departs every session and saves the session file, as in endSessions.
         */
        fun getExitVisits(context: Context) = endSessions(context)

    }
}
