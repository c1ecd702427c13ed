/*
 * Decides, for a detected tag, which server-supplied notifications may be shown, and shows them.
 * noticeWithTag runs local frequency checks and stores whether the SDK made the call. It then
 * either fetches the notice list directly or requests it through FCM, and handleReceivedNoticelist
 * and handleReceivedUserInfo take JSON replies into the same flow. checkNotification may fetch
 * user info, then dispatchNotifications strips the per-user config from the head of the list and
 * runs sendTagNotification for each notification. That method applies segment, POI and member-ID
 * matching, per-notification frequency rules and NG hours before it issues a bar notification or
 * collects an app-data notice, and every run ends in at most one failure callback chosen by the
 * stored SDK flag.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import common.util.text.log.LogHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.PPSettingsManager
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.request.NoticeListRequest
import jp.evvetro.android.request.UserInfoRequest
import jp.evvetro.android.beacon.database.NotificationDataBaseOperator
import jp.evvetro.android.entity.NotificationEntity
import jp.evvetro.android.controller.NotificationService
import jp.evvetro.android.sender.ErrorCauseBroadcastSender
import jp.evvetro.android.sender.NotificationListenerSender
import jp.evvetro.android.sender.SDKManagerListenerSender
import jp.evvetro.android.notification.NotificationBatch
import jp.evvetro.android.notification.NotificationCreator
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.data.NoticeHolder
import jp.evvetro.android.notification.frequency.FrequencyChecker
import jp.evvetro.android.notification.frequency.FrequencyConfig
import jp.evvetro.android.notification.frequency.FrequencyConfigController
import jp.evvetro.android.notification.map.StringArrayMap
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.DigitsUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.NetworkInfoUtil
import jp.evvetro.android.util.NotificationUtil
import jp.evvetro.android.appconfig.NotificationPrefs
import jp.evvetro.android.appconfig.SettingsSharedPreferences
import jp.evvetro.android.appconfig.SharedPrefsHelper
// Java singletons, called here as objects.
import jp.evvetro.android.sender.ErrorCauseBroadcastSender.INSTANCE as ErrorCauseBroadcastSender
import jp.evvetro.android.notification.frequency.FrequencyChecker.INSTANCE as FrequencyChecker
import jp.evvetro.android.notification.frequency.FrequencyConfigController.INSTANCE as FrequencyConfigController

/**
 * Holds no state of its own. Everything carried between calls lives in NotificationPrefs, in
 * SharedPrefsHelper under CLASS_NAME and in the notification database, so separate instances share
 * it.
 */
class PPTagNotificationTask {

    /**
     * Records that noticeId was shown for tagId. With no existing row, it registers a new entity
     * whose count starts at 1 and whose sound field holds today's date as yyyy-MM-dd. Otherwise it
     * raises the entity's priority by one, stamps body with the UTC time in SAVE_DB_BODY_FORMAT
     * and passes the entity to deleteNotificationList. The operator's result is returned, and
     * false makes the caller add one to the DB error count.
     */
    private fun saveNoticedDataToDB(context: Context, tagId: String,
                                    entity: NotificationEntity?, noticeId: String): Boolean {
        Logger.logDebug("[PPTagNotificationTask][saveNoticedDataToDB] noticeID:$noticeId, tagID:$tagId")

        if (null == entity) {
            // The date is formatted in the device's default time zone; Locale.JAPAN only fixes the
            // formatting symbols.
            val strToday = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(Date())
            val noticedEntity = createNoticedEntity(noticeId, tagId)
            noticedEntity.sound = strToday
            val noticeEntities = ArrayList<NotificationEntity>()
            noticeEntities.add(noticedEntity)
            return NotificationDataBaseOperator.registerNotificationList(context, noticeEntities)

        } else {
            val noticeEntities = ArrayList<NotificationEntity>()
            // priority serves as the count of times this notice has been shown, so a stored 2
            // becomes 3.
            entity.priority = entity.priority + 1
            // The !! throws if formatUtcNow returns null, and nothing in this method or in
            // sendTagNotification catches it.
            entity.body = DateUtil.formatUtcNow(SAVE_DB_BODY_FORMAT)!!
            noticeEntities.add(entity)
            return NotificationDataBaseOperator.deleteNotificationList(context, noticeEntities)
        }
    }

    /**
     * Builds the first row for a notice: the ID goes in notificationId, the tag ID in subject, and
     * priority starts at 1 so later saves can add to it.
     */
    private fun createNoticedEntity(notificationId: String, subject: String): NotificationEntity {
        val noticedEntity = NotificationEntity()
        noticedEntity.notificationId = notificationId

        // 通知済みデータについては、1固定でDBに保存する
        noticedEntity.priority = 1
        noticedEntity.subject = subject
        return noticedEntity
    }

    /**
     * Check (5). Returns false only when the config has an NG window set and the current time
     * falls inside it. A null config, no window set, or an exception inside the check all let the
     * notice through.
     */
    private fun isEnableNoticeAtTime(config: FrequencyConfig?): Boolean {
        // コンフィグがnullの場合は、通知確認対象外
        if (null == config) {
            return true
        }
        try {
            val ngStartTime = config.ngStartTime
            val ngEndTime = config.ngEndTime
            // NG時間帯のチェック
            if (FrequencyChecker.isNgTimeSet(ngStartTime, ngEndTime)
                    && DateUtil.isNowBetween(ngStartTime, ngEndTime)) {
                return false
            }

        } catch (e: Exception) {
            val customLogTag = "[PPTagNotificationTask][isEnableNoticeFromTheViewPointOfTime] : "
            LogHelper.logException(e, StringBuilder(customLogTag), Logger, e)
        }

        return true
    }

    /**
     * Clears the per-notice shown count kept in NotificationPrefs. sendTagNotification calls it
     * when this ID was last shown on a day other than today.
     */
    private fun resetNoticeDate(context: Context, noticeID: String) {
        NotificationPrefs.resetNoticedCount(context, noticeID)
    }

    /**
     * Per-notice shown count. saveNotificationPreferences increments it only for IDs made entirely
     * of digits.
     */
    private fun getNoticeCount(context: Context, noticeID: String): Int {
        return NotificationPrefs.getNoticedCount(context, noticeID)
    }

    /**
     * Shown count across all notices for the current day. resetNotificationPreferences sets it
     * back to 0 on the first call of a new day.
     */
    private fun getNoticedCountDaily(context: Context): Int {
        return NotificationPrefs.getNoticedCountDaily(context)
    }

    /**
     * Time of the last notice shown under any ID, written by saveNotificationPreferences as UTC
     * yyyy/MM/dd HH:mm:ss.SSS. Returns null when none is stored.
     */
    private fun getLastNoticeDate(context: Context): String? {
        val lastNoticedDate = NotificationPrefs.getLastNoticedDate(context)
        if (lastNoticedDate != null) {
            return lastNoticedDate
        }
        return null
    }

    /**
     * Count of failed DB saves for the day. At DB_ERROR_COUNT_MAX or above, sendTagNotification
     * switches to the path that bypasses the database.
     */
    private fun getErrorDbCountDaily(context: Context): Int {
        return NotificationPrefs.getDatabaseErrorCount(context)
    }

    /**
     * Returns true only when timestampStr is non-null and DateUtil judges it to fall on today. A
     * parse failure or other exception is logged and read as not today, which makes callers reset
     * their counts.
     */
    private fun isDayTime(timestampStr: String?): Boolean {
        if (null == timestampStr) {
            return false
        }

        try {
            return DateUtil.isToday(timestampStr)

        } catch (e: Exception) {
            val customLogTag = "[PPTagNotificationTask][isDayTime] : "
            LogHelper.logException(e, StringBuilder(customLogTag), Logger, e)
        }

        return false
    }

    /**
     * 通知間隔のチェックを行う.<br></br>
     *
     * @return true:通知可能、false:通知不可能.<br></br>
     */
    private fun isNoticeEnabled(noticeFrequency: FrequencyConfig?,
                                noticeDbEntity: NotificationEntity?, lastNoticedDateStr: String?): Boolean {
        var isEnable = true
        try {
            // isEnable stays true if canPush throws, so a failed check lets the notice through.
            isEnable = FrequencyChecker.canPush(noticeFrequency, noticeDbEntity,
                    lastNoticedDateStr)

        } catch (e: Exception) {
            val customLogTag = "[PPTagNotificationTask][isEnableNoticeOfNotification] : "
            LogHelper.logException(e, StringBuilder(customLogTag), Logger, e)
        }

        LogHelper.logBoolean("[PPTagNotificationTask][isEnableNoticeOfNotification]isEnable:", isEnable, Logger)
        return isEnable
    }

    /**
     * 開封済み通知数のチェックを行う.<br></br>
     *
     * @return true:通知可能、false:通知不可能.<br></br>
     */
    private fun isEnableNoticeOfOpenedCount(noticeFrequency: FrequencyConfig,
                                            noticeDbEntity: NotificationEntity?): Boolean {
        // An openedMaxCount of 0 means no limit. Otherwise the entity's sequence is compared with
        // the limit: with a limit of 3, a sequence of 2 passes and a sequence of 3 blocks.
        if (noticeFrequency.openedMaxCount != 0) {
            if (noticeDbEntity!!.sequence >= noticeFrequency.openedMaxCount) {
                return false
            }
        }
        return true
    }

    /**
     * Checks (1) and (4): first the daily cap on noticedCountDaily, then the minimum interval
     * since lastNoticedDateStr. A dailyMaxCount of 0 or below skips the cap. An interval of 0 or
     * below, or a null date, skips the interval check. A null config makes the !! throw, and the
     * catch turns that into true.
     */
    private fun isEnableNoticeFromTheViewPointOfCount(noticeFrequency: FrequencyConfig?,
                                                      noticedCountDaily: Int, lastNoticedDateStr:
    String?): Boolean {

        var isEnable: Boolean
        try {
            // コンフィグがnullの場合は例外として通知可とする
            val dailyMaxCount = noticeFrequency!!.dailyMaxCount
            if (dailyMaxCount > 0 && FrequencyChecker.isOverDailyMax(dailyMaxCount, noticedCountDaily)) {
                isEnable = false
            } else {
                val noticeInterval = noticeFrequency.noticeInterval
                isEnable = noticeInterval <= 0 || lastNoticedDateStr == null
                        || !FrequencyChecker.isWithinInterval(noticeInterval, lastNoticedDateStr)
            }

        } catch (e: Exception) {
            val customLogTag =
                    "[PPTagNotificationTask][isEnableNotice] : "
            LogHelper.logException(e, StringBuilder(customLogTag), Logger, e)
            isEnable = true
        }

        return isEnable
    }

    /**
     * 位置情報（POI)の条件一致チェックを行う.<br></br>
     * 通知のPOI設定とユーザデータにある位置情報を照合する.<br></br>
     *
     *
     * @param userInfo
     * @param poiConfig
     * @return true:条件一致、false:条件不一致.<br></br>
     */
    private fun checkPOI(userInfo: HashMap<String, Array<String>>?,
                         poiConfig: NoticeHolder): Boolean {
        // A null map, or a map with none of home, work and other, fails before the notification's
        // POI list is read.
        Logger.logDebug("[PPTagNotificationTask][checkPOI] userInfo: $userInfo, poiConfig: $poiConfig")

        // ユーザ情報に位置情報が存在しない場合
        if (userInfo == null) {
            Logger.logDebug("[PPTagNotificationTask][checkPOI] ユーザー情報がnullのため条件不一致.")
            return false

        } else if (userInfo["home"] == null && userInfo["work"] == null
                && userInfo["other"] == null) {
            Logger.logDebug("[PPTagNotificationTask][checkPOI] POI情報がnullのため条件不一致.")
            return false

        }

        // ユーザークラスのPOI連想配列と通知クラスで設定された配列ラベルとの比較を行う
        Logger.logDebug("[PPTagNotificationTask][checkPOI] 通知のPOI情報: " + poiConfig.values
                + ", size: " + poiConfig.values?.size)

        // Each POI kind in values is lower-cased with the default locale and used to look up the
        // user's array, for example Home looks up home. A match needs one entry of that array to
        // equal poiConfig.label. A null values list, or kinds absent from userInfo, end in false.
        if (poiConfig.values != null) {
            for (poi in poiConfig.values!!) {
                if (userInfo[poi.toLowerCase(Locale.getDefault())] != null) {
                    // 位置情報が設定された際の通知設定の位置情報と等しければtrue
                    val array = userInfo[poi.toLowerCase(Locale.getDefault())]!!
                    for (location in array) {
                        if (location == poiConfig.label) {
                            LogHelper.logWithMemo("[PPTagNotificationTask][checkPOI] POI情報条件一致 : ", location, Logger)
                            return true
                        }
                    }
                }
            }
        }
        // 等しい情報が無い場合はfalse
        Logger.logDebug("[PPTagNotificationTask][checkPOI] POI情報条件不一致.")
        return false
    }

    /**
     * IDの条件一致チェックを行う.<br></br>
     * 通知に設定された会員ID情報とユーザデータに設定されたID情報を照合する.<br></br>
     *
     * @param userInfo  ユーザーデータ連想配列.
     * @param memberGroupId 会員ID.
     * @return true:条件一致、false:条件不一致.<br></br>
     */
    private fun checkID(userInfo: HashMap<String, Array<String>>?,
                        memberGroupId: String?): Boolean {
        Logger.logDebug("[PPTagNotificationTask][checkID] userInfo: $userInfo, "
                + "memberGroupId: $memberGroupId")

        // ユーザ情報にID 情報が存在しない場合
        if (userInfo == null) {
            Logger.logDebug("[PPTagNotificationTask][checkID] ユーザー情報がnullのため条件不一致.")
            return false
        } else if (userInfo["member_group_id"] == null) {
            Logger.logDebug("[PPTagNotificationTask][checkID] ID情報がnullのため条件不一致.")
            return false

        }

        // ユーザクラスのIDの連想配列と通知クラスで設定されたIDとの比較を行う
        Logger.logDebug("[PPTagNotificationTask][checkID] ユーザー情報(ID): "
                + userInfo["member_group_id"] + ", " + "size: " + userInfo["member_group_id"]?.size)

        // Matches when any entry of the user's member_group_id array equals memberGroupId exactly.
        // An empty array gives false.
        for (uGroupId in userInfo["member_group_id"]!!) {
            Logger.logDebug("[PPTagNotificationTask][checkID] uGroupId: $uGroupId")
            if (uGroupId == memberGroupId) {
                Logger.logDebug("[PPTagNotificationTask][checkID] ID情報が条件一致.")
                return true
            }
        }
        // 等しい情報が無い場合はfalse
        Logger.logDebug("[PPTagNotificationTask][checkID] ID情報が条件不一致.")
        return false
    }

    /**
     * 通知条件の一致チェックを行う.<br></br>
     *
     * @param context       コンテキスト.
     * @param segmentGroups 通知のセグメント条件.<br></br>
     * @return true:条件一致、false:条件不一致.<br></br>
     */
    private fun checkSegment(context: Context,
                             segmentGroups: List<StringArrayMap>): Boolean {
        Logger.logDebug("[PPTagNotificationTask][checkSegment] segmentGroups: $segmentGroups")

        //インスタンスからユーザーセグメント情報を取得する。
        val userDataMap = PPSettingsManager.getUserDataHash(context)
        // Segment values come from PPSettingsManager, not from the userInfo map the POI and ID
        // checks use. Each looked-up key must hold a String, or the cast below throws.
        Logger.logDebug("[PPTagNotificationTask][checkSegment] ユーザセグメント情報: $userDataMap")

        // セグメント条件の比較を行う.
        for (segmentGroup in segmentGroups) {
            Logger.logDebug("[PPTagNotificationTask][checkSegment] segmentGroup: $segmentGroup")

            // A group marked isAnd passes when andCount reaches its key count; any other group
            // passes on its first matching value. Example: the AND group {age:[30], sex:[F]} with
            // a user whose age is 30 and sex is F counts 2 of 2 keys and passes.
            var andCount = 0
            for (entry in segmentGroup.entries) {
                val key = entry.key
                val nSegs = entry.value
                val nSeg = userDataMap[key] as String?
                // セグメント情報が設定されていない場合.
                if (nSeg == null) {
                    Logger.logDebug(
                            "[PPTagNotificationTask][checkSegment] アプリケーションセグメント未設定")
                    // A key the user has no value for is skipped. In an AND group that key is
                    // never counted, so the group cannot reach its key count.
                    continue
                }

                Logger.logDebug(
                        "[PPTagNotificationTask][checkSegment] nSegs: $nSegs"
                                + ", size: " + nSegs.size)
                // conCount counts the listed values that equal the user's single value. A key
                // counts toward andCount only when every listed value matched, so a list such as
                // [30, 40] can never count.
                var conCount = 0
                for (row in nSegs) {
                    Logger.logDebug("[PPTagNotificationTask][checkSegment] nSeg: $row")
                    if (nSeg == row) {
                        conCount++
                        if (!segmentGroup.isAnd) {
                            LogHelper.logWithMemo("[PPTagNotificationTask][checkSegment] AND条件でない場合、条件一致 : ", nSeg, Logger)
                            return true
                        }
                    }
                }

                if (segmentGroup.isAnd && conCount == nSegs.size) {
                    andCount++
                }
            }
            // A failed group falls through to the next one. If no group passes, or the list is
            // empty, the method returns false.
            if (segmentGroup.isAnd && andCount == segmentGroup.keys.size) {
                Logger.logDebug("[PPTagNotificationTask][checkSegment] 条件一致 : " + segmentGroup.keys.size)
                return true
            }
        }
        Logger.logDebug("[PPTagNotificationTask][checkSegment] 条件不一致.")

        return false
    }

    /**
     * ユーザー情報を利用した通知可否の判断を行う.<br></br>
     *
     * @param context            コンテキスト.
     * @param notification       MasterまたはCacheの通知情報.
     * @param userInfo           セグメント条件、poi、会員IDが格納された連想配列.
     * membergroupId,POI(home,other,work),SegMap(P1-40M3,P1-30M3,P1-20F10, D10-5000)<br></br>
     * @return true:通知可能、false:通知不可能.<br></br>
     */
    private fun isEnableNotificationWithUserInfo(context: Context,
                               notification: NotificationData,
                               userInfo: HashMap<String, Array<String>>?): Boolean {
        Logger.logDebug("[PPTagNotificationTask][isEnableNotificationWithUserInfo] "
                        + "notificationSegmentGroupsConfig:${notification.actions}, notificationPoiConfig:${notification.style}, notificationGroupIdConfig:${notification.channelId}")

        // The checks run in a fixed order: segments, then POI, then member ID, and each is skipped
        // when the notification leaves it unset. The code reads segment groups from actions, the
        // POI config from style and the member group ID from channelId.
        val notificationCriteria: List<StringArrayMap>? = notification.actions
        // 通知情報にセグメントが設定されている場合
        if (notificationCriteria != null) {
            if (!checkSegment(context, notification.actions!!)) {
                Logger.logDebug("[PPTagNotificationTask][isEnableNotificationWithUserInfo] セグメント条件不一致で通知不可.")
                return false
            }
        }
        // 通知情報にPOIが設定されている場合
        if (notification.style != null) {

            // A POI match passes on its own only when no member ID is set. When both are set, both
            // must match.
            if (checkPOI(userInfo, notification.style!!)) {

                // 通知情報に会員IDが設定されている場合
                if (notification.channelId != null) {
                    return checkID(userInfo, notification.channelId)
                } else {
                    // 通知情報に会員IDが未設定の場合会員ID判定は不要
                    return true
                }

            } else {
                Logger.logDebug("[PPTagNotificationTask][isEnableNotificationWithUserInfo] POI条件不一致で通知不可.")
                return false
            }

        } else {
            // 通知情報にPOIが未設定の場合POI判定は不要

            // 通知情報に会員IDが設定されている場合
            if (notification.channelId != null) {
                return checkID(userInfo, notification.channelId)
            } else {
                // 通知情報に会員IDが未設定の場合会員ID判定は不要
                return true
            }
        }
    }

    /**
     * 通知をユーザが受け取るための条件判定を行い、通知可能な場合は通知を発行する.<br></br>
     *
     * @param tagInf           最新のタグ情報.
     * @param notification     判定対象の通知.
     * @param globalConfig     1ユーザーあたりのフリークエンシーコンフィグ.
     * @return 0:通知発行、1004:通知情報による通知不可、1012:フリークエンシーによる通知不可.
     */
    private fun sendTagNotification(context: Context,
                                    tagInf: PPTagInf,
                                    notification: NotificationData,
                                    userInfo: HashMap<String, Array<String>>?,
                                    appDataNoticeList: MutableList<NotificationData>,
                                    dailyNoticedCount: Int,
                                    globalConfig: FrequencyConfig?): Int {
        // Returns resultOK, ERROR_NOTIFICATION_INFO or ERROR_FREQUENCY_LIMIT, and
        // dispatchNotifications tallies the result. Every frequency rejection also broadcasts a
        // PPErrorCause that names the check that failed.
        Logger.logDebug("[PPTagNotificationTask][noticeTagNotification]")

        val noticeID = notification.tag
        LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification]noticeID:", noticeID, Logger)

        // 通知IDに紐づく最新の通知日時文字列を取得
        var lastNoticedDateStr = NotificationPrefs.getNoticeDate(context, noticeID)
        LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification]lastNoticeDateOfNoticeID:", lastNoticedDateStr, Logger)

        // 最新の通知日が当日の日付かチェック
        if (!isDayTime(lastNoticedDateStr)) {
            // 通知済み回数をリセットする
            resetNoticeDate(context, noticeID)
        }

        // ユーザー情報の判定(セグメント、POI、会員ID)
        if (!isEnableNotificationWithUserInfo(context, notification, userInfo)) {
            LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification]セグメント、POI、会員IDでチェック失敗 :", noticeID, Logger)
            return ERROR_NOTIFICATION_INFO
        }

        // Detection details passed to the issued notification and to the impression log. A null
        // element leaves the kind and ID null.
        val element = tagInf.element
        val poiKind = element?.kind
        val detectTagId = tagInf.tagId
        val detectId = element?.id

        //DB通知のエラー回数が上限を超えたかチェック
        var dbErrorDate = getErrorDbCountDaily(context)
        // With 10 or more DB save failures recorded today, the database lookup and all DB-based
        // checks are bypassed. noticeWithTag sets the count back to 0 on a new day.
        if (isDailyLimitReached(dbErrorDate)) {
            LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification]DB接続失敗回数が上限に達している :", noticeID, Logger)
            return handleMaxDbErrorFrequency(context, notification, dailyNoticedCount,
                    dbErrorDate, lastNoticedDateStr, userInfo, poiKind, detectTagId, detectId)
        }

        val noticeFrequencyConfig: FrequencyConfig? = notification.frequencyConfig
        // Null when this notice has never been saved. A null entity skips every per-notice
        // frequency check below and makes saveNoticedDataToDB insert a new row.
        var ndEntity: NotificationEntity? = NotificationDataBaseOperator.getNotification(context, noticeID)

        Logger.logDebug("[PPTagNotificationTask][noticeTagNotification]ndEntity :$ndEntity")
        // The checks below run only when the notice has a saved row and a stored show time. The
        // first one applies the per-user config's interval rules to this notice, and the !! on
        // globalConfig throws if that config is null.
        Logger.logDebug("[PPTagNotificationTask][noticeTagNotification]noticeFrequencyConfig :$noticeFrequencyConfig")

        // 1ユーザーあたりのフリークエンシーチェック(2)
        if (null != ndEntity
            && !TextUtils.isEmpty(lastNoticedDateStr)) {
            // 通知間隔の条件をチェックする
            if (!isNoticeEnabled(globalConfig!!, ndEntity, lastNoticedDateStr!!)) {
                LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 1ユーザーあたりのフリークエンシーチェック(2) or (3) 通知不可 通知ID: ", noticeID, Logger)

                val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                        PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION)
                ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, ndEntity, globalConfig, null, lastNoticedDateStr, noticeID)

                return ERROR_FREQUENCY_LIMIT
            }

            if (null != noticeFrequencyConfig) {
                // Refreshes the entity's opened count (sequence) before the opened-limit check
                // reads it.
                ndEntity = FrequencyChecker.refreshOpenedCount(context, ndEntity, noticeFrequencyConfig)

                // 開封済み通知数のチェック
                if (!isEnableNoticeOfOpenedCount(noticeFrequencyConfig, ndEntity)) {
                    LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 開封済み通知が上限 通知ID: ", noticeID, Logger)
                    val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_OPENED_COUNT)
                    ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, ndEntity, noticeFrequencyConfig, null, null, noticeID)
                    return ERROR_FREQUENCY_LIMIT
                }

                // 1通知あたりのフリークエンシーチェック(2) or (3)
                lastNoticedDateStr = NotificationPrefs.getNoticeDate(context, noticeID)
                // Re-reads the stored show time for this ID. When none is stored, the per-notice
                // interval check is skipped.
                if (lastNoticedDateStr != null && !isNoticeEnabled(noticeFrequencyConfig, ndEntity, lastNoticedDateStr)) {
                    LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 1通知あたりのフリークエンシーチェック(2) or (3) 通知不可 通知ID: ", noticeID, Logger)
                    val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION)
                    ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, ndEntity, noticeFrequencyConfig, null, lastNoticedDateStr, noticeID)
                    return ERROR_FREQUENCY_LIMIT
                }

                // 1通知あたりのフリークエンシーチェック(1)
                val noticedCount = getNoticeCount(context, noticeID)
                // Passes this notice's own shown count, so the per-notice dailyMaxCount caps how
                // often this ID is shown per day, not the total across notices.
                if (!isEnableNoticeFromTheViewPointOfCount(noticeFrequencyConfig, noticedCount, lastNoticedDateStr)) {
                    LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 1通知あたりのフリークエンシーチェック(1) 通知不可 通知ID: ", noticeID, Logger)
                    val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_PER_DAY)
                    ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, null, noticeFrequencyConfig, noticedCount, lastNoticedDateStr, noticeID)

                    return ERROR_FREQUENCY_LIMIT
                }
            }
        }

        // 通知時間チェック
        if (null == noticeFrequencyConfig || isEnableNoticeAtTime(noticeFrequencyConfig)) {
            // Only NOTIFICATION_BAR and APPDATA_ONLY are shown. Any other mode returns
            // ERROR_NOTIFICATION_INFO before anything is saved.
            if (NotificationData.DisplayMode.NOTIFICATION_BAR == notification.displayMode) {
                LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 通知バー通知 通知ID: ", noticeID, Logger)
                NotificationCreator.issueNotification(context, notification, poiKind, detectTagId, detectId)
            } else if (NotificationData.DisplayMode.APPDATA_ONLY == notification.displayMode) {
                // App-data notices do not go to the notification bar. They are gathered so
                // dispatchNotifications can hand them to the listener in one list, and their
                // impression log is written on the notification thread.
                Logger.logDebug("[PPTagNotificationTask][noticeTagNotification] アプリデータのみ通知 通知ID: $noticeID")

                // アプリデータの通知結果になるためリストに追加する
                appDataNoticeList.add(notification)

                // インプレッションログを保存する
                postImpressionLog(context, notification, poiKind, detectTagId, detectId)

            } else {
                LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 通知タイプエラー 通知ID: ", noticeID, Logger)
                return ERROR_NOTIFICATION_INFO
            }
        } else {
            // Reached only when a per-notice config exists and its NG window covers the current
            // time.
            LogHelper.logWithMemo("[PPTagNotificationTask][noticeTagNotification] 1通知あたりのフリークエンシーチェック(5) 通知不可 通知ID: ", noticeID, Logger)
            val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION,
                    PPErrorCause.ErrorCause.FREQUENCY_NG_TIME)
            ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, null, noticeFrequencyConfig, null, null, noticeID)
            return ERROR_FREQUENCY_LIMIT
        }

        // 通知済みデータをDBに保存する
        if (!saveNoticedDataToDB(context, tagInf.tagId, ndEntity, noticeID)) {
            // DB保存に失敗した場合はDBエラー回数を加算する
            Logger.logDebug("[PPTagNotificationTask][noticeTagNotification] 通知情報保存時DBエラー 通知ID: $noticeID")
            // The failure is counted, but the notice still counts as shown; the new error count is
            // saved below.
            dbErrorDate++
        }

        // Adds one to the day total read before this row, and stores this ID's count and time.
        saveNotificationPreferences(context, dailyNoticedCount + 1, dbErrorDate, noticeID)
        return resultOK
    }

    /**
     * DBエラー回数が上限に達している場合の通知可否判定と通知発行.<br></br>
     *
     * @return 0:通知発行、1004:ユーザー情報条件不一致、1012:フリークエンシーによる通知不可.<br></br>
     */
    private fun handleMaxDbErrorFrequency(context: Context, notification: NotificationData, dailyNoticedCount: Int, errorDbCountDaily: Int, lastNoticedDateStr: String?, userInfo: HashMap<String, Array<String>>?, poiKind: String?, detectTagId: String?, detectId: String?): Int {
        // Fallback used while DB saves keep failing. User matching runs again; then, when
        // isWithinConfig is false, the per-notice count check (1)/(4) and the NG-time check (5)
        // run. No database read or write happens here.
        Logger.logDebug("[PPTagNotificationTask][frequencyControlCaseMaxDbError]"
                + "noticedCountDaily:" + dailyNoticedCount + ", errorDbCountDaily:" + errorDbCountDaily + ","
                + "lastNoticedDateStr:" + lastNoticedDateStr + ", userInfo:" + userInfo
                + ", detectKind:" + poiKind + ", detectTagId:" + detectTagId + ", detectId:" + detectId)
        //ユーザー情報の判定(セグメント,poi会員ID)
        if (!isEnableNotificationWithUserInfo(context, notification, userInfo)) {
            Logger.logDebug("[PPTagNotificationTask][frequencyControlCaseMaxDbError]セグメント、POI、会員IDでチェック失敗")
            return ERROR_NOTIFICATION_INFO
        }
        // Uses this notice's own shown count together with the last-show time the caller read for
        // this ID.
        val noticedCount = getNoticeCount(context, notification.tag)
        val noticeFrequencyConfig = notification.frequencyConfig
        // コンフィグがnullまたは、コンフィグの通知間隔時間、一日の回数が0の場合
        if (!FrequencyChecker.isWithinConfig(noticeFrequencyConfig)) {
            // フリークエンシーチェック(1) or (4)
            if (!isEnableNoticeFromTheViewPointOfCount(noticeFrequencyConfig, noticedCount, lastNoticedDateStr)) {
                Logger.logDebug("[PPTagNotificationTask][frequencyControlCaseMaxDbError] フリークエンシーによる通知発行不可 (1)1日あたりの上限、(4)ユーザの通知間隔")
                ErrorCauseBroadcastSender.sendErrorCause(context, PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_DAY), null, noticeFrequencyConfig, noticedCount, lastNoticedDateStr, notification.tag)
                return ERROR_FREQUENCY_LIMIT
            }
            // フリークエンシーチェック(5)
            if (!isEnableNoticeAtTime(noticeFrequencyConfig)) {
                Logger.logDebug("[PPTagNotificationTask][frequencyControlCaseMaxDbError] フリークエンシーによる通知発行不可 (5)通知NG時間帯")
                ErrorCauseBroadcastSender.sendErrorCause(context, PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_NG_TIME), null, noticeFrequencyConfig, null, null, notification.tag)
                return ERROR_FREQUENCY_LIMIT
            }
        }
        // 通知実施
        NotificationCreator.issueNotification(context, notification, poiKind, detectTagId, detectId)
        val curErrorDbCountDaily = errorDbCountDaily
        // The error count is stored as received and no row is written, so this path stays in use
        // until noticeWithTag resets the counters. The notice goes to issueNotification whatever
        // its displayMode.
        saveNotificationPreferences(context, dailyNoticedCount + 1, curErrorDbCountDaily, notification.tag)
        Logger.logDebug("[PPTagNotificationTask][frequencyControlCaseMaxDbError] DBエラー最大時の通知発行実施")
        return resultOK
    }

    /**
     * True from DB_ERROR_COUNT_MAX upward: a count of 9 gives false, and 10 or 11 gives true.
     */
    private fun isDailyLimitReached(errorDbCountDaily: Int): Boolean {
        // DBエラー回数が上限に達しているか
        return errorDbCountDaily > 0 && DB_ERROR_COUNT_MAX <= errorDbCountDaily
    }

    /**
     * Per-notice count and time are stored only for IDs made of digits. The day total, the DB
     * error count and the last-show time are stored for every ID, all with the same UTC timestamp.
     */
    private fun saveNotificationPreferences(context: Context, dailyNoticedCount: Int,
                                            dbErrorDate: Int, noticeId: String) {
        val timestampStr = DateUtil.formatUtcNow("yyyy/MM/dd HH:mm:ss.SSS")

        if (DigitsUtil.isDigitsOnly(noticeId)) {
            NotificationPrefs.incrementNoticedCount(context, noticeId)
            NotificationPrefs.setNoticeDate(context, noticeId, timestampStr)
        }
        NotificationPrefs.setNoticedCountDaily(context, dailyNoticedCount)
        NotificationPrefs.setDatabaseErrorCount(context, dbErrorDate)
        NotificationPrefs.setLastNoticedDate(context, timestampStr)
        Logger.logDebug("[PPTagNotificationTask][saveNotificationPreferences] 最終1日の通知回数: $dailyNoticedCount")
        Logger.logDebug("[PPTagNotificationTask][saveNotificationPreferences]最終DBエラー回数: $dbErrorDate")
        Logger.logDebug("[PPTagNotificationTask][saveNotificationPreferences]最終通知発行時間: $timestampStr")
    }

    /**
     * Element 0 is removed from the caller's list, so each list must be passed here only once. The
     * remaining rows are checked in order, and each row may change the counters that the next row
     * reads.
     */
    private fun dispatchNotifications(context: Context, notifications: MutableList<NotificationData>,
                                      tagInf: PPTagInf, userInfo: HashMap<String, Array<String>>?, isSdkCall: Boolean) {
        Logger.logDebug("[PPTagNotificationTask][callNotification]")

        // The head of the list carries only the per-user config. It is read before removal and
        // passed to every row.
        val globalConfig: FrequencyConfig? = notifications[0].frequencyConfig
        Logger.logDebug("[PPTagNotificationTask][callNotification]取得した1ユーザーあたりの最新コンフィグ: $globalConfig")
        // 0番目はリストのトップにあり、globalConfigなので削除
        notifications.removeAt(0)

        var resultErrorAlert = false
        var resultErrorCode = false
        var hasResultSuccess = false
        var appDataNoticeList = ArrayList<NotificationData>()

        // The counters are re-read on every pass, because a row that was just shown has raised the
        // day total and moved the last-show time.
        for (row in notifications) {

            //フリークエンシーチェック(1)の条件で使用
            val dailyNoticedCount = getNoticedCountDaily(context)
            val lastNoticedTime = getLastNoticeDate(context)
            Logger.logDebug("[PPTagNotificationTask][callNotification] 1日の通知済み回数:" + dailyNoticedCount
                    + ", 最終通知発行日時:" + lastNoticedTime)

            // apiで取得したファーストコンフィグのチェック(1)
            if (isEnableNoticeFromTheViewPointOfCount(
                            globalConfig, dailyNoticedCount, lastNoticedTime)) {

                // apiで取得したファーストコンフィグのチェック(5)
                if (isEnableNoticeAtTime(globalConfig)) {

                    // isSdkCall is stored on the row, and ImpressionLogRunnable uses it to choose
                    // between the push impression log and the plain one.
                    row.isAlreadyRead = isSdkCall

                    val retVal = sendTagNotification(context, tagInf, row, userInfo, appDataNoticeList, dailyNoticedCount, globalConfig)

                    // Any success suppresses the failure callback. Otherwise a frequency limit
                    // outranks an info error: one row returning 1012 and another returning 1004
                    // reports 1012.
                    when (retVal) {
                        resultOK -> {
                            hasResultSuccess = true
                        }
                        ERROR_FREQUENCY_LIMIT -> {
                            resultErrorAlert = true
                        }
                        else -> {
                            resultErrorCode = true
                        }
                    }

                    Logger.logDebug("[PPTagNotificationTask][callNotification] TagId: " + tagInf.tagId)

                } else {
                    // apiで取得したファーストコンフィグのチェック(5)にひっかかったのでNGの通知を行う
                    Logger.logDebug("[PPTagNotificationTask][callNotification]取得した最新1ユーザーあたりのコンフィグによる通知発行不可 (5)通知NG時間帯")

                    ErrorCauseBroadcastSender.sendErrorCause(context, PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_NG_TIME), null, globalConfig, null, null, row.tag)

                }
            } else {
                // apiで取得したファーストコンフィグのチェック(1)にひっかかったのでNGの通知を行う
                Logger.logDebug("[PPTagNotificationTask][callNotification]取得した最新1ユーザーあたりのコンフィグによる通知発行不可 (1)1日あたりの上限、(4)ユーザの通知間隔")

                ErrorCauseBroadcastSender.sendErrorCause(context, PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_DAY), null, globalConfig, dailyNoticedCount, lastNoticedTime, row.tag)
                // A rejection here counts as a frequency failure in the final callback. The
                // NG-time rejection above sets no flag, so if every row is stopped that way the
                // result is ERROR_NO_NOTIFICATION.
                resultErrorAlert = true

            }
        }

        // 通知処理終了
        if (!hasResultSuccess && resultErrorAlert) {
            notifyFailure(ERROR_FREQUENCY_LIMIT, isSdkCall)

        } else if (!hasResultSuccess && resultErrorCode) {
            notifyFailure(ERROR_NOTIFICATION_INFO, isSdkCall)
        } else if (!hasResultSuccess && !resultErrorAlert) {
            notifyFailure(ERROR_NO_NOTIFICATION, isSdkCall)
        }

        // The app-data list is sent even when it is empty and even after a failure callback.
        NotificationService.getListener().sendAppDataNotices(appDataNoticeList)
    }

    /**
     * Posts the log write to the notification thread, so its exceptions stay inside
     * ImpressionLogRunnable. A null row does nothing.
     */
    private fun postImpressionLog(context: Context, curRow: NotificationData?, poiKind: String?,
                                  detectTagId: String?, detectId: String?) {
        if (curRow == null) {
            return
        }
        val impressionLogRunnable = ImpressionLogRunnable(curRow, context, poiKind, detectTagId,
                detectId)
        MainHandlerThreadTask.getInstance(context).postNotificationThread(impressionLogRunnable)
    }

    /**
     * A null batch, or a list with one entry or none, means there is nothing to show, since the
     * first entry is only the per-user config. Both cases report ERROR_NO_NOTIFICATION, and the
     * short-list case also broadcasts NOTIFICATION_INFO with ID -1.
     */
    private fun checkNotification(context: Context,
                                  notifyData: NotificationBatch?, tagInf: PPTagInf, isSdkCall: Boolean) {
        if (notifyData == null) {
            Logger.logDebug("[PPTagNotificationTask][checkNotification] 通知が存在しない")
            notifyFailure(ERROR_NO_NOTIFICATION, isSdkCall)
            return
        }

        val notifications = notifyData.notifications
        // 取得リストがnullまたは1件以下であった場合
        if (notifications == null
                || notifications.size <= 1) {
            // 処理終了なのでアラートを上げ終了する
            Logger.logDebug("[PPTagNotificationTask][checkNotification]取得通知なし: 終了")
            notifyFailure(ERROR_NO_NOTIFICATION, isSdkCall)
            ErrorCauseBroadcastSender.sendErrorCause(context, PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.NOTIFICATION_INFO), null, null, null, null, "-1")

        } else {
            // ユーザ情報の取得
            var userInfo: HashMap<String, Array<String>>? = null
            // User info is fetched only when the batch reports hasMore. Otherwise dispatch runs
            // with null userInfo, and any POI or member-ID condition then fails.
            if (notifyData.hasMore()) {
                val userInfoRequest = UserInfoRequest(context)

                // Uses the direct request when the device is online and FCM is not forced;
                // otherwise it takes the FCM route with the notifications and the tag.
                if (NetworkInfoUtil.isNetworkConnected(context) && !SettingsSharedPreferences.isFcmCommunicationForced(context)) {
                    userInfo = userInfoRequest.requestUserInfo()
                } else {
                    userInfo = userInfoRequest.requestFcmUserInfo(notifications, tagInf)
                }
                // A null result ends processing here without any failure callback.
                if (userInfo == null) {
                    return
                }
            }
            // 通知リスト中の通知に対して、通知条件の一致・フリークエンシー判定を行い、
            // 通知可能な場合は通知を発行する.
            dispatchNotifications(context, notifications, tagInf, userInfo, isSdkCall)
        }
    }

    /**
     * Entry point for a notice-list JSON reply. The hard cast throws if tagInfo is missing or of
     * another type. The SDK flag is read back from what noticeWithTag stored, because this call
     * does not carry it.
     */
    fun handleReceivedNoticelist(context: Context, jsonData: String, hashMap: HashMap<String, Any?>) {
        Logger.logDebug("[PPTagNotificationTask][handleReceivedNoticelist] jsonData: $jsonData")
        val tagInf = hashMap["tagInfo"] as PPTagInf

        val noticeListRequest = NoticeListRequest(context)
        val response = noticeListRequest.getNotificationsEntity(jsonData)

        val isSdkCall = SharedPrefsHelper.getBoolean2(context, CLASS_NAME, KEY_SDK_CALL)
        checkNotification(context, response, tagInf, isSdkCall)
    }

    /**
     * Entry point for a user-info JSON reply, together with the tag and the list it belongs to. A
     * missing or mistyped tagInfo or notificationList makes the method do nothing.
     */
    fun handleReceivedUserInfo(context: Context, jsonData: String, hashMap: HashMap<String, Any?>) {
        Logger.logDebug("[PPTagNotificationTask][handleReceivedUserInfo] jsonData: $jsonData")
        val tagInf = hashMap["tagInfo"] as? PPTagInf?
        val notifications = hashMap["notificationList"] as? MutableList<NotificationData>
        if (tagInf != null && notifications != null) {
            val userInfoRequest = UserInfoRequest(context)
            val userInfo = userInfoRequest.parseUserInfo(jsonData)

            val isSdkCall = SharedPrefsHelper.getBoolean2(context, CLASS_NAME, KEY_SDK_CALL)
            // A null parse reports ERROR_NOTIFICATION_INFO. Dispatch then still runs with null
            // userInfo, and only notifications without POI or member-ID conditions can pass.
            if (userInfo == null) {
                notifyFailure(ERROR_NOTIFICATION_INFO, isSdkCall)
            }
            dispatchNotifications(context, notifications, tagInf, userInfo, isSdkCall)
        }
    }

    /**
     * Starting point for a detected tag. It validates the input, checks the OS notification
     * permission and the local frequency limits, then gets the notice list. The list comes either
     * directly, which continues into checkNotification, or through an FCM request, which ends this
     * call.
     */
    fun noticeWithTag(context: Context?, tagInf: PPTagInf?, isSdkCall: Boolean) {
        Logger.logDebug("[PPTagNotificationTask][noticeWithTag]")

        if (null == context || tagInf == null) {
            notifyFailure(ERROR_PARAMETER, isSdkCall)
            return
        }

        // 端末の通知許可をチェック
        if (!NotificationUtil.isNotificationEnabled(context)) {
            Logger.logDebug("[PPTagNotificationTask][noticeWithTag] 端末の通知設定がOFFのため、以降の処理を行わない")
            notifyFailure(ERROR_NOTIFICATION_DISABLED, isSdkCall)
            return
        }

        // 前回の通知発行日時を取得
        val lastNoticedDateStr = getLastNoticeDate(context)
        // 前回の通知発行日時が0:00より過去ではないかのチェック
        val isDayTime = isDayTime(lastNoticedDateStr)

        val dailyNoticedCount: Int
        // On the first call of a new day, or when no last-show time is stored, the day total and
        // the DB error count go back to 0.
        if (isDayTime) {
            // 通知発行回数の取得
            dailyNoticedCount = getNoticedCountDaily(context)

        } else {
            dailyNoticedCount = 0
            resetNotificationPreferences(context)
        }
        // 最新のノーティフィケーションコンフィグの取得
        val globalFrequencyConfig = FrequencyConfigController.loadConfig(context)
        if (!FrequencyChecker.isConfigUpdateDue(globalFrequencyConfig)) {
            // フリークエンシーチェック(1)
            if (!isEnableNoticeFromTheViewPointOfCount(
                            globalFrequencyConfig, dailyNoticedCount, lastNoticedDateStr)) {
                Logger.logDebug("[PPTagNotificationTask][noticeWithTag] 端末内コンフィグ(1日あたりの上限, 1ユーザーあたりの通知間隔)による通知発行不可")
                notifyFailure(ERROR_FREQUENCY_LIMIT, isSdkCall)
                val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY)
                ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, null, globalFrequencyConfig, dailyNoticedCount, lastNoticedDateStr, "-1")
                return

            }

            // フリークエンシーチェック(5)
            if (!isEnableNoticeAtTime(globalFrequencyConfig)) {
                Logger.logDebug("[PPTagNotificationTask][noticeWithTag] 端末内コンフィグ(NG時間)による通知発行不可")
                notifyFailure(ERROR_FREQUENCY_LIMIT, isSdkCall)

                val errorCause = PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_NG_TIME)
                ErrorCauseBroadcastSender.sendErrorCause(context, errorCause, null, globalFrequencyConfig, null, null, "-1")

                return
            }
        }

        Logger.logDebug("[PPTagNotificationTask][noticeWithTag] tagDir  : " + tagInf.targetTagDir)
        Logger.logDebug("[PPTagNotificationTask][noticeWithTag] tag Id : " + tagInf.tagId)
        Logger.logDebug("[PPTagNotificationTask][noticeWithTag] event  : " + tagInf.event)


        // SDKからの呼び出しかどうかを保存する
        SharedPrefsHelper.setBoolean(
                context,
                CLASS_NAME,
                KEY_SDK_CALL, isSdkCall)

        // The flag saved just above lets handleReceivedNoticelist and handleReceivedUserInfo route
        // failures the same way when a reply arrives through them.
        val sendJob = NoticeListRequest(context)

        sendJob.setTagInfo(tagInf)

        // Same routing rule as the user-info fetch. The direct fetch is synchronous and continues
        // here; the FCM request returns without calling checkNotification.
        if (NetworkInfoUtil.isNetworkConnected(context) && !SettingsSharedPreferences.isFcmCommunicationForced(context)) {

            Logger.logDebug("[PPTagNotificationTask][noticeWithTag] ローカル通知 (ネットワーク接続あり) -> S3")
            val tagNotifications = sendJob.fetchNotifications()
            checkNotification(context, tagNotifications, tagInf, isSdkCall)

        } else {
            Logger.logDebug("[PPTagNotificationTask][noticeWithTag] ローカル通知 (ネットワーク接続なし) -> FCM")
            sendJob.requestFcmNoticeList()
        }
    }

    /**
     * CLASS_NAME and KEY_SDK_CALL name the preference that keeps the SDK flag between calls.
     * Result codes: 0 shown, 1001 null argument, 1004 notification or user-info mismatch, 1010 OS
     * notifications off, 1011 nothing shown, 1012 frequency limit.
     */
    companion object {
        private const val CLASS_NAME = "PPTagNotificationTask"
        private const val KEY_SDK_CALL = "sdkCall"
        private const val SAVE_DB_BODY_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"
        private const val DB_ERROR_COUNT_MAX = 10
        private const val resultOK = 0
        private const val ERROR_PARAMETER = 1001
        private const val ERROR_NOTIFICATION_INFO = 1004
        private const val ERROR_NOTIFICATION_DISABLED = 1010
        private const val ERROR_NO_NOTIFICATION = 1011
        private const val ERROR_FREQUENCY_LIMIT = 1012
    }

    /**
     * Resets only the day total and the DB error count. Per-notice counts are reset separately by
     * sendTagNotification.
     */
    private fun resetNotificationPreferences(context: Context) {
        NotificationPrefs.setNoticedCountDaily(context, 0)
        NotificationPrefs.setDatabaseErrorCount(context, 0)
    }

    /**
     * Runs started by the SDK report through SDKManagerListenerSender as a service-start failure;
     * all others report through NotificationListenerSender.
     */
    private fun notifyFailure(errorCode: Int, isSdkCall: Boolean) {
        Logger.logDebug("[PPTagNotificationTask][doFailCallback] errorCode : $errorCode")
        if (isSdkCall) {

            val broadcastSender = SDKManagerListenerSender()
            broadcastSender.notifyServiceStartFailure(errorCode)
        } else {
            NotificationListenerSender().notifyFailureNotice(errorCode)
        }
    }
}
