/*
 * Downloads a geo-area list file from an S3 URL, flattens its JSON into a string map and, when the
 * status code is 2000 and the "created" timestamp differs from the stored one, syncs the list into
 * the local database. fetchGeoAreas drives the flow: buildUrl, an optional credential refresh and
 * setHeader, the network request, parsing, then saveGeoAreaList. saveGeoAreaList drops sessions
 * and circle monitoring for IDs missing from the new list, then registers the new areas. It keeps
 * the "geoarea_list_last_modified" and "geoarea_list_db_save_date" preference values in step, and
 * rollbackLastModified copies the save date back whenever saving fails.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.json.JsonParser;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.geoarea.GeoAreaSessionOperator;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.GeoAreaUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.GeofencePrefs;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeoAreaListRequest
 */
@SuppressWarnings("WeakerAccess")
public final class GeoAreaListRequest extends BaseRequest {

    /**
     * コンストラクタ
     *
     * @param context SDK上下文
     */
    public GeoAreaListRequest(Context context) {
        super(context);
    }

    /**
     * Has no members and a private constructor, so the companion field below is its only instance.
     */
    public static final class GeoAreaRequestCompanion {
        private GeoAreaRequestCompanion() {
        }
    }

    public static final GeoAreaRequestCompanion companion = new GeoAreaRequestCompanion();

    /**
     * DBにジオエリアリスト保存する
     *
     * @param map フラットMap
     * @return 処理結果（true:成功, false:失敗）
     */
    private boolean saveGeoAreaList(HashMap<String, String> map) {
        // 登録処理完了前に例外が発生した場合はfalseを返却する
        boolean result = false;

        // Any exception thrown in this block is only logged and leaves result false; the only
        // other way out is the early return false below.
        try {
            List<ZoneEntity> geoAreas = null;
            // The area list is parsed only when both "tags" and "data" are present, because the
            // data parser needs the tag map. If either is missing, geoAreas stays null and a later
            // null check throws, so the method returns false.
            String geoAreaTag = map.get("tags");
            HashMap<String, String> geoNameTagMap = null;
            if (geoAreaTag != null) {
                geoNameTagMap = GeoAreaUtil.INSTANCE.parseGeoAreaTagMap(geoAreaTag);
            }
            String geoAreaData = map.get("data");
            if (geoAreaData != null && geoNameTagMap != null) {
                geoAreas = GeoAreaUtil.INSTANCE.parseGeoAreaDataList(geoAreaData, geoNameTagMap);
            }
            if (geoNameTagMap != null) {
                geoNameTagMap.clear();
            }
            // 既存のジオエリアIDリスト
            List<Integer> oldGeoIdList = GeoAreaDatabaseOperator.INSTANCE.getGeoAreaIds(accessor.getContext());
            Logger.INSTANCE.logDebug("[PPGeoAreaListRequest][setGeoAreaData] oldGeoIdList : " + oldGeoIdList);
            // Collects each stored ID that matches no zone code in the new list. Example: stored
            // IDs [1, 2, 3] and new codes [2, 3, 4] give deleteIdList ["1"].
            if (oldGeoIdList != null && oldGeoIdList.size() > 0) {
                ArrayList<String> deleteIdList = new ArrayList<>();
                for (int integer : oldGeoIdList) {
                    boolean isDeleted = true;
                    // A null list is turned into an exception that the catch below logs, so
                    // nothing is deleted in that case.
                    if (geoAreas == null) {
                        throw new NullPointerException();
                    }
                    for (ZoneEntity zoneEntity : geoAreas) {
                        if (integer == zoneEntity.getCode()) {
                            isDeleted = false;
                            break;
                        }
                    }
                    if (isDeleted) {
                        deleteIdList.add(String.valueOf(integer));
                    }
                }
                oldGeoIdList.clear();

                // 削除されたジオエリアIDに対応するSession情報の削除
                for (String deleteId : deleteIdList) {
                    Logger.INSTANCE.logDebug("[PPGeoAreaListRequest][setGeoAreaData] 削除されたジオエリアID : " + deleteId);
                    // Circle and polygon sessions are both removed for each deleted ID, because
                    // the ID alone does not say which kind it was.
                    GeoAreaSessionOperator.INSTANCE.deleteCircleSession(accessor.getContext(), deleteId);
                    GeoAreaSessionOperator.INSTANCE.deletePolygonSession(accessor.getContext(), deleteId);
                }

                // 削除されたジオエリアの監視を終了する
                GeofencePrefs.INSTANCE.deleteCircleGeoMonitoringWithGeoId(accessor.getContext(), deleteIdList);
            }

            GeoAreaDatabaseOperator helper = GeoAreaDatabaseOperator.INSTANCE;
            // If stored data exists but is not ready, the method stops with false before
            // registering anything. Sessions and monitoring for removed IDs have already been
            // deleted by then, and the last-modified value is reset to the DB save date.
            if (helper.hasAnyGeoAreaData(accessor.getContext()) && !helper.isDataReady(accessor.getContext())) {
                rollbackLastModified();
                return false;
            }
            // Repeats the null check for the path where no IDs were stored and the loop above
            // never ran.
            if (geoAreas == null) {
                throw new NullPointerException();
            }
            // A non-empty list sets the geofence flag to the outcome of registration. An empty
            // list counts as success but sets the flag to false.
            if (geoAreas.size() > 0) {
                result = helper.registerGeoAreaData(accessor.getContext(), geoAreas);
                GeofencePrefs.INSTANCE.setGeofenceExist(accessor.getContext(), result);
            } else {
                result = true;
                Logger.INSTANCE.logDebug("[PPGeoAreaListRequest][setGeoAreaData] ジオ一覧 data is empty.");
                GeofencePrefs.INSTANCE.setGeofenceExist(accessor.getContext(), false);
            }

            Logger.INSTANCE.logDebug("[PPGeoAreaListRequest][setGeoAreaData] ジオ一覧 DB保存 PPGeoAreaListRequest end result:" + result);
            // On success the save date takes the current last-modified value, so both keys hold
            // the same time afterward.
            if (result) {
                // DB保存の成功
                PPLogsSharedPreferences.INSTANCE.setModifiedTimeForKey(
                    accessor.getContext(), "geoarea_list_db_save_date",
                    PPLogsSharedPreferences.INSTANCE.getModifiedTimeForKey(
                        accessor.getContext(), "geoarea_list_last_modified"
                    )
                );
            } else {
                // DB保存失敗時は最終更新日時をDB保存日時に戻す
                rollbackLastModified();
            }

            // Clears the parsed list once it has been saved.
            geoAreas.clear();
        } catch (ParseException e) {
            // android.net.ParseException is unchecked. Both handlers only log, and result keeps
            // its value from before the failure.
            Logger.INSTANCE.logException("[PPGeoAreaListRequest][setGeoAreaData] : "
                + e.getMessage(), e);
        } catch (Exception e) {
            Logger.INSTANCE.logException("[PPGeoAreaListRequest][setGeoAreaData] : "
                + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Copies the time of the last successful DB save back into the last-modified key, so a failed
     * save does not leave last-modified pointing at data that was never stored.
     */
    private void rollbackLastModified() {
        PPLogsSharedPreferences.INSTANCE.setModifiedTimeForKey(
            accessor.getContext(), "geoarea_list_last_modified",
            PPLogsSharedPreferences.INSTANCE.getModifiedTimeForKey(
                accessor.getContext(), "geoarea_list_db_save_date"
            )
        );
    }

    @Override
    public void buildUrl() {
        // A null API key leaves the URL unset, but fetchGeoAreas still goes on and uses whatever
        // getUrl returns.
        if (getApiKey() == null) {
            Logger.INSTANCE.logWithMemo(
                "PPGeoAreaListRequest",
                "auth key is null", ""
            );
            return;
        }

        // The file URL is built from the API key, the "geoarea" folder, the gzipped list file name
        // and the UUID.
        String url = EndpointUrls.INSTANCE.getS3FileUrl(getApiKey(), "geoarea", "geoarea_list.json.gz", getUuid());
        setUrl(url);
    }

    @Override
    public void init() {

    }

    @Override
    public void setHeader() {
        // The signature is computed from the current URL and UUID, so buildUrl must run before
        // this.
        Logger.INSTANCE.logDebug("[PPGeoAreaListRequest][setHeader] endpoint : " + getUrl());
        // S3認証ヘッダーを設定する
        setAWS4S3AccessToken(getUrl(), getUuid());
    }


    /**
     * ジオエリアリスト取得エントリーポイント
     */
    public final boolean fetchGeoAreas() {
        // Stays false unless the list is saved. An unchanged timestamp returns true directly
        // instead.
        boolean result = false;
        Logger.INSTANCE.logDebug("[PPGeoAreaListRequest] ジオエリア一覧取得開始");
        try {
            // URL生成
            buildUrl();

            // ヘッダー設定
            if (!AppMeta.INSTANCE.isS3AuthDisuseFlag(accessor.getContext())) {
                // The access key is checked only when S3 auth is in use. If refreshing the
                // credentials fails, the method returns false before any request is sent.
                if (!isAccessKeyValid()) {
                    // S3認証情報が無効な場合、認証情報を再取得する
                    AppAuthRequest appAuthRequest = new AppAuthRequest(accessor.getContext());
                    if (!appAuthRequest.requestAndStore()) {
                        // 認証情報の取得に失敗
                        return false;
                    }
                }
                Logger.INSTANCE.logDebug("[PPGeoAreaListRequest] S3認証する");
                setHeader();
            } else {
                Logger.INSTANCE.logDebug("[PPGeoAreaListRequest] S3認証しない");
            }

            HashMap<String, String> map = new HashMap<>();
            Logger.INSTANCE.logMessage("[PPGeoAreaListRequest] サーバ処理開始【ジオエリア】");
            String response = null;

            // A null client leaves response null and the map empty, so statusCode stays 0. With no
            // "status_code" the else branch throws, which produces an error log.
            PPNetworkManager manager = accessor.getApiClient();
            if (manager != null) {
                response = manager.requestWithURL(getHeaderParams(), null, getUrl(), "geoarea_list_last_modified");
            }

            Logger.INSTANCE.logMessage("[PPGeoAreaListRequest] サーバ処理終了【ジオエリア】: " + response);
            if (!TextUtils.isEmpty(response)) {
                if (response == null) {
                    throw new NullPointerException();
                }
                JSONObject json = new JSONObject(response);
                map = JsonParser.INSTANCE.toFlatMap(json);
            }
            Logger.INSTANCE.logMessage("[PPGeoAreaListRequest] parseJson complete: " + map.size() + "件");

            // Defaults to 0 when "status_code" is absent or unparseable. For example, "abc" is
            // logged and treated as 0.
            int statusCode = 0;
            if (!TextUtils.isEmpty(map.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(
                        map.get("status_code"));
                } catch (NumberFormatException e) {
                    Logger.INSTANCE.logException(getClass().getName()
                            + "#startApiRequest can not parse status code.", e);
                }
            }

            // 2000 is the success code. The stored created time is compared in milliseconds with
            // the response's "created" value, parsed as "yyyy-MM-dd HH:mm:ss". Equal values mean
            // the list is unchanged, so the method returns true without touching the DB.
            if (2000 == statusCode) {
                // timestampが同じであるかどうかを判別する
                long createDate = PPLogsSharedPreferences.INSTANCE.getCreateTimeForKey(accessor.getContext(), "geoarea_list_created_date");

                long nowDate = DateUtil.INSTANCE.parseDateToMillis(map.get("created"), "yyyy-MM-dd HH:mm:ss");
                if (createDate == nowDate) {
                    // timestampが同じ場合
                    return true;
                }
                // The created time is stored only after a successful save. After a failed save the
                // old value stays, and the next fetch with the same "created" tries again.
                if (saveGeoAreaList(map)) {
                    PPLogsSharedPreferences.INSTANCE.setCreateTimeForKey(accessor.getContext(),
                        "geoarea_list_created_date",
                        DateUtil.INSTANCE.parseDateToMillis(map.get("created"), "yyyy-MM-dd HH:mm:ss"));

                    result = true;
                }

                // Logged whether or not the save succeeded.
                Logger.INSTANCE.logDebug("[PPGeoAreaListRequest] saveDb complete.");
            } else {
                // Covers every status other than 2000. A missing "status_code" throws here and
                // lands in the NullPointerException handler.
                String statusCodeText = map.get("status_code");
                if (statusCodeText == null) {
                    throw new NullPointerException();
                }
                String log = "[PPGeoAreaListRequest] statusCode:"
                        + statusCodeText;
                Logger.INSTANCE.logDebug(log);
            }
        } catch (ParseException | JSONException e) {
            // Parse and JSON failures are only logged. Null-pointer and other exceptions below
            // also create an error log, passing the converted exception and the argument 4.
            Logger.INSTANCE.logException("[PPGeoAreaListRequest][startApiRequest] : " + e.getMessage(), e);
        } catch (NullPointerException e) {
            Logger.INSTANCE.logException("[PPGeoAreaListRequest][startApiRequest] : " + e.getMessage(), e);
            LogCreateHandler.createErrorLog(accessor.getContext(), ExceptionConverter.convert(e), null, 4, null);
        } catch (Exception e) {
            Logger.INSTANCE.logException("[PPGeoAreaListRequest][startApiRequest] : " + e.getMessage(), e);
            LogCreateHandler.createErrorLog(accessor.getContext(), ExceptionConverter.convert(e), null, 4, null);
        }

        // False unless the save succeeded. The unchanged-timestamp case already returned true
        // above.
        return result;
    }
}
