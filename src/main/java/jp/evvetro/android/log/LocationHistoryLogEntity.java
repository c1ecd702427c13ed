/*
 * Query for a location history upload, typed location. cp_act is fixed to history and the three
 * given strings are sent as loc, tz and point. Creation is logged at debug level.
 */
package jp.evvetro.android.log;

import android.content.Context;

import jp.evvetro.android.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LocationHistoryLogEntity extends QueryBuilder {
    public static final Companion Companion = new Companion(null);
    private final String detailHistory;
    private final String meshHistory;
    private final String timeZone;

    public LocationHistoryLogEntity(Context context, String meshHistory, String detailHistory, String timeZone) {
        super(context);
        this.meshHistory = meshHistory;
        this.detailHistory = detailHistory;
        this.timeZone = timeZone;
        Logger.instance.logDebug("[PPLocationHistoryLogEntity] create");
    }

    @Override
    public String getTypeName() {
        return "location";
    }

    /**
     * Note the key mapping: meshHistory goes to loc and detailHistory to point, with tz between
     * them. All three are passed without a null check.
     */
    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_act", "history");
        getUriBuilder().appendQueryParameter("loc", this.meshHistory);
        getUriBuilder().appendQueryParameter("tz", this.timeZone);
        getUriBuilder().appendQueryParameter("point", this.detailHistory);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
