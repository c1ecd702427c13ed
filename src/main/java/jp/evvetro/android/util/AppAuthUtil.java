/*
 * Reads authentication replies and stores the credentials they carry. checkResponse flattens a
 * JSON reply into a string map and pulls out its status_code. saveAppAuthCredentials takes that
 * map and, when all four credential keys are present, hands them to PPSDKConfig. instance and
 * INSTANCE refer to the same single object.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import org.json.JSONObject;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.json.JsonParser;

/**
 * PPAppAuthUtil
 *
 */
public final class AppAuthUtil {

    /**
     * instance
     */
    public static final AppAuthUtil instance = new AppAuthUtil();
    public static final AppAuthUtil INSTANCE = instance;

    private AppAuthUtil() {
        /*
         * 処理なし
         */
    }

    /**
     * レスポンスのステータスコードとマップを取得
     *
     * @return the (Pair<Integer, HashMap<String, String>>)
     */
    public final Pair<Integer, HashMap<String, String>> checkResponse(String response) {

        try {
            // An empty or null response gives status 0 and an empty map instead of null.
            HashMap<String, String> response_map = new HashMap<>();

            if (!TextUtils.isEmpty(response)) {
                // 解析
                final JSONObject jsonObject = new JSONObject(response);
                response_map = JsonParser.instance.toFlatMap(jsonObject);
            }

            int status_code = 0;
            if (!TextUtils.isEmpty(response_map.get("status_code"))) {
                try {
                    // A non-numeric status_code is logged and reported as 0, e.g. "abc" gives 0.
                    status_code = Integer.parseInt(response_map.get("status_code"));
                } catch (NumberFormatException ne) {
                    Logger.instance.logError("startApiRequest can not parse status code.", ne);
                }
            }

            Logger.instance.logDebug("[PPAppAuthUtil][checkResponse] Status Code:" + status_code);
            Logger.instance.logDebug("[PPAppAuthUtil][checkResponse] responseMap:" + response_map);

            return new Pair<>(status_code, response_map);
        } catch (Exception e) {
            Logger.instance.logException("[PPAppAuthUtil][checkResponse] : " + e
                    .getMessage(), e);
            return null;
        }
    }

    /**
     * Method to save App AuthInfom on Session
     *
     *
     *  return なし
     *
     */
    public final void saveAppAuthCredentials(Context context, HashMap<String, String> responseMap) {
        if (responseMap == null) {
            Logger.instance.logDebug("[PPAppAuthUtil][executeAppAuthSuccess] context or responseMap is null.");
            return;
        }

        // All four keys must be present; otherwise nothing is stored and only a debug line is
        // logged.
        if (responseMap.containsKey("access_key_id")
                && responseMap.containsKey("secret_access_key")
                && responseMap.containsKey("session_token")
                && responseMap.containsKey("expiration")) {
            String accessKeyId = responseMap.get("access_key_id");
            String secretAccessKey = responseMap.get("secret_access_key");
            String sessionToken = responseMap.get("session_token");
            String expiration = responseMap.get("expiration");
            // A key present with a null value throws NullPointerException to the caller before any
            // credential is stored.
            if (accessKeyId == null || secretAccessKey == null || sessionToken == null || expiration == null) {
                throw new NullPointerException();
            }
            PPSDKConfig.Companion.getInstance(context).setCredentials(accessKeyId, secretAccessKey,
                    sessionToken, expiration);

            Logger.instance.logDebug("[PPAppAuthRequest]正常終了:" + expiration);
        } else {
            Logger.instance.logDebug("[PPAppAuthUtil][executeAppAuthSuccess] 有効期限内で新規認証情報が存在しないため、処理終了.");
        }
    }
}
