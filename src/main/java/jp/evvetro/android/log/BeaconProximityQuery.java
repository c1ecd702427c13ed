/*
 * Builds the query string for one beacon proximity log entry, typed "ppbeacon_proximity". The base
 * class adds the shared parameters when the object is constructed. When the URL is built,
 * appendParams adds the proximity type, beacon id, session id, RSSI, start, update, optional dwell
 * and battery level. Every value is stored as given and sent as a string, with no parsing or
 * checks here.
 */
package jp.evvetro.android.log;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BeaconProximityQuery extends QueryBuilder {
    public static final BeaconProximityQuery.Companion Companion = new BeaconProximityQuery.Companion(null);
    private final String beaconId;
    private final String sessionId;
    private final String rssi;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximityType;
    private final String battery;

    @Override
    public String getTypeName() {
        return "ppbeacon_proximity";
    }

    @Override
    public void appendParams() {
        this.getUriBuilder().appendQueryParameter("cp_proximity", this.proximityType);
        this.getUriBuilder().appendQueryParameter("cp_id", this.beaconId);
        this.getUriBuilder().appendQueryParameter("cp_sessionid", this.sessionId);
        this.getUriBuilder().appendQueryParameter("cp_rssi", this.rssi);
        this.getUriBuilder().appendQueryParameter("cp_start", this.start);
        this.getUriBuilder().appendQueryParameter("cp_update", this.update);
        // dwell is only sent when it is not "0"
        if ((Intrinsics.areEqual("0", this.dwell) ^ true)) {
            this.getUriBuilder().appendQueryParameter("cp_dwell", this.dwell);
        }

        this.getUriBuilder().appendQueryParameter("cp_batterylevel", this.battery);
    }

    public BeaconProximityQuery(Context context, String beaconId, String sessionId, String rssi, String start, String update, String dwell, String proximityType, String battery) {
        // The super constructor appends the shared parameters before these fields are assigned,
        // which works because those parameters read nothing from them.
        super(context);
        this.beaconId = beaconId;
        this.sessionId = sessionId;
        this.rssi = rssi;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
        this.battery = battery;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
