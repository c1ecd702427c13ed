package jp.evvetro.android.logger.util;

import android.bluetooth.BluetoothAdapter;

/** Bluetooth 関連 ユーティリティクラス.<br> */
public class PPLoggerBluetoothUtil {

	/**
	 * Bluetooth の状態取得.<br>
	 * <p>現在の状態が、端末で有効かどうかを判定する。
	 * 
	 * @return true の場合、Bluetooth は有効。<br>
	 *         false の場合、Bluetooth は無効。
	 */
	public static boolean isEnableBluetoothState() {

		// Returns false both when Bluetooth is switched off and when the device has no adapter at
		// all.
		boolean ret;

		//DefaultのBluetoothAdapter取得
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth 非搭載端末ではアダプタが null となる
		ret = bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;

		return ret;
	}

}
