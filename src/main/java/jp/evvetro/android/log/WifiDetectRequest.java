package jp.evvetro.android.log;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Query for a "wifi_detect" record: the detected networks (bssid and value, joined as
 * "bssid_value|bssid_value" in bssid order), the detection time and the connected bssid.
 */
public final class WifiDetectRequest extends QueryBuilder {
    private final HashMap<String, String> detectedWifiMap;
    private final String detectTime;
    private final String bssId;

    public WifiDetectRequest(Context context, HashMap<String, String> detectedWifiMap, String detectTime, String bssId) {
        super(context);
        this.detectedWifiMap = detectedWifiMap;
        this.detectTime = detectTime;
        this.bssId = bssId;
    }

    @Override
    public String getTypeName() {
        return "wifi_detect";
    }

    @Override
    public void appendParams() {
        StringBuilder wifi = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(detectedWifiMap).entrySet()) {
            if (wifi.length() > 0) {
                wifi.append("|");
            }
            wifi.append(entry.getKey()).append("_").append(entry.getValue());
        }
        getUriBuilder().appendQueryParameter("cp_wifi", wifi.toString());
        getUriBuilder().appendQueryParameter("cp_detect_time", detectTime);
        getUriBuilder().appendQueryParameter("cp_bssid", Companion.orEmpty(bssId));
    }
}
