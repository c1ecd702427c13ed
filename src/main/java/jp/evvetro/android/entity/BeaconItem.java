package jp.evvetro.android.entity;

/**
 * Element type of BeaconGroup's beacons list. uuid, major and minor are kept as text and never
 * parsed or range-checked.
 */
public final class BeaconItem extends BaseEntity {

    private static final long serialVersionUID = -4765582531554269572L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private String uuid = "";

    /**
     * All three fields start as empty strings. The setters accept null.
     */
    private String major = "";

    private String minor = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    /**
     * @return the uuid String
     */
    public final String getUuid() {
        return uuid;
    }

    /**
     * @param s String
     */
    public final void setUuid(String s) {
        this.uuid = s;
    }

    /**
     * @return the major String
     */
    public final String getMajor() {
        return major;
    }

    /**
     * @param s String
     */
    public final void setMajor(String s) {
        this.major = s;
    }

    /**
     * @return the minor String
     */
    public final String getMinor() {
        return minor;
    }

    /**
     * @param s String
     */
    public final void setMinor(String s) {
        this.minor = s;
    }

//</editor-fold>

}
