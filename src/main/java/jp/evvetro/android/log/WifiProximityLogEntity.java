/*
 * Builds the query parameters for a "wifi_proximity" log entry from access point sighting values
 * fixed at construction. appendParams writes them through the inherited URI builder in a fixed
 * order.
 */
package jp.evvetro.android.log;

import android.content.Context;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WifiProximityLogEntity extends QueryBuilder {

    public static final Companion companion = new Companion(null);
    private final String bssid;
    private final String proximityType;
    private final String rssi;
    private final String sessionId;
    private final String startTime;
    private final String updateTime;
    private final String dwell;

    /**
     * Argument order is bssid, rssi, sessionId, unlike IbeaconProximityLogEntity, which takes
     * sessionId before rssi.
     */
    public WifiProximityLogEntity(Context context, String bssid, String rssi, String sessionId, String start, String update, String dwell, String proximityType) {
        super(context);
        this.bssid = bssid;
        this.rssi = rssi;
        this.sessionId = sessionId;
        this.startTime = start;
        this.updateTime = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public String getTypeName() {
        return "wifi_proximity";
    }

    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_proximity", this.proximityType);
        getUriBuilder().appendQueryParameter("cp_bssid", this.bssid);
        // Unlike the beacon entry, cp_rssi is appended even when empty.
        getUriBuilder().appendQueryParameter("cp_rssi", this.rssi);
        getUriBuilder().appendQueryParameter("cp_sessionid", this.sessionId);
        getUriBuilder().appendQueryParameter("cp_start", this.startTime);
        getUriBuilder().appendQueryParameter("cp_update", this.updateTime);
        // cp_dwell is omitted only when dwell equals the exact string "0"; any other value,
        // including "00", is sent.
        if (!Intrinsics.areEqual("0", this.dwell)) {
            getUriBuilder().appendQueryParameter("cp_dwell", this.dwell);
        }
    }
}
