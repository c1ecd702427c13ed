/*
 * Decides whether the app may post notifications and obtains the Firebase Cloud Messaging token
 * used for push delivery. The notification check reads the hidden app-op for posting notifications
 * through reflection and treats any reflection failure as "enabled". Token retrieval runs only
 * when four stored flags allow it. It then compares the fresh token with the registration id saved
 * in CommonPreferences, and when they differ it deletes the token and fetches a new one through
 * the private delete helper. Errors during retrieval are logged, written as an error log and
 * rethrown to the caller.
 */
package jp.evvetro.android.util

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager
import jp.evvetro.android.appconfig.CommonPreferences
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.appconfig.SettingsSharedPreferences
import java.lang.reflect.InvocationTargetException

/**
 * Notificationユーティリティ
 *
 */
object NotificationUtil {

    /* -- public methods -- */

    /**
     * Notification送信を許可しているかを判定<br></br>
     * <返り値><br></br>
     * • true:アプリのプッシュ通知許可あり<br></br>
     * • false:アプリのプッシュ通知許可なし<br></br>
     *
     * @param context Context
     * @return boolean
     */
    @SuppressLint("ObsoleteSdkInt")
    fun isNotificationEnabled(context: Context): Boolean {
        Logger.logDebug("[PPNotificationUtil][isNotificationEnabled]")
        // Starts as true, so any of the reflection failures caught below leaves the method
        // reporting that notifications are allowed.
        var isNotificationEnabled = true
        try {
            val appOps =
                    context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val appInfo = context.applicationInfo
            val packageName = context.applicationContext.packageName
            val uid = appInfo.uid
            // checkOpNoThrow と OP_POST_NOTIFICATION はリフレクションで取得する
            val appOpsClz = Class.forName(AppOpsManager::class.java.name)
            // checkOpNoThrow(op, uid, packageName) returns a mode code instead of throwing when
            // the op is denied.
            val checkOpNoThrowMethod = appOpsClz.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                    String::class.java)
            val field = appOpsClz.getDeclaredField("OP_POST_NOTIFICATION")
            val value = field.get(Int::class.javaPrimitiveType) as Int
            val op = checkOpNoThrowMethod.invoke(appOps, value, uid, packageName) as Int
            // AppOpsManager.MODE_ALLOWED is 0, so any other mode (ignored, errored, default)
            // counts as not enabled.
            isNotificationEnabled = op == 0
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return isNotificationEnabled
    }

    /**
     * FCMトークンを取得する<br></br>
     *
     * @param context コンテキスト<br></br>
     * @return トークン<br></br>
     */
    fun getFcmToken(context: Context): String? {
        // FCM未使用・リモート時間停止・通知フラグオフ・SDK未起動の場合はトークンを取得しない
        var token: String? = null
        // All four gates must pass: FCM not disused, no remote stop time, notifications active and
        // the service started; otherwise the method returns null without calling Firebase.
        if (!AppMeta.isDisuseFcmFlag(context) &&
                !PermissionPrefs.isRemoteStopTimePush(context) &&
                SettingsSharedPreferences.isActiveNotification(context) &&
                PermissionPrefs.isServiceStartFlag(context)
        ) {

            try {
                val senderId = NotificationConstants.getSenderId()
                val firebaseInstanceId = FirebaseInstanceId
                        .getInstance(PPFirebaseAppManager.getInstance().getFirebaseApp(context))
                token = firebaseInstanceId.getToken(senderId,  FirebaseMessaging.INSTANCE_ID_SCOPE)
                // A null token makes the !! throw here, so that case ends in the catch below and
                // is rethrown.
                Logger.logDebug("[PPNotificationUtil][getFCMToken] 取得したtoken : ${token!!}")
                val currentToken = CommonPreferences
                        .getFcmRegistrationId(context)
                Logger.logDebug("[PPNotificationUtil][getFCMToken] 保存しているToken : $currentToken")

                // A missing saved id skips the refresh, so a first registration keeps the token
                // just fetched; only a saved id that differs triggers delete-then-refetch.
                if (currentToken != null && token != currentToken) {
                    // トークンを削除
                    deleteFcmToken(context)
                    token = firebaseInstanceId.getToken(senderId,  FirebaseMessaging.INSTANCE_ID_SCOPE)
                    Logger.logDebug("[PPNotificationUtil][getFCMToken] 削除後再取得したtoken : ${token!!}")
                }
            } catch (e: Exception) {
                // Every failure is logged and recorded as an error log before being rethrown, so
                // callers must handle exceptions from getFcmToken.
                Logger.logError("[PPNotificationUtil][getFCMToken] : " + e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
                throw e
            }

        } else {
            Logger.logDebug("[PPNotificationUtil][getFCMToken] FCM未使用/リモート時間停止/通知フラグオフのため、 トークンはnull")
            // Each flag is read again here only for logging, so the logged values come from a
            // second read of the same stores.
            Logger.logDebug("[PPNotificationUtil][getFCMToken] FCM未使用フラグ:" + AppMeta.isDisuseFcmFlag(context))
            Logger.logDebug("[PPNotificationUtil][getFCMToken] リモート時間停止フラグ:" + PermissionPrefs.isRemoteStopTimePush(context))
            Logger.logDebug("[PPNotificationUtil][getFCMToken] PPSDK通知フラグ:" + SettingsSharedPreferences.isActiveNotification(context))
            Logger.logDebug("[PPNotificationUtil][getFCMToken] PPSDK起動フラグ:" + PermissionPrefs.isServiceStartFlag(context))
        }
        return token

    }

    /* -- private methods -- */

    /**
     * FCMトークンを削除する<br></br>
     *
     * @param context コンテキスト<br></br>
     */
    private fun deleteFcmToken(context: Context) {
        // Errors are swallowed here so that getFcmToken still goes on to request a new token after
        // a failed delete.
        try {
            Logger.logDebug("[PPNotificationUtil][deleteFCMToken] トークンを削除")
            FirebaseInstanceId
                    .getInstance(PPFirebaseAppManager.getInstance().getFirebaseApp(context))
                    .deleteToken(NotificationConstants.getSenderId(), FirebaseMessaging.INSTANCE_ID_SCOPE)
        } catch (e: Exception) {
            Logger.logError("[PPNotificationUtil][deleteFCMToken] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e))
        }

    }

}
