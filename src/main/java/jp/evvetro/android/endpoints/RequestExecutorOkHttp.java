/*
 * Runs one blocking HTTP GET or POST through OkHttp and returns the response body as a string, or
 * a small JSON object with status_code and message when the status is not successful. executeGet
 * and executePost both lead into executeRequest, which builds a new client with 60-second connect
 * and read timeouts on every call. A successful response's date header updates serverTime, so
 * getServerTime is meaningful only after a request on the same instance. When a non-empty cache
 * key is given, the response's last-modified time is stored in PPLogsSharedPreferences under that
 * key.
 */
package jp.evvetro.android.endpoints;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import jp.evvetro.android.util.HttpUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div lang="ja">APIリクエストクラスのOkHttp版
 * GET、POST 共にこのクラスを使う。</div>
 */
public final class RequestExecutorOkHttp {
    public static final Companion companion = new Companion(null);
    /**
     * Epoch milliseconds taken from the date header of a successful response; it keeps its
     * previous value (0 at first) when the header is absent or does not parse to a positive
     * number.
     */
    private long serverTime;

    /**
     * <div lang="ja">GET/POSTの実行</div>
     *
     * @param context
     * <div lang="ja">Context</div>
     * @param headers
     * <div lang="ja">リクエストヘッダの配列  nilの場合には適用されません</div>
     * @param bodyParams
     * <div lang="ja">リクエストボディの配列</div>
     * @param requestUrl
     * <div lang="ja">リクエストURL</div>
     * @param requestMethod
     * <div lang="ja">リクエストメソッド</div>
     * @param cashKey
     * <div lang="ja">キャッシュキー</div>
     * @return <br>
     * String <br>
     * <div lang="ja">接続結果の文字列を返します</div>
     */
    private String executeRequest(Context context, ArrayList<Pair<String,String>> headers, ArrayList<String> bodyParams, String requestUrl, String requestMethod, String cashKey) {
        // 結果文字列
        String result = "";
        // library
        HttpUtil httpUtil;

        // request
        Request request = null;
        MediaType mediaType;
        // response
        Response response = null;

        // UnknownHostException must be caught before IOException because it is a subclass; it,
        // JSONException and any other Exception are only logged, leaving result as it was, while
        // every other IOException is rethrown unchecked after logging.
        try {
            // 渡ってきたリクエストURLをそのまま使う
            Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecute] requestUrl(OkHttp):" + requestUrl);
            // A malformed URL throws MalformedURLException, an IOException, so it is rethrown to
            // the caller rather than turned into an empty result.
            URL url = new URL(requestUrl);

            // OkHttpClient 生成  タイムアウトを60秒とする
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
            builder.readTimeout(60000, TimeUnit.MILLISECONDS);
            // OkHttpClient
            final OkHttpClient client = builder.build();

            // The comparison ignores case, and any method other than GET takes the POST branch.
            if (StringsKt.equals("GET", requestMethod, true)) {
                Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecute] GET 接続開始(OkHttp)");

                // OkHttp GET Request 生成
                Request.Builder rBuilder = new Request.Builder();
                // ヘッダーフィールドの追加
                if (headers != null) {
                    for (Pair<String, String> header: headers) {
                        // addHeader appends rather than replaces, so repeated names are all sent;
                        // only the value is trimmed.
                        rBuilder.addHeader(header.first, header.second.trim());
                    }
                }
                // UserAgentHeader
                httpUtil = HttpUtil.instance;
                httpUtil.setUserAgentHeader(context, rBuilder);
                rBuilder.url(url);
                // Request 構築
                request = rBuilder.build();

                // execute
                response = client.newCall(request).execute();
            } else {
                /*
                 * OkHttp POST
                 * 送信データを設定するリクエストボディの便利なクラス
                 */
                Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecute] POST 接続開始(OkHttp)");

                MediaType.Companion _mediaType = MediaType.Companion;
                mediaType = _mediaType.get("application/json; charset=utf-8");

                // リクエストボディ (最後のパラメータが使われる)
                RequestBody requestBody = null;
                // Each iteration overwrites requestBody, so only the last element is sent:
                // ["a","b"] posts "b". With null or empty bodyParams the body stays null, and
                // OkHttp rejects a POST without a body, which the generic catch logs, returning an
                // empty string.
                if (bodyParams != null) {
                    for (String param : bodyParams) {
                        // MediaType に charset が無ければ utf-8 を付けて使う
                        Charset charset = Charsets.UTF_8;
                        MediaType contentType = mediaType;
                        // mediaType already declares charset=utf-8, so charset(null) returns
                        // UTF-8, the else branch runs and the content type is left unchanged.
                        if (mediaType != null) {
                            Charset mediaCharset = mediaType.charset(null);
                            if (mediaCharset == null) {
                                contentType = MediaType.Companion.get(mediaType + "; charset=utf-8");
                            } else {
                                charset = mediaCharset;
                            }
                        }
                        byte[] bytes = param.getBytes(charset);
                        int byteCount = bytes.length;
                        // Offset 0 with a count equal to the array length always passes this
                        // check.
                        Util.checkOffsetAndCount(bytes.length, 0, byteCount);
                        requestBody = RequestBody.create(bytes, contentType, 0, byteCount);
                    }
                }

                // OkHttp POST Request 生成
                Request.Builder rBuilder = new Request.Builder();
                // UserAgentHeader
                HttpUtil _httpUtil = HttpUtil.instance;
                _httpUtil.setUserAgentHeader(context, rBuilder);

                rBuilder.url(url);
                // RequestBody
                rBuilder.post(requestBody);
                // Request 構築
                request = rBuilder.build();

                // execute
                response = client.newCall(request).execute();
            }
            // response is non-null here because execute either returns a response or throws.
            Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecute] GET/POST statusCode(OkHttp): " + response.code());

            // 接続結果をチェック
            if (!response.isSuccessful()) {
                // The body is not read and serverTime is not touched; a 404 with message "Not
                // Found" yields {"status_code":404,"message":"Not Found"}.
                JSONObject error = new JSONObject();
                error.put("status_code", response.code());
                error.put("message", response.message());
                result = error.toString();

            } else {
                // GET・POST 共通
                // レスポンスヘッダーの date をサーバー時刻として保持する
                Headers responseHeaders = response.headers();
                String dateHeader = responseHeaders.get("date");
                // Date.parse returns epoch milliseconds and throws IllegalArgumentException on
                // text it cannot parse, which the generic catch logs while result is still empty.
                long mHeaderServerTime = (dateHeader == null) ? 0 : Date.parse(dateHeader);
                Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecute] mHeaderServerTime(OkHttp):" + mHeaderServerTime);
                // Only a positive parsed time replaces the stored value, so a missing header
                // cannot reset serverTime to 0.
                if (0 < mHeaderServerTime) {
                    serverTime = mHeaderServerTime;
                }

                // データの取り込み
                ResponseBody responseBody = response.body();
                BufferedReader in;
                InputStream is = responseBody.byteStream();

                // Gzip decoding applies only to GET requests whose URL contains ".json.gz"
                // anywhere, matched case-sensitively; all other bodies are read as plain UTF-8.
                if (StringsKt.equals(request.method(), "GET", true)) {
                    InputStreamReader isr;
                    // path 判別 gzip 分の処理分け
                    if (StringsKt.contains(requestUrl, ".json.gz", false)) {
                        // Gzip
                        GZIPInputStream gis = new GZIPInputStream(is);
                        isr = new InputStreamReader(gis, "utf-8");
                    } else {
                        isr = new InputStreamReader(is, "utf-8");
                    }

                    in = new BufferedReader(isr);
                } else {
                    in = new BufferedReader(new InputStreamReader(is, "utf-8"));
                }

                StringBuffer bufStr = new StringBuffer();
                String readLine;

                // readLine drops line terminators, so a body of "a\nb" becomes "ab".
                while ((readLine = in.readLine()) != null) {
                    bufStr.append(readLine);
                }
                result = bufStr.toString();
                Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecute] result(OkHttp) : " + result);

                // GET リクエストの場合、LastModified の保存処理
                if (!TextUtils.isEmpty(cashKey)) {
                    long lastModified = Date.parse(responseHeaders.get("last-modified"));
                    PPLogsSharedPreferences instance = PPLogsSharedPreferences.instance;
                    instance.setModifiedTimeForKey(context, cashKey, lastModified);
                }
            }
        } catch (UnknownHostException ex) {
            Logger.instance.logError("[PPRequestExecutorOkHttp][startExecute] : " + ex.getMessage(), ex);

        } catch (IOException ex) {
            Logger.instance.logError("[PPRequestExecutorOkHttp][startExecute] : " + ex.getMessage(), ex);
            // IOException はログ出力後に呼び出し元へ再送出する
            throw RequestExecutorOkHttp.<RuntimeException>sneakyThrow(ex);

        } catch (JSONException ex) {
            Logger.instance.logError("[PPRequestExecutorOkHttp][startExecute] : " + ex.getMessage(), ex);

        } catch (Exception ex) {
            Logger.instance.logError("[PPRequestExecutorOkHttp][startExecute] : " + ex.getMessage(), ex);
        } finally {
            // Runs on every path, including before a rethrown IOException leaves the method, so
            // request or response may be null when logged.
            Logger.instance.logHttp(request, response, (bodyParams == null) ? null : TextUtils.join(",", bodyParams), result);
            if (response != null) {
                try {
                    // Closing releases the body stream and connection; a failure here is logged
                    // and does not change the returned result.
                    response.close();
                } catch (Exception e) {
                    Logger.instance.logError("[PPRequestExecutorOkHttp][startExecute] : " + e.getMessage(), e);
                }
            }
        }

        return result;
    }

    public final long getServerTime() {
        return serverTime;
    }

    public final String executePost(Context context, ArrayList<String> bodyParams, String requestUrl) {
        Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecutePost] HTTP POST execute(OkHttp)");
        // POST sends no extra headers and passes no cache key, so no last-modified time is saved.
        return executeRequest(context, null, bodyParams, requestUrl, "POST", null);
    }

    public final String executeGet(Context context, ArrayList<Pair<String,String>> headers, String requestUrl, String cashKey) {
        Logger.instance.logDebug("[PPRequestExecutorOkHttp][startExecuteGet] HTTP GET execute(OkHttp)");
        // bodyParams is null here, so the POST body loop never runs for GET.
        return executeRequest(context, headers, null, requestUrl, "GET", cashKey);
    }

    // 検査例外を宣言なしで送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown without a throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
