/*
 * Query for a geo-area event, typed geoarea. The action is always sent, while the five area fields
 * are sent together only when geoId is non-null. A null geoId is logged once at construction.
 */
package jp.evvetro.android.log;

import android.content.Context;

import jp.evvetro.android.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GeoAreaSightingLogEntity extends QueryBuilder {
    public static final Companion Companion = new Companion(null);
    private final String actionType;
    private final String dwell;
    private final String geoId;
    private final String geoName;
    private final String geoTagId;
    private final String sessionId;

    public GeoAreaSightingLogEntity(Context context, String geoId, String geoName, String geoTagId, String dwell, String sessionId, String actionType) {
        super(context);
        this.geoId = geoId;
        this.geoName = geoName;
        this.geoTagId = geoTagId;
        this.dwell = dwell;
        this.sessionId = sessionId;
        this.actionType = actionType;
        // Construction still succeeds with a null geoId; only the debug log marks it.
        if (geoId == null) {
            Logger.instance.logDebug("[PPGeoAreaSightingLogEntity] geoId is null");
        }
    }

    @Override
    public String getTypeName() {
        return "geoarea";
    }

    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_act", this.actionType);
        // geoId decides for the whole group. When it is set, name, tag id, session id and dwell
        // are passed even if they are null themselves.
        if (this.geoId != null) {
            getUriBuilder().appendQueryParameter("cp_geo_id", this.geoId);
            getUriBuilder().appendQueryParameter("cp_geo_name", this.geoName);
            getUriBuilder().appendQueryParameter("cp_geotag_id", this.geoTagId);
            getUriBuilder().appendQueryParameter("cp_sessionid", this.sessionId);
            getUriBuilder().appendQueryParameter("cp_dwell", this.dwell);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
