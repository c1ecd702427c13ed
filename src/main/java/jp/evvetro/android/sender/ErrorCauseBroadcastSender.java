/*
 * Broadcasts why a notification was not delivered, limited to the app's own package, but only when
 * the debug error-cause setting read through AppMeta is on; otherwise the call does nothing. The
 * intent always carries the error cause and notice id, while notification data, today's count,
 * last notice date and frequency limits are added only when passed non-null, so receivers must
 * treat those keys as optional.
 */
package jp.evvetro.android.sender;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.notification.frequency.FrequencyConfig;
import jp.evvetro.android.entity.NotificationEntity;
import jp.evvetro.android.util.AppMeta;

/**
 * Error Cause Sender BroadcastReceiver 送信クラス
 */
public final class ErrorCauseBroadcastSender {

    private ErrorCauseBroadcastSender() {
    }

    public static final ErrorCauseBroadcastSender INSTANCE = new ErrorCauseBroadcastSender();

    /**
     * Error Cause 情報取得時に呼ばれる
     * @param context コンテキスト
     * @param errorCause エラー要因
     */
    public void sendErrorCause(@NonNull Context context, @NonNull PPErrorCause errorCause,
                                  NotificationEntity notification, FrequencyConfig frequencyConfig,
                                  Integer countPerDay, String lastNoticeDate, @NonNull String noticeId) {

        // 設定が有効な場合のみエラー要因をブロードキャスト
        if (AppMeta.INSTANCE.isDebugErrorCauseNotification(context)) {

            Intent intent = new Intent();
            intent.setAction("jp.evvetro.android.ERROR_CAUSE");

            intent.putExtra("ppsdk_action_key_error_cause", errorCause);

            // The notice id is always set, so a receiver can match the cause to a notice even when
            // no notification object is passed.
            intent.putExtra("ppsdk_action_key_notice_id", noticeId);

            if (notification != null) {
                // 通知があれば通知情報も渡す
                intent.putExtra("ppsdk_action_key_error_notice_data", notification);
            }

            // The Integer is unboxed to a primitive int extra, so receivers read it with
            // getIntExtra and a default for the absent case.
            if (countPerDay != null) {
                // 本日の反応回数
                intent.putExtra("ppsdk_action_key_count_per_day", countPerDay.intValue());
            }

            if (lastNoticeDate != null) {
                // 最終反応日時
                intent.putExtra("ppsdk_action_key_last_notice_date", lastNoticeDate);
            }

            // All seven frequency settings are copied together from the config; with a null config
            // none of these keys is present.
            if (frequencyConfig != null) {
                // 設定済み頻度制御情報
                intent.putExtra("ppsdk_action_key_error_frequency_max_count", frequencyConfig.getMaxNoticeCountDaily());
                intent.putExtra("ppsdk_action_key_error_frequency_user_interval", frequencyConfig.getUserPushIntervalTime());
                intent.putExtra("ppsdk_action_key_error_frequency_push_limit", frequencyConfig.getPushLimit());
                intent.putExtra("ppsdk_action_key_error_frequency_push_interval", frequencyConfig.getPushIntervalTime());
                intent.putExtra("ppsdk_action_key_error_frequency_ng_start", frequencyConfig.getNgStartTime());
                intent.putExtra("ppsdk_action_key_error_frequency_ng_end", frequencyConfig.getNgEndTime());
                intent.putExtra("ppsdk_action_key_error_frequency_re_push_count", frequencyConfig.getNoticeLimit());
            }

            // Limiting the intent to this package keeps receivers in other apps from getting the
            // broadcast.
            intent.setPackage(context.getPackageName());

            context.sendBroadcast(intent);
        }
    }
}
