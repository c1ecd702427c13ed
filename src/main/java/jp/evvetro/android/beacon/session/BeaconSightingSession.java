/*
 * Handles a beacon seen again during an open session. createVisitSessionInfo turns the stored
 * session into a sighting visit timed from its original start to now, and
 * updateExistingSessionInfo rewrites that session's line in pp_session.txt with new times. Both
 * keep the stored session id, so the session stays continuous from arrival to departure.
 */
package jp.evvetro.android.beacon.session;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSessionData;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileStorage;
import jp.evvetro.android.util.Logger;

public final class BeaconSightingSession extends BeaconSessionHelper {
    public static final BeaconSightingSession INSTANCE = new BeaconSightingSession();

    private BeaconSightingSession() {
    }

    public static PPiBeaconVisit createVisitSessionInfo(PPiBeacon ppiBeacon, int rssi,
                                                       BeaconSessionData existingBeaconSession) {
        Date now = new Date();
        Date startDate = null;
        // A parse failure, or a null session, is logged and leads to a null return rather than a
        // visit with a missing start.
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            startDate = dateUtil.parseDate(existingBeaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconSightingSession][createVisitSessionInfo] : " + e.getMessage(), e);
        }
        if (startDate == null) {
            return null;
        }

        DateUtil dateUtil = DateUtil.INSTANCE;
        long duration = dateUtil.getDiffSeconds(now, startDate);

        // Reusing the stored id instead of generating one is what ties this sighting to the
        // session started at arrival.
        String beaconSessionId = existingBeaconSession.getBeaconSessionId();
        return BeaconSessionHelper.FACTORY.createBeaconVisit(ppiBeacon, startDate, now, beaconSessionId,
            duration, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    public static void updateExistingSessionInfo(android.content.Context context, String beaconId,
                                                String beaconSessionId, Date startDate,
                                                Date lastUpdateDate) {
        DateUtil dateUtil = DateUtil.INSTANCE;
        String startTime = dateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String lastUpdateTime = dateUtil.formatDate(lastUpdateDate, "yyyy/MM/dd HH:mm:ss.SSS");
        Factory factory = BeaconSessionHelper.FACTORY;
        String sessionInfo = factory.buildSessionJson(beaconId, beaconSessionId, startTime, lastUpdateTime);

        FileStorage fileStorage = FileStorage.INSTANCE;
        String directory = fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/");
        Logger logger = Logger.INSTANCE;
        logger.logDebug("[PPBeaconSightingSession][updateExistingSessionInfo] ファイルのビーコンセッション情報を更新.");
        // The line whose key matches beaconSessionId is replaced; both times are written in the
        // same pattern the create methods parse.
        fileStorage.updateLine("pp_session.txt", directory, beaconSessionId, sessionInfo);
    }
}
