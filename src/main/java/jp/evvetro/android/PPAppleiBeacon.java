package jp.evvetro.android;

import java.util.List;

/**
 * An Apple iBeacon, known by UUID, major and minor.
 */
public final class PPAppleiBeacon extends PPiBeacon {

    private static final long serialVersionUID = 1L;

    private final String uuid;
    private final int major;
    private final int minor;

    public PPAppleiBeacon(String uuid, int major, int minor, String name, List<PPiBeaconTag> tags) {
        super(name, tags);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * "uuid_major_minor", the form the beacon list stores in beacon_tag_data._beacon_data_id and
     * the session code splits at "_".
     */
    @Override
    public String getBeaconID() {
        return uuid + "_" + major + "_" + minor;
    }
}
