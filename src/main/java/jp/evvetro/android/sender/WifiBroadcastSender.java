package jp.evvetro.android.sender;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.util.Logger;

/**
 * Broadcast 送信クラス
 */
public final class WifiBroadcastSender {

    /**
     * Stateless; use INSTANCE. Tag and non-tag visits use separate actions (WIFI_TAG, WIFI).
     * Within each, the extra's key names the event (arrive, visit, depart), so receivers must
     * check which key is present.
     */
    private WifiBroadcastSender() {
    }

    public static final WifiBroadcastSender INSTANCE = new WifiBroadcastSender();

    /**
     * wifiタグ情報取得時に呼ばれる
     * @param context コンテキスト
     * @param tagVisit wifiタグ来訪情報
     */
    public void onWifiTagArrive(@NonNull Context context, @NonNull PPWifiTagVisit tagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_arrive", tagVisit);
    }

    /**
     * wifi情報取得時に呼ばれる
     * @param context コンテキスト
     * @param wifiVisit wifi来訪情報
     */
    public void onWifiArrive(@NonNull Context context, @NonNull PPWifiVisit wifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_arrive", wifiVisit);
    }

    /**
     * wifi 滞在中タグ情報取得時に呼ばれる
     * @param context コンテキスト
     * @param wifiTagVisit wifi タグ通知情報
     */
    public void onWifiTagVisit(@NonNull Context context, @NonNull PPWifiTagVisit wifiTagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_visit", wifiTagVisit);
    }

    /**
     * wifi 滞在中情報取得時に呼ばれる
     * @param context コンテキスト
     * @param wifiVisit wifi 通知情報
     */
    public void onWifiVisit(@NonNull Context context, @NonNull PPWifiVisit wifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_visit", wifiVisit);
    }

    /**
     * wifi 離脱タグ情報取得時に呼ばれる
     * @param context コンテキスト
     * @param tagVisit wifi 離脱タグ通知情報
     */
    public void onWifiTagDepart(@NonNull Context context, @NonNull PPWifiTagVisit tagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_depart", tagVisit);
    }

    /**
     * wifi 離脱情報取得時に呼ばれる
     * @param context コンテキスト
     * @param wifiVisit wifi 通知情報
     */
    public void onWifiDepart(@NonNull Context context, @NonNull PPWifiVisit wifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_depart", wifiVisit);
    }


    /**
     * Broadcast でWiFiタグ情報を送信する
     * @param context コンテキスト
     * @param actionKey アクションキー
     * @param wifiTagInfo Wi-Fiタグ情報
     */
    private void sendWifiTagBroadcast(@NonNull Context context, @NonNull String actionKey, @NonNull PPWifiTagVisit wifiTagInfo) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.WIFI_TAG");

        // Exactly one payload per intent, stored under the event key.
        intent.putExtra(actionKey, wifiTagInfo);
        // Keeps the broadcast inside the host app's package.
        intent.setPackage(context.getPackageName());

        // Logged before sending, so the line appears even if sendBroadcast throws.
        Logger.INSTANCE.logDebug("[PPWifiListenerSender][sendPPSdkBroadcastWifiTag] sendBroadcast action: jp.evvetro.android.WIFI_TAG");

        context.sendBroadcast(intent);
    }


    /**
     * Broadcast でWi-Fi情報を送信する
     * @param context コンテキスト
     * @param actionKey アクションキー
     * @param wifiInfo Wi-Fi情報
     */
    private void sendWifiBroadcast (@NonNull Context context, @NonNull String actionKey, @NonNull PPWifiVisit wifiInfo){
        Intent intent = new Intent();
        // Kept separate from WIFI_TAG so a receiver filtering one action never gets the other
        // payload type.
        intent.setAction("jp.evvetro.android.WIFI");

        intent.putExtra(actionKey, wifiInfo);
        // Restricts delivery to the host app's own package.
        intent.setPackage(context.getPackageName());

        Logger.INSTANCE.logDebug("[PPWifiListenerSender][sendPPSdkBroadcastWifi] sendBroadcast action: jp.evvetro.android.WIFI");

        context.sendBroadcast(intent);
    }

}
