/*
 * Downloads the app_config.json.gz file from an S3-style URL and applies it. fetchAppConfig builds
 * the file name, optionally prefixed with the UUID, and then the URL. Unless the S3-auth-disuse
 * flag is set, it makes sure the credentials are valid, fetching new ones through AppAuthRequest
 * if needed, and sets the access headers. It then downloads the JSON, flattens it into an
 * AppConfig, and on status 2000 saves it and hands it to AppSettingsController. Any exception is
 * written to the error log and the method returns false.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.controller.AppSettingsController;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.json.JsonParser;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.AppConfigSharedPreferences;

import org.json.JSONObject;

public final class AppConfigRequest extends BaseRequest {
    public static final Companion Companion = new Companion();
    /**
     * useUuidPath is read by buildFileName, so setUseUuidPath must be called before fetchAppConfig
     * to take effect.
     */
    private boolean useUuidPath;
    private String fileName;

    public AppConfigRequest(Context context) {
        super(context);
    }

    private final boolean isSuccessful(AppConfig config) {
        return 2000 == config.getStatusCode();
    }

    private final void buildFileName() {
        StringBuilder builder = new StringBuilder();
        // With a UUID of abc, the file name becomes abc/app_config.json.gz.
        if (useUuidPath) {
            PPSDKConfig config = PPSDKConfig.Companion.getInstance(BaseRequest.Companion.getContext());
            builder.append(config.getUuid());
            builder.append("/");
        }
        builder.append("app_config.json.gz");
        fileName = builder.toString();
    }

    @Override
    public void buildUrl() {
        // A null API key leaves the URL unchanged, and fetchAppConfig still goes on with whatever
        // URL is already set.
        if (getApiKey() == null) {
            Logger.instance.logWithMemo("PPAppConfigRequest", "auth key is null", "");
            return;
        }
        // This fallback covers buildUrl being called before buildFileName has set a name.
        if (TextUtils.isEmpty(fileName)) {
            fileName = "app_config.json.gz";
        }
        setUrl(EndpointUrls.instance.getS3FileUrl(getApiKey(), null, fileName, getUuid()));
    }

    @Override
    public void init() {
    }

    @Override
    public void setHeader() {
        Logger.instance.logDebug("[PPAppConfigRequest][setHeader] endpoint : " + getUrl());
        // The token is based on the final URL, so this must run after buildUrl.
        setAwsS3AccessToken(getUrl(), getUuid());
    }

    /**
     * 接続環境設定
     *
     * @param useUuidPath UUIDパスを使用するか
     */
    public final void setUseUuidPath(boolean useUuidPath) {
        this.useUuidPath = useUuidPath;
    }

    /**
     * アプリコンフィグ取得
     */
    public final boolean fetchAppConfig() {
        Logger.instance.logDebug("[PPAppConfigRequest] AppConfig取得開始");
        try {
            buildFileName();
            buildUrl();
            // Credentials are checked only when S3 auth is in use. When the stored key is invalid,
            // requestAndStore obtains new credentials and stores them, and a failure there aborts
            // the fetch with false.
            if (!AppMeta.INSTANCE.isS3AuthDisuseFlag(BaseRequest.Companion.getContext())) {
                boolean isCredentialsValid = isAccessKeyValid();
                if (!isCredentialsValid) {
                    AppAuthRequest appAuthRequest = new AppAuthRequest(BaseRequest.Companion.getContext());
                    isCredentialsValid = appAuthRequest.requestAndStore();
                    if (!isCredentialsValid) {
                        return false;
                    }
                }
                Logger.instance.logDebug("[PPAppConfigRequest] S3認証する");
                setHeader();
            } else {
                Logger.instance.logDebug("[PPAppConfigRequest] S3認証しない");
            }
            Logger.instance.logMessage("[PPAppConfigRequest] サーバ処理開始【AppConfig】");
            String response = null;
            PPNetworkManager networkManager = BaseRequest.Companion.getApiClient();
            if (networkManager != null) {
                // The headers set by setHeader are passed, and no body is sent.
                response = networkManager.requestWithURL(getHeaderParams(), null, getUrl(), null);
            }
            Logger.instance.logMessage("[PPAppConfigRequest] サーバ処理終了【AppConfig】");
            Logger pPLogger = Logger.instance;
            pPLogger.logDebug("[PPAppConfigRequest] response : " + response);
            // A null or empty response returns false, so the null check below always passes.
            if (TextUtils.isEmpty(response)) {
                return false;
            } else if (response != null) {
                JSONObject json = new JSONObject(response);
                // The pretty-printed raw JSON, indented by 2, is kept only when the SDK develop
                // flag is set.
                if (AppMeta.INSTANCE.isSdkDevelopFlag(BaseRequest.Companion.getContext())) {
                    AppConfigSharedPreferences sharedPreferences = AppConfigSharedPreferences.INSTANCE;
                    Context context = BaseRequest.Companion.getContext();
                    String jsonStr = json.toString(2);
                    sharedPreferences.saveRawAppConfig(context, jsonStr);
                }
                // Nested values are flattened so AppConfig can read them by their leaf keys, and
                // duplicate leaf keys overwrite one another.
                HashMap<String, String> map = JsonParser.instance.toFlatMap(json);
                AppConfig config = new AppConfig(map);
                // Only status 2000 saves and applies the config; any other status falls through to
                // false.
                if (isSuccessful(config)) {
                    AppConfigSharedPreferences.INSTANCE.saveAppConfigData(BaseRequest.Companion.getContext(), config);
                    AppSettingsController.instance.setAppConfig(BaseRequest.Companion.getContext(), config);
                    return true;
                }
            }
        } catch (Exception e) {
            // This also catches JSON parse errors and the unchecked rethrows from JsonParser.
            LogCreateHandler.createErrorLog$default(BaseRequest.Companion.getContext(), ExceptionConverter.convert(e), null, 4, null);
            return false;
        }
        return false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
