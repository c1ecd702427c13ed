/*
 * Assembles log query strings from shared and per-event parameters. The constructor keeps the
 * context, loads the SDK configuration, and appends the SDK version, a random value, platform, app
 * auth key, ckp, app name, time, date and type. buildEncodedUrl then lets the subclass add its own
 * parameters and returns the encoded string. Subclasses supply getTypeName and appendParams, and
 * they write into the builder returned by getUriBuilder.
 */
package jp.evvetro.android.log;

import android.content.Context;
import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.util.SdkInfo;
import jp.evvetro.android.util.UrlUtil;
import jp.evvetro.android.appconfig.CommonPreferences;

public abstract class QueryBuilder {
    public static final QueryBuilder.Companion Companion = new QueryBuilder.Companion(null);
    private Context context;
    private Uri.Builder uriBuilder;
    private PPSDKConfig settings;

    public QueryBuilder(Context context) {
        this.context = context;
        this.uriBuilder = new Uri.Builder();
        this.settings = PPSDKConfig.Companion.getInstance(this.context);
        // getTypeName is called here before any subclass constructor has finished, so it must not
        // read subclass fields; every subclass shown returns a constant.
        this.appendDefaultParams();
    }

    public final String getAppName() {
        return PackageUtil.INSTANCE.getSandboxAwarePackageName(this.context);
    }

    /**
     * Each call appends the subclass parameters to the same builder again, so a second call
     * repeats them in the resulting URL.
     */
    public final String buildEncodedUrl() {
        this.appendParams();
        UrlUtil urlUtil = UrlUtil.INSTANCE;
        String url = this.uriBuilder.build().toString();
        return urlUtil.encodeUriSafe(url);
    }

    public final void appendDefaultParams() {
        this.uriBuilder.appendQueryParameter("ver", SdkInfo.instance.getSdkVersion());
        this.uriBuilder.appendQueryParameter("rnd", this.getRandomValue());
        this.uriBuilder.appendQueryParameter("os", SdkInfo.instance.getPlatformName());
        this.uriBuilder.appendQueryParameter("app_key", this.getAppAuthKey());
        this.uriBuilder.appendQueryParameter("ckp", this.getCkp());
        this.uriBuilder.appendQueryParameter("cp_app", this.getAppName());
        this.uriBuilder.appendQueryParameter("cp_time", this.getTime());
        this.uriBuilder.appendQueryParameter("cp_date", this.getDate());
        this.uriBuilder.appendQueryParameter("cp_type", this.getTypeName());
    }

    public final Context getContext() {
        return this.context;
    }

    public abstract String getTypeName();

    /**
     * A replacement builder loses the shared parameters added at construction unless it already
     * carries them.
     */
    public final void setUriBuilder(Uri.Builder uriBuilder) {
        this.uriBuilder = uriBuilder;
    }

    public abstract void appendParams();

    public final Uri.Builder getUriBuilder() {
        return this.uriBuilder;
    }

    public final String getRandomValue() {
        // Math.random gives a value in [0, 1), which is sent as its decimal string, such as
        // "0.4172".
        double random = Math.random();
        return String.valueOf(random);
    }

    public final String getAppAuthKey() {
        return CommonPreferences.instance.getString(this.context, "app_auth_key");
    }

    public final String getCkp() {
        return this.settings.getUuid();
    }

    public final String getDate() {
        return DateUtil.instance.formatNow("yyyyMMdd");
    }

    public final String getTime() {
        // With the usual pattern letters, 14:05:09 gives "140509"; the date pattern likewise gives
        // eight digits.
        return DateUtil.instance.formatNow("HHmmss");
    }

    public final String getAppId() {
        String appId;

        // Only NumberFormatException is caught; in that case the error is logged and an empty
        // string returned, while any other exception reaches the caller.
        try {
            appId = String.valueOf(PPSDKConfig.Companion.getSdkVersionCode().intValue());
        } catch (NumberFormatException e) {
            Logger logger = Logger.instance;
            StringBuilder message = new StringBuilder();
            message.append("[PPLogBaseEntity][cpSDK] : ").append(e.getMessage());
            logger.logError(message.toString(), (Throwable) e);
            appId = "";
        }

        return appId;
    }

    public final String getOsName() {
        return PackageUtil.INSTANCE.getOsVersion();
    }

    public final String getTerminalName() {
        return PackageUtil.INSTANCE.getDeviceModel();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Maps null to the empty string and returns any other value unchanged; orEmpty below only
         * delegates here.
         */
        public final String emptyIfNull(String value) {
            return value == null ? "" : value;
        }

        public final String orEmpty(String value) {
            return emptyIfNull(value);
        }
    }
}
