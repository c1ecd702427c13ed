/*
 * Holds the shared factory the session classes use to make ids, JSON records and visit objects.
 * Each arrive, sighting and depart class extends BeaconSessionHelper and calls the single FACTORY
 * instance, whose private constructor keeps it the only one. Beacon session records and tag
 * session records are built from string maps serialized by StringUtils, and visits are created by
 * forwarding to the PPiBeaconVisit, PPiBeaconTagVisit and PPAppleiBeacon constructors with their
 * arguments reordered.
 */
package jp.evvetro.android.beacon.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.entity.BeaconDetail;
import jp.evvetro.android.util.StringUtils;

public class BeaconSessionHelper {
    public static final Factory FACTORY = new Factory();

    public static final class Factory {
        private Factory() {
        }

        public final String generateSessionId() {
            // A random version 4 UUID in its standard text form, 36 characters with hyphens, so
            // beacon and tag session ids are generated the same way.
            String sessionId = UUID.randomUUID().toString();
            return sessionId;
        }

        public final String buildSessionJson(String beaconId,
                                             String beaconSessionId,
                                             String startTime,
                                             String lastUpdateTime) {
            // These keys are the field names stored in pp_session.txt; a HashMap has no defined
            // order, so readers must look fields up by key rather than by position.
            Map<String, String> sessionMap = new HashMap<>();
            sessionMap.put("beacon_id", beaconId);
            sessionMap.put("beacon_session_id", beaconSessionId);
            sessionMap.put("beacon_start_time", startTime);
            sessionMap.put("beacon_last_update_time", lastUpdateTime);

            StringUtils stringUtils = StringUtils.INSTANCE;
            return stringUtils.mapToJson(sessionMap);
        }

        public final String buildTagSessionJson(String beaconTagId,
                                                String sessionBeaconIds,
                                                String beaconTagSessionId,
                                                String startTime,
                                                String lastUpdateTime) {
            // Same record shape for pp_t_session.txt; session_beacon_ids holds the ids already
            // joined into one string by the caller, such as a single id on arrival or a
            // comma-joined list on update.
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("beacon_tag_id", beaconTagId);
            tagMap.put("session_beacon_ids", sessionBeaconIds);
            tagMap.put("beacon_tag_session_id", beaconTagSessionId);
            tagMap.put("beacon_tag_start_time", startTime);
            tagMap.put("beacon_tag_last_update_time", lastUpdateTime);

            StringUtils stringUtils = StringUtils.INSTANCE;
            return stringUtils.mapToJson(tagMap);
        }

        public final List<PPiBeaconTag> toBeaconTags(List<BeaconDetail> beacons) {
            List<PPiBeaconTag> beaconTags = new ArrayList<>();
            // A null or empty input yields an empty list, never null, so callers can pass the
            // result straight to createBeacon.
            if (beacons == null || beacons.isEmpty()) {
                return beaconTags;
            }
            for (BeaconDetail beacon : beacons) {
                PPiBeaconTag tag = new PPiBeaconTag(beacon.getMajor(), beacon.getMinor(), beacon.getLabel());
                beaconTags.add(tag);
            }
            return beaconTags;
        }

        /** BeaconTagSessionManager's name for toBeaconTags. */
        public final List<PPiBeaconTag> createTags(List<BeaconDetail> beacons) {
            return toBeaconTags(beacons);
        }

        public final PPiBeacon createBeacon(String label,
                                            List<PPiBeaconTag> beaconTags,
                                            String uuid,
                                            int major,
                                            int minor) {
            // The constructor takes uuid, major, minor, label, tags, while this method's
            // parameters are ordered differently, so callers and this mapping must stay in step.
            return new PPAppleiBeacon(uuid, major, minor, label, beaconTags);
        }

        public final PPiBeaconTagVisit createBeaconTagVisit(PPiBeaconVisit sightingPPiBeaconVisit,
                                                            List<PPiBeaconVisit> currentPPiBeaconVisits,
                                                            PPiBeaconTag ppiBeaconTag,
                                                            Date startTime,
                                                            Date lastUpdateTime,
                                                            long duration,
                                                            String beaconTagSessionId) {
            return new PPiBeaconTagVisit(sightingPPiBeaconVisit, currentPPiBeaconVisits, ppiBeaconTag,
                startTime, lastUpdateTime, duration, beaconTagSessionId);
        }

        public final PPiBeaconVisit createBeaconVisit(PPiBeacon ppiBeacon,
                                                      Date startTime,
                                                      Date lastUpdateTime,
                                                      String beaconSessionId,
                                                      long duration,
                                                      int rssi,
                                                      PPiBeaconVisit.PPiBeaconVisitStatus visitStatus) {
            // The constructor takes rssi second but this method takes it sixth; swapping the two
            // Date arguments would silently invert start and last-update times.
            return new PPiBeaconVisit(ppiBeacon, rssi, startTime, lastUpdateTime, duration,
                beaconSessionId, visitStatus);
        }
    }
}
