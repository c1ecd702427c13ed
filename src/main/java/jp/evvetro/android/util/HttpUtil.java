/*
 * Copies the JVM's http.agent system property into the User-Agent header of an OkHttp request
 * builder.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Request;

import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;

public final class HttpUtil {

    /**
     * instance
     */
    public static final HttpUtil instance = new HttpUtil();

    private HttpUtil() {

    }

    /**
     * userAgentを設定する
     * 
     * @param requestBuilder builder instance for request
     */
    public final void setUserAgentHeader(Context context, Request.Builder requestBuilder) {
        try {
            final String userAgent = System.getProperty("http.agent");
            Logger.instance.logDebug("[PPHttpUtil][setUserAgentHeader] Default UserAgent : " + userAgent);

            // An empty or absent property adds no header, leaving the builder unchanged.
            if (TextUtils.isEmpty(userAgent)) {
                Logger.instance.logDebug("[PPHttpUtil][setUserAgentHeader] UserAgent is null.");
            } else {
                requestBuilder.addHeader("User-Agent", userAgent);
            }

        } catch (Exception e) {
            // Any failure is logged and written as an error log for the given context, which is
            // used only here; the exception is not rethrown.
            Logger.instance.logError("[PPHttpUtil][setUserAgentHeader] : " + e.getMessage(), e);
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
        }
    }

}
