/*
 * Reports whether the device's Wi-Fi radio is switched on, using WifiManager, not whether a
 * network is connected.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFi 関連 ユーティリティクラス.<br>
 */
public class PPLoggerWiFiUtil {

	/** WiFi 状態を取得.<br> */
	public static boolean isEnableWiFi(Context context) {

		//WiFiマネージャー取得
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		return wifiManager.isWifiEnabled();
	}
}
