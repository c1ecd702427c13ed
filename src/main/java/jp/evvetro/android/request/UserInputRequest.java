/*
 * Registers the device's user profile with a server: register() calls buildUrl, init and setHeader
 * in that order, then posts through the shared network client and reads the JSON reply. The three
 * builder steps fill state held by BaseRequest (the URL, the header list, and the getGeoAreaIds
 * list that carries the single JSON body string), and requestWithURL reads that state, so the
 * steps must run before the request. A reply whose status_code is "2000" makes register return
 * true and records the current UTC time in CommonPreferences.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.Map;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.json.JsonParser;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.appconfig.CommonPreferences;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import jp.evvetro.android.appconfig.UserSegmentsSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Input Request Class
 */
public final class UserInputRequest extends BaseRequest {

    /**
     * Constructor.
     * @param context Application Context
     */
    public UserInputRequest(Context context) {
        super(context);
    }

    /**
     * Provide the URL.
     */
    @Override
    public void buildUrl() {
        // Without an API key the URL is left unset and only a debug line is written; register
        // still goes on to send with whatever getUrl returns.
        if (getApiKey() == null) {
            Logger.instance.logDebug("[PPUserInputRequest][setUrl] auth key is null.");
        } else {
            setUrl(EndpointUrls.instance.getAsnsInputUrl());
            Logger.instance.logDebug("[PPUserInputRequest][setUrl] " + String.format("url : %s", getUrl()));
        }
    }

    /*
     * リクエストボディを設定する
     */
    @Override
    public void init() {

        try {
            // Builds the body as one JSON object; if any step throws, the exception is logged and
            // no body string is added to getGeoAreaIds.
            final JSONObject json = new JSONObject();
            json.put("os", "android");
            json.put("app_id", PackageUtil.instance.getSandboxAwarePackageName(Companion.getContext()));
            json.put("uuid", PPSDKConfig.Companion.getInstance(Companion.getContext()).getUuid());

            json.put("time_zone", PackageUtil.instance.getUtcOffsetHours());

            // sdk_ver is the intValue of the SDK version, sent as a string.
            json.put("sdk_ver", String.valueOf(PPSDKConfig.Companion.getSdkVersion().intValue()));

            json.put("pp_ver", "2");

            // An empty or absent FCM registration id is sent as JSON null rather than as an empty
            // string.
            json.put("device_token", TextUtils.isEmpty(CommonPreferences.instance
                    .getFcmRegistrationId(Companion.getContext())) ? JSONObject.NULL : CommonPreferences.instance
                    .getFcmRegistrationId(Companion.getContext()));

            json.put("member_id", SettingsSharedPreferences.instance.getAppValue(Companion.getContext()));

            final Map<String,String> presetMap = UserSegmentsSharedPreferences.instance.getUserSegments(Companion.getContext());
            JSONObject presetJson = new JSONObject();

            // Each stored segment becomes a one-element array under its key, e.g. {gender=m}
            // becomes "Preset":{"gender":["m"]}; an empty map gives an empty object.
            for (Map.Entry<String, String> entry : presetMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                JSONArray presetValue = new JSONArray();
                presetValue.put(value);
                presetJson.put(key, presetValue);
            }

            json.put("Preset", presetJson);

            json.put("push_type", "fcm");

            String requestBody = json.toString();

            // The body reaches the network layer through this list, which register passes to
            // requestWithURL.
            getGeoAreaIds().add(requestBody);

            Logger.instance.logDebug("[PPUserInputRequest][setBody] INPUT USER:" + requestBody);
        } catch (Exception e) {
            Logger.instance.logException("[PPUserInputRequest][setBody] : " + e.getMessage(), e);
        }
    }

    /*
     * ヘッダー情報を設定する
     *
     *
     * @return なし
     */
    @Override
    public void setHeader() {
        // Adds one Content-Type entry to the header list each time it runs.
        getHeaderParams().add(new Pair("Content-Type", "application/x-www-form-urlencoded"));
        Logger.instance.logDebug("[PPUserInputRequest][setHeader]: \n" + getHeaderParams());
    }

    /*
     * ネットワークのリクエスト／レスポンス処理を実行する
     *
     *
     * @return true 処理成功
     *          false 処理失敗
     */
    public final boolean register() {

        Logger.instance.logDebug("[PPUserInputRequest] ユーザ登録開始");
        buildUrl();

        // リクエストデータ作成
        init();

        // リクエストヘッダー作成
        setHeader();

        boolean result = false;
        // リクエスト実行
        try {
            // With no API client the response stays null, and the empty check below returns false.
            String response = null;
            PPNetworkManager apiClient = Companion.getApiClient();
            if (apiClient != null) {
                response = apiClient.requestWithURL(null, getGeoAreaIds(), getUrl(), null);
            }

            // レスポンス：レスポンス判定
            String accessResult;
            if (TextUtils.isEmpty(response)) {
                return result;
            } else {
                Logger.instance.logDebug("[PPUserInputRequest] ユーザ登録結果 : " +   response);
                accessResult = response;
            }

            Logger.instance.logDebug("[PPUserInputRequest] PPSDK通知フラグ : "
                    + SettingsSharedPreferences.instance.isActiveNotification(Companion.getContext()));

            // A reply that is not valid JSON throws JSONException, which is only logged, leaving
            // result false.
            JSONObject resultObject = new JSONObject(accessResult);

            // Only status_code 2000 counts as success and stamps the request time; any other code,
            // such as 10001 when offline, returns false.
            Map<String, String> response_map = JsonParser.instance.toFlatMap(resultObject);

            Logger.instance.logDebug("status_code:" + response_map.get("status_code"));
            if (!"2000".equals(response_map.get("status_code"))) {
                return result;
            }

            // 登録成功後の例外でも成功として返す
            result = true;
            CommonPreferences.instance.setRequestUserInput(Companion.getContext(), DateUtil.INSTANCE.toUTCMillis(new Date()));

        } catch (JSONException e) {
            Logger.instance.logException("JSONException",e);
        } catch (Exception e) {
            Logger.instance.logException("Exception",e);
            // Other failures are also written to the error log through LogCreateHandler, with the
            // context and the converted exception.
            LogCreateHandler.createErrorLog(Companion.getContext(), ExceptionConverter.convert(e), null, 4, null);
        }
        return result;
    }
}
