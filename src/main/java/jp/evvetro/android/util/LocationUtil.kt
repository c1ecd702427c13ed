package jp.evvetro.android.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import jp.evvetro.android.geoarea.LocationServicesManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import jp.evvetro.android.appconfig.AppConfigSharedPreferences

/**
 * Location helpers of the SDK: distances and circles, the device's location setting, the app's
 * location permission and the last fix the platform's providers hold.
 */
object LocationUtil {
    @JvmField
    val instance: LocationUtil = this

    @JvmField
    val Companion: LocationUtil = this

    /** True when the two points lie at most distance metres apart. */
    fun isWithinDistance(latitude: Double, longitude: Double, latitude2: Double, longitude2: Double, distance: Int): Boolean {
        val results = FloatArray(1)
        Location.distanceBetween(latitude, longitude, latitude2, longitude2, results)
        return results[0] <= distance
    }

    /** True when the point lies in the circle of radius metres around the centre. */
    fun isInsideCircle(latitude: Double, longitude: Double, centerLatitude: Double, centerLongitude: Double, radius: Int): Boolean =
        isWithinDistance(latitude, longitude, centerLatitude, centerLongitude, radius)

    /** The device's location setting is on. */
    fun isLocationModeEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /** The app holds fine or coarse location permission. */
    fun isLocationSelfPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The error log's location flag: "1" while the device's location setting is on, else "0". */
    fun getLocationStatus(context: Context): String = if (isLocationModeEnabled(context)) "1" else "0"

    /** Play services' location library, which geofencing needs, is in the app. */
    fun isExistingLocationLib(context: Context): Boolean {
        return try {
            Class.forName("com.google.android.gms.location.LocationServices", false, context.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            Logger.logWarning("[LocationUtil][isExistingLocationLib] play-services-location is missing.")
            false
        }
    }

    /**
     * The more accurate of the GPS and network providers' last fixes (GPS on a tie); null when
     * neither holds one or the permission is missing.
     */
    fun getBestLastKnownLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val gps = lastKnown(manager, LocationManager.GPS_PROVIDER)
        val network = lastKnown(manager, LocationManager.NETWORK_PROVIDER)
        if (gps == null || network == null) return gps ?: network
        return if (gps.accuracy <= network.accuracy) gps else network
    }

    /**
     * The last fix when it is recent and accurate enough to judge an inside push at once: no older
     * than the app config's loc_timestamp and no less accurate than its loc_accuracy; else null.
     */
    fun getLastKnownLocationForInside(context: Context): Location? {
        val location = getBestLastKnownLocation(context) ?: return null
        val config = AppConfigSharedPreferences.INSTANCE
        if (System.currentTimeMillis() - location.time > config.getLocTimestamp(context)) return null
        if (location.accuracy > config.getLocAccuracy(context)) return null
        return location
    }

    /** Starts the SDK's location update polling (restarted when it is due). */
    fun startLocationService(context: Context) = LocationServicesManager.getInstance(context).startPolling()

    /** Stops the location update polling when the SDK is stopped. */
    fun stopLocationService(context: Context) = LocationServicesManager.getInstance(context).stopPolling()

    private fun lastKnown(manager: LocationManager, provider: String): Location? {
        return try {
            manager.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
            Logger.logWarning("[LocationUtil][getLastKnownLocation] $provider: ${e.message}")
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
