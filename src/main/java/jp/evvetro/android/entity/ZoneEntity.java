package jp.evvetro.android.entity;

import java.util.List;

/**
 * Coordinates, radius, altitude and RSSI bounds are stored exactly as given. The class applies no
 * range checks and does not relate the centre and radius to the points list.
 */
public final class ZoneEntity extends BaseEntity {

    /**
     * Changing this value breaks deserialization of instances stored with the old value.
     */
    private static final long serialVersionUID = -3521239782352193735L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    // code
    private int code;
    // label
    private String label = "";
    // latitude
    private double latitude;
    // longitude
    private double longitude;
    // radius
    private double radius;
    // altitude
    private double altitude;
    // minRssi
    private int minRssi;
    // maxRssi
    private int maxRssi;
    // beacons
    private List<BeaconSignal> beacons;
    // points
    private List<ZonePoint> points;

//</editor-fold>

//<editor-fold desc="getter/setter">

    /**
     * @return the code
     */
    public final int getCode() {
        return code;
    }

    /** The geo-area task reads the code, the geo area ID, under this name. */
    public final int getGeoAreaId() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    /**
     * @return the label
     */
    public final String getLabel() {
        // label starts empty. beacons and points have no initializer and are null until set.
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the latitude
     */
    public final double getLatitude() {
        return this.latitude;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the longitude
     */
    public final double getLongitude() {
        return this.longitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the radius
     */
    public final double getRadius() {
        return this.radius;
    }

    public final void setRadius(double radius) {
        this.radius = radius;
    }

    /**
     * @return the altitude
     */
    public final double getAltitude() {
        return this.altitude;
    }

    public final void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * @return the minRssi
     */
    public final int getMinRssi() {
        return this.minRssi;
    }

    /**
     * minRssi and maxRssi are set independently. The class does not keep minRssi at or below
     * maxRssi.
     */
    public final void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    /**
     * @return the maxRssi
     */
    public final int getMaxRssi() {
        return this.maxRssi;
    }

    public final void setMaxRssi(int maxRssi) {
        this.maxRssi = maxRssi;
    }

    /**
     * @return the beacons
     */
    public final List<BeaconSignal> getBeacons() {
        // Returns the stored list itself, not a copy. It is null until setBeacons is called.
        return this.beacons;
    }

    public final void setBeacons(List<BeaconSignal> beacons) {
        this.beacons = beacons;
    }

    /**
     * @return the points
     */
    public final List<ZonePoint> getPoints() {
        // Returns the stored list itself, not a copy. It is null until setPoints is called.
        return this.points;
    }

    public final void setPoints(List<ZonePoint> points) {
        this.points = points;
    }

//</editor-fold>

}
