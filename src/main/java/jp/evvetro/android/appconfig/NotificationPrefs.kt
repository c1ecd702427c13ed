/*
 * Keeps two groups of state in SharedPreferences through SharedPrefsHelper: notification counters
 * and dates in the "pp_notification_data" file, and a log of FCM request and response exchanges.
 * The log is a JSON array stored as one string under "fcm_info_list" in the "pp_fcm_info" file.
 * The counter methods are plain get/set pairs keyed by notice ID or by fixed names. The FCM
 * methods act only when AppMeta.isSdkDevelopFlag is true, and each one rereads the whole array,
 * edits or appends one entry, and writes it back. They form a chain: saveFCMRequestInfo creates an
 * entry, saveFCMRetryRequestInfo links retry IDs to it, saveFCMTimeout flags it and
 * saveFCMResponseInfo attaches the reply.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.text.TextUtils
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import org.json.JSONArray
import org.json.JSONObject

object NotificationPrefs {

    fun getNoticedCount(context: Context, noticeId: String?): Int {
        // A null ID reads as 0 without touching storage. An empty ID also yields 0, because
        // getInt2 rejects empty keys and returns the default.
        val notice_id = noticeId ?: return 0
        // The notice ID itself is the key, so each notice has its own counter in the shared file.
        return SharedPrefsHelper.getInt2(context, "pp_notification_data", notice_id, 0)
    }

    fun incrementNoticedCount(context: Context, noticeId: String) {
        // This is a read followed by a write with no lock, so a stored 2 becomes 3. With an empty
        // ID the read gives 0 and setInt's validation skips the write.
        val currentNoticed = getNoticedCount(context, noticeId)
        SharedPrefsHelper.setInt(context, "pp_notification_data",
                noticeId, currentNoticed + 1)
    }

    fun resetNoticedCount(context: Context, noticeId: String?) {
        val notice_id = noticeId ?: return  // ここでこのメソッドを抜ける
        // The counter is set to 0 rather than removed, so later reads return 0 in both cases.
        SharedPrefsHelper.setInt(context, "pp_notification_data",
                notice_id, 0)
    }

    fun getNoticeDate(context: Context, noticeId: String): String? {
        // The per-notice key is the prefix plus the ID, such as "last_noticed_date_42". The
        // trailing underscore keeps it apart from the global "last_noticed_date" key. Returns null
        // when nothing is stored.
        return SharedPrefsHelper.getString2(context, "pp_notification_data", "last_noticed_date_" + noticeId)
    }

    fun setNoticeDate(context: Context, noticeId: String, date: String?) {
        // A null date is passed through, and SharedPreferences treats putString with null as
        // removing the key.
        SharedPrefsHelper.setString(context, "pp_notification_data",
                "last_noticed_date_" + noticeId, date)
    }

    fun getLastNoticedDate(context: Context): String? {
        return SharedPrefsHelper.getString2(context, "pp_notification_data", "last_noticed_date")
    }

    fun setLastNoticedDate(context: Context, date: String?) {
        // Unlike setNoticeDate, a null date here leaves the stored value untouched instead of
        // clearing it.
        val date1 = date ?: return
        SharedPrefsHelper.setString(context, "pp_notification_data",
                "last_noticed_date", date1)
    }

    fun getNoticedCountDaily(context: Context): Int {
        return SharedPrefsHelper.getInt2(context, "pp_notification_data", "noticed_count_daily", 0)
    }

    fun setNoticedCountDaily(context: Context, count: Int) {
        // Negative counts are dropped without a log. Zero is accepted, so passing 0 is how the
        // daily count is reset.
        if (count < 0) {
            return
        }
        SharedPrefsHelper.setInt(context, "pp_notification_data", "noticed_count_daily",
                count)
    }

    fun getDatabaseErrorCount(context: Context): Int {
        return SharedPrefsHelper.getInt2(context, "pp_notification_data", "database_error_count", 0)
    }

    fun setDatabaseErrorCount(context : Context, count: Int) {
        // Same guard as the daily count: negatives are dropped, while zero and positive values are
        // stored.
        if(count < 0) {
            return
        }
        SharedPrefsHelper.setInt(context, "pp_notification_data",
                "database_error_count", count)
    }

    /**
     * 通知でサーバーにリクエストを送る際に、一時保存処理をする。
     * @param context
     * @param messageId サーバーからのFCMRequestのmessageId = requestId
     * @param requestParam サーバーからのFCMRequestのBodyのdata = パラメータの大枠
     * @param requestType beaconAuth、userInfo、noticeList......
     * @param requestUrl リクエスト先のURL
     */
    fun saveFCMRequestInfo(context: Context, messageId: String, requestParam: JSONObject,
                                  requestType: String, requestUrl: String) {
        // Records only when AppMeta.isSdkDevelopFlag is true; otherwise the shared log is left as
        // it is.
        if(!AppMeta.isSdkDevelopFlag(context)) {
            return
        }

        try {
            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMRequestInfo] " +
                    "messageId:$messageId, requestParam:$requestParam, requestType:$requestType, requestUrl:$requestUrl")
            val fcmInfoListOld = SharedPrefsHelper.getString2(context, "pp_fcm_info", "fcm_info_list")
            // A missing or empty stored string starts a fresh array. A malformed string makes
            // JSONArray throw, which is caught below, so nothing is written.
            val fcmArray = if (!TextUtils.isEmpty(fcmInfoListOld)) {
                JSONArray(fcmInfoListOld)
            } else {
                JSONArray()
            }
            // fcmInfoを入れるJsonObjectを使用する
            val tmpData = JSONObject()
            tmpData.put("message_id", messageId)
            tmpData.put("request_param", requestParam)
            tmpData.put("request_type", requestType)
            tmpData.put("request_url", requestUrl)
            val date = System.currentTimeMillis()
            // Every time field in this log uses this millisecond pattern through DateUtil.
            tmpData.put("request_time", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))
            // Starts as false. Only saveFCMTimeout sets it to true, and only when this request's
            // second retry ID times out.
            tmpData.put("request_timeout_flag", false)

            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMRequestInfo] 保存情報Json:${tmpData.toString(3)}")
            // New entries go at the end, so entries stay in request order. A repeated message ID
            // becomes a separate entry, and the other methods only ever touch the first match.
            fcmArray.put(tmpData)
            SharedPrefsHelper.setString(context, "pp_fcm_info",
                    "fcm_info_list", fcmArray.toString())
        } catch (e : Exception) {
            // Any failure, including a JSON error, is logged and swallowed, and the caller gets no
            // signal.
            e.printStackTrace()
            Logger.logError("[PPNotificationSharedPreferences][saveFCMRequestInfo] : " + e.message, e)
        }
    }

    /**
     * 通知でサーバーにリクエストを送った後の、BE側からのレスポンスを一時保存する。
     * @param context
     * @param remoteMessage レスポンス
     *
     * リクエスト種別がbeaconAuth・noticeList・userInfoで保存済みの情報がある場合は、
     * IDが一致する最初の項目にレスポンスを追記する。それ以外は新しい項目として追加する。
     */
    fun saveFCMResponseInfo(context: Context, remoteMessage: RemoteMessage) {
        // Uses the same AppMeta.isSdkDevelopFlag gate as the request side.
        if(!AppMeta.isSdkDevelopFlag(context)) {
            return
        }

        try {
            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMResponseInfo] remoteMessage:$remoteMessage")
            val fcmInfoListOld = SharedPrefsHelper.getString2(context, "pp_fcm_info", "fcm_info_list")
            val fcmArray = if (!TextUtils.isEmpty(fcmInfoListOld)) {
                JSONArray(fcmInfoListOld)
            } else {
                JSONArray()
            }

            // Both values are null when the message lacks these data keys. requestId is compared
            // below with message_id and with both retry ID fields.
            val requestType = remoteMessage.data["request_type"]//beaconAuth、userInfo、noticeList......
            val requestId = remoteMessage.data["message_id"]

            val responseInfo = if (remoteMessage.data != null) {
                // The whole data map is stored as the response body, so request_type and
                // message_id also appear inside it.
                JSONObject(remoteMessage.data as Map<*, *>)
            } else {
                JSONObject()
            }

            // レスポンスが先に返ってきた場合を除く。
            val isResponseFirstFlag = TextUtils.isEmpty(requestType) || fcmArray.length() <= 0

            // Matching runs only for these three types, and only when the type is set and the log
            // is non-empty. Every other case takes the else branch and appends a standalone entry.
            // For example, "userInfo" with an empty log appends, while "userInfo" with a populated
            // log searches.
            if (!isResponseFirstFlag && (requestType == "beaconAuth" || requestType == "noticeList" || requestType == "userInfo")) {
                // Once this flag is set, later entries are copied unchanged. So only the first
                // entry whose original or retry ID equals requestId receives the response.
                var isFirstResponse = false
                val fcmArrayNew = JSONArray()

                for (j in 0 until fcmArray.length()) {
                    val tmpFcmObj = fcmArray.getJSONObject(j)

                    if (!isFirstResponse) {
                        // 初回のリクエストID
                        if (tmpFcmObj.has("message_id") && tmpFcmObj.getString("message_id") == requestId) {
                            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMResponseInfo]初回のID:" + requestId + " のレスポンスを受信.")

                            // The parsed object is edited in place and then copied into
                            // fcmArrayNew, which is how the edit reaches storage.
                            tmpFcmObj.put("response_info", responseInfo)
                            tmpFcmObj.put("response_sender_id", remoteMessage.from)

                            val date = System.currentTimeMillis()
                            tmpFcmObj.put("response_time", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))
                            isFirstResponse = true
                        }

                        // リトライ1回目のリクエストID
                        if (tmpFcmObj.has("request_retry_id_1") && tmpFcmObj.getString("request_retry_id_1") == requestId) {
                            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMResponseInfo]リトライ1回目:" + requestId + " のレスポンスを受信.")

                            tmpFcmObj.put("response_info", responseInfo)
                            tmpFcmObj.put("response_sender_id", remoteMessage.from)

                            val date = System.currentTimeMillis()
                            tmpFcmObj.put("response_time", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))
                            isFirstResponse = true
                        }

                        // リトライ2回目のリクエストID
                        if (tmpFcmObj.has("request_retry_id_2") && tmpFcmObj.getString("request_retry_id_2") == requestId) {
                            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMResponseInfo]リトライ2回目:" + requestId + " のレスポンスを受信.")

                            tmpFcmObj.put("response_info", responseInfo)
                            tmpFcmObj.put("response_sender_id", remoteMessage.from)

                            val date = System.currentTimeMillis()
                            tmpFcmObj.put("response_time", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))
                            isFirstResponse = true
                        }
                    }

                    // Every entry is copied in order, whether it matched or not. If none matches,
                    // the list is written back as it was and this response is not recorded.
                    fcmArrayNew.put(tmpFcmObj)
                }

                SharedPrefsHelper.setString(context, "pp_fcm_info",
                        "fcm_info_list", fcmArrayNew.toString())
            } else {
                val tmpData = JSONObject()
                // Entries made here carry only the response side, so request_param, request_url
                // and request_time are absent from them.
                tmpData.put("message_id", requestId)
                tmpData.put("request_type", requestType)
                tmpData.put("response_info", responseInfo)
                tmpData.put("response_sender_id", remoteMessage.from)

                val date = System.currentTimeMillis()
                tmpData.put("response_time", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))

                Logger.logDebug("[PPNotificationSharedPreferences][saveFCMResponseInfo] 保存情報Json:${responseInfo.toString(3)}")
                // fcmInfoを入れるJsonObjectを使用する
                fcmArray.put(tmpData)
                SharedPrefsHelper.setString(context, "pp_fcm_info",
                        "fcm_info_list", fcmArray.toString())
            }
        } catch (e : Exception) {
            e.printStackTrace()
            Logger.logError("[PPNotificationSharedPreferences][saveFCMResponseInfo] : " + e.message, e)
        }
    }

    /**
     * リトライ発生時に保存されているrequestIdを更新する。
     */
    fun saveFCMRetryRequestInfo(context : Context, exId: String, messageId: String) {
        // Uses the same AppMeta.isSdkDevelopFlag gate as the other FCM methods.
        if(!AppMeta.isSdkDevelopFlag(context)) {
            return
        }

        try {
            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo] " +
                    "exId:$exId, messageId:$messageId")
            val fcmInfoListOld = SharedPrefsHelper.getString2(context, "pp_fcm_info", "fcm_info_list")
            // データがなければ下記処理は行わない。
            if (!TextUtils.isEmpty(fcmInfoListOld)) {
                val fcmArray = JSONArray(fcmInfoListOld)
                val fcmArrayNew = JSONArray()

                var isRetryFlag = false
                for (j in 0 until fcmArray.length()) {
                    val tmpFcmObj = fcmArray.getJSONObject(j)
                    if (!isRetryFlag) {
                        //リトライ1回目　前のIDが一致する場合
                        if (tmpFcmObj.has("message_id") && tmpFcmObj.getString("message_id") == exId) {
                            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo]リトライ1回目, 前のID:$exId, リトライID:$messageId")

                            // Example: request "A" retried as "B" gives an entry with message_id A
                            // and request_retry_id_1 B. A second retry of "B" as "C" then meets
                            // the next check and sets request_retry_id_2 to C.
                            tmpFcmObj.put("request_retry_id_1", messageId)
                            val date = System.currentTimeMillis()
                            tmpFcmObj.put("request_retry_time_1", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))

                            isRetryFlag = true
                        }
                        //リトライ2回目　前のIDが一致する場合
                        if (tmpFcmObj.has("request_retry_id_1") && tmpFcmObj.getString("request_retry_id_1") == exId) {
                            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo]リトライ2回目, 前のID:$exId, リトライID:$messageId")

                            // Only two retry levels are tracked. A third retry with exId "C" meets
                            // neither check, and the list is rewritten unchanged.
                            tmpFcmObj.put("request_retry_id_2", messageId)
                            val date = System.currentTimeMillis()
                            tmpFcmObj.put("request_retry_time_2", DateUtil.formatMillis(date, "yyyy/MM/dd HH:mm:ss.SSS"))

                            isRetryFlag = true
                        }
                    }

                    // Only the first matching entry is updated, because the flag keeps later
                    // entries from being checked.
                    fcmArrayNew.put(tmpFcmObj)
                }

                SharedPrefsHelper.setString(context, "pp_fcm_info",
                        "fcm_info_list", fcmArrayNew.toString())
            } else {
                Logger.logDebug("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo] 保存済みのFCM情報が存在しない.")
            }
        } catch (e : Exception) {
            e.printStackTrace()
            Logger.logError("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo] : " + e.message, e)
        }
    }

    /**
     * FCMのリクエストがタイムアウトになった際の処理。
     * @param context
     * @param exId タイムアウトになったリクエストのID
     * リトライのリクエストも失敗しているので、リトライ2回目のID = exIdと判断。
     * リトライ2回目IDを参照してタイムアウトフラグを立てる。
     */
    fun saveFCMTimeout(context : Context, exId: String) {
        if(!AppMeta.isSdkDevelopFlag(context)) {
            return
        }

        try {
            Logger.logDebug("[PPNotificationSharedPreferences][saveFCMTimeout] exId:$exId")
            val fcmInfoListOld = SharedPrefsHelper.getString2(context, "pp_fcm_info", "fcm_info_list")
            // データがなければ下記処理は行わない。
            if (!TextUtils.isEmpty(fcmInfoListOld)) {
                val fcmArray = JSONArray(fcmInfoListOld)
                val fcmArrayNew = JSONArray()

                var isTimeoutFlag = false
                for (j in 0 until fcmArray.length()) {
                    val tmpFcmObj = fcmArray.getJSONObject(j)
                    if (!isTimeoutFlag) {
                        // Only request_retry_id_2 is compared. In the retry example only exId "C"
                        // flags the entry, and a timeout for "A" or "B" changes nothing.
                        if (tmpFcmObj.has("request_retry_id_2") && tmpFcmObj.getString("request_retry_id_2") == exId) {
                            //タイムアウトフラグを立てる。
                            tmpFcmObj.put("request_timeout_flag", true)
                            isTimeoutFlag = true
                        }
                    }
                    fcmArrayNew.put(tmpFcmObj)
                }

                SharedPrefsHelper.setString(context, "pp_fcm_info",
                        "fcm_info_list", fcmArrayNew.toString())
            } else {
                Logger.logDebug("[PPNotificationSharedPreferences][saveFCMTimeout] 保存済みのFCM情報が存在しない.")
            }
        } catch (e : Exception) {
            e.printStackTrace()
            Logger.logError("[PPNotificationSharedPreferences][saveFCMTimeout] : " + e.message, e)
        }
    }
}
