/*
 * Query for a geo proximity row, typed geo_proximity, with no state of its own. It sends the fixed
 * value servicestart_geo with the OS and terminal names from the inherited getters.
 */
package jp.evvetro.android.log;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GeoProximityLogEntity extends QueryBuilder {
    public static final Companion Companion = new Companion(null);

    public GeoProximityLogEntity(Context context) {
        super(context);
    }

    @Override
    public String getTypeName() {
        return "geo_proximity";
    }

    @Override
    public void appendParams() {
        // Unlike the other entities here, it sends no cp_act and no app id.
        getUriBuilder().appendQueryParameter("cp_proximity", "servicestart_geo");
        getUriBuilder().appendQueryParameter("cp_os", getOsName());
        getUriBuilder().appendQueryParameter("cp_ter", getTerminalName());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
