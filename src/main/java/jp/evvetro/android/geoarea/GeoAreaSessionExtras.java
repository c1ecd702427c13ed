/*
 * Adds an optional ZoneEntity configuration to the session; it stays null until set.
 */
package jp.evvetro.android.geoarea;

import jp.evvetro.android.entity.ZoneEntity;

public final class GeoAreaSessionExtras extends GeoAreaSession {
    private ZoneEntity geoAreaConfig;

    public final ZoneEntity getGeoAreaConfig() {
        return this.geoAreaConfig;
    }

    public final void setGeoAreaConfig(ZoneEntity config) {
        this.geoAreaConfig = config;
    }
}
