/*
 * Holds one geo-area session: a required session id plus optional name, code and token strings.
 * The id's getter throws until a non-null id has been stored, while the other three getters return
 * whatever was last set, null included.
 */
package jp.evvetro.android.geoarea;

import kotlin.jvm.internal.Intrinsics;

public class GeoAreaSession {
    public String sessionId;

    private String geoAreaName;

    private String geoAreaCode;

    private String geoAreaToken;

    public final void setSessionId(String sessionId) {
        // A null argument throws here before the field is written.
        Intrinsics.checkParameterIsNotNull(sessionId, "<set-?>");
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        // Reads the public field, so a session whose id was never set, or was set to null directly
        // through the field, throws an uninitialized-property exception instead of returning null.
        String str = sessionId;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("geoAreaSessionID");
        throw null;
    }

    public final void setGeoAreaName(String geoAreaName) {
        this.geoAreaName = geoAreaName;
    }

    public final String getGeoAreaName() {
        return this.geoAreaName;
    }

    public final void setGeoAreaCode(String geoAreaCode) {
        this.geoAreaCode = geoAreaCode;
    }

    public final String getGeoAreaCode() {
        return this.geoAreaCode;
    }

    public final void setGeoAreaToken(String geoAreaToken) {
        this.geoAreaToken = geoAreaToken;
    }

    public final String getGeoAreaToken() {
        return this.geoAreaToken;
    }
}
