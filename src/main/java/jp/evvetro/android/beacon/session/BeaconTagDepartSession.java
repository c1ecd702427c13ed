/*
 * Closes a beacon tag session. createDepartTagVisit rebuilds a tag visit from the stored tag
 * session, timing it from the stored start to now and keeping its tag session id, and
 * deleteTagSessionInfo removes that record from pp_t_session.txt.
 */
package jp.evvetro.android.beacon.session;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSessionInfo;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileStorage;
import jp.evvetro.android.util.Logger;

public final class BeaconTagDepartSession extends BeaconSessionHelper {
    public static final BeaconTagDepartSession INSTANCE = new BeaconTagDepartSession();

    private BeaconTagDepartSession() {
    }

    public static PPiBeaconTagVisit createDepartTagVisit(PPiBeaconTag ppiBeaconTag,
                                                        PPiBeaconVisit sightingPPiBeaconVisit,
                                                        List<PPiBeaconVisit> currentPPiBeaconVisits,
                                                        BeaconSessionInfo existingTagSession) {
        Date now = new Date();
        Date startDate = null;
        // A null tag session or an unparsable start time is logged here and turns into a null
        // return.
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            startDate = dateUtil.parseDate(existingTagSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconTagDepartSession][createDepartPPiBeaconVisit] : " + e.getMessage(), e);
        }
        if (startDate == null) {
            return null;
        }

        DateUtil dateUtil = DateUtil.INSTANCE;
        long duration = dateUtil.getDiffSeconds(now, startDate);

        BeaconSessionHelper.Factory factory = BeaconSessionHelper.FACTORY;
        // Unlike the beacon visit factory, no status is passed; the tag visit carries the caller's
        // sighting visit and current visit list as given.
        return factory.createBeaconTagVisit(sightingPPiBeaconVisit, currentPPiBeaconVisits,
            ppiBeaconTag, startDate, now, duration, existingTagSession.getBeaconTagSessionId());
    }

    public static void deleteTagSessionInfo(android.content.Context context, String beaconTagSessionId) {
        FileStorage fileStorage = FileStorage.INSTANCE;
        // Only pp_t_session.txt is touched; the member beacons' records in pp_session.txt can be
        // removed through BeaconDepartSession.
        fileStorage.deleteLine("pp_t_session.txt",
            fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/"), beaconTagSessionId);
    }
}
