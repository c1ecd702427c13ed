/*
 * Gets a user's point-of-interest tag ids (home, work, other) and member group ids from the
 * "getuserinfo" API and keeps the raw JSON strings in shared preferences with a fetch time,
 * reusing them for five minutes. requestUserInfo builds the URL, body and header, returns the
 * cached map when it is fresh, and otherwise posts the JSON body and hands the reply to
 * parseUserInfo. On status 2000, parseUserInfo builds the result map and stores the values and the
 * fetch time. requestFcmUserInfo builds only the body and, when the cache is stale, passes that
 * body's JSON to FcmTaskManager instead of calling the API. Result maps use the keys "home",
 * "work", "other" and "member_group_id", each mapped to a string array.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.json.JsonParser;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.tasks.FcmTaskManager;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.appconfig.SharedPrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報取得APIクラス
 */
public final class UserInfoRequest extends BaseRequest {

  /**
   * コンストラクタ
   */
  public UserInfoRequest(Context context) {
    super(context);
  }

  /**
   * Each call appends another body string to the post body list; requestFcmUserInfo reads only the
   * first entry.
   */
  @Override
  public void init() {

    try {

      JSONObject json = new JSONObject();
      json.put("os", "android");
      json.put("app", PackageUtil.INSTANCE.getSandboxAwarePackageName(Companion.getContext()));
      json.put("app_key", getApiKey());
      json.put("uuid", PPSDKConfig.Companion.getInstance(Companion.getContext()).getUuid());

      String jsonStr = json.toString();
      getPostBodyParams().add(jsonStr);
      // app_keyはログに出さない
      JSONObject logJson = new JSONObject(jsonStr);
      logJson.remove("app_key");
      Logger.INSTANCE.logDebug("[PPUserInfoRequest][setBody] INPUT USER:" + logJson);

    } catch (Exception e) {
      // A JSON failure is only logged and leaves no body entry behind.
      Logger.INSTANCE.logException("[PPUserInfoRequest][setBody] : " + e.getMessage(), e);
    }
  }

  @Override
  public void setHeader() {
    getHeaderParams().add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));

    Logger.INSTANCE.logDebug("[PPUserInfoRequest][setHeader]: \n" + getHeaderParams());
  }

  @Override
  public void buildUrl() {
    // A null API key leaves the URL unset, and the post then goes to whatever URL the request
    // already holds.
    if (getApiKey() == null) {
      Logger.INSTANCE.logDebug("[PPUserInfoRequest][setUrl] auth key is null.");
    } else {
      setUrl(EndpointUrls.INSTANCE.getApiUrl("getuserinfo"));
      Logger.INSTANCE.logDebug("[PPUserInfoRequest][setUrl] url : " + getUrl());
    }
  }

  /**
   * ユーザ情報取得/設定
   *
   * @return ユーザ情報Map
   */
  public HashMap<String, String[]> requestUserInfo() {
    Logger.INSTANCE.logMessage("[PPUserInfoRequest][S3] ユーザ情報取得開始");
    // URL, body and header are built before the cache check, so this work is done even when cached
    // data is returned.
    buildUrl();
    init();
    setHeader();
    HashMap<String, String[]> prefUserInfo = null;
    try {
      prefUserInfo = getPrefUserInfo();

      // A fresh cache entry means no network call is made.
      if (prefUserInfo != null) {
        return prefUserInfo;
      }

      String responseStr =
          Companion.getApiClient().requestWithURL(null, getPostBodyParams(), getUrl(), null);

      // レスポンスが無い場合は例外として扱う
      if (responseStr == null) {
        // A missing reply is raised as an exception so that it is written to the error log and the
        // method returns null.
        throw new NullPointerException();
      }

      return parseUserInfo(responseStr);
    } catch (Exception e) {
      Logger.INSTANCE.logException("Exception", e);
      LogCreateHandler.createErrorLog(Companion.getContext(), ExceptionConverter.convert(e));
    }
    // Null is returned on any failure here; a reply without status 2000 also gives null from
    // parseUserInfo.
    return null;
  }

  /**
   * 共通 ユーザ情報取得/設定
   *
   * @param notificationList 通知リスト
   * @param ppTagInf タグ情報管理クラス
   * @return ユーザ情報Map
   */
  public HashMap<String, String[]> requestFcmUserInfo(List<NotificationData> notificationList,
      PPTagInf ppTagInf) {
    Logger.INSTANCE.logMessage("[PPUserInfoRequest][FCM] ユーザ情報取得開始");

    // Only the body is built, because no HTTP request is sent from this method.
    init();

    HashMap<String, String[]> prefUserInfo = null;
    try {
      prefUserInfo = getPrefUserInfo();

      // 保存済みのユーザ情報が有効な場合はそのまま返す
      if (prefUserInfo != null) {
        return prefUserInfo;
      }

      // If init failed to add a body, nothing is sent to FcmTaskManager.
      if (getPostBodyParams().size() > 0) {
        String userInfo = getPostBodyParams().get(0);

        // ユーザ情報文字列からJSONオブジェクトを生成
        try {
          JSONObject jsonObject = new JSONObject(userInfo);
          FcmTaskManager.Companion.getInstance(Companion.getContext())
              .sendFcm(jsonObject, notificationList, ppTagInf);
        } catch (Exception e) {
          Logger.INSTANCE.logError(
              "[PPUserInfoRequest][requestFCMUserInfo] : " + e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      Logger.INSTANCE.logException(
          "[PPUserInfoRequest][requestFCMUserInfo] : " + e.getMessage(), e);
      LogCreateHandler.createErrorLog(Companion.getContext(), ExceptionConverter.convert(e));
    }
    // With a stale or missing cache this always returns null, even after the FCM send.
    return null;

  }

  /**
   * プリファレンスに保存されたユーザ情報を取得
   *
   * @return ユーザ情報Map
   */
  //①userInfoUpdateTimeがNULL以外の場合
  //　⇒timeの差分が5分以内ならユーザ情報を取得して返す。
  //　5分を超えた場合はnullを返す
  //②上記以外の場合⇒nullを返す
  private HashMap<String, String[]> getPrefUserInfo() {

    String userInfoUpdateTime;
    HashMap<String, String[]> userInfo;
    try {
      userInfoUpdateTime =
          SharedPrefsHelper.INSTANCE.getString(Companion.getContext(), "pref_user_info_data",
              "last_user_info_get_time");

      // The time is stored as a decimal string of epoch milliseconds by parseUserInfo.
      if (!TextUtils.isEmpty(userInfoUpdateTime)) {

        long updateTime = 0;
        try {
          // An unparsable time leaves updateTime at 0, so diff equals the current epoch time, far
          // beyond five minutes, and null is returned.
          updateTime = Long.parseLong(userInfoUpdateTime);
        } catch (NumberFormatException e) {
          Logger.INSTANCE
              .logException(this.getClass().getName() + "#startApiRequest can not parse time.", e);
        }

        long diff = System.currentTimeMillis() - updateTime;
        // Fresh means 1 to 299999 ms old: stored 1000000 and now 1200000 gives a diff of 200000,
        // so the cache is used; a diff of 0 or a time in the future gives null.
        if (1 <= diff && 1000 * 60 * 5 > diff) {

          // If neither stored value exists, an empty map is still returned, and callers treat it
          // as a cache hit.
          userInfo = new HashMap<>();
          if (SharedPrefsHelper.INSTANCE.getString(Companion.getContext(), "pref_user_info_data",
              "poi_geoareatag_id") != null) {
            JSONObject poiObject = new JSONObject(SharedPrefsHelper.INSTANCE
                .getString(Companion.getContext(), "pref_user_info_data", "poi_geoareatag_id"));
            if (!poiObject.isNull("home")) {
              JSONArray jsonArray = poiObject.getJSONArray("home");
              userInfo.put("home", JsonParser.INSTANCE.toStringArray(jsonArray));
            }
            if (!poiObject.isNull("work")) {
              JSONArray jsonArray = poiObject.getJSONArray("work");
              userInfo.put("work", JsonParser.INSTANCE.toStringArray(jsonArray));
            }
            if (!poiObject.isNull("other")) {
              JSONArray jsonArray = poiObject.getJSONArray("other");
              userInfo.put("other", JsonParser.INSTANCE.toStringArray(jsonArray));
            }
          }

          if (SharedPrefsHelper.INSTANCE.getString(Companion.getContext(), "pref_user_info_data",
              "member_group_id") != null) {
            JSONArray memberGroupArray =
                new JSONArray(SharedPrefsHelper.INSTANCE
                    .getString(Companion.getContext(), "pref_user_info_data", "member_group_id"));
            userInfo.put("member_group_id",
                JsonParser.INSTANCE.toStringArray(memberGroupArray));
          }

          Logger.INSTANCE.logDebug("[PPUserInfoRequest][getPrefUserInfo] プリファレンスユーザ情報取得正常終了");

          return userInfo;

        }
      }
    } catch (Exception e) {
      // Any error while reading or parsing stored values returns null, so callers fetch from the
      // server instead.
      Logger.INSTANCE.logException("[PPUserInfoRequest][getPrefUserInfo] : " + e.getMessage(), e);
    }
    return null;
  }

  /**
   * ユーザ情報取得/設定
   *
   * @return レスポンス
   */
  public HashMap<String, String[]> parseUserInfo(String jsonData) {
    HashMap<String, String[]> ret = null;

    try {

      HashMap<String, String> response = new HashMap<>();
      // An empty reply leaves the map empty, so the status stays 0 and the failure branch runs.
      if (!TextUtils.isEmpty(jsonData)) {
        JSONObject obj = new JSONObject(jsonData);
        response = JsonParser.INSTANCE.toStringMap(obj);
      }

      int statusCode = 0;

      // A missing or non-numeric status_code keeps statusCode at 0, which counts as failure.
      if (!TextUtils.isEmpty(response.get("status_code"))) {
        try {
          statusCode = Integer.parseInt(response.get("status_code"));
        } catch (NumberFormatException e) {
          Logger.INSTANCE.logException(
              "PPAppAuthRequest#startApiRequest can not parse status code.", e);
        }
      }

      // ユーザ情報取得正否チェック
      if (2000 == statusCode) {
        // ユーザ情報文字列からJSONオブジェクトを生成
        ret = new HashMap<>();
        // The nested values are parsed again from their string form, just as getPrefUserInfo does
        // with the stored copies.
        if (response.get("poi_geoareatag_id") != null) {
          JSONObject poiObject = new JSONObject(response.get("poi_geoareatag_id"));
          if (!poiObject.isNull("home")) {
            JSONArray jsonArray = poiObject.getJSONArray("home");
            ret.put("home", JsonParser.INSTANCE.toStringArray(jsonArray));
          }
          if (!poiObject.isNull("work")) {
            JSONArray jsonArray = poiObject.getJSONArray("work");
            ret.put("work", JsonParser.INSTANCE.toStringArray(jsonArray));
          }
          if (!poiObject.isNull("other")) {
            JSONArray jsonArray = poiObject.getJSONArray("other");
            ret.put("other", JsonParser.INSTANCE.toStringArray(jsonArray));
          }
        }

        if (response.get("member_group_id") != null) {
          JSONArray memberGroupArray = new JSONArray(response.get("member_group_id"));
          ret.put("member_group_id", JsonParser.INSTANCE.toStringArray(memberGroupArray));
        }

        // The raw strings are stored so that getPrefUserInfo can rebuild the same map, and the new
        // fetch time starts the five-minute window.
        SharedPrefsHelper.INSTANCE
            .setString(Companion.getContext(), "pref_user_info_data", "poi_geoareatag_id",
                response.get("poi_geoareatag_id"));
        SharedPrefsHelper.INSTANCE
            .setString(Companion.getContext(), "pref_user_info_data", "member_group_id",
                response.get("member_group_id"));
        SharedPrefsHelper.INSTANCE.setString(Companion.getContext(),
            "pref_user_info_data", "last_user_info_get_time",
            Long.toString(System.currentTimeMillis()));
        Logger.INSTANCE
            .logDebug("[PPUserInfoRequest][getUserInfo] サーバユーザ情報取得正常終了"
                + " response:" + jsonData);
      } else {
        Logger.INSTANCE.logDebug("[PPUserInfoRequest][getUserInfo] ユーザ情報取得異常終了");
        Logger.INSTANCE.logDebug(
            "[PPUserInfoRequest][getUserInfo] リクエスト失敗 異常終了 statusCode:"
                + response.get("status_code"));
        String message = response.get("message");
        // メッセージが無い場合は例外として扱う
        if (message == null) {
          // A failure reply with no message is raised as an exception, so the generic catch writes
          // an error log; ret stays null.
          throw new NullPointerException();
        }
        Logger.INSTANCE
            .logDebug(
                "[PPUserInfoRequest][getUserInfo] メッセージ："
                    + message);
      }
    } catch (JSONException e) {
      Logger.INSTANCE.logException("JSONException", e);
    } catch (Exception e) {
      Logger.INSTANCE.logException("Exception", e);
      LogCreateHandler.createErrorLog(Companion.getContext(), ExceptionConverter.convert(e));
    }

    return ret;
  }
}
