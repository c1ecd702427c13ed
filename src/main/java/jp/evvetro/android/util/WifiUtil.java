/*
 * Reads Wi-Fi state through the system WifiManager. Scan results and connection info both require
 * the ACCESS_WIFI_STATE permission, checked through PackageUtil. Each returns null when that
 * permission is missing, when the service is unavailable or when the platform call throws. The
 * on/off check skips the permission test, uses the application context and reports false on any
 * failure.
 */
package jp.evvetro.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wifi取得用ユーティリティクラス.
 */
public final class WifiUtil {

    public static final WifiUtil INSTANCE = new WifiUtil();

    private WifiUtil() {

    }

    /**
     * Wifiスキャン結果取得処理.
     *
     * @param context コンテキスト.
     * @return　スキャン結果<br>
     *         スキャン結果なし、もしくはエラーの場合はnull<br>
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public List<ScanResult> getScanResults(Context context) {
        List<ScanResult> wifiList = null;
        // Wi-Fiアクセスパーミッションがあるかチェックする.
        if (PackageUtil.INSTANCE.hasPermission(
                context, Manifest.permission.ACCESS_WIFI_STATE)) {

            Object obj = context.getSystemService(Context.WIFI_SERVICE);
            // instanceof is also false for null, so a missing service leads to a null manager
            // instead of a ClassCastException.
            WifiManager wifiManager = (obj instanceof WifiManager) ? ((WifiManager) obj) : null;
            if (null != wifiManager) {
                try {
                    // WifiManager.getScanResults returns the results of the most recent scan; this
                    // method does not start a new scan.
                    wifiList = wifiManager.getScanResults();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return wifiList;
    }

    /**
     * 現在接続しているWifi情報格納FWクラス取得処理.
     *
     * @param context コンテキスト.
     * @return　接続情報<br>
     *         接続情報なし、もしくはエラーの場合はnull<br>
     */
    public WifiInfo getConnectionInfo(Context context) {
        WifiInfo wifiInfo = null;
        // Wi-Fiアクセスパーミッションがあるかチェックする.
        if (PackageUtil.INSTANCE.hasPermission(
                context, Manifest.permission.ACCESS_WIFI_STATE)) {
            Object obj = context.getSystemService(Context.WIFI_SERVICE);
            WifiManager wifiManager = (obj instanceof WifiManager) ? ((WifiManager) obj) : null;

            if (null != wifiManager) {
                try {
                    // An exception such as a SecurityException is only printed, and null is
                    // returned as if no connection existed.
                    wifiInfo = wifiManager.getConnectionInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return wifiInfo;
    }

    /**
     * Wi-Fi ON/OFF判定.
     *
     * @param context コンテキスト.
     * @return ON:true, OFF:false
     */
    public boolean isWifiEnabled(Context context) {
        boolean wifiState = false;
        try {
            // The service is fetched from the application context here, while the two methods
            // above use the context they are given.
            Object obj = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager wifiManager = (obj instanceof WifiManager) ? ((WifiManager) obj) : null;
            if (null != wifiManager) {
                // A false result does not tell whether Wi-Fi is off, the service is missing or the
                // call failed.
                wifiState = wifiManager.isWifiEnabled();
            }
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPWifiUtil][isWiFiEnable] : " + e.getMessage(), e);
        }
        return wifiState;
    }
}
