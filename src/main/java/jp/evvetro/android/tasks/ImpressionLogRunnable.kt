/*
 * Writes one impression log for a notification, as a Runnable. run calls createImpressionLog when
 * isAlreadyRead is false and createPushImpressionLog when it is true. Both get the notification's
 * tag, title and message, the fixed source "app" and the three detection values given at
 * construction. Any exception is logged under the tag string and swallowed, so the thread running
 * it never sees one.
 */
package jp.evvetro.android.tasks

import android.content.Context
import common.util.text.log.LogHelper
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.util.Logger

internal class ImpressionLogRunnable(
        private val notification: NotificationData,
        private val context: Context,
        private val _kind: String?,
        private val _tagId: String?,
        private val _id: String?) : Runnable {

    override fun run() {

        try {
            if (!notification.isAlreadyRead) {
                LogCreateHandler.createImpressionLog(context, notification.tag, notification.title,
                        notification.message, "app", _kind, _tagId, _id)

            } else {
                LogCreateHandler.createPushImpressionLog(context, notification.tag, notification.title,
                        notification.message, "app", _kind, _tagId, _id)

            }

        } catch (e: Exception) {
            val customLogTag =
                    "[PPTagNotificationTask][saveNotificationImpLog] run : "
            LogHelper.logException(e, StringBuilder(customLogTag), Logger, e)
        }

    }

}
