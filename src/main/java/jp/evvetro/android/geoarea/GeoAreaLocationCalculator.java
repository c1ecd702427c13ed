package jp.evvetro.android.geoarea;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.util.Logger;

public final class GeoAreaLocationCalculator {
    public static final GeoAreaLocationCalculator instance;

    static {
        instance = new GeoAreaLocationCalculator();
    }

    private GeoAreaLocationCalculator() {
    }

    // Computes the point reached from currentLocation along the given bearing (degrees) and distance,
    // rounded to six fraction digits.
    public final Location computeDestination(Location currentLocation, int distanceCenterMeter, double distanceEdgeMeter, String providerName) {
        Intrinsics.checkParameterIsNotNull(currentLocation, "currentLocation");
        Intrinsics.checkParameterIsNotNull(providerName, "providerName");
        double lat1 = Math.toRadians(currentLocation.getLatitude());
        double lon1 = Math.toRadians(currentLocation.getLongitude());
        // Kilometres: the caller passes 0.1 for 100 m.
        double earthRadius = 6371.137d;
        double distRatio = distanceEdgeMeter / earthRadius;
        double distRatioSin = Math.sin(distRatio);
        double distRatioCos = Math.cos(distRatio);
        double startLatCos = Math.cos(lat1);
        double startLatSin = Math.sin(lat1);
        double bearing = Math.toRadians(distanceCenterMeter);
        double lat2 = Math.asin(startLatSin * distRatioCos + startLatCos * distRatioSin * Math.cos(bearing));
        // The longitude is offset only when cos(lat2) is nonzero, which avoids dividing by zero at
        // a pole; there the start longitude is kept.
        if (0.0 != Math.cos(lat2)) {
            double lon2 = Math.asin((Math.sin(bearing) * distRatioSin) / Math.cos(lat2));

            // Shifts by π, takes the remainder of 2π and shifts back; Java's % keeps the
            // dividend's sign, so the result lies in [-π, π) only when lon1 + lon2 + π is not
            // negative.
            lon1 = (((lon1 + lon2) + Math.PI) % (Math.PI * 2.0d)) - Math.PI;
        }
        // Locale.US gives a dot separator that Double.valueOf can parse, and no grouping commas;
        // for example 35.12345678 formats as "35.123457".
        NumberFormat format = NumberFormat.getInstance(Locale.US);

        Intrinsics.checkExpressionValueIsNotNull(format, "format");
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(6);
        double latitude = 0.0d;
        double longitude = 0.0d;
        // A parse failure is only logged: any coordinate not yet parsed stays 0.0, and the
        // Location is still returned.
        try {
            latitude = Double.valueOf(format.format(Math.toDegrees(lat2)));
            Intrinsics.checkExpressionValueIsNotNull(latitude, "java.lang.Double.valueOf\u2026mat(Math.toDegrees(lat)))");
            longitude = Double.valueOf(format.format(Math.toDegrees(lon1)));
            Intrinsics.checkExpressionValueIsNotNull(longitude, "java.lang.Double.valueOf\u2026mat(Math.toDegrees(lon)))");
        } catch (NumberFormatException exception) {
            Logger.instance.logException("PPLocationMeasurement#getMeasuredLocation can not parse double.", exception);
        }
        Location edgeLocation = new Location(providerName);

        edgeLocation.setLongitude(longitude);
        edgeLocation.setLatitude(latitude);
        return edgeLocation;
    }
}
