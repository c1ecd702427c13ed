/*
 * Tracks circular geo-areas as sessions. An entry event opens a session, inside checks report on
 * it, and a leave event closes it. Each step builds a PPGeoAreaResult, broadcasts it through
 * GeoAreaBroadcastSender and writes an AT, INSIDE or LEFT log through
 * GeoAreaSessionTask.Companion. GeoAreaSessionOperator stores sessions keyed by the geo-area ID
 * string. Zone records come from GeoAreaDatabaseOperator, looked up by that ID parsed to an int. A
 * result reuses a stored session's ID and start time, or mints a new ID starting now.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;

import java.util.Date;
import java.util.List;

import common.util.text.log.LogHelper;
import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.sender.GeoAreaBroadcastSender;
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.entity.ZonePoint;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.geoarea.GeoAreaSession;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GeoAreaCircleSessionTask extends GeoAreaSessionTask {
    public static final Companion Companion = new Companion(null);

    /** GeoAreaUtil calls it on the class. */
    public static void leaveGeoAreaCircle(Context context, String geoAreaId) {
        Companion.leaveGeoAreaCircle(context, geoAreaId);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns true only when a new session is opened. If a session already exists for this ID,
         * it is only updated and the method returns false, so repeated entry events produce one AT
         * broadcast and one count. A null result (no zone record, no locations, or an unparseable
         * start time) saves nothing and returns false.
         */
        public final boolean enterGeoAreaCircle(Context context, String geoAreaId) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(geoAreaId, "geoAreaID");
            Logger logger = Logger.instance;
            LogHelper.logConcatenated("[PPGeoAreaCircleSessionTask][atGeoAreaCircle] geoAreaID : ", geoAreaId, logger);
            // The limit is checked before anything is loaded. Once over the limit, even an
            // existing session is not updated.
            if (DetectionCounter.Companion.getInstance(context).isOverLimit()) {
                logger.logDebug("[PPGeoAreaCircleSessionTask][atGeoAreaCircle] ジオ検知数が上限を超えているため、進入イベント処理を行わない");
                return false;
            }
            GeoAreaSession circleSession = GeoAreaSessionOperator.instance.loadCircleSession(context, geoAreaId);
            // An ID that does not parse as an int is looked up as 0.
            ZoneEntity geoAreaRecord = GeoAreaDatabaseOperator.instance.getGeoAreaRecord(context, parseGeoAreaId(geoAreaId));
            PPGeoAreaResult.PPGeoAreaResultStatus status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT;
            PPGeoAreaResult pPGeoAreaResult = buildGeoAreaResult(context, circleSession, buildGeoAreaCircle(geoAreaRecord, status), status);
            if (pPGeoAreaResult != null) {
                // With no stored session, the event is broadcast, logged, saved and then counted,
                // in that order.
                if (circleSession == null) {
                    GeoAreaBroadcastSender.INSTANCE.onGeoAreaAt(context, pPGeoAreaResult);
                    GeoAreaSessionTask.Companion.createAtLog(context, geoAreaId, pPGeoAreaResult);
                    // The saved session keeps the result's ID and start time, so later results for
                    // this area reuse them.
                    GeoAreaSessionOperator.instance.saveCircleSession(context, geoAreaId, pPGeoAreaResult.getGeoAreaSessionID(), pPGeoAreaResult.getStartTime());
                    DetectionCounter.Companion.getInstance(context).countUp();
                    logger.logDebug("[PPGeoAreaCircleSessionTask][atGeoAreaCircle] ジオ検知をカウント：Circle");
                    return true;
                }
                GeoAreaSessionOperator.instance.updateCircleSession(context, circleSession);
            }
            return false;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /** GeoAreaTask's name for judgeInsideGeoAreaCircleSession. */
        public final boolean isInside(Context context, ZoneEntity zoneEntity) {
            return judgeInsideGeoAreaCircleSession(context, zoneEntity);
        }

        /** GeoAreaTask's name for judgeInsideGeoAreaCircle. */
        public final void judgeInside(Context context, ZoneEntity zoneEntity, Location currentLocation) {
            judgeInsideGeoAreaCircle(context, zoneEntity, currentLocation);
        }

        /**
         * Converts the ID string to an int. For example, "12" gives 12, while "abc" logs the
         * NumberFormatException and gives 0.
         */
        private final int parseGeoAreaId(String geoAreaId) {
            try {
                Integer numValueOf = Integer.valueOf(geoAreaId);
                Intrinsics.checkExpressionValueIsNotNull(numValueOf, "Integer.valueOf(geoAreaID)");
                return numValueOf.intValue();
            } catch (NumberFormatException e) {
                Logger.instance.logException("[PPGeoAreaCircleSessionTask][getGeoAreaIdInt]", e);
                return 0;
            }
        }

        /**
         * Checks a location without using any stored session. Passing a null session mints a fresh
         * session ID on every call. The check compares the current location with the zone's first
         * point only. It broadcasts and logs INSIDE only when the location is inside, and nothing
         * is persisted.
         */
        public final void judgeInsideGeoAreaCircle(Context context, ZoneEntity zoneEntity, Location currentLocation) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(zoneEntity, "geoAreaDataEntity");
            Intrinsics.checkParameterIsNotNull(currentLocation, "currentLocation");
            Logger logger = Logger.instance;
            logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircle]");
            String geoAreaId = String.valueOf(zoneEntity.getCode());
            PPGeoAreaResult.PPGeoAreaResultStatus status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE;
            PPGeoAreaResult pPGeoAreaResult = buildGeoAreaResult(context, null, buildGeoAreaCircle(zoneEntity, status), status);
            if (pPGeoAreaResult != null) {
                List<ZonePoint> points = zoneEntity.getPoints();
                if (points == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // An empty point list ends the check with no broadcast.
                if (points.isEmpty()) {
                    logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircle] 判定する位置情報が空のため処理終了.");
                    return;
                }
                List<ZonePoint> currentPoints = zoneEntity.getPoints();
                if (currentPoints == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // Only the first point is used. Its latitude, longitude and sequence value are
                // passed to isInsideCircle.
                ZonePoint zonePoint = currentPoints.get(0);
                boolean inside = LocationUtil.INSTANCE.isInsideCircle(currentLocation.getLatitude(),
                        currentLocation.getLongitude(), zonePoint.getLatitude(), zonePoint.getLongitude(), zonePoint.getSequence());
                logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircle] geoAreaID : " + geoAreaId + ",IN判定 : " + inside);
                if (inside) {
                    GeoAreaSessionTask.Companion.createInsideLog(context, geoAreaId, pPGeoAreaResult);
                    GeoAreaBroadcastSender.INSTANCE.onGeoAreaInside(context, pPGeoAreaResult);
                }
            }
        }

        /**
         * Reports INSIDE for an area that already has a stored session, reusing that session's ID.
         * It returns true only when such a session exists and a result could be built. If the
         * stored session's getGeoAreaName or getGeoAreaCode is null, a NullPointerException is
         * thrown, and this happens before any broadcast.
         */
        public final boolean judgeInsideGeoAreaCircleSession(Context context, ZoneEntity zoneEntity) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(zoneEntity, "geoAreaDataEntity");
            String geoAreaId = String.valueOf(zoneEntity.getCode());
            GeoAreaSession circleSession = GeoAreaSessionOperator.instance.loadCircleSession(context, geoAreaId);
            if (circleSession != null) {
                Logger logger = Logger.instance;
                logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッションが存在. : " + geoAreaId);
                logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] ------- セッション情報 -------");
                logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッションID : " + circleSession.getSessionId());
                StringBuilder sb = new StringBuilder();
                sb.append("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッション開始時間 : ");
                String geoAreaName = circleSession.getGeoAreaName();
                if (geoAreaName != null) {
                    sb.append(geoAreaName);
                    logger.logDebug(sb.toString());
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッション更新時間 : ");
                    String geoAreaCode = circleSession.getGeoAreaCode();
                    if (geoAreaCode != null) {
                        sb2.append(geoAreaCode);
                        logger.logDebug(sb2.toString());
                        logger.logDebug("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] ----------------------------");
                        PPGeoAreaResult.PPGeoAreaResultStatus status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE;
                        // The result's start time and elapsed seconds come from the stored
                        // session, as worked out in buildGeoAreaResult.
                        PPGeoAreaResult pPGeoAreaResult = buildGeoAreaResult(context, circleSession, buildGeoAreaCircle(zoneEntity, status), status);
                        if (pPGeoAreaResult != null) {
                            GeoAreaSessionTask.Companion.createInsideLog(context, geoAreaId, pPGeoAreaResult);
                            GeoAreaBroadcastSender.INSTANCE.onGeoAreaInside(context, pPGeoAreaResult);
                            return true;
                        }
                        return false;
                    }
                    Intrinsics.throwNpe();
                    throw null;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            LogHelper.logConcatenated("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッションが存在しない. : ", geoAreaId, Logger.instance);
            return false;
        }

        /**
         * Does nothing when no session is stored for the ID. The session is deleted only after a
         * result is built. If the zone record is gone, or the start time cannot be parsed, the
         * session stays stored and no LEFT event is sent.
         */
        public final void leaveGeoAreaCircle(Context context, String geoAreaId) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(geoAreaId, "geoAreaID");
            Logger logger = Logger.instance;
            LogHelper.logConcatenated("[PPGeoAreaCircleSessionTask][leftGeoAreaCircle] geoAreaID : ", geoAreaId, logger);
            GeoAreaSession circleSession = GeoAreaSessionOperator.instance.loadCircleSession(context, geoAreaId);
            if (circleSession != null) {
                ZoneEntity geoAreaRecord = GeoAreaDatabaseOperator.instance.getGeoAreaRecord(context, parseGeoAreaId(geoAreaId));
                PPGeoAreaResult.PPGeoAreaResultStatus status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT;
                PPGeoAreaResult pPGeoAreaResult = buildGeoAreaResult(context, circleSession, buildGeoAreaCircle(geoAreaRecord, status), status);
                if (pPGeoAreaResult != null) {
                    GeoAreaBroadcastSender.INSTANCE.onGeoAreaLeft(context, pPGeoAreaResult);
                    GeoAreaSessionTask.Companion.createLeftLog(context, geoAreaId, pPGeoAreaResult);
                    logger.logDebug("[PPGeoAreaCircleSessionTask][leftGeoAreaCircle] geoAreaID : " + geoAreaId + " LEFTログ作成終了.");
                    // Deletion comes last, after the broadcast and the LEFT log, which both still
                    // carry this session's ID.
                    GeoAreaSessionOperator.instance.deleteCircleSession(context, circleSession.getSessionId());
                }
            }
        }

        /**
         * Returns null for a null zone or when createLocations yields no locations. Otherwise the
         * circle uses the first Location, the first point's sequence value and the zone's beacons,
         * which are converted for the given status.
         */
        private final PPGeoAreaCircle buildGeoAreaCircle(ZoneEntity zoneEntity, PPGeoAreaResult.PPGeoAreaResultStatus pPGeoAreaResultStatus) {
            PPGeoAreaCircle pPGeoAreaCircle = null;
            if (zoneEntity != null) {
                String geoAreaId = String.valueOf(zoneEntity.getCode());
                String label = zoneEntity.getLabel();
                List<Location> listA = GeoAreaSessionTask.Companion.createLocations(geoAreaId, zoneEntity.getPoints());
                if (!listA.isEmpty()) {
                    Location location = listA.get(0);
                    List<ZonePoint> points = zoneEntity.getPoints();
                    if (points == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    pPGeoAreaCircle = new PPGeoAreaCircle(geoAreaId, label, GeoAreaSessionTask.Companion.convertBeacons(zoneEntity.getBeacons(), pPGeoAreaResultStatus), location, points.get(0).getSequence());
                }
            }
            return pPGeoAreaCircle;
        }

        /**
         * Returns null when there is no circle. For a new session, it uses a fresh ID, sets both
         * start and end to now and sets the elapsed time to 0 seconds. For an existing session, it
         * keeps the session ID, parses the start time from getGeoAreaName using the pattern
         * yyyy/MM/dd HH:mm:ss.SSS, and takes the elapsed seconds from DateUtil.getDiffSeconds(now,
         * start).
         */
        private final PPGeoAreaResult buildGeoAreaResult(Context context, GeoAreaSession circleSession, PPGeoAreaCircle pPGeoAreaCircle, PPGeoAreaResult.PPGeoAreaResultStatus pPGeoAreaResultStatus) {
            if (pPGeoAreaCircle == null) {
                return null;
            }
            // One "now" value serves as the end time and, for a new session, also as the start
            // time.
            Date date = new Date();
            String sessionId;
            long diffSeconds;
            Date startDate;
            if (circleSession == null) {
                sessionId = GeoAreaSessionTask.Companion.createSessionId();
                diffSeconds = 0L;
                startDate = date;
            } else {
                try {
                    startDate = DateUtil.INSTANCE.parseDate(circleSession.getGeoAreaName(), "yyyy/MM/dd HH:mm:ss.SSS");
                } catch (Exception e) {
                    LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
                    // If parsing fails, the error is logged and a null start makes the method
                    // return null.
                    startDate = null;
                }
                diffSeconds = DateUtil.INSTANCE.getDiffSeconds(date, startDate);
                sessionId = circleSession.getSessionId();
            }
            if (startDate != null) {
                return new PPGeoAreaResult(sessionId, startDate, date, diffSeconds, pPGeoAreaResultStatus, pPGeoAreaCircle);
            }
            return null;
        }
    }
}
