/*
 * Describes a geo area: an int code, latitude and longitude, an int priority, a list of
 * BeaconDetail entries, and a beacon uuid, url and message. getUuid and getBeaconUUID read the
 * same field, so setUuid changes both. Numbers start at zero, strings start empty, and the beacons
 * list starts null until set.
 */
package jp.evvetro.android.entity;

import java.util.List;

/**
 * extend BaseEntity
 */
public final class GeoAreaEntity extends BaseEntity {

    private static final long serialVersionUID = -8777104129388051604L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

    // code
    private int code;

    // latitude
    private double latitude;

    // longitude
    private double longitude;

    // priority
    private int priority;

    // beaconDetails
    private List<BeaconDetail> beacons;

    /**
     * Starts empty rather than null, so both UUID getters return an empty string before setUuid.
     */
    private String uuid = "";

    private String url = "";

    private String message = "";

    /**
     * @return the code
     */
    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    /**
     * @return the latitude
     */
    public final double getLatitude() {
        return latitude;
    }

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
     * @return the priority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * Stored unchanged; no ordering or range is enforced here, so comparing priorities is left to
     * callers.
     */
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @return the beaconDetails
     */
    public final List<BeaconDetail> getBeacons() {
        // Returns the held list, not a copy; null until setBeacons.
        return beacons;
    }

    public final void setBeacons(List<BeaconDetail> beaconDetails) {
        this.beacons = beaconDetails;
    }

    public final void setUuid(String s) {
        this.uuid = s;
    }

    public final String getUuid() {
        return this.uuid;
    }

    /** The beacon scan reads the UUID under this name. */
    public final String getBeaconUUID() {
        return this.uuid;
    }

    public final void setUrl(String s) {
        this.url = s;
    }

    public final String getUrl() { return this.url; }

    public final void setMessage(String s) {
        this.message = s;
    }

    public final String getMessage() { return this.message; }

}
