/*
 * Persists circle geofence state in the "pp_geo_data" preference group as JSON array strings under
 * two keys, a registered list and a monitoring list, plus an existence flag. Saving a registered
 * list also strips its geo_ids from the monitoring list, and both delete paths rebuild the
 * monitoring list and store it through setCircleGeoMonitoringList, which filters it again against
 * GeoAreaDatabaseOperator. Readers return an empty JSONArray when nothing is stored or parsing
 * fails, and the JSON methods catch exceptions and only log them, so callers get no error result.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.util.Logger;
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import common.util.text.log.LogHelper;

public final class GeofencePrefs {
    public static final GeofencePrefs INSTANCE = new GeofencePrefs();

    private GeofencePrefs() { }

    /**
     * Removes both JSON lists but leaves the pp_geofence_exist flag as it was.
     */
    public static void clearGeofenceData(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.remove(context, "pp_geo_data", "pp_registered_geofence_list");
        SharedPrefsHelper.instance.remove(context, "pp_geo_data", "pp_circle_geo_left_monitoring_list");
    }

    /**
     * Instance method reached through INSTANCE, while its reader isGeofenceExist is static.
     */
    public final void setGeofenceExist(Context context, boolean exist) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_geo_data", "pp_geofence_exist", exist);
    }

    public static boolean isGeofenceExist(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_geo_data", "pp_geofence_exist");
    }

    public static void setRegisteredCircleGeofenceList(Context context, JSONArray jsonArray) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null or empty array is ignored, so it never clears the stored list;
        // clearRegisteredCircleGeofenceList does that.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        try {
            Logger logger = Logger.instance;
            // toString(3) gives indented text for the log only; storage below uses the compact
            // toString().
            logger.logDebug(Intrinsics.stringPlus("[PPGeoSharedPreferences][setRegisteredCircleGeofenceList] 登録済サークルジオリスト : ", jsonArray.toString(3)));
            // The registered list is written before the monitoring list is pruned; pruning logs
            // its own errors, so the new registered list stays saved even if pruning fails.
            SharedPrefsHelper.instance.setString(context, "pp_geo_data", "pp_registered_geofence_list", jsonArray.toString());
            deleteCircleGeoMonitoringList(context, jsonArray);
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][setRegisteredCircleGeofenceList] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
    }

    /**
     * Never returns null: a missing or empty value, or text that is not a JSON array, yields a new
     * empty array.
     */
    public static JSONArray getRegisteredCircleGeofenceList(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            String json = SharedPrefsHelper.instance.getString2(context, "pp_geo_data", "pp_registered_geofence_list");
            if (!TextUtils.isEmpty(json)) {
                return new JSONArray(json);
            }
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][getRegisteredCircleGeofenceList] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
        return new JSONArray();
    }

    // Keeps only the geofences that still exist in the geo area database.
    public static void setCircleGeoMonitoringList(Context context, JSONArray jsonArray) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (jsonArray == null) {
            return;
        }
        try {
            Logger.instance.logDebug(Intrinsics.stringPlus("[PPGeoSharedPreferences][setCircleGeoMonitoringList] 監視対象(予定)サークルジオリスト : ", jsonArray.toString(3)));
            // Results collect into a new array, so the input array is not modified.
            JSONArray monitoringList = new JSONArray();
            int length = jsonArray.length();
            int i = 0;
            while (i < length) {
                int nextIndex = i + 1;
                JSONObject geoInfo = jsonArray.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(geoInfo, "jsonArray.getJSONObject(i)");
                // Entries whose area is missing from the database are dropped: input geo_ids "3"
                // and "8" with only 3 in the database store just the "3" object.
                if (GeoAreaDatabaseOperator.instance.hasGeoArea(context, Integer.valueOf(geoInfo.getString("geo_id")).intValue())) {
                    monitoringList.put(geoInfo);
                }
                i = nextIndex;
            }
            Logger.instance.logDebug(Intrinsics.stringPlus("[PPGeoSharedPreferences][setCircleGeoMonitoringList] 監視対象(確定)サークルジオリスト : ", monitoringList.toString(3)));
            SharedPrefsHelper.instance.setString(context, "pp_geo_data", "pp_circle_geo_left_monitoring_list", monitoringList.toString());
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][setCircleGeoMonitoringList] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
    }

    public static JSONArray getCircleGeoMonitoringList(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Same empty and error handling as getRegisteredCircleGeofenceList, reading the
            // monitoring key.
            String json = SharedPrefsHelper.instance.getString2(context, "pp_geo_data", "pp_circle_geo_left_monitoring_list");
            if (!TextUtils.isEmpty(json)) {
                return new JSONArray(json);
            }
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][getCircleGeoMonitoringList] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
        return new JSONArray();
    }

    /**
     * Removes monitoring entries whose geo_id string equals any element of list, so matching is
     * exact text: "07" does not remove "7". A null or empty list does nothing.
     */
    public final void deleteCircleGeoMonitoringWithGeoId(Context context, List<String> list) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            Logger logger = Logger.instance;
            logger.logDebug(Intrinsics.stringPlus("[PPGeoSharedPreferences][deleteCircleGeoMonitoringWithGeoId] 削除リスト : ", list));
            JSONArray circleGeoMonitoringList = getCircleGeoMonitoringList(context);
            // An empty stored list has nothing to remove, so storage is not touched.
            if (circleGeoMonitoringList.length() == 0) {
                logger.logDebug("[PPGeoSharedPreferences][deleteCircleGeoMonitoringWithGeoId] 監視リストは空.");
                return;
            }
            JSONArray remainingList = new JSONArray();
            int length = circleGeoMonitoringList.length();
            int i = 0;
            while (i < length) {
                int nextIndex = i + 1;
                JSONObject monitoringGeoObj = circleGeoMonitoringList.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(monitoringGeoObj, "monitoringList.getJSONObject(i)");
                String geoId = monitoringGeoObj.getString("geo_id");
                Intrinsics.checkNotNullExpressionValue(geoId, "monitoringGeoObj.getStri…nts.PREF_JSON_KEY_GEO_ID)");
                boolean found = false;
                // Linear scan of list for each monitoring entry; found stops the scan at the first
                // match.
                Iterator<String> it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    if (Intrinsics.areEqual(geoId, it.next())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    remainingList.put(monitoringGeoObj);
                }
                i = nextIndex;
            }
            // Writes only when at least one entry was removed. Example: stored geo_ids 1, 2, 3 and
            // list ["2"] leave 1 and 3, lengths 2 and 3 differ, so the remainder is saved, after
            // setCircleGeoMonitoringList checks it against the database again.
            if (remainingList.length() != circleGeoMonitoringList.length()) {
                setCircleGeoMonitoringList(context, remainingList);
            }
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][deleteCircleGeoMonitoringWithGeoId] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
    }

    // Removes from the monitoring list every geofence whose geo_id appears in the given array.
    private static void deleteCircleGeoMonitoringList(Context context, JSONArray jsonArray) {
        try {
            Logger logger = Logger.instance;
            logger.logDebug(Intrinsics.stringPlus("[PPGeoSharedPreferences][deleteCircleGeoMonitoringList] 削除JSONArray : ", jsonArray));
            JSONArray circleGeoMonitoringList = getCircleGeoMonitoringList(context);
            if (circleGeoMonitoringList.length() == 0) {
                logger.logDebug("[PPGeoSharedPreferences][deleteCircleGeoMonitoringList] 監視リストは空.");
                return;
            }
            JSONArray remainingList = new JSONArray();
            int length = circleGeoMonitoringList.length();
            int i = 0;
            while (i < length) {
                int nextIndex = i + 1;
                JSONObject monitoringGeoObj = circleGeoMonitoringList.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(monitoringGeoObj, "monitoringList.getJSONObject(i)");
                String geoId = monitoringGeoObj.getString("geo_id");
                Intrinsics.checkNotNullExpressionValue(geoId, "monitoringGeoObj.getStri…nts.PREF_JSON_KEY_GEO_ID)");
                // The delete array is scanned again for each monitoring entry, stopping at the
                // first equal geo_id.
                int deleteLength = jsonArray.length();
                int j = 0;
                boolean found = false;
                while (true) {
                    if (j >= deleteLength) {
                        break;
                    }
                    int nextJ = j + 1;
                    String deleteGeoId = jsonArray.getJSONObject(j).getString("geo_id");
                    Intrinsics.checkNotNullExpressionValue(deleteGeoId, "jsonArray.getJSONObject(…nts.PREF_JSON_KEY_GEO_ID)");
                    if (Intrinsics.areEqual(geoId, deleteGeoId)) {
                        found = true;
                        break;
                    }
                    j = nextJ;
                }
                if (!found) {
                    remainingList.put(monitoringGeoObj);
                }
                i = nextIndex;
            }
            // As in deleteCircleGeoMonitoringWithGeoId, storage is rewritten only when something
            // was removed, and that write refilters by the database.
            if (remainingList.length() != circleGeoMonitoringList.length()) {
                setCircleGeoMonitoringList(context, remainingList);
            }
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][deleteCircleGeoMonitoringList] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
    }

    /**
     * Removes only the registered list; unlike clearGeofenceData it leaves the monitoring list
     * stored.
     */
    public static void clearRegisteredCircleGeofenceList(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            Logger.instance.logDebug("[PPGeoSharedPreferences][clearRegisteredCircleGeofenceList] 登録済みサークルジオ情報リストをクリア.");
            SharedPrefsHelper.instance.remove(context, "pp_geo_data", "pp_registered_geofence_list");
        } catch (Exception e) {
            Logger.instance.logDebug(LogHelper.newLogBuilder("[PPGeoSharedPreferences][clearRegisteredCircleGeofenceList] error : ")
                    .append(e.getLocalizedMessage()).toString());
        }
    }
}
