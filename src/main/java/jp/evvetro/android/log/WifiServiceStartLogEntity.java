/*
 * Builds a log entry that marks the start of the Wi-Fi service, with the OS name and terminal name
 * taken from QueryBuilder.
 */
package jp.evvetro.android.log;

import android.content.Context;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WifiServiceStartLogEntity extends QueryBuilder {

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public WifiServiceStartLogEntity(Context context) {
        super(context);
    }

    @Override
    public String getTypeName() {
        // Shares the "wifi_proximity" type name with WifiProximityLogEntity; the two are told
        // apart by the cp_proximity value "servicestart_wifi".
        return "wifi_proximity";
    }

    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_proximity", "servicestart_wifi");
        getUriBuilder().appendQueryParameter("cp_os", getOsName());
        getUriBuilder().appendQueryParameter("cp_ter", getTerminalName());
    }
}
