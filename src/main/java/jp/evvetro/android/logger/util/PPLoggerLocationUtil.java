/*
 * Chooses and labels Android location fixes: it picks the more accurate of a GPS fix and a network
 * fix, reads a provider's last known fix, and reports whether location providers or modes are on.
 * judgeFusedLocationProvider sets a fused fix's provider by matching it against separate GPS and
 * network fixes. For network results it calls setNetworkLocationType to copy the
 * "networkLocationType" extra, which judgeNetworkProvider reads to tell Wi-Fi positioning apart.
 * No state is kept between calls.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationLocationEntity;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * 位置情報取得関連 汎用ユーティリティ.<br>
 * <p>位置情報取得に関するメソットセットクラス。<br>
 */
public class PPLoggerLocationUtil {

	/**
	 * 現在利用可能な一番精度の高い位置情報を返す.<br>
	 * 
	 * @param gpsLocation {@link Location}<br>
	 * @param networkLocation {@link Location}<br>
	 * @return gpsLocationとnetworkLocationのより精度の高い方。<br>
	 * どちらも取得できない場合はnull<br>
	 */
	public static Location getBestLocation(Location gpsLocation, Location networkLocation) {

		Location ret = null;

		if (gpsLocation != null && networkLocation != null) {
			// getAccuracy is a radius in meters, so the smaller value is more precise, and a tie
			// goes to GPS; for example, 5 against 20 picks GPS.
			if (gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
				ret = gpsLocation;
			} else {
				ret = networkLocation;
			}
		} else if (gpsLocation == null && networkLocation != null) {
			ret = networkLocation;
		} else if (gpsLocation != null && networkLocation == null) {
			ret = gpsLocation;
		} else {
			// DO NOTHING
		}
		return ret;
	}

	/**
	 * 端末から最後に取得した位置情報を取得.<br>
	 * <p>
	 * 受け取るパラメータで指定したプロバイダから最後に取得した位置情報をReturnする。<br>
	 * プロバイダ未指定の場合はGPSを利用する。<br>
	 * 
	 * @param context　Context.
	 * @param arrangeProvider プロバイダ名
	 * @return 最後にLocationManagerが位置情報の取得して値を格納していたLocationオブジェクトを返す。
	 */
	public static Location getLastKnownLocation(Context context, String arrangeProvider) {

		LocationManager locationManager;
		Location location;
		String provider;

		location = null;

		if (TextUtils.isEmpty(arrangeProvider)) {
			// A null or empty provider name falls back to the GPS provider.
			provider = LocationManager.GPS_PROVIDER;
		} else {
			provider = arrangeProvider;
		}

		try {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			location = locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			// A missing location permission shows up as a SecurityException, which is logged
			// through the error log task; the method then returns null, the same as when the
			// provider has no cached fix.
			PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
		}

		return location;
	}

	/**
	 * Location utilization state setting .<br>
	 * @param context <br>
	 * @return "2" : both providers disabled, "3" : otherwise
	 */
	public static String getLocationState(Context context) {

		// LocationManagerの取得
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// NetworkProviderが有効か否か
		boolean enableNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// GPSProviderが有効か否か
		boolean enableGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		String state = "3";
		// "2" is returned only when both the network and GPS providers are disabled; one enabled
		// provider is enough for "3".
		if (!enableNetwork && !enableGPS) {
			state = "2";
		}

		return state;
	}

	/**
	 * 位置情報設定状態が利用可能か.<br>
	 * 
	 * @param context<br>
	 * @return 位置情報設定可能な場合 true<br>
	 * 不可能な場合false<br>
	 */
	public static boolean isLocationEnable(Context context) {

		int mode;
		try {
			mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			// A missing setting counts as disabled; the three accepted modes leave out
			// LOCATION_MODE_OFF, so off gives false.
			return false;
		}
		return mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
				|| mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING
				|| mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
	}

	/**
	 * GPS設定状態取得.<br>
	 * 
	 * @param context <br>
	 * @return GPSが利用可能な場合 true<br>
	 * 不可能な場合false<br>
	 */
	public static boolean isGpsEnabled(Context context) {
		if (context == null) {
			return false;
		}

		try {
			int mode = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
					Settings.Secure.LOCATION_MODE);
			// Battery-saving mode positions through the network without GPS, so only sensors-only
			// and high-accuracy count here.
			return mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
					|| mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
		} catch (Exception e) {
			// Any exception, including a missing setting, is reported as GPS off rather than
			// passed on.
			return false;
		}
	}

	/**
	 * FusedLocationProviderの位置情報のプロバイダを判定します.<br>
	 * 
	 * @param location {@link Location}<br>
	 * @param gpsLocation {@link Location}<br>
	 * @param networkLocation {@link Location}<br>
	 */
	public static void judgeFusedLocationProvider(Location location, Location gpsLocation, Location networkLocation) {
		// location must be non-null once either reference fix exists; with neither fix, its
		// provider is left unchanged.
		if (gpsLocation == null && networkLocation == null) {
			return;
		}
		if (gpsLocation != null && networkLocation == null) {
			location.setProvider(LocationManager.GPS_PROVIDER);
			return;
		}
		if (gpsLocation == null) {
			location.setProvider(LocationManager.NETWORK_PROVIDER);
			setNetworkLocationType(location, networkLocation);
			return;
		}
		// Coordinates are compared with exact double equality, so the fused fix is attributed to a
		// source only when it carries that source's position unchanged; GPS is tested first.
		if (location.getLatitude() == gpsLocation.getLatitude() && location.getLongitude() == gpsLocation.getLongitude()) {
			location.setProvider(LocationManager.GPS_PROVIDER);
			return;
		}
		if (location.getLatitude() == networkLocation.getLatitude()
				&& location.getLongitude() == networkLocation.getLongitude()) {
			location.setProvider(LocationManager.NETWORK_PROVIDER);
			setNetworkLocationType(location, networkLocation);
			return;
		}

		// どちらとも一致しない場合は取得時刻の新しい方を採用
		String provider = "";
		long systemTime = System.currentTimeMillis();
		// The time elapsed since each fix is compared, so the newer fix wins and a tie goes to
		// network; for example, a GPS fix 1000 ms old and a network fix 500 ms old give 1000 < 500
		// false, so network is chosen.
		if (systemTime - gpsLocation.getTime() < systemTime - networkLocation.getTime()) {
			provider = LocationManager.GPS_PROVIDER;
		} else {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		location.setProvider(provider);
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			setNetworkLocationType(location, networkLocation);
		}
	}

	/**
	 * Only the exact extra value "wifi" gives Wifi; a null bundle, a missing key or any other
	 * value gives Network.
	 */
	public static String judgeNetworkProvider(Bundle bundleExtras) {
		PPLoggerCooperationLocationEntity.PositioningMode positioningMode = PPLoggerCooperationLocationEntity.PositioningMode.Network;
		if (bundleExtras != null) {
			String locationType = bundleExtras.getString("networkLocationType");
			if (locationType != null && locationType.equals("wifi")) {
				positioningMode = PPLoggerCooperationLocationEntity.PositioningMode.Wifi;
			}
		}
		return positioningMode.getMode();
	}

	public static void setNetworkLocationType(Location location, Location networkLocation) {
		if (networkLocation != null && networkLocation.getExtras() != null) {
			Bundle bundleExtras;
			// An existing extras bundle is written to directly, without setExtras; only a newly
			// created bundle is attached with setExtras.
			if (location.getExtras() != null) {
				bundleExtras = location.getExtras();
				bundleExtras.putString("networkLocationType", networkLocation.getExtras().getString(
						"networkLocationType"));
			} else {
				bundleExtras = new Bundle();
				bundleExtras.putString("networkLocationType", networkLocation.getExtras().getString(
						"networkLocationType"));
				location.setExtras(bundleExtras);
			}
		}
	}
}
