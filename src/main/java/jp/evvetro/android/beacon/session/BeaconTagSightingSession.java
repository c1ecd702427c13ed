/*
 * Handles a beacon tag seen again during an open tag session. createSightingTagVisit builds a tag
 * visit from the stored tag session, timed from its start to now. createSightingVisit rebuilds a
 * sighting beacon visit purely from stored data, an area entity plus a beacon session record,
 * without reading the clock. updateExistingTagSessionInfo rewrites the tag session's line in
 * pp_t_session.txt with the current member beacon ids and a new last-update time.
 */
package jp.evvetro.android.beacon.session;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSessionData;
import jp.evvetro.android.beacon.BeaconSessionInfo;
import jp.evvetro.android.entity.GeoAreaEntity;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileStorage;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.StringUtils;

public final class BeaconTagSightingSession extends BeaconSessionHelper {
    public static final BeaconTagSightingSession INSTANCE = new BeaconTagSightingSession();

    private BeaconTagSightingSession() {
    }

    public static PPiBeaconTagVisit createSightingTagVisit(PPiBeaconTag ppiBeaconTag,
                                                          PPiBeaconVisit sightingPPiBeaconVisit,
                                                          List<PPiBeaconVisit> currentPPiBeaconVisits,
                                                          BeaconSessionInfo existingTagSession) {
        Date now = new Date();
        Date startDate = null;
        // Errors, including a null tag session, are logged and give a null return.
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            startDate = dateUtil.parseDate(existingTagSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconTagSightingSession][createVisitTagSessionInfo] : " + e.getMessage(), e);
        }
        if (startDate == null) {
            return null;
        }

        DateUtil dateUtil = DateUtil.INSTANCE;
        long duration = dateUtil.getDiffSeconds(now, startDate);

        BeaconSessionHelper.Factory factory = BeaconSessionHelper.FACTORY;
        // The tag session id comes from the stored record, so this sighting stays in the session
        // opened on arrival.
        return factory.createBeaconTagVisit(sightingPPiBeaconVisit, currentPPiBeaconVisits,
            ppiBeaconTag, startDate, now, duration, existingTagSession.getBeaconTagSessionId());
    }

    public static PPiBeaconVisit createSightingVisit(GeoAreaEntity bdEntity, BeaconSessionData beaconSession,
                                                    int rssi) {
        BeaconSessionHelper.Factory factory = BeaconSessionHelper.FACTORY;
        // The entity's fields are mapped onto a beacon: url as label, code as major, priority as
        // minor, uuid as uuid; an entity with no beacons gives an empty tag list.
        List<PPiBeaconTag> beaconTags = factory.toBeaconTags(bdEntity.getBeacons());
        PPiBeacon beacon = factory.createBeacon(bdEntity.getUrl(), beaconTags, bdEntity.getUuid(),
            bdEntity.getCode(), bdEntity.getPriority());
        // beaconSession is read here, before any try block, so it must not be null.
        String beaconSessionId = beaconSession.getBeaconSessionId();

        Date lastUpdateDate = null;
        // Last update is parsed first and start second; if either fails, the error is logged and
        // the method returns null.
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            lastUpdateDate = dateUtil.parseDate(beaconSession.getLastUpdateTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconTagSightingSession][createVisitPPiBeaconVisit] : " + e.getMessage(), e);
        }
        if (lastUpdateDate == null) {
            return null;
        }

        Date startDate = null;
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            startDate = dateUtil.parseDate(beaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconTagSightingSession][createVisitPPiBeaconVisit] : " + e.getMessage(), e);
        }
        if (startDate == null) {
            return null;
        }

        DateUtil dateUtil = DateUtil.INSTANCE;
        // Duration runs from the stored start to the stored last update, not to now, so the visit
        // reflects what was last recorded.
        long duration = dateUtil.getDiffSeconds(lastUpdateDate, startDate);

        return factory.createBeaconVisit(beacon, startDate, lastUpdateDate, beaconSessionId,
            duration, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    public static void updateExistingTagSessionInfo(android.content.Context context, String beaconTagId,
                                                   List<String> beaconIdList, String beaconTagSessionId,
                                                   String startTime, Date lastUpdateDate) {
        // A formatting exception is caught and logged, and a null result stops the method before
        // anything is written.
        String lastUpdateTime = null;
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            lastUpdateTime = dateUtil.formatDate(lastUpdateDate, "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconTagSightingSession][updateExistingTagSessionInfo] : " + e.getMessage(), e);
        }
        if (lastUpdateTime == null) {
            return;
        }

        StringUtils stringUtils = StringUtils.INSTANCE;
        // When the join returns null no record is rewritten; the startTime string is passed
        // through unformatted and must already use the stored pattern.
        String sessionBeaconIds = stringUtils.joinNonEmpty(beaconIdList, ",");
        if (sessionBeaconIds != null) {
            Factory factory = BeaconSessionHelper.FACTORY;
            String sessionInfo = factory.buildTagSessionJson(beaconTagId, sessionBeaconIds,
                beaconTagSessionId, startTime, lastUpdateTime);
            FileStorage fileStorage = FileStorage.INSTANCE;
            // Replaces the line keyed by beaconTagSessionId in the tag session file.
            fileStorage.updateLine("pp_t_session.txt",
                fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/"),
                beaconTagSessionId, sessionInfo);
        }
    }
}
