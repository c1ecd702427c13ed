package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.beacon.session.BeaconSessionHelper;
import jp.evvetro.android.entity.BeaconDetail;

/**
 * A PP beacon, known by its product number, with the battery level its last advertisement
 * carried.
 */
public final class PPPPBeacon extends PPiBeacon {

    private static final long serialVersionUID = 1L;

    private final String productNo;
    private final int battery;

    /**
     * @param beacons the tag rows of beacon_tag_data; null when none are known
     */
    public PPPPBeacon(String productNo, String name, List<BeaconDetail> beacons, int battery) {
        super(name, beacons == null ? null : BeaconSessionHelper.FACTORY.toBeaconTags(beacons));
        this.productNo = productNo;
        this.battery = battery;
    }

    /** The product number, the key of pp_beacon_data. */
    @Override
    public String getBeaconID() {
        return productNo;
    }

    /** The battery level as the visit logs send it. */
    public String getBatteryStr() {
        return String.valueOf(battery);
    }
}
