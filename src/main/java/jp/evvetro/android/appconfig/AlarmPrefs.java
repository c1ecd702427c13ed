/*
 * Keeps alarm values in the "pp_alarm" preference group via SharedPrefsHelper: one boolean flag
 * and a growing text log of send-log alarms. saveSendLogAlarmInfo reads the stored log through
 * getSendLogAlarmList, appends one entry and writes the whole string back.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.util.Logger;

public final class AlarmPrefs {
    public static final AlarmPrefs INSTANCE = new AlarmPrefs();

    private AlarmPrefs() { }

    public final boolean isBeaconDepartAlarmFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_alarm", "pp_beacon_depart_alarm_flag");
    }

    public static void setBeaconDepartAlarmFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_alarm", "pp_beacon_depart_alarm_flag", flag);
    }

    // Entries are separated by "|", the fields of one entry by "_".
    public final void saveSendLogAlarmInfo(Context context, long alarmTime, String sendLogType, long sendLogTime, String notificationId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sendLogType, "sendLogType");
        StringBuilder sb = new StringBuilder();
        String sendLogAlarmList = getSendLogAlarmList(context);
        // An empty or missing log gets no separator, so the first entry has no leading "|".
        if (!TextUtils.isEmpty(sendLogAlarmList)) {
            sb.append(sendLogAlarmList);
            sb.append("|");
        }
        // Fields are save time, alarmTime, sendLogType, sendLogTime, notificationId; e.g. now
        // 5000, alarm 9000, type "A", send 7000, id null gives "5000_9000_A_7000_" plus the
        // placeholder, appended after "X|" when "X" was stored.
        sb.append(System.currentTimeMillis());
        sb.append("_");
        sb.append(alarmTime);
        sb.append("_");
        sb.append(sendLogType);
        sb.append("_");
        sb.append(sendLogTime);
        sb.append("_");
        // A null id becomes a fixed placeholder text so every entry keeps five fields.
        if (notificationId == null) {
            notificationId = "個別通知IDなし";
        }
        sb.append(notificationId);
        Logger.instance.logDebug(Intrinsics.stringPlus("[PPAlarmSharedPreferences][saveSendLogAlarmInfo] : ", sb));
        SharedPrefsHelper.instance.setString(context, "pp_alarm", "pp_send_log_alarm_list", sb.toString());
    }

    private final String getSendLogAlarmList(Context context) {
        return SharedPrefsHelper.instance.getString2(context, "pp_alarm", "pp_send_log_alarm_list");
    }
}
