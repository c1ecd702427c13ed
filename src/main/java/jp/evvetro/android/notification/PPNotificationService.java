/*
 * Started service that handles the opening of a notification. onStartCommand reads the URL,
 * receiver id, title and message extras, opens a non-empty URL unless AppMeta reports custom open
 * handling, broadcasts OPEN_NOTIFICATION, and queues a task that writes a click log and raises the
 * stored opened count. The service stops itself on the null-intent, normal and caught-exception
 * paths.
 */
package jp.evvetro.android.notification;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import jp.evvetro.android.beacon.database.NotificationDataBaseOperator;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.Logger;

import common.util.text.log.LogHelper;

/**
 * 通知開封を受けて処理を行うサービスクラス<br/>
 */
public final class PPNotificationService extends Service {

    /**
     * Binding yields no interface, so work arrives only through onStartCommand.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // A null intent has nothing to handle, so the service stops and is not restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            Logger.INSTANCE.logContext(getApplicationContext());

            Logger.INSTANCE.logDebug("[PPNotificationService][onStartCommand] 通知開封");
            final String strUrl = intent.getStringExtra("notification_url");
            // A missing extra gives -1, which reaches the broadcast and the log task as the string
            // "-1".
            final long receiverId = intent.getLongExtra("notification_receiver", -1);
            final String title = intent.getStringExtra("notification_title");
            final String message = intent.getStringExtra("notification_message");

            //カスタムで処理が実装されていない場合のみ既定の処理を実行
            if (!AppMeta.INSTANCE.isCustomOpenNotification(getApplicationContext()) && !TextUtils.isEmpty(strUrl)) {
                transitionUriIntent(strUrl);
            }

            // Sent whether or not the URL was opened; the last three arguments are null here.
            NotificationCreator.INSTANCE.sendActionBroadcast(this.getApplicationContext(),
                    "OPEN_NOTIFICATION", String.valueOf(receiverId), title, message, strUrl, null, null, null);

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // This runs later through postLogCreate, outside the outer try, so only this
                    // catch handles a logging or database failure.
                    try {
                        LogCreateHandler.INSTANCE.createLocalClickLog(
                                PPNotificationService.this.getApplicationContext(),
                                String.valueOf(receiverId), title, message);

                        NotificationDataBaseOperator.INSTANCE.addNotificationOpenedCount(
                                PPNotificationService.this.getApplicationContext(), String.valueOf(receiverId));
                    } catch (Exception e) {
                        LogHelper.appendMessageAndLog(e,
                                LogHelper.newBuilder("[PPNotificationService][onStartCommand] run : "), Logger.INSTANCE, e);
                    }
                }
            };

            // The task is only queued; stopSelf follows at once without waiting for it.
            MainHandlerThreadTask.Companion.getAppContext(getApplicationContext()).postLogCreate(task);
            stopSelf();
        } catch (Exception e) {
            LogHelper.appendMessageAndLog(e,
                    LogHelper.newBuilder("[PPNotificationService][onStartCommand] : "), Logger.INSTANCE, e);
            stopSelf();
        }

        // Returned even after the stop request; only the null-intent path returns
        // START_NOT_STICKY.
        return START_STICKY_COMPATIBILITY;
    }


    private void transitionUriIntent(final String strUrl) {
        if (strUrl != null) {
            try {
                Uri uri = Uri.parse(strUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // A service context has no activity task to join, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.INSTANCE.logError("Cannot start activity with url:" + strUrl, e);
                LogCreateHandler.createErrorLog(getApplicationContext(), ExceptionConverter.convert(e), null, 4, null);
            }
        }
    }
}
