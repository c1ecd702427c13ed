/*
 * Builds and posts local push notifications and announces them to the app through an in-package
 * broadcast. issueNotification drops data with no title or message and hands the rest to the
 * notification thread as a NotificationTask. Holding a wake lock, that task parses the numeric tag
 * as the notice id and may append a debug record to shared preferences. It posts the system
 * notification unless the app uses custom push notifications, then broadcasts a PUSH_NOTIFICATION
 * action and writes an impression log. buildNotification and hasDrawable assemble the notification
 * itself, falling back to the app icon when the configured small icon cannot be loaded.
 */
package jp.evvetro.android.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import jp.evvetro.android.PPSettingsManager
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.MainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.DigitsUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.util.WakeLockUtils
import jp.evvetro.android.appconfig.SettingsSharedPreferences
import jp.evvetro.android.appconfig.SharedPrefsHelper

object NotificationCreator {

    /** TimeNotificationTask reaches the object as NotificationCreator.Companion. */
    @JvmField
    val Companion = this

    @SuppressLint("ObsoleteSdkInt")
    private fun buildNotification(context: Context, pendingIntent: PendingIntent, data: NotificationData): Notification {
        Logger.logDebug("[PPNotificationCreator][createNotification]")

        // The single-argument builder carries no channel id; on Android O and later the channel is
        // attached further down with setChannelId.
        val builder = NotificationCompat.Builder(context)
        builder.setTicker(data.title)
        // In SDK develop mode the title gets a "(PP2)" prefix so such notifications stand out; the
        // ticker keeps the plain title.
        val titleStr = if (AppMeta.isSdkDevelopFlag(context))
            "(PP2)" + data.title!! else data.title
        builder.setContentTitle(titleStr)
        builder.setContentText(data.message)
        val sdkVersion = Build.VERSION.SDK_INT
        builder.setDefaults(Notification.DEFAULT_SOUND or
                Notification.DEFAULT_VIBRATE)
        builder.setContentIntent(pendingIntent)


        //通知アイコン設定
        val smallIcon = SettingsSharedPreferences
                .getNotificationSmallIcon(context)
        var notificationSmallIcon = smallIcon
        // A small icon resource that cannot be loaded falls back to the id from
        // PackageUtil.getAppIconId, since a notification needs a small icon.
        if (!hasDrawable(context, smallIcon)) {
            notificationSmallIcon = PackageUtil.getAppIconId(context)
        }
        builder.setSmallIcon(notificationSmallIcon)
        val largeIcon = SettingsSharedPreferences
                .getNotificationLargeIcon(context)
        // The large icon is optional and is skipped when its resource cannot be loaded.
        if (hasDrawable(context, largeIcon)) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIcon))
        }

        builder.setAutoCancel(true)
        if (sdkVersion >= Build.VERSION_CODES.O) {
            // This id must equal the channel created in NotificationTask.run, or the notification
            // is posted to a channel that does not exist.
            builder.setChannelId("jp.evvetro.android.NotificationChannelId")
        }
        val result = builder.build()
        return result
    }

    /**
     * 通知アイコンの存在チェック
     *
     * @return　画像が存在しなかった場合にfalse
     */
    private fun hasDrawable(c: Context, id: Int): Boolean {
        // Loads the resource only to test it; any exception, such as a not-found error for id 0 or
        // an unknown id, yields false.
        val exists = try {
            c.resources.getDrawable(id, null)
            true
        } catch (e: Exception) {
            Logger.logDebug("[PPNotificationCreator][isExistDrawable] drawable not found: " + e.message)
            false
        }
        Logger.logDebug("[PPNotificationCreator][isExistDrawable] : $exists")
        return exists
    }

    fun sendActionBroadcast(context: Context,
                            actionType: String, noticeId: String, title: String?, message: String?,
                            url: String?, startDate: String?, endDate: String?, extraData: String?) {

        // setPackage limits delivery to receivers inside this app, and the start date, end date
        // and extra data extras are put only when non-null, so receivers see them as absent.
        val notificationIntent = Intent(
                "jp.evvetro.android.notification.PP_NOTIFICATION_ACTION")
        notificationIntent.setPackage(context.packageName)
        notificationIntent.putExtra("notification_action_type", actionType)
        notificationIntent.putExtra("notification_id", noticeId)
        notificationIntent.putExtra("notification_title", title)
        notificationIntent.putExtra("notification_message", message)
        notificationIntent.putExtra("notification_url", url)
        if (startDate != null) {
            notificationIntent.putExtra("notification_start_date", startDate)
        }
        if (endDate != null) {
            notificationIntent.putExtra("notification_end_date", endDate)
        }
        if (extraData != null) {
            notificationIntent.putExtra("notification_extra_data", extraData)
        }

        Logger.logDebug("[PPNotificationCreator][sendNotificationActionBroadcastIntent] runnable sendBroadcast. action:"
                + actionType + ", notice_id:" + noticeId)
        //実行
        context.sendBroadcast(notificationIntent)
    }

    /**
     * issue notification
     */
    fun issueNotification(context: Context, data: NotificationData?, impressionLogA: String?, impressionLogB: String?, impressionLogC: String?) {

        //init check
        if (data == null || TextUtils.isEmpty(data.title) || TextUtils.isEmpty(data.message)) {
            // Invalid data is dropped silently, with no broadcast and no log.
            return
        }
        val r = NotificationTask(context, data, impressionLogA, impressionLogB, impressionLogC)

        // Work is posted to the notification thread rather than run here, so the caller returns
        // before the notification is shown.
        MainHandlerThreadTask.setAppContext(context).postNotificationThread(r)

    }

    class NotificationTask(
            private val context: Context,
            private val data: NotificationData,
            private val impressionLogA: String?,
            private val impressionLogB: String?,
            private val impressionLogC: String?) : Runnable {

        override fun run() {
            // Declared outside try so that finally can release the lock even when a later step
            // throws or returns early.
            var wl: PowerManager.WakeLock? = null
            try {
                wl = WakeLockUtils.acquire(context, NotificationCreator::class.java)

                val notificationTag = data.tag
                // A tag that is not all digits ends the task with no notification, broadcast or
                // log; finally still runs.
                if (!DigitsUtil.isDigitsOnly(notificationTag)) {
                    return
                }

                val notificationId: Long
                // A digits-only tag can still overflow Long, for example twenty nines, and that
                // case is caught here.
                try {
                    notificationId = java.lang.Long.parseLong(notificationTag)
                } catch (e: NumberFormatException) {
                    Logger.logDebug(NotificationCreator::class.java.name + " issueNotification can not parse notice id.")
                    return
                }

                // Develop mode appends a timestamped record to a preferences string that grows
                // with each notification.
                if (AppMeta.isSdkDevelopFlag(context)) {
                    //現在日時
                    val msg = "【(PP) 表示時刻】 " + DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS") +
                            "\nnoticeId:" + notificationTag +
                            "\ntitle:" + data.title +
                            "\nmessage:" + data.message +
                            "\nurl:" + data.url + "\n\n"
                    //表示時刻ログ保存
                    val log = SharedPrefsHelper.getString2(context,
                            "dummy_pref_data", "dummy_notify_log")
                    SharedPrefsHelper.setString(context,
                            "dummy_pref_data", "dummy_notify_log", (log ?: "") + msg)
                }

                // Apps with custom push notifications get only the broadcast and the impression
                // log, not a system notification.
                if (!AppMeta.isCustomPushNotification(context)) {
                    val service = Intent(context.applicationContext, PPNotificationService::class.java)
                    service.putExtra("notification_receiver", notificationId)
                    service.putExtra("notification_url", data.url)
                    service.putExtra("notification_title", data.title)
                    service.putExtra("notification_message", data.message)

                    // toInt keeps the low 32 bits, so 4294967297 and 1 give the same request code,
                    // and FLAG_ONE_SHOT lets the PendingIntent fire only once.
                    val requestCode = notificationId.toInt()
                    val pendingIntent = PendingIntent.getService(context, requestCode,
                            service, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

                    val notification = buildNotification(context, pendingIntent, data)

                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Creating a channel with an existing id does not add a duplicate, so this
                    // runs on every notification; the id matches the one set in buildNotification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channelName = PPSettingsManager.getNotificationChannelName(context)
                        val channel = NotificationChannel(
                                "jp.evvetro.android.NotificationChannelId",
                                channelName,
                                NotificationManager.IMPORTANCE_DEFAULT)
                        //ロック画面での通知設定
                        channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                        notificationManager.createNotificationChannel(channel)
                    }
                    // The shown id is the request code plus 777777, so a later notification with
                    // the same tag replaces the earlier one.
                    notificationManager.notify(requestCode + 777777, notification)
                    Logger.logDebug("[PPNotificationCreator][issueNotification] 通知バーに通知発行. notificationId : $notificationId")
                }
                // The broadcast is sent whether or not the system notification was posted.
                sendActionBroadcast(context, "PUSH_NOTIFICATION", notificationId.toString(),
                        data.title, data.message, data.url, data.iconUrl,
                        data.imageUrl, data.ticker)

                //インプレッションログ
                if (!data.isRead) {
                    LogCreateHandler.createImpressionLog(context, data.tag,
                            data.title, data.message, "local",
                            impressionLogA, impressionLogB, impressionLogC)
                } else {
                    LogCreateHandler.createPushImpressionLog(context, data.tag,
                            data.title, data.message, "local",
                            impressionLogA, impressionLogB, impressionLogC)
                }

            } catch (e: Exception) {
                // Exceptions are logged and not rethrown from the notification thread, and finally
                // still releases the wake lock.
                Logger.logError("[PPNotificationCreator][issueNotification] run : " + e.message, e)
            } finally {
                WakeLockUtils.release(NotificationCreator::class.java, wl)
            }
        }
    }
}
