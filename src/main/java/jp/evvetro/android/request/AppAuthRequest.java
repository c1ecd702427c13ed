/*
 * Obtains app authentication credentials from the gettoken endpoint. requestAuthToken skips the
 * network when the stored S3 credentials are complete and expire more than 24 hours from now; in
 * that case it returns a synthetic {"status_code":2000}. Otherwise it builds the URL, appends a
 * JSON body to getGeoAreaIds() and sends it through the shared API client. requestAndStore parses
 * the result with AppAuthUtil and saves the credentials when the status is 2000 or 9999.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.util.AppAuthUtil;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ認証処理クラス
 *
 */
public final class AppAuthRequest extends BaseRequest {
    public static final Companion Companion = new Companion();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AppAuthRequest(Context context) {
        super(context);
    }

    /**
     * サーバー処理開始
     * 事前に認証済みの場合はリクエストせずに成功と同等のレスポンスを返却する。
     *
     * @param isCheck チェックフラグ
     * @return レスポンス
     */
    public final String requestAuthToken(boolean isCheck) {
        // When isCheck is false, the expiry check is skipped and a network request is always made.
        if (isCheck && isS3AuthValid()) {
            Logger.instance.logDebug("[PPAppAuthRequest][startApiRequest] S3認証有効期限内.");
            return buildSuccessResponse();
        }
        // buildUrl and init must run before the request, because they set the URL and the body
        // that are passed below.
        buildUrl();
        init();
        // The response stays null when no API client is available or the request throws;
        // requestAndStore passes that null on to checkResponse.
        String response = null;
        try {
            Logger.instance.logDebug("[PPAppAuthRequest][executeApiRequest] サーバ処理開始【UserInput】");
            PPNetworkManager apiClient = BaseRequest.Companion.getApiClient();
            if (apiClient != null) {
                // The list filled by init is passed as the second argument, and no headers are
                // sent.
                response = apiClient.requestWithURL(null, getGeoAreaIds(), getUrl(), null);
            }
            Logger.instance.logDebug("[PPAppAuthRequest][executeApiRequest] サーバ処理終了【UserInput】response: " + response);
        } catch (Exception e) {
            Logger.instance.logError("[PPAppAuthRequest][executeApiRequest] : " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * 成功レスポンス作成
     *
     * @return 成功レスポンス
     */
    private final String buildSuccessResponse() {
        JSONObject json = new JSONObject();
        try {
            // The code 2000 is the value requestAndStore accepts as success, so a cached
            // credential takes the same path as a fresh one.
            json.put("status_code", 2000);
        } catch (Exception e) {
            Logger.instance.logError("[PPAppAuthRequest][successResponse] : " + e.getMessage(), e);
        }
        return json.toString();
    }

    /**
     * 認証リクエストと認証情報の保存
     *
     * @return true: リクエスト成功 / false: リクエスト失敗
     */
    public final boolean requestAndStore() {
        final String response = requestAuthToken(true);
        // A null pair from checkResponse leads to false.
        Pair<Integer, HashMap<String, String>> parsedPair = AppAuthUtil.INSTANCE.checkResponse(response);
        if (parsedPair != null) {
            Integer statusCode = parsedPair.first;
            HashMap<String, String> map = parsedPair.second;
            // Both 2000 and 9999 count as success, and a null status code counts as failure.
            if ((statusCode != null && 2000 == statusCode) || (statusCode != null && 9999 == statusCode)) {
                AppAuthUtil.INSTANCE.saveAppAuthCredentials(BaseRequest.Companion.getContext(), map);
                Logger.instance.logDebug("[PPAppAuthRequest][startApiRequest] statusCode:" + statusCode + ", リクエスト成功扱い.");
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void buildUrl() {
        setUrl(EndpointUrls.instance.getApiUrl("gettoken/"));
    }

    @Override
    public void init() {
        try {
            JSONObject json = new JSONObject();
            json.put("os", "android");
            Context context = BaseRequest.Companion.getContext();
            // The body carries the OS, the package name, the API key and the stored UUID.
            json.put("app", PackageUtil.INSTANCE.getSandboxAwarePackageName(context));
            json.put("app_key", getApiKey());
            String uuid = PPSDKConfig.Companion.getInstance(context).getUuid();
            json.put("uuid", uuid);
            getGeoAreaIds().add(json.toString());
        } catch (JSONException e) {
            Logger.instance.logError("[PPAppAuthRequest][setBody] : " + e.getMessage(), e);
        } catch (Exception e) {
            Logger.instance.logError("[PPAppAuthRequest][setBody] : " + e.getMessage(), e);
        }
    }

    /**
     * This request adds no extra headers.
     */
    @Override
    public void setHeader() {

    }

    /**
     * S3認証情報の有効期限チェック（残り24時間以上で有効）
     *
     * @return true: 有効 / false: 無効または期限切れ間近
     */
    private final boolean isS3AuthValid() {
        PPSDKConfig config = PPSDKConfig.Companion.getInstance(BaseRequest.Companion.getContext());
        if (TextUtils.isEmpty(config.getAccessKeyId()) ||
                TextUtils.isEmpty(config.getSecretAccessKey()) ||
                TextUtils.isEmpty(config.getSessionToken())) {
            Logger.instance.logDebug("[PPAppAuthRequest] S3アクセスキーがnullのためリクエスト.");
            return false;
        } else {
            // If parsing the expiration fails, expireMillis stays 0, so diff is negative and the
            // credentials are treated as invalid.
            long expireMillis = 0;
            String expirationStr = config.getExpiration();
            try {
                expireMillis = DateUtil.INSTANCE.parseDateToMillisUtc(expirationStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            } catch (Exception e) {
                Logger.instance.logError("[PPAppAuthRequest][checkS3Expiration] : " + e.getMessage(), e);
            }

            long currentMillis = 0;
            try {
                currentMillis = DateUtil.INSTANCE.getNowMillisInTimeZone("UTC");
            } catch (Exception e) {
                Logger.instance.logError("[PPAppAuthRequest][checkS3Expiration] : " + e.getMessage(), e);
            }

            Logger.instance.logMessage("[PPAppAuthRequest] S3認証 有効期限: " + DateUtil.INSTANCE.formatMillis(expireMillis, "yyyy/MM/dd HH:mm:ss"));
            Logger.instance.logMessage("[PPAppAuthRequest] 現在時刻 : " + DateUtil.INSTANCE.formatMillis(currentMillis, "yyyy/MM/dd HH:mm:ss"));

            long diff = expireMillis - currentMillis;
            Logger.instance.logDebug("[PPAppAuthRequest] 差分: " + diff + " ミリ秒");

            // The threshold is 86,400,000 ms. Credentials that expire at 10:00 tomorrow, checked
            // at 12:00 today, leave 22 hours, so a new request is made.
            if (diff < 24 * 60 * 60 * 1000) { // 24 hours in milliseconds
                Logger.instance.logDebug("[PPAppAuthRequest] S3認証キー有効期限が24時間切ってるため、再リクエスト.");
                return false;
            }

            Logger.instance.logDebug("[PPAppAuthRequest] S3認証キー有効.");
            return true;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
