/*
 * Builds a "to_be_location" log entry carrying location history, with cp_act fixed to "history".
 * The constructor captures the mesh history, detail history and time zone, and logs creation.
 */
package jp.evvetro.android.log;

import android.content.Context;
import kotlin.jvm.internal.DefaultConstructorMarker;
import jp.evvetro.android.util.Logger;

public final class ToBeLocationLogEntity extends QueryBuilder {

    public static final Companion companion = new Companion(null);
    private final String meshHistory;
    private final String detailHistory;
    private final String timeZone;

    public ToBeLocationLogEntity(Context context, String mMeshHistory, String mDetailHistory, String timeZone) {
        super(context);
        this.meshHistory = mMeshHistory;
        this.detailHistory = mDetailHistory;
        this.timeZone = timeZone;
        Logger.instance.logDebug("[PPToBeLocationLogEntity] create");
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
        return "to_be_location";
    }

    /**
     * All four parameters are appended unconditionally, in the order cp_act, loc, tz, point. The
     * mesh history goes to loc and the detail history to point.
     */
    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_act", "history");
        getUriBuilder().appendQueryParameter("loc", this.meshHistory);
        getUriBuilder().appendQueryParameter("tz", this.timeZone);
        getUriBuilder().appendQueryParameter("point", this.detailHistory);
    }
}
