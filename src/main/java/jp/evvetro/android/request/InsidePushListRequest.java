/*
 * Downloads the inside-push condition list for one push id from an S3 location and turns it into a
 * RequestPayload. startApiRequest drives the sequence. buildUrl derives the URL from the API key,
 * push id and uuid. The optional S3 check then ensures an access key, and setHeader attaches an S3
 * access token computed from that URL. The response is flattened into a string map, and only a
 * status_code of 2000 leads to parseInsidePushList; every other outcome returns null.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.json.JsonParser;
import jp.evvetro.android.payload.RequestPayload;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.GeoAreaUtil;
import jp.evvetro.android.util.Logger;

public final class InsidePushListRequest extends BaseRequest {
	public static final Companion companion = new Companion(null);
	/**
	 * Push id fixed at construction. It is part of the download URL and becomes the payload's
	 * name.
	 */
	private final String insidePushId;

	@Override
	public void init() {}

	@Override
	public void setHeader() {
		Logger.INSTANCE.logDebug(
				new StringBuilder("[PPInsidePushListRequest][setHeader] endpoint : ")
						.append(getUrl()).toString());
		// Uses the URL set by buildUrl, so buildUrl must run first, as it does in startApiRequest.
		setAwsS3AccessToken(getUrl(), getUuid());
	}

	public final RequestPayload startApiRequest() {
		RequestPayload payloadData = null;
		try {
			buildUrl();
			if (!AppMeta.INSTANCE
					.isS3AuthDisuseFlag(BaseRequest.Companion.getContext())) {
				// requestAndStore is tried only when the stored key is invalid. If that also
				// fails, null is returned before any request.
				if (!isAccessKeyValid() &&
						!(new AppAuthRequest(BaseRequest.Companion.getContext()))
								.requestAndStore()) {
					return payloadData;
				}
				Logger.INSTANCE.logDebug(
						"[PPInsidePushListRequest] S3認証する");
				setHeader();
			} else {
				Logger.INSTANCE.logDebug(
						"[PPInsidePushListRequest] S3認証しない");
			}
			HashMap<String, String> parseJsonMap = new HashMap<>();

			Logger.INSTANCE
					.logMessage("[PPInsidePushListRequest] サーバ処理開始【インサイドプッシュ】");
			PPNetworkManager apiClient = BaseRequest.Companion.getApiClient();
			// Header params go in the first argument and nothing in the second. With no API client
			// the response is null, the map stays empty and the status stays 0.
			String responceString = apiClient == null ? null : apiClient.requestWithURL(
					getHeaderParams(), null, getUrl(), null);
			Logger.INSTANCE
					.logMessage("[PPInsidePushListRequest] サーバ処理終了【インサイドプッシュ】: " + responceString);
			if (!TextUtils.isEmpty(responceString)) {
				String responce = responceString;
				JSONObject json = new JSONObject(responce);
				Logger.INSTANCE.logMessage(
						"[PPInsidePushListRequest] json:" + json.toString(2));
				parseJsonMap = JsonParser.INSTANCE.toFlatMap(json);
				Logger.INSTANCE.logMessage(
						"[PPInsidePushListRequest] responseMap:" + parseJsonMap);
			}
			Logger.INSTANCE.logMessage(
					"[PPInsidePushListRequest] parseJson complete: " +
							parseJsonMap.size() + "件");
			int result = 0;
			// A missing or non-numeric status_code leaves result at 0. For example, "2000" leads
			// to parsing, while "abc" is logged and falls through to the non-2000 branch.
			if (!TextUtils.isEmpty(parseJsonMap.get("status_code"))) {
				try {
					String value = parseJsonMap.get("status_code");
					result = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					Logger.INSTANCE.logException(
							"[PPInsidePushListRequest]startApiRequest can not parse status code.", nfe);
				}
			}
			if (2000 == result) {
				payloadData = parseInsidePushList(parseJsonMap);
			} else {
				Logger.INSTANCE.logMessage(
						"[PPInsidePushListRequest] ステータスコードが2000以外: " + result);
			}
		} catch (ParseException pe) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPInsidePushListRequest][startApiRequest] : ")
							.append(pe.getMessage()).toString(), pe);
		} catch (JSONException jsone) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPInsidePushListRequest][startApiRequest] : ")
							.append(jsone.getMessage()).toString(), jsone);
		} catch (NullPointerException npe) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPInsidePushListRequest][startApiRequest] : ")
							.append(npe.getMessage()).toString(), npe);
			LogCreateHandler.createErrorLog$default(
					BaseRequest.Companion.getContext(),
					ExceptionConverter.convert(npe), null, 4, null);
		} catch (Exception e) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPInsidePushListRequest][startApiRequest] : ")
							.append(e.getMessage()).toString(), e);
			LogCreateHandler.createErrorLog$default(
					BaseRequest.Companion.getContext(),
					ExceptionConverter.convert(e), null, 4, null);
		}
		return payloadData;
	}

	/**
	 * Builds the payload from the flattened map, where "tags" and "data" are read as strings. data
	 * is parsed only when tags produced a tag map, so a missing tags value leaves the entry list
	 * null. The payload is still created, with the push id as name and "created" as value. An
	 * exception thrown before the payload exists is logged and gives null.
	 */
	private final RequestPayload parseInsidePushList(HashMap<String, String> map) {
		RequestPayload payload = null;
		try {
			List<ZoneEntity> geoAreaEntityList = null;
			HashMap<String, String> geoAreaTagMap = null;
			String responseTags = map.get("tags");
			if (responseTags != null) {
				geoAreaTagMap = GeoAreaUtil.INSTANCE.parseGeoAreaTagMap(responseTags);
			}
			String responseData = map.get("data");
			if (responseData != null
					&& geoAreaTagMap != null) {
				geoAreaEntityList = GeoAreaUtil.INSTANCE.parseGeoAreaDataList(responseData, geoAreaTagMap);
			}
			Logger.INSTANCE.logDebug(
					"[PPInsidePushListRequest][getInsidePushListData] tagMap : " +
							geoAreaTagMap);
			payload = new RequestPayload();
			payload.setName(insidePushId);
			payload.setValue(map.get("created"));
			payload.setEntries(geoAreaEntityList);
		} catch (Exception e) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPInsidePushListRequest][getInsidePushListData] : ")
							.append(e.getMessage()).toString(), e);
		}
		return payload;
	}

	public InsidePushListRequest(Context context, String mInsidePushId) {
		super(context);
		this.insidePushId = mInsidePushId;
	}

	@Override
	public void buildUrl() {
		// Without an API key the URL is left unchanged and only a debug line is written.
		if (this.getApiKey() == null) {
			Logger.INSTANCE.logDebug(
					"[PPInsidePushListRequest][setUrl] auth key is null");
		} else {
			EndpointUrls endpointUrls = EndpointUrls.INSTANCE;
			String authKey = this.getApiKey();
			// The S3 URL is built from the API key, the push id, the fixed object name
			// inside_condition_list.json.gz and the uuid.
			this.setUrl(endpointUrls.getS3InsidePushUrl(authKey, this.insidePushId,
					"inside_condition_list.json.gz", this.getUuid()));
			Logger.INSTANCE.logDebug(
					new StringBuilder("[PPInsidePushListRequest][setUrl] url: ")
							.append(this.getUrl()).toString());
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}
}
