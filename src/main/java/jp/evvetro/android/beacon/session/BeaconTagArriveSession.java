/*
 * Opens a session for a beacon tag. createTagVisit wraps one beacon visit into a tag visit with a
 * new tag session id, and addNewTagSessionInfo writes the matching record to pp_t_session.txt,
 * kept apart from the beacon session file.
 */
package jp.evvetro.android.beacon.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileStorage;
import jp.evvetro.android.util.Logger;

public final class BeaconTagArriveSession extends BeaconSessionHelper {
    public static final BeaconTagArriveSession INSTANCE = new BeaconTagArriveSession();

    private BeaconTagArriveSession() {
    }

    public static PPiBeaconTagVisit createTagVisit(PPiBeaconVisit ppiBeaconVisit, PPiBeaconTag ppiBeaconTag) {
        // The triggering visit is both the sighting visit and the only entry of the current visit
        // list, since a new tag session starts with one beacon.
        List<PPiBeaconVisit> currentPPiBeaconVisits = new ArrayList<>();
        currentPPiBeaconVisits.add(ppiBeaconVisit);
        Date now = new Date();
        BeaconSessionHelper.Factory factory = BeaconSessionHelper.FACTORY;
        String beaconTagSessionId = factory.generateSessionId();
        // Start and last update share one Date, and duration is 0.
        return factory.createBeaconTagVisit(ppiBeaconVisit, currentPPiBeaconVisits, ppiBeaconTag,
            now, now, 0L, beaconTagSessionId);
    }

    public static void addNewTagSessionInfo(android.content.Context context, String beaconTagId,
                                           String beaconId, String beaconTagSessionId,
                                           Date startDate) {
        Logger logger = Logger.INSTANCE;
        logger.logDebug("[PPBeaconArriveSession][addNewSessionInfo] beaconId:" + beaconId +
            ", beaconTagId:" + beaconTagId + ", beaconTagSessionId:" + beaconTagSessionId +
            ", startDate:" + startDate);

        DateUtil dateUtil = DateUtil.INSTANCE;
        String startTime = dateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        Factory factory = BeaconSessionHelper.FACTORY;
        // The single beaconId goes into session_beacon_ids, which later updates replace with a
        // comma-joined list, and startTime fills both time fields.
        String sessionInfo = factory.buildTagSessionJson(beaconTagId, beaconId, beaconTagSessionId,
            startTime, startTime);

        FileStorage fileStorage = FileStorage.INSTANCE;
        String directory = fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/");
        logger.logDebug("[PPBeaconTagArriveSession][addNewTagSessionInfo] 新規ビーコンタグセッション情報をファイルに保存.");
        fileStorage.writeLine("pp_t_session.txt", directory, sessionInfo, true);
    }
}
