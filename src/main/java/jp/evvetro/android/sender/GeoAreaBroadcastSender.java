package jp.evvetro.android.sender;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.evvetro.android.PPGeoAreaResult;

/**
 * GeoArea Listener Sender BroadcastReceiver 送信クラス
 */
public final class GeoAreaBroadcastSender {

    /**
     * Stateless; use INSTANCE. All three events share the GEOAREA action and differ only in the
     * extra's key, so a receiver tells at, left and inside apart by which key holds the
     * PPGeoAreaResult.
     */
    private GeoAreaBroadcastSender() {
    }

    public static final GeoAreaBroadcastSender INSTANCE = new GeoAreaBroadcastSender();

    /**
     * ジオエリア到着時に呼ばれる
     * @param context コンテキスト
     * @param geoAreaResult ジオエリア結果
     */
    public void onGeoAreaAt(@NonNull Context context, @NonNull PPGeoAreaResult geoAreaResult) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_at", geoAreaResult);
    }

    /**
     * ジオエリア離脱時に呼ばれる
     * @param context コンテキスト
     * @param geoAreaResult ジオエリア結果
     */
    public void onGeoAreaLeft(@NonNull Context context, @NonNull PPGeoAreaResult geoAreaResult) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_left", geoAreaResult);
    }

    /**
     * ジオエリア内滞在時に呼ばれる
     * @param context コンテキスト
     * @param geoAreaResult ジオエリア結果
     */
    public void onGeoAreaInside(@NonNull Context context, @NonNull PPGeoAreaResult geoAreaResult) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_inside", geoAreaResult);
    }

    /**
     * Broadcast でジオエリア情報を送信する
     * @param context コンテキスト
     * @param actionKey アクションキー
     * @param geoAreaResult ジオエリア情報
     */
    private void sendGeoAreaBroadcast(@NonNull Context context,
                                      @NonNull String actionKey,
                                      @NonNull PPGeoAreaResult geoAreaResult) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.GEOAREA");

        intent.putExtra(actionKey, geoAreaResult);
        // Restricts delivery to the host app's own package.
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

}
