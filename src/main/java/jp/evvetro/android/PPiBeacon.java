package jp.evvetro.android;

import java.io.Serializable;
import java.util.List;

/**
 * A detected beacon: an Apple iBeacon ({@link PPAppleiBeacon}) or a PP beacon ({@link PPPPBeacon}).
 * Serializable, since visits carrying it go out in broadcast Intent extras.
 */
public abstract class PPiBeacon implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final List<PPiBeaconTag> tags;

    protected PPiBeacon(String name, List<PPiBeaconTag> tags) {
        this.name = name;
        this.tags = tags;
    }

    /** The ID the beacon's tag and session records are keyed by. */
    public abstract String getBeaconID();

    /** The registered name; null when the beacon is not in the beacon list. */
    public String getName() {
        return name;
    }

    /** The beacon's tags; null when none are known. */
    public List<PPiBeaconTag> getTags() {
        return tags;
    }
}
