/*
 * Fetches an S3 object listing, turns its XML into FileEntity records and stores them through
 * S3ListDataOperator, following continuation pages until the listing is no longer truncated.
 * fetchS3List optionally ensures an access key, signs the request headers, sends the request and
 * passes the response to parseS3List. When a page is truncated, parseS3List clears the headers,
 * rewrites the URL with the next continuation token and calls fetchS3List(false) again, so pages
 * are fetched by recursion. The URL must be set through setS3ListUrl before the first call, and
 * the continuationToken field carries the token from requestContinuation to setHeader.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.beacon.database.S3ListDataOperator;
import jp.evvetro.android.entity.FileEntity;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.Logger;

public final class S3ListDataRequest extends BaseRequest {

  /**
   * Null for the first page; set by requestContinuation so the signed header of a later page
   * matches its paged URL.
   */
  private String continuationToken;

  public S3ListDataRequest(Context context) {
    super(context);
  }

  @Override
  public void init() {

  }

  @Override
  public void buildUrl() {
  }

  @Override
  public void setHeader() {
    // Signs with whatever URL and token are current, so it must run after the URL is set, and for
    // a later page after requestContinuation.
    setAwsS3ListAccessToken(getUrl(), continuationToken);
  }

  /**
   * Get S3 List
   */
  public boolean fetchS3List(boolean firstGet) {

    Logger.INSTANCE.logDebug("[PPS3ListDataRequest] S3リスト取得開始");

    // With the disuse flag set, no auth header is added and the request is sent as it is.
    if (AppMeta.INSTANCE.isS3AuthDisuseFlag(Companion.getContext())) {
      Logger.INSTANCE.logDebug("[PPS3ListDataRequest] S3認証しない");
    } else {
      if (!isAccessKeyValid()) {
        // An invalid key triggers an app auth request first; if that fails, the fetch returns
        // false before contacting S3.
        if (!new AppAuthRequest(Companion.getContext()).requestAndStore()) {
          return false;
        }
      }

      Logger.INSTANCE.logDebug("[PPS3ListDataRequest] S3認証する");

      setHeader();
    }

    try {
      Logger.INSTANCE.logMessage("[PPS3ListDataRequest] サーバ処理開始【S3 List】: " + getUrl());

      PPNetworkManager apiClient = Companion.getApiClient();
      // A missing API client gives a null response, which the empty check below turns into false.
      String responseStr = apiClient != null
          ? apiClient.requestWithURL(getHeaderParams(), null, getUrl(), null) : null;

      Logger.INSTANCE.logMessage("[PPS3ListDataRequest] サーバ処理終了【S3 List】: " + responseStr);

      if (TextUtils.isEmpty(responseStr)) {
        return false;
      } else {
        boolean ret = parseS3List(responseStr, firstGet);
        Logger.INSTANCE.logDebug(ret ? "[PPS3ListDataRequest] S3Listデータパース処理&DB保存終了" :
            "[PPS3ListDataRequest] S3Listデータパース処理 or DB保存失敗");
        return ret;
      }

    } catch (Exception e) {
      LogCreateHandler.createErrorLog(Companion.getContext(), ExceptionConverter.convert(e));
      return false;
    }
  }

  /**
   * パースしたS3データをDBに保存
   *
   * @param string S3リスト文字列
   * @param firstGet 1回目かどうか
   */
  private boolean parseS3List(String string, boolean firstGet) {
    Logger.INSTANCE.logDebug("[PPS3ListDataRequest][setS3ListData] String: "
        + string + ", isFirst: " + firstGet);

    // Holds only the entries of this page; each page is registered separately.
    List<FileEntity> s3DataList = new ArrayList<>();

    try {
      FileEntity s3Data = null;

      // XMLパーサーをセット
      XmlPullParser xmlPullParser = Xml.newPullParser();
      xmlPullParser.setInput(new StringReader(string));

      String continuationToken = null;
      boolean isTruncated = false;
      int eventType = xmlPullParser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        String name = xmlPullParser.getName();

        switch (eventType) {
          case XmlPullParser.START_TAG:
            if ("NextContinuationToken".equals(name)) {
              // readTextValue moves the parser past this element's text, so the loop next sees its
              // END_TAG, which only matters for Contents.
              continuationToken = readTextValue(xmlPullParser);
            } else if ("IsTruncated".equals(name)) {
              // Boolean.valueOf gives true only for "true" in any case; a null or other text
              // leaves the page marked as complete.
              isTruncated = Boolean.valueOf(readTextValue(xmlPullParser));
            } else if ("Contents".equals(name)) {
              s3Data = new FileEntity();
            } else if ("Key".equals(name)) {
              String key = readTextValue(xmlPullParser);
              if (key != null && s3Data != null) {
                s3Data.assignKey(key);
              }
            } else if ("LastModified".equals(name)) {
              String lastModified = readTextValue(xmlPullParser);
              if (lastModified != null && s3Data != null) {
                s3Data.assignLastModified(lastModified);
              }
            } else if ("Size".equals(name)) {
              String size = readTextValue(xmlPullParser);
              if (size != null && s3Data != null) {
                s3Data.assignSize(size);
              }
            }
            break;
          case XmlPullParser.END_TAG:
            if ("Contents".equals(name)) {
              // Entries with no key, or whose key begins with "notice/", are dropped and not
              // stored.
              if (s3Data != null
                  && s3Data.getKey() != null
                  && !s3Data.getKey().startsWith("notice/")) {
                s3DataList.add(s3Data);
                Logger.INSTANCE
                    .logDebug("[PPS3ListDataRequest][setS3ListData] s3Data key : " + s3Data.getKey());
                Logger.INSTANCE.logDebug(
                    "[PPS3ListDataRequest][setS3ListData] s3Data LastModified : "
                        + s3Data.getLastModified());
                Logger.INSTANCE
                    .logDebug("[PPS3ListDataRequest][setS3ListData] s3Data size : " + s3Data.getSize());
              } else {
                Logger.INSTANCE
                    .logDebug("[PPS3ListDataRequest][setS3ListData] s3Data null. or notice"
                        + "データ");
              }
              // Reset so that later fields cannot attach to an entry that has already been closed.
              s3Data = null;
            }
            break;
        }

        eventType = xmlPullParser.next();
      }

      // Only the first page empties the table, so a full run replaces it with every page; a failed
      // delete stops before anything is stored.
      if (firstGet) {
        if (S3ListDataOperator.INSTANCE.isTableExisting(Companion.getContext())) {
          if (!S3ListDataOperator.INSTANCE.deleteAll(Companion.getContext())) {
            return false;
          }
        }
      }

      boolean isResult =
          S3ListDataOperator.INSTANCE.registerAll(Companion.getContext(), s3DataList);
      Logger.INSTANCE
          .logDebug("[PPS3ListDataRequest][setS3ListData] S3List DB保存 PPS3ListRequest end "
              + "result:"
              + isResult);

      if (!isResult) {
        Logger.INSTANCE.logDebug("[PPS3ListDataRequest][setS3ListData] S3List DB保存失敗");
        return false;
      }

      // Each further page adds one level of recursion, and its failure is passed back up as false.
      if (isTruncated) {
        // 再帰リクエスト実行
        Logger.INSTANCE.logDebug("[PPS3ListDataRequest][setS3ListData] S3List取得 再帰処理");
        // Drops the previous page's signed header; fetchS3List adds a new one for the new URL.
        setHeaderParams(new ArrayList<Pair<String, String>>());
        requestContinuation(continuationToken);
        // false keeps the rows stored from earlier pages.
        if (!fetchS3List(false)) {
          return false;
        }
      }

    } catch (Exception e) {
      // Any parse or database error ends the run with false; rows of pages already registered stay
      // in the table.
      Logger.INSTANCE.logDebug("XmlPullParserSample catch");
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * xml内から必要な情報を取得する
   */
  private String readTextValue(XmlPullParser xmlPullParser) {
    // Advances to the first TEXT or END_TAG event; for an empty element it stops at END_TAG, where
    // getText gives null, and callers skip null values.
    String textValue = null;
    try {
      int eventType = -1;
      do {
        eventType = xmlPullParser.next();
      } while (XmlPullParser.TEXT != eventType && XmlPullParser.END_TAG != eventType);

      textValue = xmlPullParser.getText();
    } catch (Exception e) {
      e.printStackTrace();
      Logger.INSTANCE.logDebug(
          "[PPS3ListDataRequest][getXmlTextValue] XmlPullParser エラー: " + e
              .getLocalizedMessage());
    }
    return textValue;
  }

  /**
   * リクエストのURL定義
   *
   * @param s3ListUrl URL
   */
  public void setS3ListUrl(String s3ListUrl) {
    // buildUrl does nothing, so the first-page URL comes only from here.
    setUrl(s3ListUrl);
  }

  /**
   * 継続トークンを使って、URLを再設定
   */
  private void requestContinuation(String continuationToken) {
    // With no API key the URL is left unchanged and the token is not recorded.
    if (getApiKey() == null) {
      Logger.INSTANCE.logWithMemo("PPS3ListDataRequest", "auth key is null", "");
      return;
    }
    setUrl(EndpointUrls.INSTANCE.getS3ListUrl(getApiKey(), continuationToken));
    this.continuationToken = continuationToken;
  }

}
