/*
 * Starts a new beacon session: createArriveVisit builds an arrival visit in memory with a fresh
 * session id, and addNewSessionInfo records that session as one JSON line in pp_session.txt under
 * the app's session directory. The two are separate calls, so a caller that wants the visit stored
 * passes the visit's session id and start time on to addNewSessionInfo.
 */
package jp.evvetro.android.beacon.session;

import android.text.TextUtils;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileStorage;
import jp.evvetro.android.util.Logger;

public final class BeaconArriveSession extends BeaconSessionHelper {
    public static final BeaconArriveSession INSTANCE = new BeaconArriveSession();

    private BeaconArriveSession() {
    }

    public static PPiBeaconVisit createArriveVisit(PPiBeacon ppiBeacon, int rssi) {
        // One Date serves as both start and last-update time, so a new visit's duration is 0 and
        // its two times are equal.
        Date now = new Date();
        BeaconSessionHelper.Factory factory = BeaconSessionHelper.FACTORY;
        String sessionId = factory.generateSessionId();

        return factory.createBeaconVisit(ppiBeacon, now, now, sessionId, 0L, rssi,
            PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE);
    }

    public static void addNewSessionInfo(android.content.Context context,
                                        String beaconId,
                                        String beaconSessionId,
                                        Date startDate) {
        Logger logger = Logger.INSTANCE;
        logger.logDebug("[PPBeaconArriveSession][addNewSessionInfo] beaconId:" + beaconId +
            ", beaconSessionId:" + beaconSessionId + ", startDate:" + startDate);

        DateUtil dateUtil = DateUtil.INSTANCE;
        // This pattern must match the one the sighting and depart code parse with, or later reads
        // of the stored start time fail and those methods return null.
        String startTime = dateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        if (TextUtils.isEmpty(startTime)) {
            logger.logDebug("[PPBeaconArriveSession][addNewSessionInfo] startTime is empty.");
            return;
        }
        Factory factory = BeaconSessionHelper.FACTORY;
        String sessionJson = factory.buildSessionJson(beaconId, beaconSessionId, startTime, startTime);
        FileStorage fileStorage = FileStorage.INSTANCE;
        fileStorage.writeLine("pp_session.txt",
            fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/"), sessionJson, true);
    }
}
