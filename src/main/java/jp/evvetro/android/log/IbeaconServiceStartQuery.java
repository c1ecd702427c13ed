/*
 * Builds the query string logged when the iBeacon service starts, typed "ibeacon_proximity" and
 * holding no per-event state.
 */
package jp.evvetro.android.log;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IbeaconServiceStartQuery extends QueryBuilder {
    public static final IbeaconServiceStartQuery.Companion Companion = new IbeaconServiceStartQuery.Companion(null);

    @Override
    public String getTypeName() {
        return "ibeacon_proximity";
    }

    @Override
    public void appendParams() {
        // The proximity value is fixed, and the OS version and device model are read through the
        // base class each time the URL is built.
        this.getUriBuilder().appendQueryParameter("cp_proximity", "servicestart");
        this.getUriBuilder().appendQueryParameter("cp_os", this.getOsName());
        this.getUriBuilder().appendQueryParameter("cp_ter", this.getTerminalName());
    }

    public IbeaconServiceStartQuery(Context context) {
        super(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
