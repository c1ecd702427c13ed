package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.appconfig.CommonPreferences
import jp.evvetro.android.appconfig.NotificationPrefs
import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager
import jp.evvetro.android.notification.time.TimeNotificationTask
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.NotificationUtil
import jp.evvetro.android.util.UserInputUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The FCM relay: a request that goes to the SDK's server by FCM instead of HTTP (beacon auth,
 * user info, notice list) is sent upstream with a message ID, and the server's downstream reply
 * carrying that ID and its request_type is handed to the task that asked, with what the request
 * kept aside. A message that answers no request is the server's own push: the time notification
 * or the inside push.
 */
class FcmTaskManager private constructor(private val context: Context) {

    private val pending = HashMap<String, Pair<String, HashMap<String, Any?>>>()

    /** A beacon auth request; the RSSI travels with it to the reply. */
    fun sendRequest(json: JSONObject, rssi: Int) {
        send(TYPE_BEACON_AUTH, json, hashMapOf("rssi" to rssi))
    }

    /** A notice list request for the tag. */
    fun execute(json: JSONObject, tagInfo: PPTagInf) {
        send(TYPE_NOTICE_LIST, json, hashMapOf("tagInfo" to tagInfo))
    }

    /** A user info request for the tag's notifications. */
    fun sendFcm(json: JSONObject, notificationList: List<NotificationData>?, tagInfo: PPTagInf?) {
        send(TYPE_USER_INFO, json, hashMapOf("tagInfo" to tagInfo, "notificationList" to notificationList))
    }

    private fun send(requestType: String, json: JSONObject, extras: HashMap<String, Any?>) {
        val messageId = UUID.randomUUID().toString()
        try {
            val builder = RemoteMessage.Builder(NotificationConstants.getSenderId() + "@fcm.googleapis.com")
                .setMessageId(messageId)
                .addData("request_type", requestType)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                builder.addData(key, json.get(key).toString())
            }
            synchronized(pending) { pending[messageId] = Pair(requestType, extras) }
            NotificationPrefs.saveFCMRequestInfo(context, messageId, json, requestType, "fcm")
            // Sent through the SDK's own FirebaseApp, whose sender the message is addressed to.
            PPFirebaseAppManager.getInstance().getFirebaseApp(context)
                .get(FirebaseMessaging::class.java).send(builder.build())
        } catch (e: Exception) {
            synchronized(pending) { pending.remove(messageId) }
            Logger.logError("[FcmTaskManager][send] $requestType : " + e.message, e)
        }
    }

    /** A downstream message: the reply to a relayed request, by its message ID. */
    fun handleMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        NotificationPrefs.saveFCMResponseInfo(context, remoteMessage)
        val request = synchronized(pending) { pending.remove(data["message_id"]) }
        if (request == null) {
            if (data.containsKey(KEY_TIME_NOTICE_ID)) {
                TimeNotificationTask().handleTimeRemoteMessage(context, data)
            } else if (data.containsKey(KEY_INSIDE_PUSH_ID)) {
                GeoAreaTask.instance.geoInsidePushFCM(context, data[KEY_INSIDE_PUSH_ID])
            } else {
                Logger.logDebug("[FcmTaskManager][handleMessage] no pending request: ${data["message_id"]}")
            }
            return
        }
        // FCM data values are strings: a nested object or list of the reply travels as JSON text
        // and is read back here, so the handlers parse the reply as they parse the HTTP body.
        val json = JSONObject()
        for ((key, value) in data) {
            json.put(key, parseNested(value))
        }
        val jsonData = json.toString()
        val extras = request.second
        when (request.first) {
            TYPE_BEACON_AUTH -> {
                @Suppress("UNCHECKED_CAST")
                BeaconSessionTask2().handleReceivedBeaconAuth(context, jsonData, extras as HashMap<String, Any>)
            }
            TYPE_NOTICE_LIST -> PPTagNotificationTask().handleReceivedNoticelist(context, jsonData, extras)
            TYPE_USER_INFO -> PPTagNotificationTask().handleReceivedUserInfo(context, jsonData, extras)
        }
    }

    private fun parseNested(value: String?): Any? {
        val text = value?.trim() ?: return null
        return try {
            when {
                text.startsWith("{") -> JSONObject(text)
                text.startsWith("[") -> JSONArray(text)
                else -> value
            }
        } catch (e: Exception) {
            value
        }
    }

    /** A new token: stored, then registered with the server. */
    fun onTokenRefresh() {
        CommonPreferences.setFcmRegistrationId(context, NotificationUtil.getFcmToken(context))
        UserInputUtil.INSTANCE.requestUserInputForToken(context)
    }

    /** The service stop: requests still waiting for a reply are dropped. */
    fun stopFcm() {
        synchronized(pending) { pending.clear() }
    }

    companion object {
        private const val TYPE_BEACON_AUTH = "beaconAuth"
        private const val TYPE_NOTICE_LIST = "noticeList"
        private const val TYPE_USER_INFO = "userInfo"
        private const val KEY_TIME_NOTICE_ID = "pp2_asns_notice_id"
        private const val KEY_INSIDE_PUSH_ID = "pp2_inside_push_id"

        @SuppressLint("StaticFieldLeak")
        private var instance: FcmTaskManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FcmTaskManager {
            return instance ?: FcmTaskManager(context.applicationContext ?: context).also { instance = it }
        }
    }
}
