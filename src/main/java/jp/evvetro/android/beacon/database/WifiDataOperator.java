/*
 * Front end for the Wi-Fi database. Each method checks its arguments, runs one RetryTask through
 * executeWithRetry and narrows the untyped result with instanceof, falling back to 0, false or
 * null. countWifiDataInRange first turns a center and radius into lists of (min, max) latitude and
 * longitude pairs for the count query. Both map lookups return an empty map for empty input
 * without touching the database. Some methods are static and the rest are reached through
 * INSTANCE.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.BeaconGroup;

/**
 * 主に WifiDatabaseHelper へのアクセスをするクラスです。
 * DB にアクセスし、その結果を取得することができます。
 */
public final class WifiDataOperator {
  /** シングルトンインスタンス */
  public static final WifiDataOperator INSTANCE = new WifiDataOperator();

  private WifiDataOperator() {}

  /**
   * 指定の緯度経度で絞り込みした件数を返します。日付変動線をまたがる場合には対応済みです。
   *
   * @param context コンテキスト
   * @param latCenter 中心の緯度
   * @param lngCenter 中心の経度
   * @param latRadius 半径の緯度
   * @param lngRadius 半径の経度
   * @return 件数
   */
  public final long countWifiDataInRange(
      Context context,
      double latCenter,
      double lngCenter,
      double latRadius,
      double lngRadius
  ) {
    Intrinsics.checkParameterIsNotNull(context, "context");

    // Each axis is split into a lower half (center minus radius up to center) and an upper half
    // (center up to center plus radius). A half may become two pairs at a boundary, so each list
    // ends with two to four pairs.
    ArrayList<Pair<Double, Double>> latRanges = new ArrayList<>();

    // 南90度をまたぐ場合 (e.g. center: -89, range: 2)
    if(latCenter - latRadius < -90) {
      // Example: center -89 and radius 2 give -91 in the test, so maxLat is -180 - (-91) = -89,
      // and both pairs added are (-90, -89).
      double minLat = -90;
      double maxLat = -180 - (latCenter - latRadius);
      latRanges.add(new Pair<>(minLat, maxLat));

      double minLat2 = -90;
      double maxLat2 = latCenter;
      latRanges.add(new Pair<>(minLat2, maxLat2));
    }
    else {
      // そのまま南90度をまたがない場合
      double minLat = latCenter - latRadius;
      // Example: center 35 and radius 1 give the pair (34, 35).
      double maxLat = latCenter;
      latRanges.add(new Pair<>(minLat, maxLat));
    }

    // 中心が北90度を超える場合
    if(latCenter > 90) {
      double minLat = latCenter;
      double maxLat = 90;
      latRanges.add(new Pair<>(minLat, maxLat));

      double minLat2 = 180 - latCenter;
      double maxLat2 = 90;

      latRanges.add(new Pair<>(minLat2, maxLat2));
    }
    else {
      // 中心が北90度を超えない場合
      double minLat = latCenter;
      // Example: center 35 and radius 1 give (35, 36), so the latitude list becomes [(34, 35),
      // (35, 36)].
      double maxLat = latCenter + latRadius;
      latRanges.add(new Pair<>(minLat, maxLat));
    }

    // Longitude uses the same halves but wraps across 180 by adding or subtracting 360.
    ArrayList<Pair<Double, Double>> lngRanges = new ArrayList<>();
    // 西180度をまたぐ場合 (e.g. center: -179, range: 2)
    if(lngCenter - lngRadius < -180) {
      // Example: center -179 and radius 2 give -181 + 360 = 179, so the pairs are (179, 180) and
      // then (-180, -179).
      double minLng = lngCenter - lngRadius + 360;
      double maxLng = 180;
      lngRanges.add(new Pair<>(minLng, maxLng));

      double minLng2 = -180;
      double maxLng2 = lngCenter;
      lngRanges.add(new Pair<>(minLng2, maxLng2));
    }
    else {
      // そのまま西180度をまたがない場合
      double minLng = lngCenter - lngRadius;
      double maxLng = lngCenter;
      lngRanges.add(new Pair<>(minLng, maxLng));
    }

    // 東180度をまたぐ場合 (e.g. center: 179, range: 2)
    if(lngCenter + lngRadius > 180) {
      double minLng = -180;
      // Example: center 179 and radius 2 give 181 - 360 = -179, so the pairs are (-180, -179) and
      // then (179, 180).
      double maxLng = lngCenter + lngRadius - 360;
      lngRanges.add(new Pair<>(minLng, maxLng));

      double minLng2 = lngCenter;
      double maxLng2 = 180;
      lngRanges.add(new Pair<>(minLng2, maxLng2));
    }
    else {
      // そのまま東180度をまたがない場合
      double minLng = lngCenter;
      double maxLng = lngCenter + lngRadius;
      lngRanges.add(new Pair<>(minLng, maxLng));
    }

    // Both lists are passed as built. How the pairs combine in the query is decided by
    // WifiDataDao.countByLatLonRange.
    Object res = new GetWifiDataCountInRangeTask(context, latRanges, lngRanges).executeWithRetry();
    if (!(res instanceof Long)) {
      res = null;
    }
    Long result = (Long) res;
    // Any result that is not a Long, null included, counts as 0.
    return result != null? result : 0;
  }

  /**
   * タグIDからWiFiタグ名を取得します。
   *
   * @param context コンテキスト
   * @param tagId タグID
   * @return タグ名
   */
  public final String getWifiTagName(Context context, String tagId) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(tagId, "tagId");

    Object res = new GetWifiTagNameByTagIdTask(context, tagId).executeWithRetry();
    if (!(res instanceof String)) {
      res = null;
    }
    // Null or a non-String result gives null, so callers must handle a missing name.
    return (String) res;
  }

  /**
   * WifiData を保持するテーブルが存在するかを確認します。
   *
   * @param context コンテキスト
   * @return WifiData を保持するテーブルが存在するか
   */
  public static boolean isExistingWifiDataTable(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Object res = new IsExistingWifiDataTableTask(context).executeWithRetry();
    if (!(res instanceof Boolean)) {
      res = null;
    }
    Boolean result = (Boolean) res;
    // The task also returns false when no helper is available, so that case and a missing table
    // look the same to callers.
    return result != null? result : false;
  }

  /**
   * WifiData を保存します。
   *
   * @param context コンテキスト
   * @param beaconGroups 登録する {@link BeaconGroup} のリスト
   * @return 登録の成功可否
   */
  public static boolean registerWifiData(Context context, List<BeaconGroup> beaconGroups) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(beaconGroups, "bdEntityList");
    // The task returns true only after every group and beacon insert is committed in one
    // transaction. A missing helper gives false.
    Object res = new RegisterWifiDataTask(context, beaconGroups).executeWithRetry();
    if (!(res instanceof Boolean)) {
      res = null;
    }
    Boolean result = (Boolean) res;
    return result != null? result : false;
  }

  /**
   * BSSIDの一覧から対応する WifiData/WifiTagData
   * のMapを返します。
   *
   * @param context コンテキスト
   * @param bssidList BSSIDの一覧
   * @return WifiData/WifiTagData のMap
   */
  public final HashMap<String, BeaconGroup> getWifiDataJoinWifiTagDataByBssidList(
      Context context,
      List<String> bssidList
  ) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(bssidList, "bssidList");

    // An empty BSSID list gets a fresh empty map, and no task runs.
    if (bssidList.isEmpty()) {
      return new HashMap<>();
    }

    Object res = new GetWifiDataJoinWifiTagDataByBssidListTask(context, bssidList)
        .executeWithRetry();
    if (!(res instanceof HashMap)) {
      res = null;
    }
    // A non-HashMap result, including the null from a missing helper, comes back as null rather
    // than an empty map.
    return (HashMap) res;
  }

  /**
   * WifiData を全て削除します。
   *
   * @param context コンテキスト
   * @return 削除の成功可否
   */
  public static boolean deleteAllWifiData(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Object res = new DeleteAllWifiDataTask(context).executeWithRetry();
    if (!(res instanceof Boolean)) {
      res = null;
    }
    Boolean result = (Boolean) res;
    // false covers both a missing helper and any non-Boolean result.
    return result != null? result : false;
  }

  /**
   * WifiId の一覧から対応する WifiData/WifiTagData
   * のMapを返します。
   *
   * @param context コンテキスト
   * @param wifiIdList wifiIdの一覧
   * @return WifiData/WifiTagData のMap
   */
  public final HashMap<String, BeaconGroup> getWifiDataJoinWifiTagDataByWifiIdList(
      Context context,
      List<String> wifiIdList
  ) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(wifiIdList, "wifiIdList");

    // The same empty-input shortcut as the BSSID lookup: a fresh empty map and no database access.
    if (wifiIdList.isEmpty()) {
      return new HashMap<>();
    }

    Object res = new GetWifiDataJoinWifiTagDataByWifiIdListTask(context, wifiIdList)
        .executeWithRetry();
    if (!(res instanceof HashMap)) {
      res = null;
    }
    // Null for a non-HashMap result, unlike the empty map given above for empty input.
    return (HashMap) res;
  }

  /**
   * WifiTagData を全て削除します。
   *
   * @param context コンテキスト
   * @return 削除の成功可否
   */
  public static boolean deleteAllWifiTagData(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Object res = new DeleteAllWifiTagDataTask(context).executeWithRetry();
    if (!(res instanceof Boolean)) {
      res = null;
    }
    Boolean result = (Boolean) res;
    // false covers both a missing helper and any non-Boolean result.
    return result != null? result : false;
  }

  /**
   * WifiData の件数を返します。
   *
   * @param context コンテキスト
   * @return 件数
   */
  public final long getWifiDataCount(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Object res = new GetWifiDataCountTask(context).executeWithRetry();
    if (!(res instanceof Long)) {
      res = null;
    }
    Long result = (Long) res;
    // Any result that is not a Long becomes 0, the same value the task returns when no helper is
    // available.
    return result != null? result : 0;
  }
}
