/*
 * Ends beacon sessions and clears their stored records. The two create methods rebuild a depart
 * visit from a stored session: they parse its start time, measure the seconds from it to now, and
 * keep the stored session id so the depart visit matches the earlier arrive and sighting visits.
 * They differ only in rssi, which createDepartVisit fixes at 0. The delete methods remove records
 * from pp_session.txt either by session id or by a list of line positions.
 */
package jp.evvetro.android.beacon.session;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.beacon.BeaconSessionData;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileStorage;
import jp.evvetro.android.util.Logger;

public final class BeaconDepartSession extends BeaconSessionHelper {
    public static final BeaconDepartSession INSTANCE = new BeaconDepartSession();

    private BeaconDepartSession() {
    }

    public static PPiBeaconVisit createDepartVisitWithSessionData(PPiBeacon ppiBeacon,
                                                                 int rssi,
                                                                 BeaconSessionData existingBeaconSession) {
        Logger.INSTANCE.logDebug("[PPBeaconDepartSession][createDepartSessionInfoWithSessionData] " +
            "離脱判定ビーコンセッション情報: " + existingBeaconSession + ", rssi: " + rssi);

        Date now = new Date();
        Date startDate = null;
        // Any exception here, including a null session or an unparsable start string, is logged
        // and leaves startDate null, so the method returns null instead of a visit.
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            startDate = dateUtil.parseDate(existingBeaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconDepartSession][createDepartSessionInfoWithSessionData] : " + e.getMessage(), e);
        }
        if (startDate == null) {
            return null;
        }

        DateUtil dateUtil = DateUtil.INSTANCE;
        // Duration counts from the session's stored start, not from its last update, so it spans
        // the whole session up to this moment.
        long duration = dateUtil.getDiffSeconds(now, startDate);

        String beaconSessionId = existingBeaconSession.getBeaconSessionId();
        return BeaconSessionHelper.FACTORY.createBeaconVisit(ppiBeacon, startDate, now, beaconSessionId, duration, rssi,
            PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    public static PPiBeaconVisit createDepartVisit(PPiBeacon ppiBeacon, BeaconSessionData existingBeaconSession) {
        Logger.INSTANCE.logDebug("[PPBeaconDepartSession][createDepartSessionInfo] 離脱判定ビーコンセッション情報: " +
            existingBeaconSession);

        Date now = new Date();
        Date startDate = null;
        try {
            DateUtil dateUtil = DateUtil.INSTANCE;
            startDate = dateUtil.parseDate(existingBeaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("[PPBeaconDepartSession][createDepartSessionInfo] : " + e.getMessage(), e);
        }
        if (startDate == null) {
            return null;
        }

        DateUtil dateUtil = DateUtil.INSTANCE;
        long duration = dateUtil.getDiffSeconds(now, startDate);

        String beaconSessionId = existingBeaconSession.getBeaconSessionId();
        // Depart visits built here carry rssi 0 because no signal reading is passed in.
        return BeaconSessionHelper.FACTORY.createBeaconVisit(ppiBeacon, startDate, now, beaconSessionId, duration, 0,
            PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    public static void deleteSessionInfo(android.content.Context context, String beaconSessionId) {
        FileStorage fileStorage = FileStorage.INSTANCE;
        // Removes the line matched by the session id in pp_session.txt; tag session records live
        // in pp_t_session.txt and are removed by BeaconTagDepartSession.
        fileStorage.deleteLine("pp_session.txt",
            fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/"), beaconSessionId);
    }

    public static void deleteDepartSessionsByLines(android.content.Context context, List<Integer> deleteLineList) {
        Logger.INSTANCE.logDebug("[PPBeaconDepartSession][deleteDepartSessionWithLineList] 削除セッションリスト:" +
            deleteLineList);
        FileStorage fileStorage = FileStorage.INSTANCE;
        // The line positions come from the caller, so they must refer to the file as it was read;
        // how positions are numbered is decided by FileStorage.
        fileStorage.deleteLines("pp_session.txt",
            fileStorage.getStorageDirectory(context, "/files/ppsdk2/session/"), deleteLineList);
    }
}
