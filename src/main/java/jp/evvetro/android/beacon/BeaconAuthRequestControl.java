/*
 * Throttles beacon authentication requests per beaconKey. A static map shared by all callers
 * records the time at which each key was last allowed. canRequestBeaconAuth grants a request only
 * when its time falls outside the one-minute window that starts at that recorded time, and it
 * stores the new time whenever it grants. When isAdapter is true, entries whose window does not
 * cover the request time are purged first, so the map does not keep growing with stale keys.
 */
package jp.evvetro.android.beacon;

import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.util.Logger;

/**
 * Beacon認証リクエストの制御クラス
 * ・beaconKeyごとにリクエスト可とした時刻を保持する
 * ・保持している時刻から1分以内のリクエストは不可とする
 **/
public final class BeaconAuthRequestControl {
    /**
     * The constructor is private, so this is the only instance, and synchronizing on it guards the
     * static map.
     */
    public static final BeaconAuthRequestControl instance = new BeaconAuthRequestControl();
    // beaconKeyごとの通信日時
    private static final HashMap<String, Long> beaconKeyDates = new HashMap<String, Long>();

    /**
     * コンストラクタ シングルトンのためprivate
     */
    private BeaconAuthRequestControl() {
    }

    /**
     * リクエスト可否判定
     *
     * @param beaconKey   ビーコンキー
     * @param requestTime リクエスト時刻
     * @param isAdapter   true: 期間外となったキャッシュを削除する
     * @return true: リクエスト可 / false: リクエスト不可
     */
    public final synchronized boolean canRequestBeaconAuth(String beaconKey, long requestTime, boolean isAdapter) {
        Logger.instance.logDebug("[PPPPBeaconAuthRequestControl][canRequestBeaconAuth] beaconKey:" + beaconKey + ", requestTime:" + requestTime);
        // キーのコピーを走査し、期間外となったBeacon情報をキャッシュから削除
        if(isAdapter) {
            // Iterating over a copy of the key set lets entries be removed inside the loop without
            // a ConcurrentModificationException.
            for (String key : new ArrayList<String>(beaconKeyDates.keySet())) {
                if (key != null) {
                    if (!isWithPeriod(beaconKeyDates.get(key), requestTime)) {
                        beaconKeyDates.remove(key);
                    }
                }
            }
        }
        // 認証済みBeaconKeyかを確認
        long lastDate = beaconKeyDates.get(beaconKey) == null ? 0 : beaconKeyDates.get(beaconKey);
        boolean canRequest = true;

        // An unknown key yields lastDate 0, so any request later than 60000 is granted. With a
        // stored time of 100000, a request at 130000 is refused and one at 160001 is granted. A
        // request earlier than the stored time also counts as outside the window, so it is granted
        // and overwrites the stored time.
        if (!isWithPeriod(lastDate, requestTime)) {
            Logger.instance.logDebug("[PPPPBeaconAuthRequestControl][canRequestBeaconAuth] beaconKey:" + beaconKey + ", 期間外のためキャッシュにリクエスト可として時間を保存.");
            beaconKeyDates.put(beaconKey, requestTime);
        } else {
            canRequest = false;
        }

        return canRequest;
    }

    /**
     * リクエスト時刻がlastDateから1分以内かを判定
     *
     * @param lastDate    最終認証時刻
     * @param requestTime リクエスト時刻
     * @return true: リクエスト期間内 / false: リクエスト期間外
     */
    private final boolean isWithPeriod(long lastDate, long requestTime) {
        // The window is 60000 ms, which is one minute.
        int beaconAuthRequestRunLimit = 60000 * 1;
        Logger.instance.logDebug("[PPPPBeaconAuthRequestControl][isWithPeriod] lastRequestTime:" + lastDate + ", currentRequestTime:" + requestTime);
        // Both ends are inclusive, so a request exactly 60000 ms after lastDate is still refused.
        // The sum is computed in long because lastDate is a long.
        return lastDate <= requestTime && requestTime <= lastDate + beaconAuthRequestRunLimit;
    }
}
