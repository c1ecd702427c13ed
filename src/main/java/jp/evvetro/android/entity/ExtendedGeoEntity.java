/*
 * Describes a geographic point tied to one beacon: latitude and longitude as doubles, the beacon's
 * uuid, major and minor strings, a label, a url, a message, a region, and a list of BeaconDetail
 * entries. Every string starts empty and the beacons list starts null, so callers must check the
 * list before iterating. getMaj and getMajor read the same field, so one setMajor call changes
 * what both return.
 */
package jp.evvetro.android.entity;

import java.util.List;

/**
 * extend BaseEntity
 */
public final class ExtendedGeoEntity extends BaseEntity {


    private static final long serialVersionUID = -7152655768995914904L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

    // latitude
    private double latitude;

    // longitude
    private double longitude;

    // uuid
    private String uuid = "";

    // major
    private String major = "";

    // minor
    private String minor = "";

    // label
    private String label = "";

    /**
     * url, message and region start empty like the other strings; their setters store whatever is
     * passed, null included.
     */
    private String url = "";

    private String message = "";

    private String region = "";

    // beaconDetails
    private List<BeaconDetail> beacons;

    /**
     * @return the latitude
     */
    public final double getLatitude() {
        return latitude;
    }

    /**
     * Stores the value unchanged; this class applies no latitude or longitude range limits.
     */
    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the longitude
     */
    public final double getLongitude() {
        return longitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the uuid
     */
    public final String getUuid() {
        return uuid;
    }

    public final void setUuid(String so) {
        this.uuid = so;
    }

    /**
     * @return the major
     */
    public final String getMajor() {
        return major;
    }

    /** The beacon session reads major under this name. */
    public final String getMaj() {
        return major;
    }

    public final void setMajor(String so) {
        this.major = so;
    }

    /**
     * @return the minor
     */
    public final String getMinor() {
        return minor;
    }

    public final void setMinor(String so) {
        this.minor = so;
    }

    /**
     * @return the label
     */
    public final String getLabel() {
        return label;
    }

    public final void setLabel(String so) {
        this.label = so;
    }

    /**
     * @return the url
     */
    public final String getUrl() {
        return url;
    }

    public final void setUrl(String so) {
        this.url = so;
    }

    /**
     * @return the message
     */
    public final String getMessage() {
        return message;
    }

    public final void setMessage(String so) {
        this.message = so;
    }

    /**
     * @return the region
     */
    public final String getRegion() {
        return region;
    }

    public final void setRegion(String so) {
        this.region = so;
    }

    /**
     * @return the beacons
     */
    public final List<BeaconDetail> getBeacons() {
        // Returns the stored list reference, so changes a caller makes to it show in this entity;
        // null until setBeacons is called.
        return beacons;
    }

    public final void setBeacons(List<BeaconDetail> beacons) {
        this.beacons = beacons;
    }

}
