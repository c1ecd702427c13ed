/*
 * Builds the query string for an iBeacon tag proximity log entry, typed "ibeacon_tag_proximity".
 * The constructor stores the tag id, session id, start, update, dwell and proximity type after the
 * base class has added the shared parameters. appendParams adds these values when buildEncodedUrl
 * runs.
 */
package jp.evvetro.android.log;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IbeaconTagProximityQuery extends QueryBuilder {
    public static final IbeaconTagProximityQuery.Companion Companion = new IbeaconTagProximityQuery.Companion(null);
    private final String tagId;
    private final String sessionId;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximityType;

    @Override
    public String getTypeName() {
        return "ibeacon_tag_proximity";
    }

    @Override
    public void appendParams() {
        // These parameters follow the shared ones in the order written, so in the built URL
        // cp_proximity comes right after cp_type.
        this.getUriBuilder().appendQueryParameter("cp_proximity", this.proximityType);
        this.getUriBuilder().appendQueryParameter("cp_tag_id", this.tagId);
        this.getUriBuilder().appendQueryParameter("cp_sessionid", this.sessionId);
        this.getUriBuilder().appendQueryParameter("cp_start", this.start);
        this.getUriBuilder().appendQueryParameter("cp_update", this.update);
        // dwell is only sent when it is not "0"
        if ((Intrinsics.areEqual("0", this.dwell) ^ true)) {
            this.getUriBuilder().appendQueryParameter("cp_dwell", this.dwell);
        }

    }

    public IbeaconTagProximityQuery(Context context, String tagId, String sessionId, String start, String update, String dwell, String proximityType) {
        super(context);
        this.tagId = tagId;
        this.sessionId = sessionId;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
