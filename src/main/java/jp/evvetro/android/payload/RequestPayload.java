/*
 * Mutable holder for a name, a value and a list of ZoneEntity entries. The setters store the
 * references exactly as given, and value can be set but has no getter here.
 */
package jp.evvetro.android.payload;

import java.util.List;

import jp.evvetro.android.entity.ZoneEntity;

public final class RequestPayload {

    private String name;

    private String value;

    private List<ZoneEntity> entries;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setEntries(List<ZoneEntity> entries) {
        this.entries = entries;
    }

    public final List<ZoneEntity> getEntries() {
        return this.entries;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
