/*
 * Schedules and cancels wake-up alarms that send the logger's own broadcast action to this app's
 * package. Two alarms exist side by side, told apart by request code. One is a one-shot broadcast
 * that PPLogger fires now or at a given time and can cancel. The other is an hourly job check that
 * carries a boolean extra. Scheduling again with the same request code replaces the pending alarm
 * rather than adding a second one.
 */
package jp.evvetro.android.logger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.DateUtil
import java.util.Calendar
import java.util.Locale

internal object AlarmScheduler {

    fun registerJobCheckAlarm(context: Context) {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        // Example: a call at 10:15 sets the check for 11:15 local time. Each call sets one alarm
        // only, so the check repeats only if something calls this method again.
        cal.add(Calendar.HOUR, 1)
        val d = cal.time
        val nextCheckTime = d.time
        Logger.instance.log("[PPLoggerReceiverControl][registerJobCheckAlarm]" +
                "JobCheckAlarm nextCheckTime: " + DateUtil.formatMillis(nextCheckTime,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
        val intent = Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION")
        intent.`package` = context.packageName
        intent.putExtra("job_check_alarm",
                true)

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE stops other parties from filling in fields when it is sent.
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code -4360 keeps this PendingIntent distinct from the one that sendIntentAt and
        // cancelSendIntent share, so cancelling that one leaves this check in place.
        val pending = PendingIntent.getBroadcast(context,
                -4360, intent, flag)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // AlarmManager replaces any earlier alarm for the same PendingIntent, so repeated calls
        // move the check rather than stacking checks.
        am.set(AlarmManager.RTC_WAKEUP, nextCheckTime, pending)
    }

    fun sendIntentAt(context: Context, atTime: Long) {
        Logger.instance.log("[PPLoggerReceiverControl][sendIntent]sendIntent time: " +
                DateUtil.formatNow("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))

        val intent = Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION")
        intent.`package` = context.packageName

        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The action, package and request code must stay identical to those in cancelSendIntent,
        // or the cancel would not match this alarm.
        val pending = PendingIntent.getBroadcast(context,
                -3250, intent, flag)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A later call with the
        // same PendingIntent replaces an alarm that has not fired yet.
        am.set(AlarmManager.RTC_WAKEUP, atTime, pending)
    }

    fun sendIntentNow(context: Context) {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        val d = cal.time
        // This is the current time, so the alarm is already due and is delivered as soon as the
        // system allows.
        val atTime = d.time
        sendIntentAt(context, atTime)
    }


    fun cancelSendIntent(context: Context) {
        // The intent is rebuilt exactly as in sendIntentAt so the PendingIntent matches. Extras
        // play no part in matching, and the hourly check is untouched because its request code
        // differs.
        val intent = Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION")
        intent.`package` = context.packageName

        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getBroadcast(context,
                -3250, intent, flag)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending)
    }

}
