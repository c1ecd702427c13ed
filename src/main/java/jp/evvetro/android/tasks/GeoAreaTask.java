/*
 * Registers circle geofences for the zones stored near a location and decides when to register
 * them again. It also handles inside-push requests by checking which zones the device may now be
 * inside. Circle registration compares the new location with the static lastLocation, which is
 * updated only when the database read succeeds. The polygon geofence is placed separately from the
 * circle list. An inside push fetches its zone list, drops zones whose session already reports
 * inside, then judges the rest against the last known location or hands the payload to
 * InsidePushLocationManager to request updates.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import common.util.text.log.LogHelper;
import jp.evvetro.android.payload.RequestPayload;
import jp.evvetro.android.request.InsidePushListRequest;
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.geoarea.InsidePushLocationManager;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.AppConfigSharedPreferences;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class GeoAreaTask {
  /**
   * The constructor is private, so instance and Companion refer to this one object, and
   * lastLocation is shared by every caller.
   */
  public static final GeoAreaTask instance = new GeoAreaTask();
  /** GeofenceService's name for the instance. */
  public static final GeoAreaTask Companion = instance;
  /**
   * Kept only in memory and starts as null, so the first comparison after the class loads always
   * leads to re-registration.
   */
  private static Location lastLocation;

  private GeoAreaTask() {}

  /**
   * Sends only when context is non-null and the debug geo-area flag is on. A null list is sent as
   * an empty ArrayList, and the intent is limited to this app's package.
   */
  private final void broadcastCircleGeoAreaList(
      Context context, List<ZoneEntity> list, Location location) {
    Logger.instance.logDebug("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] 登録サークルリスト送信処理.");
    if (context != null) {
      AppMeta appMeta = AppMeta.INSTANCE;
      if (appMeta.isDebugGeoArea(context)) {
        try {
          Intent intent = new Intent();
          intent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
          if (location != null) {
            intent.putExtra("pp_geo_area_location_list", location);
          }
          Logger logger = Logger.instance;
          StringBuilder sb = new StringBuilder();
          sb.append("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] geoAreaDataEntityList: ");
          // Logs the size, or "null" when the database read failed.
          sb.append(list != null ? Integer.valueOf(list.size()) : null);
          logger.logDebug(sb.toString());
          // If the list's runtime class is not Serializable, the cast throws and the catch below
          // logs the failure, so the caller's registration still goes ahead.
          intent.putExtra(
              "pp_geo_area_list",
              list != null ? (Serializable) list : (Serializable) new ArrayList());
          intent.setPackage(context.getPackageName());
          context.sendBroadcast(intent);
        } catch (Exception e2) {
          e2.printStackTrace();
          Logger logger = Logger.instance;
          logger.logDebug("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] 登録サークルリスト送信失敗.");
        }
        // Returning here skips the "context is null or flag false" log that follows.
        return;
      }
    }
    Logger.instance.logDebug(
        "[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] context is null. or 検証フラグがfalse.");
  }

  /**
   * Checks the fix time stored in the Location itself, not when it was saved. A true result means
   * the previous location counts as old and forces re-registration.
   */
  private final boolean checkLastLocationDate(Location location) {
    Logger.instance.logDebug("[PPGeoAreaTask][checkLastLocationDate] timeInterval:43200");
    return DateUtil.INSTANCE.isTimeElapsed(location.getTime(), 43200);
  }

  // Re-registration is skipped only when the last location is recent and within 3000 of the new one.
  private final boolean isReTensionCircleGeoArea(Location location, Location previousLocation) {
    Logger.instance.logDebug("[PPGeoAreaTask][isReTensionCircleGeoArea] サークルジオエリアを張り直すか確認");
    boolean shouldReRegister = true;
    // If either location is null, shouldReRegister stays true and the circles are re-registered.
    // This includes the first call after startup.
    if (location != null && previousLocation != null) {
      // Worked cases: a recent previous location within range returns false; a recent one out of
      // range returns true; an old one returns true even when it is close.
      boolean isPreviousLocationOld = checkLastLocationDate(previousLocation);
      boolean isWithinDistance =
          LocationUtil.instance.isWithinDistance(
              location.getLatitude(),
              location.getLongitude(),
              previousLocation.getLatitude(),
              previousLocation.getLongitude(),
              3000);
      if (!isPreviousLocationOld && isWithinDistance) {
        shouldReRegister = false;
      }
    }
    return shouldReRegister;
  }

  /**
   * Does nothing when the location library is missing. Otherwise it stops geofences and then
   * deletes all session files, so later inside checks begin with no session.
   */
  public final void stopGeoAreaMonitoring(Context context) {
    if (!LocationUtil.instance.isExistingLocationLib(context)) {
      return;
    }
    GeofenceManager.Companion.getInstance(context).stopGeofence();
    GeoAreaSessionOperator.instance.deleteAllSessionFiles(context);
  }

  /**
   * Circles are registered again when forceUpdateFlag is set, when no geofences exist, or when
   * isReTensionCircleGeoArea asks for it. The polygon reset depends only on isResetGeoMonitoring.
   */
  public final void reStartGeoAreaMonitoring(
      Context context,
      Location location,
      boolean forceUpdateFlag,
      boolean isResetGeoMonitoring) {
    Logger.instance.logDebug(
        "[PPGeoAreaTask][reStartGeoAreaMonitoring] forceUpdateFlag: "
            + forceUpdateFlag
            + ", isResetGeoMonitoring: "
            + isResetGeoMonitoring
            + ", location: "
            + location
            + ", メモリ保存の過去位置情報: "
            + lastLocation);
    if (!LocationUtil.instance.isExistingLocationLib(context)) {
      return;
    }
    if (forceUpdateFlag
        || !GeofenceManager.Companion.getInstance(context).hasGeofences()
        || isReTensionCircleGeoArea(location, lastLocation)) {
      Logger.instance.logDebug("[PPGeoAreaTask][reStartGeoAreaMonitoring] サークルジオの再登録");
      // A null result means the database read failed. An empty list is non-null, so it still
      // updates lastLocation and is passed to addCircleGeoAreaDataList.
      List<ZoneEntity> list =
          GeoAreaDatabaseOperator.instance.getGeoAreaRecordsNear(context, location);
      // Broadcast comes before the null check, so debug receivers get an empty list even when the
      // read failed.
      broadcastCircleGeoAreaList(context, list, location);
      if (list != null) {
        // Updated only on success, so the next distance check compares against the last point
        // where circles were actually registered.
        lastLocation = location;
        // Written on every registration here, while startGeoAreaMonitoring writes it only when the
        // SDK develop flag is on.
        PPLogsSharedPreferences.instance.setGeoAreaRegisterTime(
            context, System.currentTimeMillis());
        GeofenceManager.Companion.getInstance(context).addCircleGeoAreaDataList(list);
      } else {
        Logger.instance.logDebug(
            "[PPGeoAreaTask][reStartGeoAreaMonitoring] 登録サークルジオのDB取得でエラー発生したため処理せず、前回設定位置情報もメモリ保存(更新)しない.");
      }
    } else {
      Logger.instance.logDebug("[PPGeoAreaTask][reStartGeoAreaMonitoring] サークルジオの再登録を行わない。");
    }
    // Runs whether or not circles were registered above, but only after the location library check
    // has passed.
    if (isResetGeoMonitoring) {
      Logger.instance.logDebug("[PPGeoAreaTask][reStartGeoAreaMonitoring] ポリゴン用ジオをリセット。");
      GeofenceManager.Companion.getInstance(context).setPolygonGeofence(location);
    }
  }

  /**
   * Returns false only when the location library is missing. A failed database read still returns
   * true and still sets the polygon geofence.
   */
  public final boolean startGeoAreaMonitoring(Context context, Location location) {
    Logger.instance.logDebug("[PPGeoAreaTask][startGeoAreaMonitoring] location : " + location);
    if (!LocationUtil.instance.isExistingLocationLib(context)) {
      Logger.instance.logDebug("[PPGeoAreaTask][startGeoAreaMonitoring] ライブラリチェック Error.");
      return false;
    }
    List<ZoneEntity> list =
        GeoAreaDatabaseOperator.instance.getGeoAreaRecordsNear(context, location);
    if (list != null) {
      Logger logger = Logger.instance;
      StringBuilder sb = LogHelper.createLogBuilder("[PPGeoAreaTask][startGeoAreaMonitoring] gadCircleEntityList: ");
      sb.append(list.size());
      logger.logDebug(sb.toString());
      // Set before broadcasting and registering, so a later reStartGeoAreaMonitoring measures
      // distance from this point.
      lastLocation = location;
      broadcastCircleGeoAreaList(context, list, location);
      if (AppMeta.INSTANCE.isSdkDevelopFlag(context)) {
        PPLogsSharedPreferences.instance.setGeoAreaRegisterTime(
            context, System.currentTimeMillis());
      }
      GeofenceManager.Companion.getInstance(context).addCircleGeoAreaDataList(list);
    } else {
      Logger.instance.logDebug(
          "[PPGeoAreaTask][startGeoAreaMonitoring] 登録サークルジオのDB取得でエラー発生したため処理せず、前回設定位置情報もメモリ保存しない.");
    }
    GeofenceManager.Companion.getInstance(context).setPolygonGeofence(location);
    return true;
  }

  /**
   * Stops early when location mode is off or permission is missing, because no location could be
   * used for the inside judgement.
   */
  public final void geoInsidePushFCM(Context context, String insidePushId) {
    RequestPayload requestPayload;
    LogHelper.logWithParam(
        "[PPGeoAreaTask][geoInsidePushFCM] insidePushId : ", insidePushId, Logger.instance);
    LocationUtil locationUtil = LocationUtil.instance;
    if (!locationUtil.isLocationModeEnabled(context) || !locationUtil.isLocationSelfPermission(context)) {
      Logger.instance.logDebug(
          "[PPGeoAreaTask][geoInsidePushFCM] 端末設定OFF or アプリ権限拒否により位置情報が取得できないため処理終了.");
      return;
    }
    RequestPayload payload =
        new InsidePushListRequest(context, insidePushId).startApiRequest();
    if (payload == null) {
      Logger.instance.logDebug("[PPGeoAreaTask][geoInsidePushFCM] リスト取得に失敗しているので処理終了.");
      return;
    }
    ArrayList<ZoneEntity> outsideEntries = new ArrayList<>();
    List<ZoneEntity> entries = payload.getEntries();
    // Keep only the geo areas whose session does not already judge the device as inside.
    for (ZoneEntity zoneEntity : entries) {
      try {
        // Entries of shape type 1 (circles) use the circle session check. Every other shape uses
        // the general judge.
        boolean isInside =
            1 == zoneEntity.getMinRssi()
                ? GeoAreaCircleSessionTask.Companion.isInside(context, zoneEntity)
                : GeneralGeoAreaJudge.instance.isInside(context, zoneEntity);
        if (!isInside) {
          outsideEntries.add(zoneEntity);
        }
      } catch (Exception e2) {
        Logger logger = Logger.instance;
        StringBuilder sb = LogHelper.createLogBuilder("[PPGeoAreaTask][geoInsidePushFCM] セッション判定でエラー. : ");
        LogHelper.logException(e2, sb, logger, e2);
      }
    }
    // Also reached when every check threw, since nothing was added in that case.
    if (outsideEntries.size() == 0) {
      Logger.instance.logDebug("[PPGeoAreaTask][geoInsidePushFCM] ジオが全てセッションでIN判定のため、処理終了.");
      return;
    }
    // Replaces the payload's entries so geoInsidePush, or the location manager, sees only zones
    // not already judged inside.
    payload.setEntries(outsideEntries);
    Logger logger = Logger.instance;
    StringBuilder sb = LogHelper.createLogBuilder("[PPGeoAreaTask][geoInsidePushFCM] IN判定対象数: ");
    logger.logDebug(sb.append(payload.getEntries().size()).toString());
    // With no stored location, the filtered payload goes to InsidePushLocationManager to request
    // updates. Otherwise the zones are judged right away with the stored location.
    Location lastKnownLocationForInside = locationUtil.getLastKnownLocationForInside(context);
    if (lastKnownLocationForInside == null) {
      logger.logDebug("[PPGeoAreaTask][geoInsidePushFCM] 最新リクエスト開始.");
      requestPayload = payload;
      InsidePushLocationManager.Companion.getInstance().requestLocationUpdates(context, requestPayload);
    } else {
      requestPayload = payload;
      logger.logDebug("[PPGeoAreaTask][geoInsidePushFCM] 最終保存位置情報を使用 : " + lastKnownLocationForInside);
      geoInsidePush(context, requestPayload, lastKnownLocationForInside);
    }
  }

  /**
   * Returns with a single log when context or payload is null. Each entry is judged on its own,
   * and a thrown exception is logged before the loop moves to the next entry.
   */
  public final void geoInsidePush(
      Context context,
      RequestPayload insidePushPayload,
      Location currentLocation) {
    // logger and message are set in both branches so the one closing log at the end serves either
    // path.
    Logger logger;
    String message;
    if (context == null || insidePushPayload == null) {
      logger = Logger.instance;
      message = "[PPGeoAreaTask][geoInsidePush] インサイドプッシュ情報が空なので処理しない.";
    } else {
      Logger logger2 = Logger.instance;
      StringBuilder sb = LogHelper.createLogBuilder("[PPGeoAreaTask][geoInsidePush] insidePushId: ");
      sb.append(insidePushPayload.getName());
      sb.append(", currentLocation:");
      sb.append(currentLocation);
      logger2.logDebug(sb.toString());
      // Read once before the loop, so every non-circle entry in this call uses the same setting.
      boolean isPolygonEnable = AppConfigSharedPreferences.INSTANCE.isPolygonEnable(context);
      List<ZoneEntity> entries = insidePushPayload.getEntries();
      for (ZoneEntity zoneEntity : entries) {
        try {
          // Circle entries are always judged, whatever the polygon setting is; only the other
          // shapes depend on isPolygonEnable.
          if (1 == zoneEntity.getMinRssi()) {
            GeoAreaCircleSessionTask.Companion.judgeInside(context, zoneEntity, currentLocation);
          } else if (isPolygonEnable) {
            GeneralGeoAreaJudge.instance.judgeInside(context, zoneEntity, currentLocation);
          } else {
            Logger logger3 = Logger.instance;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("[PPGeoAreaTask][geoInsidePush] ポリゴン無効のためIN判定しない. geoAreaID :");
            sb2.append(zoneEntity.getGeoAreaId());
            logger3.logDebug(sb2.toString());
          }
        } catch (Exception e2) {
          Logger logger4 = Logger.instance;
          StringBuilder sb3 = LogHelper.createLogBuilder("[PPGeoAreaTask][geoInsidePush] : ");
          LogHelper.logException(e2, sb3, logger4, e2);
        }
      }
      logger = Logger.instance;
      message = "[PPGeoAreaTask][geoInsidePush] 処理終了.";
    }
    logger.logDebug(message);
  }
}
