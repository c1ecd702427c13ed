package jp.evvetro.android.sender;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * Beacon Listener Sender BroadcastReceiver 送信クラス
 */
public final class BeaconBroadcastSender {

    /**
     * Stateless; use INSTANCE. The action only separates tag from non-tag data. The event kind
     * (arrive, visit, depart) is the name of the single extra, so receivers must check which key
     * is present.
     */
    private BeaconBroadcastSender() {
    }

    public static final BeaconBroadcastSender INSTANCE = new BeaconBroadcastSender();

    /**
     * ビーコンタグ情報取得時に呼ばれる
     * @param context コンテキスト
     * @param tagVisit ビーコンタグ来訪情報
     */
    public static void onBeaconTagArrive(@NonNull Context context, @NonNull PPiBeaconTagVisit tagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_arrive", tagVisit);
    }

    /**
     * ビーコン情報取得時に呼ばれる
     * @param context コンテキスト
     * @param beacon ビーコン来訪情報
     */
    public static void onBeaconArrive(@NonNull Context context, @NonNull PPiBeaconVisit beacon) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_arrive", beacon);
    }

    /**
     * ビーコンタグ情報取得時に呼ばれる
     * @param context コンテキスト
     * @param tagVisit ビーコンタグ来訪情報
     */
    public static void onBeaconTagVisit(@NonNull Context context, @NonNull PPiBeaconTagVisit tagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_visit", tagVisit);
    }

    /**
     * ビーコン情報取得時に呼ばれる
     * @param context コンテキスト
     * @param beacon ビーコン来訪情報
     */
    public static void onBeaconVisit(@NonNull Context context, @NonNull PPiBeaconVisit beacon) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_visit", beacon);
    }

    /**
     * ビーコンタグ情報離脱時に呼ばれる
     * @param context コンテキスト
     * @param tagVisit ビーコンタグ来訪情報
     */
    public static void onBeaconTagDepart(@NonNull Context context, @NonNull PPiBeaconTagVisit tagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_depart", tagVisit);
    }

    /**
     * ビーコン情報離脱時に呼ばれる
     * @param context コンテキスト
     * @param beacon ビーコン来訪情報
     */
    public static void onBeaconDepart(@NonNull Context context, @NonNull PPiBeaconVisit beacon) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_depart", beacon);
    }


    /**
     * Broadcast でBeaconタグ情報を送信する
     * @param context コンテキスト
     * @param actionKey アクションキー
     * @param beaconTagInfo Beaconタグ情報
     */
    private static void sendBeaconTagBroadcast(@NonNull Context context,
                                        @NonNull String actionKey,
                                        @NonNull PPiBeaconTagVisit beaconTagInfo) {
        Intent intent = new Intent();
        // All three tag events share this action. Changing it cuts off every receiver that filters
        // on it.
        intent.setAction("jp.evvetro.android.BEACON_TAG");

        // The key doubles as the event type, so each intent carries exactly one PPiBeaconTagVisit
        // under one of the three tag keys.
        intent.putExtra(actionKey, beaconTagInfo);
        // Limits delivery to receivers in the host app's own package. Without it, any app
        // registered for this action would receive the visit data.
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    /**
     * Broadcast でBeacon情報を送信する
     * @param context コンテキスト
     * @param actionKey アクションキー
     * @param beaconInfo Beacon情報
     */
    private static void sendBeaconBroadcast(@NonNull Context context,
                                     @NonNull String actionKey,
                                     @NonNull PPiBeaconVisit beaconInfo) {
        Intent intent = new Intent();
        // Non-tag visits use a separate action, so a receiver filtering one action never gets the
        // other payload type.
        intent.setAction("jp.evvetro.android.BEACON");

        intent.putExtra(actionKey, beaconInfo);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

}
