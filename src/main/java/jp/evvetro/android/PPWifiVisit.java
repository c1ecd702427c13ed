package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * One event of a Wi-Fi session: the Wi-Fi, its kind, the session's first and last sighting, the
 * dwell time in milliseconds (null when unknown), the session ID and whether the Wi-Fi arrived,
 * is still seen or departed.
 */
public final class PPWifiVisit implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PPWifiVisitStatus {
        PP_WIFI_VISIT_STATUS_ARRIVE,
        PP_WIFI_VISIT_STATUS_SIGHTING,
        PP_WIFI_VISIT_STATUS_DEPART
    }

    private final PPWifi ppWifi;
    private final int kind;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final Long dwellTime;
    private final String wifiSessionID;
    private final PPWifiVisitStatus visitStatus;

    public PPWifiVisit(PPWifi ppWifi, int kind, Date startTime, Date lastUpdateTime, Long dwellTime,
            String wifiSessionID, PPWifiVisitStatus visitStatus) {
        this.ppWifi = ppWifi;
        this.kind = kind;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiSessionID = wifiSessionID;
        this.visitStatus = visitStatus;
    }

    public PPWifi getPpWifi() {
        return ppWifi;
    }

    public int getKind() {
        return kind;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Long getDwellTime() {
        return dwellTime;
    }

    public String getWifiSessionID() {
        return wifiSessionID;
    }

    public PPWifiVisitStatus getPPWifiVisitStatus() {
        return visitStatus;
    }
}
