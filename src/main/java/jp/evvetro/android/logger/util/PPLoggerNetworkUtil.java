/*
 * Maps the device's active connection to an int code carried by the NetworkState enum: 0 for none,
 * 1 for mobile, 2 for Wi-Fi.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワークユーティリティクラス.<br>
 *
 */
public class PPLoggerNetworkUtil {

	/**
	 * ネットワークの通信状態を表す列挙子.<br>
	 *
	 */
	public enum NetworkState {

		/** ネットワーク接続なし. */
		PP_NO_NETWORK(0),
		/** モバイルネットワーク接続. */
		PP_MOBILE_NETWORK(1),
		/** Wi-Fi接続. */
		PP_WIFI_NETWORK(2);

		/** ネットワークの状態 */
		public final int networkState;

		/**
		 * コンストラクタ.<br>
		 *
		 */
		private NetworkState(final int networkState) {

			this.networkState = networkState;
		}

		/**
		 * ネットワークの状態を取得.<br>
		 *
		 * @return ネットワークの状態
		 */
		private int getNetworkState() {

			// Although private, this getter can be called from getNetworkCommunicationStatus
			// because the enum is nested in the same class.
			return networkState;
		}
	}

	/**
	 * 通信状態の取得.<br>
	 * <p>
	 * 以下のいずれで接続しているかを判定する。<br>
	 * <ul>
	 * <li>Wi-Fi経由での接続</li>
	 * <li>端末ネットワーク経由での接続</li>
	 * </ul>
	 *
	 * @return 通信可能接続種別に合わせた状態種別番号<br>
	 *         0.接続無し<br>
	 *         1.端末通信<br>
	 *         2.Wi-Fi接続<br>
	 */
	public static int getNetworkCommunicationStatus(Context context) {

		NetworkState state = NetworkState.PP_NO_NETWORK;

		// コネクティビティマネージャオブジェクトの取得
		ConnectivityManager connectivityManager = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that exists but is not connected, gives 0.
		if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected()) {
			// "WIFI" must match case exactly, while "mobile" ignores case; any other type name,
			// such as ethernet, also falls back to 0.
			if (activeNetworkInfo.getTypeName().equals("WIFI")) {
				state = NetworkState.PP_WIFI_NETWORK;
			} else if (activeNetworkInfo.getTypeName().equalsIgnoreCase("mobile")) {
				state = NetworkState.PP_MOBILE_NETWORK;
			} else {
				state = NetworkState.PP_NO_NETWORK;
			}
		} else {
			state = NetworkState.PP_NO_NETWORK;
		}

		return state.getNetworkState();
	}

}
