/*
 * Builds the query parameters for an "ibeacon_proximity" log entry from beacon sighting values
 * fixed at construction. appendParams writes them through the inherited URI builder and drops the
 * optional fields when they carry no value.
 */
package jp.evvetro.android.log;

import android.content.Context;
import android.text.TextUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IbeaconProximityLogEntity extends QueryBuilder {

    public static final Companion companion = new Companion(null);
    private final String beaconId;
    private final String rssi;
    private final String sessionId;
    private final String startTime;
    private final String updateTime;
    private final String dwell;
    private final String proximityType;

    /**
     * Argument order here puts sessionId before rssi, while WifiProximityLogEntity takes rssi
     * before sessionId, so callers must not swap them.
     */
    public IbeaconProximityLogEntity(Context context, String beaconId, String sessionId, String rssi, String start, String update, String dwell, String proximityType) {
        super(context);
        this.beaconId = beaconId;
        this.sessionId = sessionId;
        this.rssi = rssi;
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
        return "ibeacon_proximity";
    }

    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_proximity", this.proximityType);
        getUriBuilder().appendQueryParameter("cp_id", this.beaconId);
        getUriBuilder().appendQueryParameter("cp_sessionid", this.sessionId);
        // cp_rssi is omitted when the value is null or "".
        if (!TextUtils.isEmpty(this.rssi)) {
            getUriBuilder().appendQueryParameter("cp_rssi", this.rssi);
        }
        getUriBuilder().appendQueryParameter("cp_start", this.startTime);
        getUriBuilder().appendQueryParameter("cp_update", this.updateTime);
        // cp_dwell is skipped only for the exact string "0". Example: "0" omits it, while "00" or
        // "12" is sent.
        if (!Intrinsics.areEqual("0", this.dwell)) {
            getUriBuilder().appendQueryParameter("cp_dwell", this.dwell);
        }
    }
}
