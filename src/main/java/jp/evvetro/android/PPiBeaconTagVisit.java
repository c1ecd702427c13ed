package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One event of a tag session: the beacon visit that caused it, the visits of the tag's beacons
 * seen now, the tag, the session's start and last update, the dwell time and the session ID.
 */
public final class PPiBeaconTagVisit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PPiBeaconVisit ppiBeaconVisit;
    private final List<PPiBeaconVisit> ppiBeaconVisitList;
    private final PPiBeaconTag pPiBeaconTag;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String beaconTagSessionID;

    public PPiBeaconTagVisit(PPiBeaconVisit ppiBeaconVisit, List<PPiBeaconVisit> ppiBeaconVisitList,
            PPiBeaconTag pPiBeaconTag, Date startTime, Date lastUpdateTime, long dwellTime,
            String beaconTagSessionID) {
        this.ppiBeaconVisit = ppiBeaconVisit;
        this.ppiBeaconVisitList = ppiBeaconVisitList;
        this.pPiBeaconTag = pPiBeaconTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconTagSessionID = beaconTagSessionID;
    }

    /** The beacon visit that caused this event; null when none is given. */
    public PPiBeaconVisit getPpiBeaconVisit() {
        return ppiBeaconVisit;
    }

    public List<PPiBeaconVisit> getPpiBeaconVisitList() {
        return ppiBeaconVisitList;
    }

    public PPiBeaconTag getPPiBeaconTag() {
        return pPiBeaconTag;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getDwellTime() {
        return dwellTime;
    }

    public String getBeaconTagSessionID() {
        return beaconTagSessionID;
    }
}
