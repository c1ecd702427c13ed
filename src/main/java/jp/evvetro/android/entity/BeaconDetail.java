/*
 * Serializable holder for one beacon's uuid, major and minor identifiers plus a display label, all
 * kept as strings that start empty, on top of the fields inherited from BaseEntity.
 */
package jp.evvetro.android.entity;

public final class BeaconDetail extends BaseEntity {

    /**
     * Own serialization ID, separate from BaseEntity's, so this class's serialized form is
     * versioned on its own.
     */
    private static final long serialVersionUID = -2656790286109330933L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private String uuid = "";

    private String major = "";

    private String minor = "";

    private String label = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void setUuid(String s) {
        this.uuid = s;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final void setMajor(String s) {
        this.major = s;
    }

    public final String getMajor() {
        return this.major;
    }

    public final void setMinor(String s) {
        this.minor = s;
    }

    public final String getMinor() {
        return this.minor;
    }

    public final void setLabel(String s) {
        this.label = s;
    }

    public final String getLabel() {
        return this.label;
    }

//</editor-fold>

}
