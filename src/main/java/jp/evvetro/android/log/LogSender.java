/*
 * Sends stored log lines to the log endpoint over HTTP and deletes the rows whose chunk got a
 * successful response. sendLogList joins entity bodies into newline-separated chunks of about
 * 102400 characters and posts them one at a time through postData, stopping at the first failure.
 * After each accepted chunk it deletes that chunk's rows from the error log store for type
 * "ppm2_error", and from the send log store otherwise. The one shared instance keeps no state
 * between calls.
 */
package jp.evvetro.android.log;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.beacon.database.ErrorLogDataBaseOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.HttpUtil;
import jp.evvetro.android.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class LogSender {
    public static final LogSender INSTANCE;

    /**
     * Posts one chunk as a text/plain UTF-8 body, with a 65-second connect and read timeout and
     * the user-agent header, and returns true only for a 2xx response. A new client is built on
     * each call, and every exception is caught and logged, so any failure returns false instead of
     * throwing.
     */
    private final boolean postData(Context context, String data) {
        Logger logger = Logger.instance;
        logger.logDebug("[PPLogSender][postData] PPLog POST送信開始");
        boolean isSuccessful = false;
        // These are declared outside the try so the finally block can log the exchange even when
        // the call fails early, in which case they are still null.
        Request request = null;
        Response response = null;

        try {
            URL url = new URL(EndpointUrls.instance.getLogUrl());
            logger.logDebug("[PPLogSender][postData] log url : " + url);
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            long timeout = 65000;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            clientBuilder.connectTimeout(timeout, unit);
            clientBuilder.readTimeout(timeout, unit);
            OkHttpClient client = clientBuilder.build();
            MediaType mediaType = MediaType.Companion.get("text/plain; charset=utf-8");
            Charset charset = kotlin.text.Charsets.UTF_8;
            // This follows OkHttp's string-to-body rule, where a charset named in the media type
            // wins and otherwise charset=utf-8 is added; the type above already names UTF-8.
            if (mediaType != null) {
                Charset mediaCharset = mediaType.charset(null);
                if (mediaCharset == null) {
                    mediaType = MediaType.Companion.get(mediaType + "; charset=utf-8");
                } else {
                    charset = mediaCharset;
                }
            }
            byte[] bytes = data.getBytes(charset);
            int length = bytes.length;
            okhttp3.internal.Util.checkOffsetAndCount(bytes.length, 0, length);
            RequestBody body = RequestBody.create(bytes, mediaType, 0, length);
            Request.Builder requestBuilder = new Request.Builder();
            HttpUtil.instance.setUserAgentHeader(context, requestBuilder);
            requestBuilder.url(url);
            requestBuilder.post(body);
            request = requestBuilder.build();
            response = client.newCall(request).execute();
            logger.logDebug("[PPLogSender][postData] response isSuccessful: " + response.isSuccessful());
            logger.logDebug("[PPLogSender][postData] response code: " + response.code());
            isSuccessful = response.isSuccessful();
        } catch (UnknownHostException e) {
            Logger.instance.logError("[PPLogSender][postData] : " + e.getMessage(), (Throwable) e);
        } catch (IOException e) {
            Logger.instance.logError("[PPLogSender][postData] : " + e.getMessage(), (Throwable) e);
        } catch (Exception e) {
            Logger.instance.logError("[PPLogSender][postData] : " + e.getMessage(), (Throwable) e);
        } finally {
            try {
                Logger.instance.logHttp(request, response, data, null);
                // Closing releases the connection; the close has its own try so a logging or close
                // error cannot replace the returned result.
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                Logger.instance.logError("[PPLogSender][postData] : " + e.getMessage(), (Throwable) e);
            }
        }

        return isSuccessful;
    }

    /**
     * Returns null for an empty list. If no entity has a body, nothing is posted and the result is
     * "false" with both id lists empty.
     */
    public final SendResult sendLogList(Context context, List<? extends TextEntity> logEntities, String logType) {
        if (logEntities.isEmpty()) {
            return null;
        } else {
            Logger.instance.logDebug("[PPLogSender][sendLogList] logType : " + logType);
            StringBuilder dataBuilder = new StringBuilder();
            ArrayList idArrayList = new ArrayList<>();
            ArrayList dataList = new ArrayList<>();
            List idList = new ArrayList<>();

            for (TextEntity entity : logEntities) {
                // getType() is recorded as the row id that is later deleted; an entity with a null
                // or empty body still adds its id to the current chunk.
                idList.add(Long.valueOf(entity.getType()));
                String url = entity.getBody();
                Logger.instance.logDebug("[PPLogSender][sendLogList] id: " + entity.getType() + ", url: " + url);
                if (url != null && url.length() > 0) {
                    // the first character is dropped before the line is joined
                    String line = url.substring(1);
                    dataBuilder.append(line);
                    dataBuilder.append("\n");
                }

                // split the payload once it grows beyond 102400 characters
                if (102400L < dataBuilder.length()) {
                    dataList.add(dataBuilder.toString());
                    idArrayList.add(idList);
                    idList = new ArrayList<>();
                    dataBuilder = new StringBuilder();
                }
            }

            // The last chunk is kept only if it holds text, so the ids of trailing entities whose
            // bodies were all empty end up in neither result list.
            if (dataBuilder.length() > 0 && idList.size() > 0) {
                dataList.add(dataBuilder.toString());
                idArrayList.add(idList);
            }

            Logger.instance.logDebug("[PPLogSender][sendLogList] idArrayList size: " + idArrayList.size() + ", dataList size: " + dataList.size());
            ArrayList successIds = new ArrayList<>();
            ArrayList failedIds = new ArrayList<>();
            int size = dataList.size();
            boolean isSendResult = false;
            int sentSize = 0;

            for (int i = 0; i < size; i++) {
                String data = (String) dataList.get(i);
                Logger logger = Logger.instance;
                logger.logDebug("[PPLogSender][sendLogList] SEND_LOG_DATA[ " + i + " ] : " + data);
                logger.logDebug("[PPLogSender][sendLogList] SEND_LOG_DATA[ " + i + " ] size: " + data.length());
                isSendResult = this.postData(context, data);
                logger.logDebug("[PPLogSender][sendLogList] isSendResult:" + isSendResult);
                // The first failed chunk's ids are reported as failed and later chunks are not
                // tried; their ids appear in neither list and their rows stay stored.
                if (!isSendResult) {
                    failedIds.addAll((Collection) idArrayList.get(i));
                    break;
                }

                List sentIds = (List) idArrayList.get(i);
                successIds.addAll(sentIds);
                // Sizes count characters of the joined text, not encoded bytes.
                sentSize = data.length() + sentSize;
                if (Intrinsics.areEqual("ppm2_error", logType)) {
                    logger.logDebug("[PPLogSender][sendLogList] エラーログDBから削除: " + sentIds.size());
                    for (Number number : (List<Number>) sentIds) {
                        long id = number.longValue();
                        ErrorLogDataBaseOperator.instance.deleteErrorLogById(context, id);
                    }
                } else {
                    logger.logDebug("[PPLogSender][sendLogList] 送信ログDBから削除: " + sentIds.size());
                    for (Number number : (List<Number>) sentIds) {
                        long id = number.longValue();
                        SendLogDataOperator.instance.deleteById(context, id);
                    }
                }

                // Per-chunk history is written only when the debug flag is on and the logs were
                // split into more than one chunk.
                if (AppMeta.INSTANCE.isDebugSendLogHistory(context) && 1 < dataList.size()) {
                    Logger.instance.logDebug("[PPLogSender][sendLogList] 分割送信成功サイズ: " + data.length());
                    PPLogsSharedPreferences.instance.setSendLogSizeHistory(context, data.length(), 0, logType, false, false, true);
                }
            }

            Logger logger = Logger.instance;
            logger.logDebug("[PPLogSender][sendLogList] 送信サイズ: " + sentSize);
            logger.logDebug("[PPLogSender][sendLogList] 送信成功ログ数: " + successIds.size());
            logger.logDebug("[PPLogSender][sendLogList] 送信失敗ログ数: " + failedIds.size());
            if (AppMeta.INSTANCE.isDebugSendLogHistory(context)) {
                int totalSize = 0;
                for (String data : (ArrayList<String>) dataList) {
                    totalSize += data.length();
                }

                // For example, chunks of 100000, 100000 and 50000 characters where the second
                // fails give a sent size of 100000 and an unsent size of 150000.
                int unsentSize = totalSize - sentSize;
                Logger.instance.logDebug("[PPLogSender][sendLogList] 未送信サイズ: " + unsentSize);
                PPLogsSharedPreferences.instance.setSendLogSizeHistory(context, sentSize, unsentSize, logType, !isSendResult, false, false);
            }

            // isSendResult holds the last attempt, which because of the break is true only when
            // every chunk succeeded.
            return new SendResult(successIds, failedIds, isSendResult ? "true" : "false");
        }
    }

    private LogSender() {
    }

    static {
        // The single instance is created when the class loads, and the private constructor keeps
        // others from being made.
        LogSender sender = new LogSender();
        INSTANCE = sender;
    }
}
