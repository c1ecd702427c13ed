package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * One event of a beacon session: the beacon, its RSSI, the session's start and last update, the
 * dwell time so far, the session ID and whether the beacon arrived, is still seen or departed.
 */
public final class PPiBeaconVisit implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PPiBeaconVisitStatus {
        PP_IBEACON_VISIT_STATUS_ARRIVE,
        PP_IBEACON_VISIT_STATUS_SIGHTING,
        PP_IBEACON_VISIT_STATUS_DEPART;

        /**
         * The names BeaconSessionTask2 dispatches by: a beacon that arrived is inside, one still
         * seen is checked for leaving, one that departed is outside.
         */
        public static final PPiBeaconVisitStatus PPiBeaconVisitStatusInside = PP_IBEACON_VISIT_STATUS_ARRIVE;
        public static final PPiBeaconVisitStatus PPiBeaconVisitStatusCheckOutside = PP_IBEACON_VISIT_STATUS_SIGHTING;
        public static final PPiBeaconVisitStatus PPiBeaconVisitStatusOutside = PP_IBEACON_VISIT_STATUS_DEPART;
    }

    private final PPiBeacon pPiBeacon;
    private final int rssi;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String beaconSessionID;
    private final PPiBeaconVisitStatus visitStatus;

    public PPiBeaconVisit(PPiBeacon pPiBeacon, int rssi, Date startTime, Date lastUpdateTime, long dwellTime,
            String beaconSessionID, PPiBeaconVisitStatus visitStatus) {
        this.pPiBeacon = pPiBeacon;
        this.rssi = rssi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconSessionID = beaconSessionID;
        this.visitStatus = visitStatus;
    }

    public PPiBeacon getPPiBeacon() {
        return pPiBeacon;
    }

    public int getRssi() {
        return rssi;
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

    public String getBeaconSessionID() {
        return beaconSessionID;
    }

    public PPiBeaconVisitStatus getPPiBeaconVisitStatus() {
        return visitStatus;
    }
}
