/*
 * Runs the daily housekeeping job. If PermissionPrefs reports a remote stop, or the service start
 * flag is not set, it does nothing. Otherwise it records the current time as the batch date,
 * deletes sent-log and error-log rows older than the cache log lifetime, stores a fresh FCM token
 * as the registration ID and calls requestUserInput with false. An exception at any step skips the
 * remaining steps and is only logged.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.Date;

import common.util.text.log.LogHelper;
import jp.evvetro.android.beacon.database.ErrorLogDataBaseOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.NotificationUtil;
import jp.evvetro.android.util.UserInputUtil;
import jp.evvetro.android.appconfig.AppConfigSharedPreferences;
import jp.evvetro.android.appconfig.BatchPrefs;
import jp.evvetro.android.appconfig.CommonPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;

public final class DateBatchRunnable implements Runnable {
    /**
     * This context serves every preference, database and notification call in run. It is not
     * null-checked here.
     */
    public final Context context;

    public DateBatchRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            Logger.instance.logDebug("[PPDateBatchTask] Runnable start.");
            PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
            Context context = this.context;
            if (permissionPrefs.isRemoteStopPpsdk(context)) {
                Logger.instance.logDebug("[PPDateBatchTask] リモート全停止 or SDK停止のため処理しない.");
                return;
            }
            if (!permissionPrefs.isServiceStartFlag(context)) {
                Logger.instance.logDebug("[PPDateBatchTask] リモート全停止 or SDK停止のため処理しない.");
                return;
            }
            // The batch date is written before any deletion, so it is recorded even if a later
            // step throws.
            BatchPrefs.INSTANCE.updateBatchDate(this.context, "batch.date", new Date().getTime());
            // The cut-off is the current time minus the configured lifetime. For example, a
            // lifetime of 604800000 ms puts the cut-off seven days before now.
            Date date = new Date(System.currentTimeMillis() - AppConfigSharedPreferences.INSTANCE.getCacheLogLifetime(this.context));
            // Both delete calls receive the boundary as this formatted string, not as a Date.
            String boundary = DateUtil.INSTANCE.formatDate(date, "yyyy/MM/dd HH:mm:ss.SSS");
            Logger.instance.logDebug("[PPDateBatchTask] 削除判定日付: " + boundary);
            SendLogDataOperator.instance.deleteByDate(this.context, boundary);
            ErrorLogDataBaseOperator.instance.deleteErrorLogByDate(this.context, boundary);
            CommonPreferences commonPreferences = CommonPreferences.instance;
            commonPreferences.setFcmRegistrationId(this.context, NotificationUtil.INSTANCE.getFcmToken(this.context));
            UserInputUtil.INSTANCE.requestUserInput(this.context, false);
        } catch (Exception e) {
            Logger logger = Logger.instance;
            LogHelper.logWithMessage(e, LogHelper.newMessageBuilder("[PPDateBatchTask][doJob] : "), logger, e);
        }
    }
}
