/*
 * Maps between the session records kept by SessionDataOperator, stored as SdkSettings, and
 * SessionManager.SessionEntity objects. getAllSessions reads every stored record and converts it;
 * updateSessions converts entities back and hands the whole batch to SessionDataOperator in one
 * call. Both directions pair the same fields: type code in interval, session id in endpoint,
 * tagged flag in enabled, first-seen time in device id and last-seen time in api key, with times
 * held as "yyyy-MM-dd HH:mm:ss" strings. A change to one direction must be mirrored in the other.
 */
package jp.evvetro.android.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.beacon.database.SessionDataOperator;
import jp.evvetro.android.entity.SdkSettings;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;

/**
 * Session data source default implementation class.
 */
public final class SessionDefaultDataSource implements SessionDataSource {

    /**
     * Function to get all the session information managed internally.
     *
     * @param context application context
     * @return List<SessionEntity> session information class list
     */
    @Override
    public List<SessionManager.SessionEntity> getAllSessions(Context context) {
        // A null result from the store yields null, not an empty list, so callers must check for
        // it.
        List<SdkSettings> allSessionData = SessionDataOperator.INSTANCE.getAllSessionData(context);
        if (allSessionData != null) {
            ArrayList<SessionManager.SessionEntity> ret = new ArrayList<>();
            for (SdkSettings sdkSettings : allSessionData) {
                // Records whose interval is not 1, 2, 11 or 21 map to no SessionType and are
                // skipped.
                SessionType ppSessionType = SessionType.Companion.fromCode(Integer.valueOf(sdkSettings.getInterval()));
                if (ppSessionType == null) {
                    Logger.instance.logDebug("PPSessionDefaultDataSource#can not get ppsession type.");
                    continue;
                }

                SessionManager.SessionEntity sessionEntity = new SessionManager.SessionEntity(ppSessionType, sdkSettings.getToken(), sdkSettings
                        .getTags());
                // A time that fails to parse is logged and left unset, and the entity is still
                // added; each time is parsed on its own so one bad value does not lose the other.
                try {
                    sessionEntity.setFirstSeenTime(DateUtil.INSTANCE.parseDate(sdkSettings.getDeviceId(),
                            "yyyy-MM-dd HH:mm:ss"));

                } catch (Exception e) {
                    Logger.instance.logException("[PPSessionDefaultDataSource][getAllSession] : " + e
                            .getMessage(), e);
                }
                try {
                    sessionEntity.setLastSeenTime(DateUtil.INSTANCE.parseDate(sdkSettings.getApiKey(),
                            "yyyy-MM-dd HH:mm:ss"));

                } catch (Exception e) {
                    Logger.instance.logException("[PPSessionDefaultDataSource][getAllSession] : " + e
                            .getMessage(), e);
                }
                sessionEntity.setTagged(sdkSettings.isEnabled());
                sessionEntity.setSessionId(sdkSettings.getEndpoint());
                ret.add(sessionEntity);
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Function to update session information to be managed internally.
     *
     * @param context                 application context
     * @param willUpdateSessionList   SessionEntity list
     */
    @Override
    public void updateSessions(Context context, ArrayList<Pair<Boolean, SessionManager.SessionEntity>> willUpdateSessionList) {
        // The Boolean of each pair is passed through unchanged alongside the converted record.
        final List<Pair<Boolean, SdkSettings>> willUpdate = new ArrayList<>();
        for (Pair<Boolean, SessionManager.SessionEntity> sessionEntityPair : willUpdateSessionList) {
            SessionManager.SessionEntity sessionEntity = sessionEntityPair.second;
            SdkSettings sdkSettings = new SdkSettings();
            sdkSettings.setEnabled(sessionEntity.getTagged());
            sdkSettings.setInterval(sessionEntity.getType().getCode());
            // The entity's key goes to token and its keys to tags, the two values getAllSessions
            // passes back into the entity constructor.
            sdkSettings.setToken(sessionEntity.getKey());
            sdkSettings.setEndpoint(sessionEntity.getSessionId());
            // A null time is not written to the new record, rather than being stored as an empty
            // string.
            if (sessionEntity.getFirstSeenTime() != null) {
                sdkSettings.setDeviceId(DateUtil.INSTANCE.formatDate(sessionEntity.getFirstSeenTime(),
                        "yyyy-MM-dd HH:mm:ss"));
            }
            if (sessionEntity.getLastSeenTime() != null) {
                sdkSettings.setApiKey(DateUtil.INSTANCE.formatDate(sessionEntity.getLastSeenTime(),
                        "yyyy-MM-dd HH:mm:ss"));
            }
            // The keys are copied into a new ArrayList, so later changes to the entity's
            // collection do not reach the stored record.
            ArrayList<String> tags = new ArrayList<String>(sessionEntity.getKeys());
            sdkSettings.setTags(tags);
            willUpdate.add(new Pair<>(sessionEntityPair.first, sdkSettings));
        }
        // All converted records go to the store in one call after the loop.
        SessionDataOperator.INSTANCE.updateSessionData(context, willUpdate);
    }
}
