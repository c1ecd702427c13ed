/*
 * Keeps the most recent location of the device. The constructor starts lastLocation from the GPS
 * provider's last known fix, which can be null; locationListener replaces it with each fix it
 * receives and logs its latitude and longitude.
 */
package app.ads.consent;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

public class LocationTracker {

	public LocationManager locationManager;
	public Location lastLocation = null;
	
	public LocationTracker(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Without location permission the platform throws SecurityException; it is logged and
		// lastLocation stays null.
		try {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			String localizedMessage = e.getLocalizedMessage();
			Objects.requireNonNull(localizedMessage);
			Log.e("GPS", localizedMessage);
		}
	}

	// 位置情報受信
	public LocationListener locationListener = new LocationListener() {

		// 位置情報が変更された場合の処理
		public void onLocationChanged(Location location) {
			StringBuilder append = new StringBuilder().append("Lat=").append(location.getLatitude());
			StringBuilder append2 = append.append("\nLng=");
			Log.d("GPS",
					append2.append(location.getLongitude()).toString());
			// Overwritten without any check, so the latest fix always wins whatever its accuracy.
			lastLocation = location;
		}

		// 他の状態になった場合の処理
		public void onProviderDisabled(String provider) {

		}

		// 他の状態から復帰した場合の処理
		public void onProviderEnabled(String provider) {

		}

		// 状態が変わった時の処理
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

}
