package jp.evvetro.android.entity;

import java.util.List;

/**
 * Region, zone, gateway and group identifiers are stored as text with no format check.
 */
public final class BeaconGroup extends BaseEntity {

    private static final long serialVersionUID = 1496565255129554823L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private String regionId = "";

    /**
     * All string fields start empty. beacons has no initializer and is null until setBeacons is
     * called.
     */
    private String regionName = "";

    private String zoneId = "";

    private String zoneName = "";

    private String gatewayId = "";

    private String gatewayName = "";

    /**
     * groupCode is a string, so values are compared as text, not as numbers.
     */
    private String groupCode = "";

    private List<BeaconItem> beacons;

//</editor-fold>

//<editor-fold desc="getter/setter">

    /**
     * beacons
     */
    public final List<BeaconItem> getBeacons() {
        // Returns the stored list itself, not a copy, so caller changes affect this group.
        return this.beacons;
    }

    /**
     * Keeps the caller's list reference as given. Null is accepted.
     */
    public final void setBeacons(List<BeaconItem> list) {
        this.beacons = list;
    }


    /**
     * @return the regionId String
     */
    public final String getRegionId() {
        return regionId;
    }

    /**
     * @param s String
     */
    public final void setRegionId(String s) {
        this.regionId = s;
    }

    /**
     * @return the regionName String
     */
    public final String getRegionName() {
        return regionName;
    }

    /**
     * @param s String
     */
    public final void setRegionName(String s) {
        this.regionName = s;
    }

    /**
     * @return the zoneId String
     */
    public final String getZoneId() {
        return zoneId;
    }

    /**
     * @param s String
     */
    public final void setZoneId(String s) {
        this.zoneId = s;
    }

    /**
     * @return the zoneName String
     */
    public final String getZoneName() {
        return zoneName;
    }

    /**
     * @param s String
     */
    public final void setZoneName(String s) {
        this.zoneName = s;
    }

    /**
     * @return the gatewayId String
     */
    public final String getGatewayId() {
        return gatewayId;
    }

    /**
     * @param s String
     */
    public final void setGatewayId(String s) {
        this.gatewayId = s;
    }

    /**
     * @return the gatewayName String
     */
    public final String getGatewayName() {
        return gatewayName;
    }

    public final void setGatewayName(String s) {
        this.gatewayName = s;
    }

    /**
     * @return the groupCode
     */
    public final String getGroupCode() {
        return groupCode;
    }

    public final void setGroupCode(String s) {
        this.groupCode = s;
    }

//</editor-fold>

}
