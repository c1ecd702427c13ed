package jp.evvetro.android.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.appconfig.PPLogsSharedPreferences;
import jp.evvetro.android.beacon.database.ErrorLogDataBaseOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.NetworkInfoUtil;

/**
 * Sends the stored logs of one type (all types for null; the error table for "ppm2_error") on
 * its own worker thread, through LogSender, which deletes only the rows the server took. One
 * request per throttle key waits at a time; a send stamps that key's time in
 * PPLogsSharedPreferences, which LogCreateHandler's interval check reads.
 */
public final class LogSendNetworkManager {
    public static final Companion Companion = new Companion();

    @SuppressLint("StaticFieldLeak")
    private static LogSendNetworkManager instance;

    private Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Set<String> pendingKeys = new HashSet<>();

    private LogSendNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LogSendNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogSendNetworkManager(context);
        } else {
            // The latest caller's context is used, as PPNetworkManager does.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void requestLogSend(String logType) {
        requestLogSend(logType, 0L, null);
    }

    /**
     * @param delayMillis wait before sending; 0 or less sends at once
     * @param productName with it the throttle key is "logType_productName", as in LogCreateHandler
     */
    public void requestLogSend(final String logType, long delayMillis, String productName) {
        final String key = TextUtils.isEmpty(productName) ? logType : logType + "_" + productName;
        synchronized (pendingKeys) {
            if (!pendingKeys.add(String.valueOf(key))) {
                Logger.instance.logDebug("[PPLogSendNetworkManager][requestLogSend] already waiting: " + key);
                return;
            }
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingKeys) {
                    pendingKeys.remove(String.valueOf(key));
                }
                send(logType, key);
            }
        }, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }

    private void send(String logType, String key) {
        try {
            boolean debugHistory = AppMeta.INSTANCE.isDebugSendLogHistory(context);
            if (!NetworkInfoUtil.INSTANCE.isNetworkConnected(context)) {
                Logger.instance.logDebug("[PPLogSendNetworkManager][send] offline, kept: " + logType);
                if (debugHistory) {
                    PPLogsSharedPreferences.INSTANCE.setSendLogSizeHistory(context, 0, 0, logType, true, true, false);
                }
                return;
            }
            List<TextEntity> logs;
            if ("ppm2_error".equals(logType)) {
                logs = ErrorLogDataBaseOperator.instance.getSendErrorLogList(context);
            } else if (logType == null) {
                logs = SendLogDataOperator.instance.getAll(context);
            } else {
                logs = SendLogDataOperator.instance.getByType(context, logType);
            }
            if (logs == null || logs.isEmpty()) {
                if (debugHistory) {
                    PPLogsSharedPreferences.INSTANCE.setSendLogSizeHistory(context, 0, 0, logType, false, false, false);
                }
                return;
            }
            SendResult result = LogSender.INSTANCE.sendLogList(context, logs, logType);
            if (key != null) {
                PPLogsSharedPreferences.INSTANCE.setTimeForLogType(context, key, System.currentTimeMillis());
            }
            Logger.instance.logDebug("[PPLogSendNetworkManager][send] " + logType + " : "
                    + (result == null ? null : result.getResultText()));
        } catch (Exception e) {
            Logger.instance.logError("[PPLogSendNetworkManager][send] : " + e.getMessage(), e);
        }
    }

    /**
     * Java's form of Kotlin's default-argument call requestLogSend(logType[, delay[, product]]):
     * bit 2 of mask leaves the delay at 0, bit 4 the product at null.
     */
    public static void requestLogSend$default(LogSendNetworkManager manager, String logType, long delayMillis,
                                              String productName, int mask, Object marker) {
        manager.requestLogSend(logType, (mask & 2) != 0 ? 0L : delayMillis, (mask & 4) != 0 ? null : productName);
    }

    public static final class Companion {
        private Companion() {
        }

        public LogSendNetworkManager obtain(Context context) {
            return getInstance(context);
        }

        public LogSendNetworkManager getInstance(Context context) {
            return LogSendNetworkManager.getInstance(context);
        }
    }
}
