/*
 * Authenticates a beacon sighting with the server by cutting a fixed 20-byte slice from a raw
 * packet, Base64-encoding it and sending it with app and device identifiers. requestBeaconAuth is
 * the synchronous path: an optional S3 access-key check, then buildUrl, then init to queue the
 * JSON payload, then a network call, then parseBeaconResponse, which merges the reply into the
 * locally stored beacon record. requestFcmBeaconAuth builds the same payload itself and hands it
 * to FcmTaskManager instead of making the call. Both paths write the base64EncryptedPackets field,
 * which must be set before init runs.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2;
import jp.evvetro.android.entity.ExtendedGeoEntity;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.endpoints.PPNetworkManager;
import jp.evvetro.android.json.JsonParser;
import jp.evvetro.android.tasks.FcmTaskManager;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.HexUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;

public final class BeaconAuthRequest extends BaseRequest {
	public static final Companion companion = new Companion(null);
	/**
	 * Base64 form (no line wrap) of the 20 bytes cut from the latest packet. Both request methods
	 * write it and init reads it, so it is null until one of them has run.
	 */
	private String base64EncryptedPackets;

	public BeaconAuthRequest(Context context) {
		super(context);
	}

	@Override
	public void init() {
		// Builds the JSON payload and adds its string form to the getGeoAreaIds collection, which
		// requestBeaconAuth passes as the second argument of requestWithURL. Each call adds one
		// more entry, and any exception is only logged.
		try {
			JSONObject jsonClient = new JSONObject();
			jsonClient.put("os", "android");
			String packageName = PackageUtil.INSTANCE
					.getSandboxAwarePackageName(BaseRequest.Companion.getContext());
			jsonClient.put("app", packageName);
			jsonClient.put("app_key", this.getApiKey());
			jsonClient.put("uuid", PPSDKConfig.Companion.getInstance(BaseRequest.Companion.getContext())
					.getUuid());
			jsonClient.put("encrypted_packet", this.base64EncryptedPackets);

			String val = jsonClient.toString();
			this.getGeoAreaIds().add(val);
		} catch (Exception e) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPPPBeaconAuthRequest][setBody] : ")
							.append(e.getMessage()).toString(), e);
		}
	}

	@Override
	public void setHeader() {}

	@Override
	public void buildUrl() {
		// Without an API key the URL is left unchanged and only a debug line is written.
		if (this.getApiKey() == null) {
			Logger.INSTANCE.logDebug(
					"[PPPPBeaconAuthRequest][setUrl] auth key is null");
		} else {
			this.setUrl(EndpointUrls.INSTANCE.getApiUrl("ppbeaconauth"));
			Logger.INSTANCE.logDebug(
					new StringBuilder("[PPPPBeaconAuthRequest][setUrl] url : ")
							.append(this.getUrl()).toString());
		}
	}

	/**
	 * Turns a server reply into the beacon entity to use, or null. A null or empty reply, a
	 * missing or non-numeric status_code (which leaves result at 0), or any code other than 2000
	 * gives null. For example, "2000" proceeds, while "abc" is logged and treated as 0. Exceptions
	 * are logged, and all except JSONException are also written to the error log through
	 * LogCreateHandler.
	 */
	public final ExtendedGeoEntity parseBeaconResponse(String response) {
		JSONObject json = null;
		ExtendedGeoEntity beaconEntity = null;
		try {
			HashMap<String, String> parseJsonMap = new HashMap<>();

			if (!TextUtils.isEmpty(response)) {
				json = new JSONObject(response);
				parseJsonMap = JsonParser.INSTANCE.toFlatMap(json);
			}
			int result = 0;
			if (!TextUtils.isEmpty(parseJsonMap.get("status_code"))) {
				try {
					String value = parseJsonMap.get("status_code");
					result = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					Logger.INSTANCE.logException(
							this.getClass().getName() + " startApiRequest can not parse status code."
							, nfe);
				}
			}
			if (2000 == result &&
					json != null) {
				// Response fields map onto the entity as product_no to uuid, beaconkey to label,
				// hashkey to url, beacon_date to message and server_date to region. A missing key
				// makes getString throw JSONException.
				beaconEntity = new ExtendedGeoEntity();
				String uuid = json.getString("product_no");
				beaconEntity.setUuid(uuid);

				String name = json.getString("beaconkey");
				beaconEntity.setLabel(name);

				String capacity = json.getString("hashkey");
				beaconEntity.setUrl(capacity);

				String acquired = json.getString("beacon_date");
				beaconEntity.setMessage(acquired);

				String expiration = json.getString("server_date");
				beaconEntity.setRegion(expiration);

				BeaconDataBaseOperator2 db = BeaconDataBaseOperator2.INSTANCE;
				// The beacon must already be stored locally under the returned uuid, so an unknown
				// uuid yields null even on status 2000.
				ExtendedGeoEntity dbBeacon = db.getBeaconData(BaseRequest.Companion.getContext(), beaconEntity.getUuid());

				if (dbBeacon == null) {
					beaconEntity = null;
				} else {
					// A failed update is only logged. The returned object is still the stored
					// record with only message and region replaced by the server values, so its
					// other fields come from the local database rather than the reply.
					if (!db.updateBeaconData(BaseRequest.Companion.getContext(), beaconEntity)) {
						Logger.INSTANCE.logDebug(
								"[PPPPBeaconAuthRequest][getPPBeaconDataEntity] DB保存失敗 beaconkey: " +
										beaconEntity.getLabel());
					}
					dbBeacon.setMessage(beaconEntity.getMessage());
					dbBeacon.setRegion(beaconEntity.getRegion());
					beaconEntity = dbBeacon;
				}
				Logger.INSTANCE.logDebug(
						"[PPPPBeaconAuthRequest][getPPBeaconDataEntity] 正常終了");
			} else {
				Logger.INSTANCE.logDebug(
						"[PPPPBeaconAuthRequest][getPPBeaconDataEntity] 異常終了, statusCode:" +
								parseJsonMap.get("status_code"));
			}
		} catch (JSONException e) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] : ")
							.append(e.getMessage()).toString(), e);
		} catch (NullPointerException npe) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] : ")
							.append(npe.getMessage()).toString(), npe);
			LogCreateHandler.createErrorLog$default(
					BaseRequest.Companion.getContext(),
					ExceptionConverter.convert(npe), null, 4, null);
		} catch (Exception e) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] : ")
							.append(e.getMessage()).toString(), e);
			LogCreateHandler.createErrorLog$default(
					BaseRequest.Companion.getContext(),
					ExceptionConverter.convert(e), null, 4, null);
		}
		return beaconEntity;
	}

	/**
	 * Synchronous authentication that returns the merged beacon entity or null. encryptedPackets
	 * needs at least 31 bytes, because bytes 11 to 30 are copied. A shorter or null array throws
	 * before the try block, so that exception reaches the caller.
	 */
	public final ExtendedGeoEntity requestBeaconAuth(byte[] encryptedPackets) {
		Logger.INSTANCE.logDebug(
				"[PPPPBeaconAuthRequest][S3] PPビーコン認証開始");

		// the 20 encrypted bytes start at offset 11 of the packet
		byte[] result = new byte[20];
		for (int i = 0; i < 20; i++) {
			result[i] = encryptedPackets[i + 11];
		}

		Logger.INSTANCE.logDebug(
				new StringBuilder("[PPPPBeaconAuthRequest][startApiRequest] before base64Encrypt length:")
						.append(String.valueOf(20)).append(" data:")
						.append(HexUtil.bytesToHex(result)).toString());

		// Flag 2 is Base64.NO_WRAP, which gives a single line with no trailing newline.
		this.base64EncryptedPackets = Base64.encodeToString(result, 2);
		Logger.INSTANCE.logDebug(
				new StringBuilder("[PPPPBeaconAuthRequest][startApiRequest] base64EncryptedPackets:")
						.append(this.base64EncryptedPackets).toString());
		// Unless the app metadata disables S3 auth, a valid access key is required.
		// requestAndStore runs only when the current key is invalid, and if it also fails the
		// method returns null without any network call.
		if (!AppMeta.INSTANCE
				.isS3AuthDisuseFlag(BaseRequest.Companion.getContext())) {
			if (!isAccessKeyValid() &&
					!(new AppAuthRequest(BaseRequest.Companion.getContext())).requestAndStore()) {
				return null;
			}
			Logger.INSTANCE.logDebug(
					"[PPPPBeaconAuthRequest][startApiRequest] S3認証する");
			setHeader();
		} else {
			Logger.INSTANCE.logDebug(
					"[PPPPBeaconAuthRequest][startApiRequest] S3認証しない");
		}

		buildUrl();
		// init must come after base64EncryptedPackets is set above, because it reads that field
		// into the payload.
		init();
		try {
			Logger.INSTANCE.logMessage(
					new StringBuilder()
							.append("[PPPPBeaconAuthRequest][startApiRequest] ")
							.append("サーバ処理開始【PPビーコン認証】")
							.append(" url: ").append(getUrl()).toString());

			/* start nw request */
			PPNetworkManager apiClient = BaseRequest.Companion.getApiClient();
			// With no API client the response is null, and parseBeaconResponse turns that into a
			// null result.
			String responseData = apiClient == null ? null : apiClient.requestWithURL(
					null,
					getGeoAreaIds(),
					getUrl(),
					null);
			/* finish nw request */
			/* log nw log */
			Logger.INSTANCE
					.logMessage(
							new StringBuilder()
									.append("[PPPPBeaconAuthRequest][startApiRequest] ")
									.append("サーバ処理終了【PPビーコン認証】")
									.append("response:").append(responseData).toString());
			return parseBeaconResponse(responseData);

		} catch (Exception e) {
			// Exceptions from the network call or logging are written to the error log and give
			// null. Parse errors are already handled inside parseBeaconResponse.
			LogCreateHandler.createErrorLog$default(BaseRequest.Companion.getContext(),
					ExceptionConverter.convert(e), null, 4, null);
			return null;
		}
	}

	/**
	 * Asynchronous variant that cuts and encodes the same 20 bytes (again needing at least 31
	 * input bytes) outside the try block. It builds the same five-field payload directly and
	 * passes it with rangingExceptionCount to FcmTaskManager.sendRequest. It skips the S3 key
	 * check, buildUrl and init, returns nothing, and only logs exceptions raised while building or
	 * sending.
	 */
	public final void requestFcmBeaconAuth(byte[] encryptedPackets, int rangingExceptionCount) {
		Logger.INSTANCE.logDebug(
				"[PPPPBeaconAuthRequest][FCM] PPビーコン認証開始");
		// the 20 encrypted bytes start at offset 11 of the packet
		byte[] result = new byte[20];
		for (int i = 0; i < 20; i++) {
			result[i] = encryptedPackets[i + 11];
		}

		Logger.INSTANCE.logDebug(
				new StringBuilder("[PPPPBeaconAuthRequest][FCM] before base64Encrypt length:")
						.append(String.valueOf(20)).append(" data:")
						.append(HexUtil.bytesToHex(result)).toString());

		this.base64EncryptedPackets = Base64.encodeToString(result, 2);
		Logger.INSTANCE
				.logDebug(
						new StringBuilder("[PPPPBeaconAuthRequest][FCM] base64EncryptedPackets:")
								.append(this.base64EncryptedPackets).toString());
		try {
			Logger.INSTANCE.logMessage("[PPPPBeaconAuthRequest][FCM] サーバ処理開始【PPビーコン認証】");
			JSONObject jsonClient = new JSONObject();
			// On a fresh object with distinct keys, accumulate stores each value once, the same as
			// put does in init.
			jsonClient.accumulate("os", "android");
			String packageName = PackageUtil.INSTANCE
					.getSandboxAwarePackageName(BaseRequest.Companion.getContext());
			jsonClient.accumulate("app", packageName);
			jsonClient.accumulate("app_key", getApiKey());
			jsonClient.accumulate("uuid", PPSDKConfig.Companion.getInstance(BaseRequest.Companion.getContext())
					.getUuid());
			jsonClient.accumulate("encrypted_packet", this.base64EncryptedPackets);

			FcmTaskManager.Companion.getInstance(BaseRequest.Companion.getContext())
					.sendRequest(jsonClient, rangingExceptionCount);

		} catch (Exception e) {
			Logger.INSTANCE.logError(
					new StringBuilder("[PPPPBeaconAuthRequest][requestFCMBeaconAuth] : ")
							.append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * Holder with no members. Its constructor that takes a DefaultConstructorMarker only delegates
	 * to the private one.
	 */
	public static final class Companion {
		private Companion() {}

		public Companion(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}
}
