/*
 * Turns each scan of Wi‑Fi detections into session updates, then into visit callbacks and log
 * entries. The detectStates map holds one record per Wi‑Fi ID, with its stored zone and tag data,
 * a last-seen timestamp, a level and a kind. The constructor fills it from stored sessions that
 * still have stored data. processWifis copies the scan map, then runs checkArrive before
 * checkDepart. checkArrive refreshes records and lets SessionManager report arrivals and
 * sightings; checkDepart departs stored sessions left unseen too long. processSessionEvents sends
 * untagged sessions to processWifiEvent and tagged ones to processWifiTagEvent.
 */
package jp.evvetro.android.wifi.processor;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.evvetro.android.PPWifi;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.beacon.database.WifiDataOperator;
import jp.evvetro.android.entity.BeaconGroup;
import jp.evvetro.android.entity.BeaconItem;
import jp.evvetro.android.sender.WifiBroadcastSender;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.session.SessionManager;
import jp.evvetro.android.session.SessionType;
import jp.evvetro.android.session.VisitType;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.wifi.WifiDetector;
import jp.evvetro.android.wifi.WifiSettings;

/**
 * Processes detected Wi‑Fi data using the session manager.
 *
 * Detected Wi‑Fi IDs are turned into sessions through [SessionManager], and
 * arrival/sighting/departure callbacks and logs are emitted via
 * [WifiBroadcastSender] and [LogCreateHandler]. On construction, stored
 * Wi‑Fi sessions without stored Wi‑Fi data are departed.
 */
public final class WifiDataProcessor {

    /**
     * Keyed by Wi‑Fi ID and shared by every method below. Entries are added by the constructor and
     * updateDetectState, and are removed only at the end of checkDepart, after that round's
     * departure events have been dispatched.
     */
    private final HashMap<String, WifiRecord> detectStates = new HashMap<>();

    public WifiDataProcessor(Context context) {
        SessionManager sessionManager = SessionManager.Companion.getInstance();
        HashMap<String, SessionManager.SessionEntity> sessionMap = sessionManager.getSessionMap(context, SessionType.WIFI);

        // A null or empty session map means nothing is restored and departSessionList is not
        // called at all.
        if ((sessionMap != null) && (sessionMap.size() > 0)) {
            // Restore detect states for sessions with stored Wi‑Fi data; depart the others.
            Set<String> wifiIdSet = sessionMap.keySet();
            ArrayList<String> wifiIdList = new ArrayList<>(wifiIdSet);
            WifiDataOperator wifiDataOperator = WifiDataOperator.INSTANCE;
            // A null result is treated as an empty map, so every stored session then falls into
            // the depart branch.
            HashMap<String, BeaconGroup> lastWifiTagDataHash = wifiDataOperator.getWifiDataJoinWifiTagDataByWifiIdList(context, wifiIdList);
            if (lastWifiTagDataHash == null) {
                lastWifiTagDataHash = new HashMap<>();
            }

            ArrayList<SessionManager.SessionEntity> sessionList = new ArrayList<>();
            for (String wifiId : wifiIdList) {
                // Example: stored sessions for A and B, with stored data only for A. A gets a
                // record with a third argument of 0, and B's session is queued for departure.
                if (lastWifiTagDataHash.containsKey(wifiId)) {
                    BeaconGroup data = lastWifiTagDataHash.get(wifiId);
                    WifiRecord wifiDataHolder = new WifiRecord(wifiId, data, 0);
                    detectStates.put(wifiId, wifiDataHolder);
                } else {
                    SessionManager.SessionEntity session = sessionMap.get(wifiId);
                    if (session != null) {
                        sessionList.add(session);
                    }
                }
            }
            // Called even when the list is empty. The events it returns are not dispatched here,
            // so construction itself triggers no broadcasts or logs.
            sessionManager.departSessionList(context, sessionList);
        }
    }

    /**
     * Converts a list of beacons into a list of PPWifiTag instances.
     */
    private List<PPWifiTag> convertTags(List<BeaconItem> beaconItemList) {
        // Always returns a list, never null. A null or empty input gives an empty list, and each
        // beacon maps its major to the tag ID and its minor to the second value.
        List<PPWifiTag> tags = new ArrayList<>();
        if ((beaconItemList != null) && (!beaconItemList.isEmpty())) {
            for (BeaconItem wifiTag : beaconItemList) {
                String gId = wifiTag.getMajor();
                String lId = wifiTag.getMinor();
                PPWifiTag ppWifiTag = new PPWifiTag(gId, lId);
                tags.add(ppWifiTag);
            }
        }
        return tags;
    }

    /**
     * Finds a Wi‑Fi tag within a detect state by its ID. If no match is
     * found, queries the database for the tag name.
     */
    private PPWifiTag findTag(Context context, String wifiId, String tagId) {
        // Callers must pass a Wi‑Fi ID that has a record here. processWifiTagEvent only reaches
        // this point after buildVisit succeeded for the same ID, which requires the record.
        WifiRecord wifiDataHolder = detectStates.get(wifiId);
        BeaconGroup detectWifi = wifiDataHolder.getDetail();
        if ((detectWifi != null) && (detectWifi.getBeacons() != null)) {
            List<BeaconItem> beaconItemList = detectWifi.getBeacons();
            for (BeaconItem wifiTag : beaconItemList) {
                // Returns on the first beacon whose major equals the tag ID, using that beacon's
                // minor as the second value. Later duplicates are never reached.
                if (tagId.equals(wifiTag.getMajor())) {
                    PPWifiTag ppWifiTag = new PPWifiTag(tagId, wifiTag.getMinor());
                    return ppWifiTag;
                }
            }
        }
        WifiDataOperator wifiDataOperator = WifiDataOperator.INSTANCE;
        // Used only when the record has no matching beacon. A missing stored name becomes an empty
        // string, so the tag is still built.
        String name = wifiDataOperator.getWifiTagName(context, tagId);
        if (name == null) name = "";
        return new PPWifiTag(tagId, name);
    }

    /**
     * Converts a [VisitType] into a [PPWifiVisit.PPWifiVisitStatus].
     */
    private PPWifiVisit.PPWifiVisitStatus toVisitStatus(VisitType visitType) {
        PPWifiVisit.PPWifiVisitStatus visitStatus = null;
        // Direct one-to-one mapping of the three visit types onto the public visit statuses.
        switch(visitType) {
            case ARRIVE:
                visitStatus = PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_ARRIVE;
                break;
            case SIGHT:
                visitStatus = PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_SIGHTING;
                break;
            case DEPART:
                visitStatus = PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_DEPART;
                break;
        }
        return visitStatus;
    }

    /**
     * Builds a PPWifiVisit object representing a session event, or null
     * if the Wi‑Fi ID has no detect state.
     */
    private PPWifiVisit buildVisit(
            String wifiId,
            Date firstSeenTime,
            Date lastSeenTime,
            String sessionId,
            VisitType visitType
    ) {
        WifiRecord wifiDataHolder = detectStates.get(wifiId);
        // A Wi‑Fi ID with no record yields null, and processWifiTagEvent then drops the whole tag
        // event or leaves that ID out of its list.
        if (wifiDataHolder != null) {
            BeaconGroup wifiData = wifiDataHolder.getDetail();
            List<BeaconItem> beaconItemList = (wifiData != null) ? wifiData.getBeacons() : null;
            List<PPWifiTag> ppWifiTags = convertTags(beaconItemList);
            if (wifiId == null) throw null;
            String zoneName = (wifiData != null) ? wifiData.getZoneName() : null;
            // throw null raises a NullPointerException. Because nothing shown catches it, a record
            // without a zone name stops the whole event loop in processSessionEvents.
            if (zoneName == null) throw null;
            PPWifi wifi = new PPWifi(wifiId, zoneName, wifiData.getZoneId(), wifiData.getRegionName(), ppWifiTags);
            Long duration = null;
            if ((firstSeenTime != null) && (lastSeenTime != null)) {
                // The duration is the difference of getTime values, in milliseconds. Example:
                // first seen at 1,000,000 and last seen at 1,300,000 gives 300,000.
                duration = lastSeenTime.getTime() - firstSeenTime.getTime();
            }
            PPWifiVisit.PPWifiVisitStatus visitStatus = toVisitStatus(visitType);
            if ((firstSeenTime == null) || (lastSeenTime == null) || (visitStatus == null)) throw null;
            // The kind comes from the stored record, not from the event.
            return new PPWifiVisit(wifi, wifiDataHolder.getKind(), firstSeenTime, lastSeenTime, duration, sessionId, visitStatus);
        }
        return null;
    }

    /**
     * Processes a list of session events and dispatches Wi‑Fi/Wi‑Fi tag callbacks.
     */
    private void processSessionEvents(Context sContext, List<SessionManager.SessionEvent> sessionEvents) {
        // A null event list is a no-op, while an empty list simply runs no iterations.
        if (sessionEvents == null) {
            return;
        }

        WifiDetector.Companion.getInstance().getState(sContext);

        for (SessionManager.SessionEvent event : sessionEvents) {
            // The session's tagged flag picks the path. Untagged sessions are keyed by Wi‑Fi ID;
            // tagged sessions are keyed by tag ID and carry an actor Wi‑Fi session.
            Boolean isTagged = event.getSession().getTagged();
            if (!isTagged) {
                String wifiId = event.getSession().getKey();
                WifiRecord wifiDataHolder = detectStates.get(wifiId);
                // Events for Wi‑Fi IDs that have no record are logged and skipped, and a record
                // with null data is skipped without a log.
                if (wifiDataHolder == null) {
                    Logger.INSTANCE.logDebug("PPWifiDataProcessor#processSessionEventList dataHolder=null");
                    continue;
                }
                BeaconGroup data = wifiDataHolder.getDetail();
                int kind = wifiDataHolder.getKind();
                if (data != null) {
                    processWifiEvent(sContext, event, data, kind);
                }
            } else {
                processWifiTagEvent(sContext, event);
            }
        }
    }

    /**
     * Handles a session event involving a Wi‑Fi tag.
     */
    private void processWifiTagEvent(
            Context sContext,
            SessionManager.SessionEvent event
    ) {
        if ((event == null) || (event.getSession() == null)) {
            return;
        }
        if (event.getSession().getKey() == null) {
            return;
        }

        Logger.INSTANCE.logDebug("PPWifiDataProcessor#processWifiTagEvent wifiId:" + event.getActorSession().getKey() + " tagId:" + event.getSession().getKey());

        // Here the event's own session is the tag session, and the actor session is the Wi‑Fi
        // session whose change produced it.
        String tagId = event.getSession().getKey();
        String wifiId = event.getActorSession().getKey();

        SessionManager.SessionEntity actionSession = event.getActorSession();
        SessionType sessionType = event.getSession().getType();
        if (sessionType == null) throw null;
        Logger.INSTANCE.logDebug("PPWifiDataProcessor#processWifiTagEvent actionSession:" + actionSession + " sessionTypeKeyHash:" + SessionManager.Companion.getInstance().getSessionMap(sContext, sessionType));
        Date firstSeenTime = actionSession.getFirstSeenTime();
        Date lastSeenTime = actionSession.getLastSeenTime();
        String sessionId = actionSession.getSessionId();
        if (sessionId == null) throw null;

        // The actor Wi‑Fi visit uses the actor's action, timing and session ID. If the actor has
        // no record, nothing below runs and no callback is sent.
        PPWifiVisit ppWifiVisit = buildVisit(wifiId, firstSeenTime, lastSeenTime, sessionId, event.getActorAction());

        if (ppWifiVisit != null) {
            SessionManager.SessionEntity session = event.getSession();
            ArrayList<PPWifiVisit> ppWifiVisitList = new ArrayList<PPWifiVisit>();
            PPWifiVisit visit = null;
            // Builds one visit for each Wi‑Fi ID linked to the tag session. The actor reuses the
            // visit built above; the others get a SIGHT visit built from their own stored WIFI
            // session.
            ArrayList<String> wifiIdArrayList = new ArrayList<String>(session.getKeys());
            for (String id : wifiIdArrayList) {
                if (id == null) {
                    Logger.INSTANCE.logDebug("PPWifiDataProcessor#processWifiTagEvent wifiId is null");
                    continue;
                }

                if (id.equals(wifiId)) {
                    visit = ppWifiVisit;
                } else {
                    String key = id;
                    SessionType type = SessionType.WIFI;
                    SessionManager.SessionEntity sessionByKey = SessionManager.Companion.getInstance().getSessionByKey(sContext, type, key);
                    // Linked IDs with no stored WIFI session, or no record (buildVisit returns
                    // null), are left out of the list rather than failing.
                    if (sessionByKey == null) {
                        continue;
                    }
                    String sightSessionId = sessionByKey.getSessionId();
                    if (sightSessionId == null) throw null;
                    visit = buildVisit(id, sessionByKey.getFirstSeenTime(), sessionByKey.getLastSeenTime(), sightSessionId, VisitType.SIGHT);
                }

                if (visit != null) {
                    ppWifiVisitList.add(visit);
                }
            }

            PPWifiTag tag = findTag(sContext, wifiId, tagId);
            // Timestamp strings default to empty and are used only for the log entry. The tag
            // visit object itself requires both times, which the check below enforces.
            String firstSeenTimeMillS = "";
            if (event.getSession().getFirstSeenTime() != null) {
                DateUtil dateUtil = DateUtil.INSTANCE;
                firstSeenTimeMillS = String.valueOf(dateUtil.toMillis(event.getSession().getFirstSeenTime()));
            }

            String lastSeenTimeMillS = "";
            if (event.getSession().getLastSeenTime() != null) {
                DateUtil dateUtil = DateUtil.INSTANCE;
                lastSeenTimeMillS = String.valueOf(dateUtil.toMillis(event.getSession().getLastSeenTime()));
            }

            String duration = "";
            Long durationSec = null;
            if ((event.getSession().getFirstSeenTime() != null) && (event.getSession().getLastSeenTime() != null)) {
                // The tag session's span in milliseconds is kept twice: as a Long for the visit
                // object and as a string for the log entry.
                durationSec = event.getSession().getLastSeenTime().getTime() - event.getSession().getFirstSeenTime().getTime();
                duration = String.valueOf(event.getSession().getLastSeenTime().getTime() - event.getSession().getFirstSeenTime().getTime());
            }

            if ((event.getSession().getFirstSeenTime() == null) || (event.getSession().getLastSeenTime() == null) || (event.getSession().getSessionId() == null)) throw null;
            // The tag visit combines the actor's visit, all linked visits, the resolved tag, and
            // the tag session's own times and ID.
            PPWifiTagVisit ppWifiTagVisit = new PPWifiTagVisit(ppWifiVisit, ppWifiVisitList, tag, event.getSession().getFirstSeenTime(), event.getSession().getLastSeenTime(), durationSec, event.getSession().getSessionId());
            VisitType action = event.getAction();
            // The tag session's action, not the actor's, picks the callback and the log type. The
            // broadcast is sent before the log entry is created.
            if (action != null) {
                switch (action) {
                    case ARRIVE:
                        Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifiTagEvent ARRIVE onWifiTagArriveCallback");
                        WifiBroadcastSender.INSTANCE.onWifiTagArrive(sContext, ppWifiTagVisit);
                        LogCreateHandler.INSTANCE.createWifiArriveTagLog(sContext, tagId, event.getSession().getSessionId(), firstSeenTimeMillS, lastSeenTimeMillS, duration);
                        break;
                    case SIGHT:
                        Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifiTagEvent SIGHT onWifiTagSightingCallback");
                        WifiBroadcastSender.INSTANCE.onWifiTagVisit(sContext, ppWifiTagVisit);
                        LogCreateHandler.INSTANCE.createWifiVisitTagLog(sContext, tagId, event.getSession().getSessionId(), firstSeenTimeMillS, lastSeenTimeMillS, duration);
                        break;
                    case DEPART:
                        Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifiTagEvent DEPART onWifiTagDepartCallback");
                        WifiBroadcastSender.INSTANCE.onWifiTagDepart(sContext, ppWifiTagVisit);
                        LogCreateHandler.INSTANCE.createWifiDepartTagLog(sContext, tagId, event.getSession().getSessionId(), firstSeenTimeMillS, lastSeenTimeMillS, duration);
                        break;
                }
            }
        }
    }

    /**
     * Handles a session event involving a Wi‑Fi access point.
     */
    private void processWifiEvent(
            Context sContext,
            SessionManager.SessionEvent event,
            BeaconGroup data,
            int kind
    ) {
        String wifiId = event.getSession().getKey();
        // A null Wi‑Fi ID or a null action raises a NullPointerException here instead of producing
        // a partial visit.
        if (wifiId == null) throw null;
        String zoneId = data.getZoneId();
        List<BeaconItem> beaconItemList = data.getBeacons();
        List<PPWifiTag> ppWifiTags = convertTags(beaconItemList);
        String zoneName = data.getZoneName();
        String regionName = data.getRegionName();
        // The same zone and tag fields that buildVisit reads are taken here from the record data
        // passed in by processSessionEvents.
        PPWifi wifi = new PPWifi(wifiId, zoneName, zoneId, regionName, ppWifiTags);
        VisitType action = event.getAction();
        if (action == null) throw null;
        PPWifiVisit.PPWifiVisitStatus visitStatus = toVisitStatus(action);
        String firstSeenTimeMillS = "";
        if (event.getSession().getFirstSeenTime() != null) {
            DateUtil dateUtil = DateUtil.INSTANCE;
            firstSeenTimeMillS = String.valueOf(dateUtil.toMillis(event.getSession().getFirstSeenTime()));
        }

        String lastSeenTimeMillS = "";
        if (event.getSession().getLastSeenTime() != null) {
            DateUtil dateUtil = DateUtil.INSTANCE;
            lastSeenTimeMillS = String.valueOf(dateUtil.toMillis(event.getSession().getLastSeenTime()));
        }

        String duration = "";
        Long durationSec = null;
        // Example: first 2,000 and last 62,000 give a Long of 60,000 for the visit and the string
        // "60000" for the log.
        if ((event.getSession().getFirstSeenTime() != null) && (event.getSession().getLastSeenTime() != null)) {
            durationSec = event.getSession().getLastSeenTime().getTime() - event.getSession().getFirstSeenTime().getTime();
            duration = String.valueOf(event.getSession().getLastSeenTime().getTime() - event.getSession().getFirstSeenTime().getTime());
        }

        // The kind is passed to the log as a string and to the visit as an int.
        String kindS = String.valueOf(kind);
        if ((event.getSession().getFirstSeenTime() == null) || (event.getSession().getLastSeenTime() == null) || (event.getSession().getSessionId() == null) || (visitStatus == null)) throw null;
        PPWifiVisit ppWifiVisit = new PPWifiVisit(wifi, kind, event.getSession().getFirstSeenTime(), event.getSession().getLastSeenTime(), durationSec, event.getSession().getSessionId(), visitStatus);
        VisitType action2 = event.getAction();
        if (action2 != null) {
            // Each action sends its matching broadcast and then writes its matching log entry
            // keyed by zone ID.
            switch (action2) {
                case ARRIVE:
                    Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifiEvent arrive onWifiArriveCallback");
                    WifiBroadcastSender.INSTANCE.onWifiArrive(sContext, ppWifiVisit);
                    LogCreateHandler.INSTANCE.createWifiArriveLog(sContext, data.getZoneId(), kindS, event.getSession().getSessionId(), firstSeenTimeMillS, lastSeenTimeMillS, duration);
                    break;
                case SIGHT:
                    Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifiEvent SIGHT onWifiSightingCallback");
                    WifiBroadcastSender.INSTANCE.onWifiVisit(sContext, ppWifiVisit);
                    LogCreateHandler.INSTANCE.createWifiVisitLog(sContext, data.getZoneId(), kindS, event.getSession().getSessionId(), firstSeenTimeMillS, lastSeenTimeMillS, duration);
                    break;
                case DEPART:
                    Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifiEvent DEPART onWifiDepartCallback");
                    WifiBroadcastSender.INSTANCE.onWifiDepart(sContext, ppWifiVisit);
                    LogCreateHandler.INSTANCE.createWifiDepartLog(sContext, data.getZoneId(), kindS, event.getSession().getSessionId(), firstSeenTimeMillS, lastSeenTimeMillS, duration);
                    break;
            }
        }
    }

    /**
     * Updates or creates a WifiRecord for the given Wi‑Fi ID. The
     * timestamp is recorded to keep track of the last seen time.
     */
    private void updateDetectState(String wifiId, BeaconGroup data, long timestamp, int kind) {
        // Records are created on first sight and reused afterward, so the map holds at most one
        // record per Wi‑Fi ID.
        WifiRecord wifiDataHolder = detectStates.get(wifiId);
        if (wifiDataHolder == null) {
            wifiDataHolder = new WifiRecord(wifiId);
            detectStates.put(wifiId, wifiDataHolder);
        }
        // The timestamp marks the last sighting that checkDepart's timeout measures from. Setting
        // level to 0 restarts the count of consecutive missed rounds.
        wifiDataHolder.setTimestamp(timestamp);
        wifiDataHolder.setLevel(0);
        wifiDataHolder.setDetail(data);
        wifiDataHolder.setKind(kind);
    }

    /**
     * Checks currently seen Wi‑Fi networks for arrivals and updates detection state.
     */
    private void checkArrive(
            Context sContext,
            HashMap<String, WifiRecord> wifiIdDetectStatusHash,
            long currentTimeMillis
    ) {
        Logger.INSTANCE.logDebug("PPWifiDataProcessor#checkArrive wifiId.set:" + wifiIdDetectStatusHash.keySet());
        ArrayList<SessionManager.SessionEntity> sessionList = new ArrayList<SessionManager.SessionEntity>();

        // Each Wi‑Fi ID in this scan becomes a WIFI session entity carrying the majors of its
        // beacons as tag IDs.
        for (HashMap.Entry<String, WifiRecord> entry : wifiIdDetectStatusHash.entrySet()) {
            String wifiId = entry.getKey();
            WifiRecord wifiDataHolder = entry.getValue();
            BeaconGroup data = wifiDataHolder.getDetail();
            ArrayList<String> tagIds = new ArrayList<String>();
            for (BeaconItem wifi : (data != null) ? data.getBeacons() : null) {
                tagIds.add(wifi.getMajor());
            }
            sessionList.add(new SessionManager.SessionEntity(SessionType.WIFI, wifiId, tagIds));
            // The record is refreshed before SessionManager is asked for events, so buildVisit and
            // processWifiEvent see this scan's data.
            updateDetectState(wifiId, data, currentTimeMillis, wifiDataHolder.getKind());
        }

        SessionManager sessionManager = SessionManager.Companion.getInstance();
        // SessionManager decides which entities count as arrivals or sightings; the returned
        // events are then dispatched.
        List<SessionManager.SessionEvent> events = sessionManager.updateSessionStatus(sContext, sessionList);
        processSessionEvents(sContext, events);
    }

    /**
     * Checks Wi‑Fi sessions that are no longer detected for departures based on timeouts.
     */
    private void checkDepart(Context sContext, HashMap<String, WifiRecord> wifiIdDetectStatusHash, long currentTimeMillis) {
        Logger.INSTANCE.logDebug("PPWifiDataProcessor#checkDepart ");
        SessionManager sessionManager = SessionManager.Companion.getInstance();
        SessionType sessionType = SessionType.WIFI;
        // Every stored WIFI session is considered, not just the ones in this scan.
        HashMap<String, SessionManager.SessionEntity> sessionMap = sessionManager.getSessionMap(sContext, sessionType);
        ArrayList<SessionManager.SessionEntity> departSessionList = new ArrayList<SessionManager.SessionEntity>();
        ArrayList<String> wifiIdDepartList = new ArrayList<String>();
        WifiDetector wifiDetector = WifiDetector.Companion.getInstance();
        WifiSettings wifiSettings = wifiDetector.getState(sContext);

        Set<Map.Entry<String, SessionManager.SessionEntity>> sessionEntries = sessionMap.entrySet();

        for (Map.Entry<String, SessionManager.SessionEntity> sessionEntry : sessionEntries) {
            String wifiId = sessionEntry.getKey();
            SessionManager.SessionEntity session = sessionEntry.getValue();
            WifiRecord wifiDataHolder = detectStates.get(wifiId);
            // Sessions with no record are skipped, and so are any seen in this scan, since
            // checkArrive already refreshed them.
            if (wifiDataHolder == null) {
                continue;
            }
            if (wifiIdDetectStatusHash.containsKey(wifiId)) {
                continue;
            }

            // The level counts consecutive rounds in which the session went unseen; the departure
            // decision itself uses only the elapsed time.
            wifiDataHolder.setLevel(wifiDataHolder.getLevel() + 1);
            long timestamp = wifiDataHolder.getTimestamp();
            // Example: with getDepartTime() of 10, the limit is 30,000 ms. A record last refreshed
            // at 1,000,000 departs at 1,030,000 but not at 1,029,999.
            if ((currentTimeMillis - timestamp) >= (wifiSettings.getDepartTime() * 3 * 1000)) {
                Logger.INSTANCE.logDebug("PPWifiDataProcessor#checkDepart wifiId:" + wifiId);
                departSessionList.add(session);
                wifiIdDepartList.add(wifiId);
            }
        }

        // Called even when the list is empty; any events returned are dispatched like arrivals.
        List<SessionManager.SessionEvent> events = sessionManager.departSessionList(sContext, departSessionList);
        processSessionEvents(sContext, events);

        // Records are removed only after the departure events are handled, because buildVisit and
        // processSessionEvents still need them to build the depart visits.
        for (String wifiId : wifiIdDepartList) {
            detectStates.remove(wifiId);
        }
    }

    public final void processWifis(Context sContext, HashMap<String, WifiRecord> wifiIdDetectStatusHash, long currentTimeMillis) {
        String displayWifiIdList = (wifiIdDetectStatusHash != null) ? TextUtils.join(",", wifiIdDetectStatusHash.keySet()) : "null";
        Logger.INSTANCE.logDebug("PPwifiDataProcessor#processWifis wifiIdList:" + displayWifiIdList);
        // A shallow copy of the map; a null input becomes an empty map. That empty map gives no
        // arrivals, but every stored session still faces the timeout check.
        HashMap<String, WifiRecord> copyWifiIdDetectStatusHash = (wifiIdDetectStatusHash != null) ? new HashMap<String, WifiRecord>(wifiIdDetectStatusHash) : new HashMap<String, WifiRecord>();
        // Arrivals run first, so IDs seen now get fresh timestamps, and checkDepart skips them in
        // the same round.
        checkArrive(sContext, copyWifiIdDetectStatusHash, currentTimeMillis);
        checkDepart(sContext, copyWifiIdDetectStatusHash, currentTimeMillis);
    }
}
