/*
 * Immutable holder for one visit to a Wifi tag: the current PPWifiVisit, the list of visits, the
 * tag itself, start and last-update times, an optional dwell time and a session ID. All fields are
 * final and set once in the constructor, and the getters return them directly.
 */
package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public final class PPWifiTagVisit implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Companion Companion = new Companion();

    @NonNull private final PPWifiVisit ppWifiVisit;
    @NonNull private final List<PPWifiVisit> ppWifiVisitList;
    @NonNull private final PPWifiTag ppWifiTag;
    @NonNull private final Date startTime;
    @NonNull private final Date lastUpdateTime;
    /**
     * Boxed and nullable; assigning getDwellTime() to a primitive long throws NullPointerException
     * when it is null.
     */
    @Nullable private final Long dwellTime;
    @NonNull private final String wifiTagSessionID;

    public PPWifiTagVisit(@NonNull final PPWifiVisit ppWifiVisit,
                   @NonNull final List<PPWifiVisit> ppWifiVisitList,
                   @NonNull final PPWifiTag ppWifiTag,
                   @NonNull final Date startTime, @NonNull final Date lastUpdateTime,
                   @Nullable final Long dwellTime,
                   @NonNull final String wifiTagSessionID) {
        this.ppWifiVisit = ppWifiVisit;
        // Stored by reference, not copied as PPWifi copies its tags, so later changes the caller
        // makes to this list show through getPpWifiVisitList.
        this.ppWifiVisitList = ppWifiVisitList;
        this.ppWifiTag = ppWifiTag;
        // The Date objects are kept as passed and returned as is, so they are shared with the
        // caller, and Date is mutable.
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiTagSessionID = wifiTagSessionID;
    }

    @Nullable
    public Long getDwellTime() {
        return dwellTime;
    }

    @NonNull
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    @NonNull
    public PPWifiTag getPpWifiTag() {
        return ppWifiTag;
    }

    @NonNull
    public PPWifiVisit getPpWifiVisit() {
        return ppWifiVisit;
    }

    @NonNull
    public List<PPWifiVisit> getPpWifiVisitList() {
        return ppWifiVisitList;
    }

    @NonNull
    public Date getStartTime() {
        return startTime;
    }

    @NonNull
    public String getWifiTagSessionID() {
        return wifiTagSessionID;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
