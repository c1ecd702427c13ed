/*
 * One point of a zone: an int point id, an int floor, latitude and longitude as doubles, and an
 * int sequence, each zero until set. ZoneEntity keeps these points in a list.
 */
package jp.evvetro.android.entity;

public final class ZonePoint extends BaseEntity {

    private static final long serialVersionUID = 8113784838280121067L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private int pointId;
    /**
     * Whole-number floor; zero is both the default and a valid value, so an unset floor can't be
     * told apart from floor 0.
     */
    private int floor;
    private double latitude;
    private double longitude;
    /**
     * Stored as given; nothing here orders points by it, so any sorting is left to the code that
     * fills ZoneEntity's list.
     */
    private int sequence;

//</editor-fold>

//<editor-fold desc="getter/setter">

    /**
     * @return pointId
     */
    public final int getPointId() {
        return this.pointId;
    }

    public final void setPointId(int pointId) {
        this.pointId = pointId;
    }

    /**
     * @return the floor
     */
    public final int getFloor() {
        return this.floor;
    }

    public final void setFloor(int floor) {
        this.floor = floor;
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
     * @return the sequence
     */
    public final int getSequence() {
        return this.sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

//</editor-fold>

}
