package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a beacon: its ID, name and kind ("i" iBeacon, "p" PP beacon).
 */
public final class PPiBeaconTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tagId;
    private final String tagName;
    private final String tagKind;

    public PPiBeaconTag(String tagId, String tagName, String tagKind) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagKind = tagKind;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTagKind() {
        return tagKind;
    }
}
