/*
 * Turns a map of string settings into typed fields that the getters return. The constructor stores
 * the map, creates a per-key state map, and reads a few top-level keys. It then calls the apply
 * methods, each handling one group of keys in the same steps: checkResponseState classifies the
 * key, and only SET_VALUE keys go to parseInteger or parseBoolean. On success these assign the
 * field; on failure they mark the key NO_KEY. Parsing happens only in the constructor, so a field
 * keeps its Java default whenever its key is absent, null or unparseable, except one flag that
 * starts true.
 */
package jp.evvetro.android.config;

import java.util.HashMap;
import java.util.Map;

import common.util.text.log.LogHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.util.Logger;

/**
 * このクラスは、アプリ設定値を保持します。
 */
public final class AppConfig {
    /**
     * Classification of one key, recorded in responseStateMap: SET_VALUE means the key is present
     * with a value other than null or the text "null". NULL_VALUE means the key is present with
     * null or "null". NO_KEY means the key is absent, or its value failed to parse.
     */
    public enum ResponseState {
        SET_VALUE,
        NULL_VALUE,
        NO_KEY
    }
    /**
     * Companion object with no members; it is built through the constructor that takes a marker
     * argument, passing null.
     */
    public static final Companion COMPANION = new Companion(null);

    /**
     * Each setting field below starts at Java's default (false or 0). It changes only when its key
     * is SET_VALUE and its value parses; nothing resets it afterwards.
     */
    private boolean ppm2Error;
    private int beaconSightingLogCreateInterval;
    private int wifiSightingLogCreateInterval;
    private int sendLogInterval;
    private int toBeLocationLogWifiRssiThreshold;
    private int cacheLogLifetime;
    private boolean vlUser;
    private boolean vlArea;
    private boolean vlError;
    private boolean vlAreaUpdate;
    private int vlAreaGetInterval;
    private int vlLogSendInterval;
    private int locAccuracy;
    private int locTimestamp;
    private int debugLevel;
    private int geoareaDetectLimit;
    private boolean polygonEnable;
    private int beaconDetectLimit;
    private boolean geoareaStop;
    private boolean beaconStop;
    /**
     * RSSI thresholds are parsed with Integer.parseInt, which accepts a leading minus sign, so a
     * value such as "-70" is stored as -70.
     */
    private int beaconArriveRssiThreshold;
    private int beaconDepartRssiThreshold;
    private int beaconDepartDecision;
    private boolean wifiStop;
    private int wifiLowScanInterval;
    private int wifiHighScanInterval;
    private boolean timePushStop;
    private boolean ppm2IbeaconVisit;
    private boolean ppm2IbeaconTagVisit;
    private boolean ppm2PpbeaconVisit;
    private boolean ppm2PpbeaconTagVisit;
    private boolean ppm2Location;
    private boolean toBeLocation;
    private boolean ppm2WifiVisit;
    private boolean ppm2WifiTagVisit;
    private boolean ppm2WifiDetect;
    /**
     * The only setting with a non-default starting value: it stays true unless the key
     * "ppsdk1-24_appenddata_no_send_flag" is SET_VALUE and holds exactly "false".
     */
    private boolean ppsdk124AppendDataNoSendFlag = true;

    /**
     * The map passed to the constructor, held by reference; every checkResponseState call and
     * every parse step reads from it.
     */
    private HashMap<String, String> responseMap;
    /**
     * Final classification per looked-up key. checkResponseState writes each entry first, and
     * parseInteger or parseBoolean overwrite it with NO_KEY when the value does not parse.
     */
    private Map<String, ResponseState> responseStateMap;
    private int statusCode;
    /**
     * Stored as the raw string without parsing; it stays null when "created" is absent, null or
     * "null".
     */
    private String created;
    private boolean stop;
    private int s3ListUpdateInterval;
    private int permissionRequestInterval;

    public final boolean isPpm2Error() {
        return ppm2Error;
    }

    public final int getBeaconSightingLogCreateInterval() {
        return beaconSightingLogCreateInterval;
    }

    public final int getWifiSightingLogCreateInterval() {
        return wifiSightingLogCreateInterval;
    }

    public final int getSendLogInterval() {
        return sendLogInterval;
    }

    public final int getToBeLocationLogWifiRssiThreshold() {
        return toBeLocationLogWifiRssiThreshold;
    }

    public final int getCacheLogLifetime() {
        return cacheLogLifetime;
    }

    public final boolean isVlUser() {
        return vlUser;
    }

    public final boolean isVlArea() {
        return vlArea;
    }

    public final boolean isVlError() {
        return vlError;
    }

    public final boolean isVlAreaUpdate() {
        return vlAreaUpdate;
    }

    public final int getVlAreaGetInterval() {
        return vlAreaGetInterval;
    }

    public final int getVlLogSendInterval() {
        return vlLogSendInterval;
    }

    public final int getLocAccuracy() {
        return locAccuracy;
    }

    public final int getLocTimestamp() {
        return locTimestamp;
    }

    /**
     * Returns true unless the constructor read the value "false" for its key.
     */
    public final boolean isPpsdk124AppendDataNoSendFlag() {
        return ppsdk124AppendDataNoSendFlag;
    }

    /**
     * Returns the internal map itself, not a copy, so changes made by a caller show up here too.
     * The throwing branch runs only if the field was never assigned.
     */
    public final Map<String, ResponseState> getResponseStateMap() {
        Map<String, ResponseState> map = this.responseStateMap;
        if (map != null) {
            return map;
        }
        Intrinsics.throwUninitializedPropertyAccessException("responseStateMap");
        throw null;
    }

    /**
     * Zero when "status_code" was absent, null or not a valid integer.
     */
    public final int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Null unless "created" was classified SET_VALUE.
     */
    public final String getCreated() {
        return this.created;
    }

    public final int getGeoareaDetectLimit() {
        return this.geoareaDetectLimit;
    }

    /**
     * Backed by the "polygon_enable" key, read in applyGeoareaSettings.
     */
    public final boolean isPolygonEnabled() {
        return this.polygonEnable;
    }

    public final int getBeaconDetectLimit() {
        return this.beaconDetectLimit;
    }

    /**
     * Backed by the "stop" key; false unless that key held exactly "true".
     */
    public final boolean isStop() {
        return this.stop;
    }

    public final int getS3ListUpdateInterval() {
        return this.s3ListUpdateInterval;
    }

    public final int getPermissionRequestInterval() {
        return this.permissionRequestInterval;
    }

    public final boolean isGeoareaStop() {
        return this.geoareaStop;
    }

    public final boolean isBeaconStop() {
        return this.beaconStop;
    }

    public final int getBeaconArriveRssiThreshold() {
        return this.beaconArriveRssiThreshold;
    }

    public final int getBeaconDepartRssiThreshold() {
        return this.beaconDepartRssiThreshold;
    }

    public final int getBeaconDepartDecision() {
        return this.beaconDepartDecision;
    }

    public final boolean isWifiStop() {
        return this.wifiStop;
    }

    public final int getWifiLowScanInterval() {
        return this.wifiLowScanInterval;
    }

    public final int getWifiHighScanInterval() {
        return this.wifiHighScanInterval;
    }

    public final boolean isTimePushStop() {
        return this.timePushStop;
    }

    public final boolean isPpm2IbeaconVisit() {
        return this.ppm2IbeaconVisit;
    }

    public final boolean isPpm2IbeaconTagVisit() {
        return this.ppm2IbeaconTagVisit;
    }

    public final boolean isPpm2PpbeaconVisit() {
        return this.ppm2PpbeaconVisit;
    }

    public final boolean isPpm2PpbeaconTagVisit() {
        return this.ppm2PpbeaconTagVisit;
    }

    public final boolean isPpm2Location() {
        return this.ppm2Location;
    }

    public final boolean isToBeLocation() {
        return this.toBeLocation;
    }

    public final boolean isPpm2WifiVisit() {
        return this.ppm2WifiVisit;
    }

    public final boolean isPpm2WifiTagVisit() {
        return this.ppm2WifiTagVisit;
    }

    public final boolean isPpm2WifiDetect() {
        return this.ppm2WifiDetect;
    }

    /**
     * コンストラクタ
     * @param responseMap : 設定値のマップ
     */
    public AppConfig(final HashMap<String, String> responseMap) {
        // The null check runs before the try block, so a null map throws to the caller instead of
        // being logged by the catch below.
        Intrinsics.checkNotNullParameter(responseMap, "responseMap");

        try {
            this.responseMap = responseMap;
            // Must be created before the first checkResponseState call, because every check and
            // every parse failure writes into this map.
            responseStateMap = new HashMap();

            // Example: {"status_code":"200"} gives SET_VALUE, then parseInteger returns 200. With
            // "abc", parseInteger returns null and the state becomes NO_KEY, so statusCode stays
            // 0.
            if (ResponseState.SET_VALUE == checkResponseState("status_code")) {
                HashMap<String, String> map = this.responseMap;
                if (map != null) {
                    Integer num = parseInteger("status_code", map.get("status_code"));
                    if (num != null) {
                        this.statusCode = num;
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            // No parsing step here, so any non-null text other than "null" is kept as given.
            if (ResponseState.SET_VALUE == checkResponseState("created")) {
                HashMap<String, String> map = this.responseMap;
                if (map != null) {
                    this.created = map.get("created");
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }

            // Example: "true" sets stop to true. "True" does not match in parseBoolean, so the key
            // is re-marked NO_KEY and stop stays false.
            if (ResponseState.SET_VALUE == checkResponseState("stop")) {
                HashMap<String, String> map = this.responseMap;
                if (map != null) {
                    Boolean value = parseBoolean("stop", map.get("stop"));
                    if (value != null) {
                        this.stop = value.booleanValue();
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }

            // Same check-then-parse pattern as status_code; a missing key leaves the interval at
            // 0.
            if (ResponseState.SET_VALUE == checkResponseState("s3_list_update_interval")) {
                HashMap<String, String> map = this.responseMap;
                if (map != null) {
                    Integer value = parseInteger("s3_list_update_interval", map.get("s3_list_update_interval"));
                    if (value != null) {
                        this.s3ListUpdateInterval = value;
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }

            if (ResponseState.SET_VALUE == checkResponseState("permission_request_interval")) {
                HashMap<String, String> map = this.responseMap;
                if (map != null) {
                    Integer value = parseInteger("permission_request_interval", map.get("permission_request_interval"));
                    if (value != null) {
                        this.permissionRequestInterval = value;
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            // Each apply method reads its own keys, so their order changes only the order of log
            // lines and state-map writes. If one throws, the catch below skips all later groups
            // and their fields keep their defaults.
            applyGeoareaSettings();
            applyBeaconSettings();
            applyWifiSettings();
            applyTimePushSettings();
            applyPpm2Settings();
            applyVlSettings();
            applyDebugSettings();
            applyLocationSettings();

            // Logs the completed state map so the outcome for every key can be checked after
            // construction.
            Logger logger = Logger.instance;
            StringBuilder append = new StringBuilder().append("[AppConfig] 状態MAP : ");
            Map<String, ResponseState> stateMap = this.responseStateMap;
            if (stateMap != null) {
                logger.logDebug(append.append(stateMap).toString());
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("responseStateMap");
                throw null;
            }
        } catch (Exception e) {
            Logger logger = Logger.instance;
            LogHelper.logExceptionWith(e, LogHelper.createLogBuilder("[AppConfig][init] : "), logger, e);
        }
    }

    /**
     * Reads the geoarea group: a stop flag, a detection limit, and the polygon flag.
     */
    private final void applyGeoareaSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("geoarea_stop")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("geoarea_stop", map.get("geoarea_stop"));
                if (value != null) {
                    this.geoareaStop = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Example: "5" sets geoareaDetectLimit to 5. "5.0" throws inside parseInteger, so the
        // limit stays 0 and the key is recorded as NO_KEY.
        if (ResponseState.SET_VALUE == checkResponseState("geoarea_detect_limit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("geoarea_detect_limit", map.get("geoarea_detect_limit"));
                if (value != null) {
                    this.geoareaDetectLimit = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Only the exact texts "true" and "false" are accepted, so "yes" or "1" leaves
        // polygonEnable false and marks the key NO_KEY.
        if (ResponseState.SET_VALUE == checkResponseState("polygon_enable")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("polygon_enable", map.get("polygon_enable"));
                if (value != null) {
                    this.polygonEnable = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Reads the beacon group: the stop flag, the arrive and depart RSSI thresholds, the depart
     * decision value and the detection limit, each in the same check-then-parse form.
     */
    private final void applyBeaconSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("beacon_stop")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("beacon_stop", map.get("beacon_stop"));
                if (value != null) {
                    this.beaconStop = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // A negative text such as "-65" parses to -65. Surrounding spaces, as in " -65", make
        // Integer.parseInt throw, so the threshold stays 0.
        if (ResponseState.SET_VALUE == checkResponseState("beacon_arrive_rssi_threshold")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("beacon_arrive_rssi_threshold", map.get("beacon_arrive_rssi_threshold"));
                if (value != null) {
                    this.beaconArriveRssiThreshold = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("beacon_depart_rssi_threshold")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("beacon_depart_rssi_threshold", map.get("beacon_depart_rssi_threshold"));
                if (value != null) {
                    this.beaconDepartRssiThreshold = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Parsed as a plain int, with no range check; any value Integer.parseInt accepts is
        // stored.
        if (ResponseState.SET_VALUE == checkResponseState("beacon_depart_decision")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("beacon_depart_decision", map.get("beacon_depart_decision"));
                if (value != null) {
                    this.beaconDepartDecision = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("beacon_detect_limit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("beacon_detect_limit", map.get("beacon_detect_limit"));
                if (value != null) {
                    this.beaconDetectLimit = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Reads the Wi-Fi group: the stop flag and the low and high scan intervals. No check relates
     * the two intervals, so each is stored independently.
     */
    private final void applyWifiSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("wifi_stop")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("wifi_stop", map.get("wifi_stop"));
                if (value != null) {
                    this.wifiStop = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Zero remains when the key is missing, null or "null", or holds non-integer text.
        if (ResponseState.SET_VALUE == checkResponseState("wifi_low_scan_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("wifi_low_scan_interval", map.get("wifi_low_scan_interval"));
                if (value != null) {
                    this.wifiLowScanInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("wifi_high_scan_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("wifi_high_scan_interval", map.get("wifi_high_scan_interval"));
                if (value != null) {
                    this.wifiHighScanInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Reads the single "time_push_stop" flag; the field stays false unless the value is exactly
     * "true".
     */
    private final void applyTimePushSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("time_push_stop")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("time_push_stop", map.get("time_push_stop"));
                if (value != null) {
                    this.timePushStop = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Reads the ppm2 flags, and also "to_be_location", "ppm2_error", the two sighting-log
     * intervals, "send_log_interval", the Wi-Fi RSSI threshold and "cache_log_lifetime". All
     * boolean keys are handled first, then the integer keys.
     */
    private final void applyPpm2Settings() {
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ibeacon_visit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_ibeacon_visit", map.get("ppm2_ibeacon_visit"));
                if (value != null) {
                    this.ppm2IbeaconVisit = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ibeacon_tag_visit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_ibeacon_tag_visit", map.get("ppm2_ibeacon_tag_visit"));
                if (value != null) {
                    this.ppm2IbeaconTagVisit = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ppbeacon_visit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_ppbeacon_visit", map.get("ppm2_ppbeacon_visit"));
                if (value != null) {
                    this.ppm2PpbeaconVisit = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ppbeacon_tag_visit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_ppbeacon_tag_visit", map.get("ppm2_ppbeacon_tag_visit"));
                if (value != null) {
                    this.ppm2PpbeaconTagVisit = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_location")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_location", map.get("ppm2_location"));
                if (value != null) {
                    this.ppm2Location = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("to_be_location")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("to_be_location", map.get("to_be_location"));
                if (value != null) {
                    this.toBeLocation = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_wifi_visit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_wifi_visit", map.get("ppm2_wifi_visit"));
                if (value != null) {
                    this.ppm2WifiVisit = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_wifi_tag_visit")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_wifi_tag_visit", map.get("ppm2_wifi_tag_visit"));
                if (value != null) {
                    this.ppm2WifiTagVisit = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_wifi_detect")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_wifi_detect", map.get("ppm2_wifi_detect"));
                if (value != null) {
                    this.ppm2WifiDetect = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }

        // Backs isPpm2Error; like the other flags, it falls back to false for anything but "true".
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_error")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppm2_error", map.get("ppm2_error"));
                if (value != null) {
                    this.ppm2Error = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // The two sighting-log intervals use separate keys and may differ; each defaults to 0 on
        // its own.
        if (ResponseState.SET_VALUE == checkResponseState("beacon_sighting_log_create_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("beacon_sighting_log_create_interval", map.get("beacon_sighting_log_create_interval"));
                if (value != null) {
                    this.beaconSightingLogCreateInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("wifi_sighting_log_create_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("wifi_sighting_log_create_interval", map.get("wifi_sighting_log_create_interval"));
                if (value != null) {
                    this.wifiSightingLogCreateInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("send_log_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("send_log_interval", map.get("send_log_interval"));
                if (value != null) {
                    this.sendLogInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("to_be_location_log_wifi_rssi_threshold")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("to_be_location_log_wifi_rssi_threshold", map.get("to_be_location_log_wifi_rssi_threshold"));
                if (value != null) {
                    this.toBeLocationLogWifiRssiThreshold = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // An unparseable lifetime leaves cacheLogLifetime at 0 and records the key as NO_KEY in
        // the state map.
        if (ResponseState.SET_VALUE == checkResponseState("cache_log_lifetime")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("cache_log_lifetime", map.get("cache_log_lifetime"));
                if (value != null) {
                    this.cacheLogLifetime = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Reads the vl group: four boolean flags, then two integer intervals.
     */
    private final void applyVlSettings() {

        if (ResponseState.SET_VALUE == checkResponseState("vl_user")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("vl_user", map.get("vl_user"));
                if (value != null) {
                    this.vlUser = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("vl_area")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("vl_area", map.get("vl_area"));
                if (value != null) {
                    this.vlArea = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("vl_error")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("vl_error", map.get("vl_error"));
                if (value != null) {
                    this.vlError = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("vl_area_update")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("vl_area_update", map.get("vl_area_update"));
                if (value != null) {
                    this.vlAreaUpdate = value.booleanValue();
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Example: "60" sets vlAreaGetInterval to 60; "" (empty text) is SET_VALUE but fails
        // Integer.parseInt, so the state becomes NO_KEY.
        if (ResponseState.SET_VALUE == checkResponseState("vl_area_get_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("vl_area_get_interval", map.get("vl_area_get_interval"));
                if (value != null) {
                    this.vlAreaGetInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (ResponseState.SET_VALUE == checkResponseState("vl_log_send_interval")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("vl_log_send_interval", map.get("vl_log_send_interval"));
                if (value != null) {
                    this.vlLogSendInterval = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Reads "debug_level" into debugLevel and the append-data flag that starts true.
     */
    private final void applyDebugSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("debug_level")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("debug_level", map.get("debug_level"));
                if (value != null) {
                    this.debugLevel = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // The key is matched exactly as written, hyphen and digits included, so a differently
        // spelled key is NO_KEY and the flag stays true.
        if (ResponseState.SET_VALUE == checkResponseState("ppsdk1-24_appenddata_no_send_flag")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Boolean value = parseBoolean("ppsdk1-24_appenddata_no_send_flag", map.get("ppsdk1-24_appenddata_no_send_flag"));
                if (value != null) {
                    this.ppsdk124AppendDataNoSendFlag = value.booleanValue();
                    // Both returns end the method after this last block, so no later key is
                    // skipped by them.
                    return;
                }
                return;
            }
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Reads the location accuracy and timestamp values as ints.
     */
    private final void applyLocationSettings() {

        if (ResponseState.SET_VALUE == checkResponseState("loc_accuracy")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("loc_accuracy", map.get("loc_accuracy"));
                if (value != null) {
                    this.locAccuracy = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Values outside the int range, such as "10000000000", make Integer.parseInt throw, so
        // locTimestamp stays 0 and the key becomes NO_KEY.
        if (ResponseState.SET_VALUE == checkResponseState("loc_timestamp")) {
            HashMap<String, String> map = this.responseMap;
            if (map != null) {
                Integer value = parseInteger("loc_timestamp", map.get("loc_timestamp"));
                if (value != null) {
                    this.locTimestamp = value;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Converts a SET_VALUE text to an Integer with Integer.parseInt. On any exception it logs the
     * key and text, re-marks the key NO_KEY and returns null, so the caller leaves its field
     * unchanged.
     */
    private final Integer parseInteger(String key, String param) {
        Integer num;
        try {
            if (param != null) {
                num = Integer.parseInt(param);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } catch (Exception e) {
            Logger.instance.logError("[AppConfig] key : " + key + ", param: " + param + ", Integer parse error: " + e.getLocalizedMessage(), e);
            num = null;
            Map<String, ResponseState> map = this.responseStateMap;
            if (map != null) {
                // Overwrites the SET_VALUE that checkResponseState just stored, so the state map
                // shows which keys were unusable and not just which were present.
                map.put(key, ResponseState.NO_KEY);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("responseStateMap");
                throw null;
            }
        }
        return num;
    }

    /**
     * Classifies one key and records the result in responseStateMap before returning it.
     * containsKey separates an absent key (NO_KEY) from a key mapped to null.
     */
    private final ResponseState checkResponseState(String key) {
        ResponseState responseState;
        HashMap<String, String> hashMap = this.responseMap;
        if (hashMap != null) {
            if (hashMap.containsKey(key)) {
                valueCheck: {
                    HashMap<String, String> hashMap2 = this.responseMap;
                    if (hashMap2 == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    } else if (hashMap2.get(key) != null) {
                        HashMap<String, String> hashMap3 = this.responseMap;
                        if (hashMap3 == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else if (!Intrinsics.areEqual("null", hashMap3.get(key))) {
                            Logger logger = Logger.instance;
                            StringBuilder append = new StringBuilder().append("[AppConfig][checkResponse] key:").append(key).append("に値が存在.: ");
                            HashMap<String, String> hashMap4 = this.responseMap;
                            if (hashMap4 != null) {
                                logger.logDebug(append.append(hashMap4.get(key)).toString());
                                responseState = ResponseState.SET_VALUE;
                                break valueCheck;
                            } else {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                        }
                    }
                    // キーはあるが値が null または文字列 "null" の場合
                    Logger.instance.logDebug("[AppConfig][checkResponse] key:" + key + "はnull.");
                    responseState = ResponseState.NULL_VALUE;
                }
            } else {
                Logger.instance.logDebug("[AppConfig][checkResponse] key:" + key + "はAppConfigに存在しない.");
                responseState = ResponseState.NO_KEY;
            }
            // Every classified key gets an entry, so after construction the state map holds one
            // entry for each key the apply steps looked up.
            Map<String, ResponseState> map = this.responseStateMap;
            if (map != null) {
                map.put(key, responseState);
                return responseState;
            }
            Intrinsics.throwUninitializedPropertyAccessException("responseStateMap");
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Accepts only the exact, case-sensitive texts "true" and "false". Any other text is logged,
     * the key is re-marked NO_KEY, and null is returned so the caller keeps the field's current
     * value.
     */
    private final Boolean parseBoolean(String key, String param) {
        try {
            if (Intrinsics.areEqual("true", param) || Intrinsics.areEqual("false", param)) {
                return Boolean.parseBoolean(param);
            }
        } catch (Exception e) {
            Logger logger = Logger.instance;
            LogHelper.logExceptionWith(e, new StringBuilder().append("[AppConfig] key : ").append(key).append(", param: ").append(param).append(", Boolean parse error: "), logger, e);
        }
        // Reached for every text other than "true" or "false", for example "TRUE", "1" or "yes".
        Logger.instance.logDebug("[AppConfig] key : " + key + ", param:" + param + ", 判定文字ではないのでNO_KEY扱い.");
        Map<String, ResponseState> map = this.responseStateMap;
        if (map != null) {
            map.put(key, ResponseState.NO_KEY);
            return null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("responseStateMap");
        throw null;
    }

    /**
     * Holds no fields or methods; the single COMPANION instance exists only as a shared static
     * object.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker argument is ignored.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
