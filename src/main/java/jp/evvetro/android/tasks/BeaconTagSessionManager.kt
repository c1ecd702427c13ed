/*
 * Tracks visit sessions that group several beacons under one tag, and turns single-beacon visit
 * events into tag arrive, visit and depart outcomes. Each stored tag session is a string that
 * parses to a tag id, a comma-separated list of beacon ids, a tag name and a tag kind. The public
 * entry points load these strings and match them to the beacon's tags by tag id. They then open a
 * session (reportVisit), rewrite its beacon id list with the current time (updateTagVisit,
 * storeOtherBeaconIds, handleVisitsForBeacon), or delete it (finishVisit, continueTagVisit). Tag
 * visits are assembled from the triggering visit plus visits rebuilt from the stored per-beacon
 * sessions and the beacon database, so both kinds of stored session are read together. Outcomes
 * are reported through BeaconBroadcastSender and LogCreateHandler, and all state lives in storage
 * reached through the context, since the companion holds no fields.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.BeaconSessionInfo
import jp.evvetro.android.beacon.session.BeaconDepartSession
import jp.evvetro.android.beacon.session.BeaconSessionHelper
import jp.evvetro.android.beacon.session.BeaconTagArriveSession
import jp.evvetro.android.beacon.session.BeaconTagDepartSession
import jp.evvetro.android.beacon.session.BeaconTagSightingSession
import jp.evvetro.android.sender.BeaconBroadcastSender
import jp.evvetro.android.entity.BeaconDetail
import jp.evvetro.android.entity.GeoAreaEntity
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileStorage
import jp.evvetro.android.util.Logger

/**
 * i/PPiBeacon を利用したビジットセッション（タグ用）のセッションを管理するクラス。
 */
internal class BeaconTagSessionManager : BeaconSessionManager() {

    companion object {

        /**
         * Ends or shrinks one tag session from a batch of beacon visits. A visit is kept when its
         * beacon id equals one of the session's ids and its beacon either has no tags or carries
         * this session's tag. If every stored id has a visit, the tag departs through finishVisit;
         * otherwise the unmatched ids are written back with the current time and a visit log is
         * made. Example: session ids A,B,C with visits for A and B leave remaining [C], so the
         * session is rewritten to hold only C; visits for A, B and C end the session.
         */
        private fun handleVisitsForBeacon(context: Context, beaconList: List<PPiBeaconVisit>, sessionInfo: String) {
            val sessionData = parseBeaconTagSession(sessionInfo)
            val beaconTagList = BeaconDataBaseOperator.getBeaconTags(context, sessionData.tagId)
            // When the database holds no tag rows for this tag id, the session is ended from
            // whatever visits match its ids instead of being split.
            if (beaconTagList == null || beaconTagList.isEmpty()) {
                endVisitsForBeacon(context, sessionData, beaconList)
                return
            }

            // dropLastWhile removes only trailing empty pieces, so a stored value A,B, yields [A,
            // B], while an empty string yields no ids and leaves the session untouched.
            val beaconIds = sessionData.beaconIds.split(",").dropLastWhile { it.isEmpty() }
            if (beaconIds.isEmpty()) {
                return
            }

            val tagVisitList = ArrayList<PPiBeaconVisit>()
            val remainingBeaconIds = ArrayList<String>()
            for (beaconVisit in beaconList) {
                // A beacon without tags counts as belonging to every tag session; a tagged beacon
                // counts only if one of its tags has this session's tag id.
                val shouldContinue = beaconVisit.pPiBeacon.tags.let {
                    it.isNullOrEmpty() || it.any { tag -> tag.tagId == sessionData.tagId }
                }
                if (!shouldContinue) continue
                for (beaconId in beaconIds) {
                    if (sessionData.beaconIds.contains(beaconVisit.pPiBeacon.beaconID)) {
                        if (beaconId == beaconVisit.pPiBeacon.beaconID) {
                            tagVisitList.add(beaconVisit)
                        }
                    }
                }
            }
            // With no matching visit the session is left as it is.
            if (tagVisitList.isNotEmpty()) beaconIds.filterTo(remainingBeaconIds) { id -> tagVisitList.none { it.pPiBeacon.beaconID == id } }
            // The tag row used is the one whose major equals the session's tag id; the non-null
            // assertion means a tag list without such a row throws here.
            val beaconTag = findTagById(beaconTagList, sessionData.tagId)!!
            val pPiBeaconTag = PPiBeaconTag(beaconTag.major, beaconTag.minor, beaconTag.label)
            // A null depart visit stops here, so neither the end nor the shrink below happens.
            val currentTagVisit = BeaconTagDepartSession.createDepartTagVisit(pPiBeaconTag, null, tagVisitList, sessionData) ?: return
            // Equal sizes mean each stored id had a matching visit, so the whole tag departs and
            // its stored session is deleted.
            if (beaconIds.size == tagVisitList.size) {
                finishVisit(currentTagVisit, context)
            } else if (remainingBeaconIds.size > 0) {
                BeaconTagSightingSession.updateExistingTagSessionInfo(context, sessionData.tagId, remainingBeaconIds, sessionData.tagName, sessionData.tagKind, Date())
                val startTimeLongValue = DateUtil.toMillis(currentTagVisit.startTime)
                val lastUpdateTimeLongValue = DateUtil.toMillis(currentTagVisit.lastUpdateTime)
                // The log variant follows the beacon type of the depart visit's own beacon visit;
                // when that is null the iBeacon log is written.
                if (currentTagVisit.ppiBeaconVisit?.pPiBeacon is PPPPBeacon) {
                    LogCreateHandler.createPPBeaconVisitTagLog(context, pPiBeaconTag.tagId, currentTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentTagVisit.dwellTime.toString())
                } else {
                    LogCreateHandler.createIBeaconVisitTagLog(context, pPiBeaconTag.tagId, currentTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentTagVisit.dwellTime.toString())
                }
            }
        }

        /**
         * Linear search that returns the first tag whose major equals the given tag id, or null
         * when none does.
         */
        private fun findTagById(beaconTagList: List<BeaconDetail>, tagId: String): BeaconDetail? {
            for (tag in beaconTagList) {
                if (tagId == tag.major) {
                    return tag
                }
            }
            return null
        }

        /**
         * Acts only when the database has no tag rows for the session's tag; otherwise the session
         * is left unchanged.
         */
        private fun handleBeaconWithoutSession(context: Context, sessionInfo: String) {
            val sessionData = parseBeaconTagSession(sessionInfo)
            val beacons = BeaconDataBaseOperator.getBeaconTags(context, sessionData.tagId)
            if (beacons == null || beacons.isEmpty()) {
                processBeaconInfo(context, sessionData)
            }
        }

        /**
         * Ends a tag session from stored data alone: the tag is rebuilt with the session's tag id
         * as its first value and empty strings for the rest, and the visits come from the
         * per-beacon sessions.
         */
        private fun processBeaconInfo(context: Context, sessionData: BeaconSessionInfo) {
            val beaconIds = sessionData.beaconIds.split(",").dropLastWhile { it.isEmpty() }
            if (beaconIds.isEmpty()) {
                return
            }
            var beaconVisitList: List<PPiBeaconVisit>? = null
            // An empty id matches no stored id, so the visits for every id in the session are
            // passed on.
            beaconVisitList = getSessionVisits(context, sessionData, "")
            val pPiBeaconTag = PPiBeaconTag(sessionData.tagId, "", "")
            val currentBeaconTagVisit = BeaconTagDepartSession.createDepartTagVisit(pPiBeaconTag, null, beaconVisitList, sessionData)
            if (currentBeaconTagVisit != null) {
                finishVisit(currentBeaconTagVisit, context)
            }
        }

        /**
         * The depart is broadcast first, then the stored tag session with this session id is
         * deleted, then the depart is logged; a tag kind of p selects the PP depart log, and any
         * other kind selects the iBeacon one.
         */
        private fun finishVisit(currentBeaconTagVisit: PPiBeaconTagVisit, context: Context) {
            BeaconBroadcastSender.onBeaconTagDepart(context, currentBeaconTagVisit)
            BeaconTagDepartSession.deleteTagSessionInfo(context, currentBeaconTagVisit.beaconTagSessionID)
            // Start and last-update times go to the log as millisecond strings, alongside the
            // dwell time as text.
            val startTimeLongValue = DateUtil.toMillis(currentBeaconTagVisit.startTime)
            val lastUpdateTimeLongValue = DateUtil.toMillis(currentBeaconTagVisit.lastUpdateTime)
            val pPiBeaconTag = currentBeaconTagVisit.pPiBeaconTag
            val tagId = pPiBeaconTag.tagId
            if (TextUtils.equals(pPiBeaconTag.tagKind, "p")) {
                LogCreateHandler.createPPBeaconDepartTagLog(context, tagId, currentBeaconTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentBeaconTagVisit.dwellTime.toString())
            } else {
                LogCreateHandler.createIBeaconDepartTagLog(context, tagId, currentBeaconTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentBeaconTagVisit.dwellTime.toString())
            }
        }

        /**
         * セッション情報を更新する。
         *
         * @param context　コンテキスト
         * @param sessionData セッション情報
         * @param existingBeaconId ビーコンのID
         * @param pPiBeaconTag タグ情報
         * @param pPiBeaconVisit レポート情報
         */
        private fun updateTagVisit(context: Context, sessionData: BeaconSessionInfo?, pPiBeaconVisit: PPiBeaconVisit, existingBeaconId: String, pPiBeaconTag: PPiBeaconTag) {
            // Only the session whose tag id equals this tag is extended; a null or different
            // session is ignored, which lets callers offer every tag to every session.
            if (sessionData == null || sessionData.tagId != pPiBeaconTag.tagId) return

            val oldSessionBeaconIds = sessionData.beaconIds
            val beaconIds = ArrayList<String>()
            beaconIds.addAll(oldSessionBeaconIds.split(",").dropLastWhile { it.isEmpty() })
            val beaconVisitList = ArrayList<PPiBeaconVisit>()
            // The triggering visit comes first in the list, followed by visits rebuilt from the
            // stored per-beacon sessions of the tag's other beacons.
            beaconVisitList.add(pPiBeaconVisit)
            val sessionInfoList = loadSessionInfoList(context)
            if (!sessionInfoList.isNullOrEmpty()) {
                val beaconTagList = BeaconDataBaseOperator.getBeaconTags(context, pPiBeaconTag.tagId)
                if (!beaconTagList.isNullOrEmpty()) {
                    val sessionVisitList = collectVisits(context, beaconTagList, sessionInfoList, existingBeaconId)
                    if (sessionVisitList.isNotEmpty()) {
                        beaconVisitList.addAll(sessionVisitList)
                    }
                }
            }

            // A null sighting visit means nothing is broadcast, stored or logged.
            val currentPPiBeaconTagVisit = BeaconTagSightingSession.createSightingTagVisit(pPiBeaconTag, pPiBeaconVisit, beaconVisitList, sessionData)
            if (currentPPiBeaconTagVisit != null) {
                BeaconBroadcastSender.onBeaconTagVisit(context, currentPPiBeaconTagVisit)
                // The triggering beacon id is added only when the stored ids do not already
                // include it, so the rewritten session keeps each id once.
                if (!beaconIds.contains(existingBeaconId)) {
                    beaconIds.add(existingBeaconId)
                }
                if (beaconIds.size == 0) {
                    return
                }
                // The session is rewritten with the merged ids and the current Date(), keeping its
                // tag name and kind.
                BeaconTagSightingSession.updateExistingTagSessionInfo(context, sessionData.tagId, beaconIds, sessionData.tagName, sessionData.tagKind, Date())
                val startTimeLongValue = DateUtil.toMillis(currentPPiBeaconTagVisit.startTime)
                val lastUpdateTimeLongValue = DateUtil.toMillis(currentPPiBeaconTagVisit.lastUpdateTime)
                // The log variant follows the triggering beacon's type.
                if (pPiBeaconVisit.pPiBeacon is PPPPBeacon) {
                    LogCreateHandler.createPPBeaconVisitTagLog(context, pPiBeaconTag.tagId, currentPPiBeaconTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentPPiBeaconTagVisit.dwellTime.toString())
                } else {
                    LogCreateHandler.createIBeaconVisitTagLog(context, pPiBeaconTag.tagId, currentPPiBeaconTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentPPiBeaconTagVisit.dwellTime.toString())
                }
            }
        }

        /**
         * Rebuilds sighting visits for the tag's beacons other than the triggering one. Each
         * beacon uuid is matched against the stored per-beacon sessions, split into three parts
         * for the database lookup, and turned into a visit with 0 as the last argument.
         */
        private fun collectVisits(context: Context, beaconTagList: List<BeaconDetail>, sessionInfoList: List<String>, existingBeaconId: String): List<PPiBeaconVisit> {
            val sessionVisitList = ArrayList<PPiBeaconVisit>()
            for (beaconTag in beaconTagList) {
                if (beaconTag.uuid == existingBeaconId) continue
                // Every session string whose uuid matches yields its own visit, so two stored
                // sessions for one beacon give two visits.
                for (sessionInfo in sessionInfoList) {
                    if (TextUtils.isEmpty(sessionInfo)) continue
                    val beaconSessionData = parseBeaconSession(sessionInfo)
                    if (beaconTag.uuid != beaconSessionData.uuid) continue

                    // A null split result, a missing database row or a null visit skips the beacon
                    // without any log.
                    val arrayList = splitBeaconId(beaconTag.uuid)
                    if (arrayList != null) {
                        val geoAreaEntity = BeaconDataBaseOperator.instance.getBeaconData(context, arrayList[0], arrayList[1], arrayList[2], beaconTag.uuid)
                        if (geoAreaEntity != null) {
                            val newVisit = BeaconTagSightingSession.createSightingVisit(geoAreaEntity, beaconSessionData, 0)
                            if (newVisit != null) {
                                sessionVisitList.add(newVisit)
                            }
                        }
                    }
                }
            }
            return sessionVisitList
        }

        /**
         * セッション情報を更新する。
         *
         * @param context　コンテキスト
         * @param beaconId ビーコンのID
         * @param visit レポート情報
         */
        fun handleBeaconVisit(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // Tag sessions are re-read from storage on each call.
            val sessionInfoList = loadTagSessionInfoList(context)
            // With no tag session stored at all, every tag of the beacon opens a new session.
            if (sessionInfoList.isNullOrEmpty()) {
                sendVisitForTags(context, beaconId, visit)
                return
            }
            // The non-null assertion requires the beacon to carry a tag list; each tag then either
            // opens a session or extends the one found for its tag id.
            visit.pPiBeacon.tags!!.forEach { tag ->
                val sessionInfo = findBeaconTagSession(sessionInfoList, tag.tagId)
                if (sessionInfo.isNullOrEmpty()) {
                    reportVisit(context, beaconId, tag, visit)
                } else {
                    updateTagVisit(context, parseBeaconTagSession(sessionInfo), visit, beaconId, tag)
                }
            }
        }

        /**
         * セッション情報をフラッシュする。
         *
         * @param context　コンテキスト
         * @param beaconList ビーコンリスト
         */
        fun flushVisits(context: Context, beaconList: List<PPiBeaconVisit>?) {
            // Departs are computed only for a non-empty list, but the session file is written in
            // either case.
            if (!beaconList.isNullOrEmpty()) {
                processVisitsForAllBeacons(context, beaconList)
            }
            writeSessionFile(context)
        }

        /**
         * セッション情報がnullかどうか確認する。
         *
         * @param context　コンテキスト
         */
        fun isSessionEmpty(context: Context): Boolean {
            // A null list and an empty list both count as no session.
            val tagIdList = loadTagSessionInfoList(context)
            return tagIdList == null || tagIdList.isEmpty()
        }

        /** The names BeaconSessionTask2 calls these by. */
        fun handleVisits(context: Context, beaconList: List<PPiBeaconVisit>?) = handleBeaconList(context, beaconList)
        /**
         * True when no tag session is stored.
         */
        fun isTagDeparted(context: Context) = isSessionEmpty(context)
        fun handleExitVisits(context: Context, beaconList: List<PPiBeaconVisit>?) = flushVisits(context, beaconList)

        /**
         * BeaconSessionTask2 dispatches a beacon visit by its status: an arrive opens or extends
         * the tag sessions, a sighting re-opens missing ones and extends the rest, a depart ends a
         * tag session that held only this beacon.
         */
        fun handleInsideVisit(context: Context, beaconId: String, visit: PPiBeaconVisit) = handleBeaconVisit(context, beaconId, visit)
        fun handleCheckOutsideVisit(context: Context, beaconId: String, visit: PPiBeaconVisit) = handleBeaconExit(context, beaconId, visit)
        fun handleOutsideVisit(context: Context, beaconId: String, visit: PPiBeaconVisit) = handleBeaconUpdate(context, beaconId, visit)

        /**
         * セッション情報を更新する。
         *
         * @param context　コンテキスト
         * @param beaconId ビーコンのID
         * @param visit　レポート情報
         */
        fun handleBeaconExit(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // With no tag session stored, every tag of the beacon opens one, and the tags list
            // must be non-null.
            val tagIdList = loadTagSessionInfoList(context)
            if (tagIdList.isNullOrEmpty()) {
                sendVisitForTags(context, beaconId, visit)
                return
            }

            visit.pPiBeacon.tags?.let { tags ->
                for (tag in tags) {
                    // A tag counts as having a session when any stored session parses to the same
                    // tag id; tags without one open a session before the stored sessions are
                    // checked below.
                    if (tagIdList.none { sessionInfo -> TextUtils.equals(tag.tagId, parseBeaconTagSession(sessionInfo).tagId) }) {
                        reportVisit(context, beaconId, tag, visit)
                    }
                }
            }

            tagIdList.forEach { sessionInfo ->
                val sessionData = parseBeaconTagSession(sessionInfo)
                val tags = visit.pPiBeacon.tags
                // Untagged beacon: a session made of this id alone is ended through
                // handleVisitsForBeacon, and a session that also lists it has the id dropped.
                // contains is a substring test here, while storeOtherBeaconIds removes only exact
                // matches.
                if (tags.isNullOrEmpty()) {
                    val oldSessionBeaconIds = sessionData.beaconIds
                    if (TextUtils.equals(oldSessionBeaconIds, beaconId)) {
                        handleVisitsForBeacon(context, arrayListOf(visit), sessionInfo)
                    } else if (oldSessionBeaconIds.contains(beaconId)) {
                        storeOtherBeaconIds(context, sessionData, beaconId)
                    }
                } else {
                    // Tagged beacon: each tag is offered to updateTagVisit, which extends the
                    // session only for the tag with the same id.
                    tags.forEach { tag ->
                        updateTagVisit(context, sessionData, visit, beaconId, tag)
                    }
                }
            }
        }

        /**
         * Rewrites the session without the given id. Example: A,B,C minus B stores [A, C] with the
         * current time; when the id was the only one, the list is empty and the stored session is
         * left as it was.
         */
        private fun storeOtherBeaconIds(context: Context, sessionData: BeaconSessionInfo, beaconId: String) {
            val beaconIds = ArrayList<String>()
            val oldSessionBeaconIds = sessionData.beaconIds
            oldSessionBeaconIds.split(",").dropLastWhile { it.isEmpty() }.forEach { id ->
                if (id != beaconId) {
                    beaconIds.add(id)
                }
            }
            if (beaconIds.size == 0) return
            BeaconTagSightingSession.updateExistingTagSessionInfo(context, sessionData.tagId, beaconIds, sessionData.tagName, sessionData.tagKind, Date())
        }

        /**
         * タグセッションごとに、ビーコンリストがあればその情報で、なければ保存済み情報でセッションを処理する。
         *
         * @param context　コンテキスト
         * @param beaconList ビーコンリスト
         */
        fun handleBeaconList(context: Context, beaconList: List<PPiBeaconVisit>?) {
            // Each stored tag session is handled on its own: a non-empty batch ends or shrinks it,
            // and an absent or empty batch falls back to handleBeaconWithoutSession.
            val sessionInfoList = loadTagSessionInfoList(context)
            if (!sessionInfoList.isNullOrEmpty()) {
                for (sessionInfo in sessionInfoList) {
                    if (!beaconList.isNullOrEmpty()) {
                        handleVisitsForBeacon(context, beaconList, sessionInfo)
                    } else {
                        handleBeaconWithoutSession(context, sessionInfo)
                    }
                }
            }
        }

        /**
         * セッション情報を更新する。
         *
         * @param context　コンテキスト
         * @param beaconId ビーコンのID
         * @param visit レポート情報。
         */
        fun handleBeaconUpdate(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // Unlike handleBeaconExit, having no stored session means nothing happens here and no
            // arrive is sent.
            val sessionInfoList = loadTagSessionInfoList(context)
            if (sessionInfoList.isNullOrEmpty()) return

            val tags = visit.pPiBeacon.tags
            // Untagged beacon: the same rule as in handleBeaconExit applies, ending a session that
            // holds only this id and dropping the id from sessions whose id string contains it.
            if (tags.isNullOrEmpty()) {
                sessionInfoList.forEach { sessionInfo ->
                    val sessionData = parseBeaconTagSession(sessionInfo)
                    val beaconId1 = sessionData.beaconIds
                    if (TextUtils.equals(beaconId1, beaconId)) {
                        handleVisitsForBeacon(context, arrayListOf(visit), sessionInfo)
                    } else if (beaconId1.contains(beaconId)) {
                        storeOtherBeaconIds(context, sessionData, beaconId)
                    }
                }
                return
            }

            // Tags without a stored session are skipped. Here membership is tested on the split id
            // list, so only an exact id counts.
            tags.forEach { tag ->
                val currentSessionString = findBeaconTagSession(sessionInfoList, tag.tagId)
                currentSessionString?.let { sessionInfo ->
                    val currentSessionData = parseBeaconTagSession(sessionInfo)
                    val oldSessionBeaconIds = currentSessionData.beaconIds
                    // When this beacon is the only one in the tag session, the visit departs;
                    // when the session holds it among others, its id is dropped; otherwise the
                    // session is updated with this sighting.
                    if (TextUtils.equals(oldSessionBeaconIds, beaconId)) {
                        continueTagVisit(context, currentSessionData, visit, beaconId, tag)
                    } else if (oldSessionBeaconIds.split(",").contains(beaconId)) {
                        storeOtherBeaconIds(context, currentSessionData, beaconId)
                    } else {
                        updateTagVisit(context, currentSessionData, visit, beaconId, tag)
                    }
                }
            }
        }

        /**
         * Each stored tag session is checked against the whole batch.
         */
        private fun processVisitsForAllBeacons(context: Context, beaconList: List<PPiBeaconVisit>) {
            val tagIdList = loadTagSessionInfoList(context)
            if (tagIdList.isNullOrEmpty()) {
                return
            }
            tagIdList.forEach { sessionInfo ->
                handleVisitsForBeacon(context, beaconList, sessionInfo)
            }
        }

        private fun sendVisitForTags(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // Requires a non-null tag list; each tag gets its own arrive and its own session.
            visit.pPiBeacon.tags!!.forEach { tag ->
                reportVisit(context, beaconId, tag, visit)
            }
        }

        /**
         * Opens a tag session: builds the arrive visit, broadcasts it, and stores a new session
         * holding just this beacon id with the visit's session id and start time. It then logs the
         * arrive by beacon type and calls BeaconDetectTask.runDepartExecution.
         */
        private fun reportVisit(context: Context, beaconId: String, pPiBeaconTag: PPiBeaconTag, pPiBeaconVisit: PPiBeaconVisit) {
            val currentTagVisit = BeaconTagArriveSession.createTagVisit(pPiBeaconVisit, pPiBeaconTag)
            BeaconBroadcastSender.onBeaconTagArrive(context, currentTagVisit)
            BeaconTagArriveSession.addNewTagSessionInfo(context, pPiBeaconTag.tagId, beaconId, currentTagVisit.beaconTagSessionID, currentTagVisit.startTime)
            val startTimeLongValue = DateUtil.toMillis(currentTagVisit.startTime)
            val lastUpdateTimeLongValue = DateUtil.toMillis(currentTagVisit.lastUpdateTime)
            if (pPiBeaconVisit.pPiBeacon is PPPPBeacon) {
                LogCreateHandler.createPPBeaconArriveTagLog(context, pPiBeaconTag.tagId, currentTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentTagVisit.dwellTime.toString())
            } else {
                LogCreateHandler.createIBeaconArriveTagLog(context, pPiBeaconTag.tagId, currentTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentTagVisit.dwellTime.toString())
            }
            BeaconDetectTask.runDepartExecution(context)
        }

        /**
         * Ends the tag session: the visits of the session's other beacons are rebuilt, and the
         * depart visit built with this beacon's visit is broadcast and deleted. The log follows
         * the beacon type rather than the tag kind that finishVisit uses.
         */
        private fun continueTagVisit(context: Context, sessionData: BeaconSessionInfo, pPiBeaconVisit: PPiBeaconVisit, beaconId: String, pPiBeaconTag: PPiBeaconTag) {
            // This beacon's id is excluded because its visit is passed separately as the second
            // argument.
            val beaconVisitList = getSessionVisits(context, sessionData, beaconId)
            val currentBeaconTagVisit = BeaconTagDepartSession.createDepartTagVisit(pPiBeaconTag, pPiBeaconVisit, beaconVisitList, sessionData)
            if (currentBeaconTagVisit != null) {
                BeaconBroadcastSender.onBeaconTagDepart(context, currentBeaconTagVisit)
                BeaconTagDepartSession.deleteTagSessionInfo(context, currentBeaconTagVisit.beaconTagSessionID)
                val startTimeLongValue = DateUtil.toMillis(currentBeaconTagVisit.startTime)
                val lastUpdateTimeLongValue = DateUtil.toMillis(currentBeaconTagVisit.lastUpdateTime)
                if (pPiBeaconVisit.pPiBeacon is PPPPBeacon) {
                    LogCreateHandler.createPPBeaconDepartTagLog(context, pPiBeaconTag.tagId, currentBeaconTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentBeaconTagVisit.dwellTime.toString())
                } else {
                    LogCreateHandler.createIBeaconDepartTagLog(context, pPiBeaconTag.tagId, currentBeaconTagVisit.beaconTagSessionID, startTimeLongValue.toString(), lastUpdateTimeLongValue.toString(), currentBeaconTagVisit.dwellTime.toString())
                }
            }
        }

        /**
         * Ends a session whose tag has no database rows: the visits kept are those whose beacon id
         * appears in the stored id string, and the tag carries only the tag id.
         */
        private fun endVisitsForBeacon(context: Context, sessionData: BeaconSessionInfo, beaconList: List<PPiBeaconVisit>) {
            val tagVisitList = ArrayList<PPiBeaconVisit>()
            beaconList.forEach { beaconVisit: PPiBeaconVisit ->
                if (sessionData.beaconIds.contains(beaconVisit.pPiBeacon.beaconID)) {
                    tagVisitList.add(beaconVisit)
                }
            }
            val pPiBeaconTag = PPiBeaconTag(sessionData.tagId, "", "")
            val currentTagVisit = BeaconTagDepartSession.createDepartTagVisit(pPiBeaconTag, null, tagVisitList, sessionData)
            if (currentTagVisit != null) {
                finishVisit(currentTagVisit, context)
            }
        }

        /**
         * セッション中の他のビーコンのビジット情報リストを取得する。
         *
         * @param context　コンテキスト
         * @param sessionData セッション情報
         * @param beaconId ビーコンのID
         */
        private fun getSessionVisits(context: Context, sessionData: BeaconSessionInfo, beaconId: String): List<PPiBeaconVisit>? {
            // Rebuilds depart visits for the session's beacons other than beaconId from the beacon
            // database and the stored per-beacon sessions; an empty list means there were no ids
            // or no per-beacon sessions.
            val beaconIds = sessionData.beaconIds.split(",").dropLastWhile { it.isEmpty() }
            val visitList = ArrayList<PPiBeaconVisit>()
            if (beaconIds.isEmpty()) {
                return visitList
            }
            val beaconSessionList = loadSessionInfoList(context)
            if (beaconSessionList.isNullOrEmpty()) {
                return visitList
            }
            for (id in beaconIds) {
                if (TextUtils.isEmpty(id)) continue
                if (id == beaconId) continue
                // The id splits into three parts: all three feed the database lookup, the first
                // goes to PPAppleiBeacon, and the second and third are parsed as major and minor.
                val arrayList = splitBeaconId(id)
                arrayList?.let {
                    val geoAreaEntity: GeoAreaEntity? = BeaconDataBaseOperator.instance.getBeaconData(context, arrayList[0], arrayList[1], arrayList[2], id)
                    if (geoAreaEntity != null) {
                        val currentSessionString = findBeaconSession(beaconSessionList, id)
                        // The non-null assertion requires a stored per-beacon session for every id
                        // that has a database row.
                        val sessionInfo = parseBeaconSession(currentSessionString!!)
                        val pPiBeaconList = BeaconSessionHelper.FACTORY.createTags(geoAreaEntity.beacons)
                        var major = 0
                        var minor: Int
                        // Parsing stops at the first failure: parts U,12,x give major 12 and minor
                        // 0, while U,x,5 give major 0 and minor 0 because minor is never parsed.
                        try {
                            major = Integer.valueOf(arrayList[1])
                            minor = Integer.valueOf(arrayList[2])
                        } catch (e: NumberFormatException) {
                            Logger.logException("[PPBeaconTagSessionManager][getSessionPPibeaconVisitList]", e)
                            minor = 0
                        }
                        val ppAppleiBeacon = PPAppleiBeacon(arrayList[0], major, minor, geoAreaEntity.url, pPiBeaconList)

                        // A single null depart visit makes the whole method return null, dropping
                        // visits already collected; both callers pass that null on to
                        // createDepartTagVisit.
                        val newVisit = BeaconDepartSession.createDepartVisitWithSessionData(ppAppleiBeacon, 0, sessionInfo) ?: return null
                        visitList.add(newVisit)
                    }
                }
            }
            return visitList
        }

        /**
         * Writes pp_t_session.txt in the files/ppsdk2/session directory; flushVisits calls it at
         * the end of every flush.
         */
        private fun writeSessionFile(context: Context) {
            val fileStorage = FileStorage.getDirectory(context, "/files/ppsdk2/session/")
            FileStorage.writeFile("pp_t_session.txt", fileStorage)
        }
    }
}
