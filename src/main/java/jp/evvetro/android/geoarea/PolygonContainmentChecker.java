/*
 * Tests whether a location lies inside a polygon of ZonePoints by computing a winding number over
 * its edges. Each edge runs between consecutive list entries. Where the target's longitude falls
 * in the edge's half-open longitude span, the edge adds or subtracts one according to the side the
 * target lies on. A non-zero total means inside.
 */
package jp.evvetro.android.geoarea;

import android.location.Location;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.ZonePoint;

public final class PolygonContainmentChecker {
    public static final PolygonContainmentChecker instance;

    static {
        instance = new PolygonContainmentChecker();
    }

    private PolygonContainmentChecker() {
    }

    // Sign tells on which side of the edge the target lies.
    private final double sideOfEdge(ZonePoint beginEdge, ZonePoint endEdge, Location target) {
        // Example: begin (lon 0, lat 0), end (lon 2, lat 2), target (lon 1, lat 0) gives (1 −
        // 0)·(2 − 0) − (2 − 0)·(0 − 0) = 2, which is positive for a target below an eastward edge.
        // Zero means collinear.
        return ((target.getLongitude() - beginEdge.getLongitude()) * (endEdge.getLatitude() - beginEdge.getLatitude())) -
                ((endEdge.getLongitude() - beginEdge.getLongitude()) * (target.getLatitude() - beginEdge.getLatitude()));
    }

    private final int calculateWindingNumber(List<ZonePoint> polygon, Location target) {
        // Only pairs (i, i+1) are visited, so the edge from the last point back to the first
        // counts only if the list repeats its first point at the end. An empty or one-point list
        // yields 0, which means outside.
        int vertexCount = polygon.size() - 1;
        int windingNumber = 0;
        int i = 0;
        while (i < vertexCount) {
            ZonePoint beginEdge = polygon.get(i);
            ZonePoint endEdge = polygon.get(i + 1);

            if (beginEdge.getLongitude() <= target.getLongitude()) {
                if (endEdge.getLongitude() > target.getLongitude() &&
                        sideOfEdge(beginEdge, endEdge, target) > 0.0d) {
                    windingNumber++;
                }
            } else if (endEdge.getLongitude() <= target.getLongitude() &&
                    sideOfEdge(beginEdge, endEdge, target) < 0.0d) {
                windingNumber--;
            }
            i += 1;
        }
        return windingNumber;
    }

    public final boolean isInsidePolygon(List<ZonePoint> galdEntityList, Location location) {
        Intrinsics.checkParameterIsNotNull(galdEntityList, "galdEntityList");
        Intrinsics.checkParameterIsNotNull(location, "location");
        return calculateWindingNumber(galdEntityList, location) != 0;
    }
}
