package jp.evvetro.android.tasks;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.util.Logger;

/**
 * Sends one stored log at once (a click or impression whose send interval is 0), off the
 * caller's thread, through log.LogSender, which deletes the row when the server takes it.
 */
public final class LogSender {

    @SuppressLint("StaticFieldLeak")
    private static LogSender instance;

    private Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LogSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LogSender getInstance(Context context) {
        if (instance == null) {
            instance = new LogSender(context);
        } else {
            // The latest caller's context is used, as PPNetworkManager does.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void sendLog(final String logType, final long logId, final String noticeId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TextEntity log = SendLogDataOperator.instance.getById(context, logId);
                    if (log == null) {
                        Logger.instance.logDebug("[PPLogSender][sendLog] no stored log: " + logId);
                        return;
                    }
                    jp.evvetro.android.log.LogSender.INSTANCE.sendLogList(context, Collections.singletonList(log), logType);
                    Logger.instance.logDebug("[PPLogSender][sendLog] " + logType + " id:" + logId + " noticeId:" + noticeId);
                } catch (Exception e) {
                    Logger.instance.logError("[PPLogSender][sendLog] : " + e.getMessage(), e);
                }
            }
        });
    }
}
