/*
 * Collects the fields of one error log report and turns them into a URL query string held as the
 * inherited body. Callers set the fields, call createLogData (or createLogText, which only calls
 * it), then read the text with getBody or getLogText. A second set of accessors, under the
 * error_log_data names, reads and writes the same fields, and setId stores a row id in the
 * inherited type. Category lives in a field of this class that starts as "error", and overridden
 * accessors keep it there.
 */
package jp.evvetro.android.entity;

import android.net.Uri;

import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.UrlUtil;
import common.util.text.log.LogHelper;

/**
 * extend TextEntity
 */
public final class LogDataEntity extends TextEntity {

    /**
     * Own serialization ID for this subclass, independent of TextEntity's.
     */
    private static final long serialVersionUID = -9048574354324441759L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private String category = "error";

    /**
     * String: ppm2_error
     */
    private String campaignAct = "ppm2_error";
    /**
     * String: OS
     */
    private String os = "android";

    /**
     * String: SDKバージョン
     */
    private String sdkVersion;
    /**
     * String: ランダムな文字列
     */
    private String random;
    /**
     * String: app key
     */
    private String appKey;
    /**
     * String: ckp
     */
    private String ckp;
    /**
     * String: cp_app
     */
    private String campaignApp;
    /**
     * String: cp_time
     */
    private String campaignTime;
    /**
     * String: cp_date
     */
    private String campaignDate;
    /**
     * String: cp_tccm
     */
    private String campaignTccm;
    /**
     * String: ロケーションパターンコード
     */
    private String campaignLocPm;
    /**
     * String: スマートフォンアプリプッシュパターンコード
     */
    private String campaignSdkPushPm;
    /**
     * String: BLパターンコード
     */
    private String campaignBlPm;
    /**
     * String: WFパターンコード
     */
    private String campaignWfPm;
    /**
     * String: [sdk] SDKの起動状態
     */
    private String sdkStarted;
    /**
     * String: [beacon] Beaconの起動状態
     */
    private String beaconStarted;
    /**
     * String: [geoarea] GeoAreaの起動状態
     */
    private String geoareaStarted;
    /**
     * String: [wifi] Wi-Fiの起動状態
     */
    private String wifiStarted;
    /**
     * String: 接続形態
     */
    private String networkState;
    /**
     * String: 端末の合計ストレージ容量
     */
    private String totalStorageCapacity;
    /**
     * String: 現在の空き容量
     */
    private String freeStorageCapacity;
    /**
     * String: stack_trace error_log
     */
    private String stackTrace;

    /**
     * String: API errorCode error_log
     */
    private String errorCode;

    /**
     * String: API errorName error_log
     */
    private String errorName;

    /**
     * String: API errorMessage error_log
     */
    private String errorMessage;

    /**
     * int: duplicate counter
     */
    private int duplicateCount;

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void createLogData() {
        // Each appendQueryParameter call adds key=value to the query in call order, with key and
        // value encoded by Uri.Builder, so keys reach the output exactly in the order written, ver
        // first and duplicate_count last. No field is checked before its call, so every key is
        // appended whether or not its field was set. cp_type goes through getCategory, which
        // returns this class's category, "error" unless changed. The int duplicateCount becomes
        // text through String.valueOf; for a count of 3 the query ends with duplicate_count=3.
        try {
            // UrlBuilder
            Uri.Builder ub = new Uri.Builder();

            // SDKバージョン = ver
            ub.appendQueryParameter("ver", sdkVersion);
            // ランダムな文字列 = rnd
            ub.appendQueryParameter("rnd", random);
            // OS = os
            ub.appendQueryParameter("os", os);
            // app key = app_key
            ub.appendQueryParameter("app_key", appKey);
            // ckp = ckp
            ub.appendQueryParameter("ckp", ckp);
            // campaign app = cp_app
            ub.appendQueryParameter("cp_app", campaignApp);
            // campaign time = cp_time
            ub.appendQueryParameter("cp_time", campaignTime);
            // 日付 = cp_date
            ub.appendQueryParameter("cp_date", campaignDate);
            // category = cp_type
            ub.appendQueryParameter("cp_type", getCategory());
            // tccm = cp_tccm
            ub.appendQueryParameter("cp_tccm", campaignTccm);
            // ppm2_error = cp_act
            ub.appendQueryParameter("cp_act", campaignAct);
            // ロケーションパターンコード = cp_loc_pm
            ub.appendQueryParameter("cp_loc_pm", campaignLocPm);
            // スマートフォンアプリプッシュパターンコード = cp_sdk_push_pm
            ub.appendQueryParameter("cp_sdk_push_pm", campaignSdkPushPm);
            // BLパターンコード = cp_bl_pm
            ub.appendQueryParameter("cp_bl_pm", campaignBlPm);
            // WFパターンコード = cp_wf_pm
            ub.appendQueryParameter("cp_wf_pm", campaignWfPm);
            // SDKの起動状態 = sdk_started
            ub.appendQueryParameter("sdk_started", sdkStarted);
            // Beaconの起動状態 = beacon_started
            ub.appendQueryParameter("beacon_started", beaconStarted);
            // GeoAreaの起動状態 = geoarea_started
            ub.appendQueryParameter("geoarea_started", geoareaStarted);
            // Wi-Fiの起動状態 = wifi_started
            ub.appendQueryParameter("wifi_started", wifiStarted);
            // 接続形態 = network_state
            ub.appendQueryParameter("network_state", this.networkState);
            // 端末の合計ストレージ容量 = total_storage_capacity
            ub.appendQueryParameter("total_storage_capacity", totalStorageCapacity);
            // 現在の空き容量 = free_storage_capacity
            ub.appendQueryParameter("free_storage_capacity", freeStorageCapacity);
            // stack_trace error_log
            ub.appendQueryParameter("stack_trace", stackTrace);

            // API error_code error_log
            ub.appendQueryParameter("error_code", errorCode);

            // API error_name error_log
            ub.appendQueryParameter("error_name", errorName);

            // API error_message error_log
            ub.appendQueryParameter("error_message", errorMessage);

            // duplicate count
            ub.appendQueryParameter("duplicate_count", String.valueOf(duplicateCount));

            // Builds the Uri and takes its string form, which carries the encoded parameters in
            // the order appended.
            String array = ub.build().toString();

            // Passes the string through UrlUtil.INSTANCE.encodeUriSafe and stores the result as
            // the inherited body; this is the only place in this class that writes body, so
            // getLogText reads what the last successful run produced.
            setBody(UrlUtil.INSTANCE.encodeUriSafe(array));
        } catch (Exception e) {
            // An Exception from building or encoding stops here instead of reaching the caller;
            // body then keeps its earlier value, which is null on a fresh entity.
            Logger logger = Logger.INSTANCE;
            // Logs the exception through LogHelper with a fixed method prefix, sending it to the
            // shared Logger instance.
            LogHelper.logException(e, LogHelper.format("[PPErrorLogDataEntity][createLogData] : "), logger, e);
        }
    }

    /**
     * Returns the error code as set by the caller; null until setErrorCode, since the field has no
     * initial value.
     */
    public final String getErrorCode() {
        return this.errorCode;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final String getErrorName() {
        return this.errorName;
    }

    public final void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Read by createLogData as duplicate_count; it starts at 0, which is sent as "0" when never
     * set.
     */
    public final int getDuplicateCount() {
        return this.duplicateCount;
    }

    public final void setDuplicateCount(int duplicateCount) {
        this.duplicateCount = duplicateCount;
    }

    /**
     * Overrides TextEntity's accessor so category lives in this class's own field, which starts as
     * "error"; the inherited category field is not touched by these calls.
     */
    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns this class's category, the value createLogData sends as cp_type.
     */
    @Override
    public String getCategory() {
        return this.category;
    }

    /**
     * Sent as ver; the field has no initial value, so it stays null until set.
     */
    public final void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public final String getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Sent as rnd; the caller's string is used unchanged.
     */
    public final void setRandom(String random) {
        this.random = random;
    }

    public final String getRandom() {
        return this.random;
    }

    /**
     * Sent as app_key; also null until set.
     */
    public final void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public final String getAppKey() {
        return this.appKey;
    }

    /**
     * Sent as ckp; the error_log_data name getPpUuid reads this same field.
     */
    public final void setCkp(String ckp) {
        this.ckp = ckp;
    }

    public final String getCkp() {
        return this.ckp;
    }

    /**
     * Sent as cp_app and shared with getPackageName and setPackageName.
     */
    public final void setCampaignApp(String campaignApp) {
        this.campaignApp = campaignApp;
    }

    public final String getCampaignApp() {
        return this.campaignApp;
    }

    /**
     * Sent as cp_time; also reachable as getLogCreateTime and setLogCreateTime.
     */
    public final void setCampaignTime(String campaignTime) {
        this.campaignTime = campaignTime;
    }

    public final String getCampaignTime() {
        return this.campaignTime;
    }

    /**
     * Sent as cp_date; also reachable as getLogCreateDate and setLogCreateDate.
     */
    public final void setCampaignDate(String campaignDate) {
        this.campaignDate = campaignDate;
    }

    public final String getCampaignDate() {
        return this.campaignDate;
    }

    /**
     * Sent as cp_tccm; the alias getSdkVersionCode reads this field, not sdkVersion.
     */
    public final void setCampaignTccm(String campaignTccm) {
        this.campaignTccm = campaignTccm;
    }

    public final String getCampaignTccm() {
        return this.campaignTccm;
    }

    /**
     * Sent as cp_loc_pm; the alias getLocationState reads this field.
     */
    public final void setCampaignLocPm(String campaignLocPm) {
        this.campaignLocPm = campaignLocPm;
    }

    public final String getCampaignLocPm() {
        return this.campaignLocPm;
    }

    /**
     * Sent as cp_sdk_push_pm; aliased by getSdkPushState.
     */
    public final void setCampaignSdkPushPm(String campaignSdkPushPm) {
        this.campaignSdkPushPm = campaignSdkPushPm;
    }

    public final String getCampaignSdkPushPm() {
        return this.campaignSdkPushPm;
    }

    /**
     * Sent as cp_bl_pm; aliased by getBluetoothState.
     */
    public final void setCampaignBlPm(String campaignBlPm) {
        this.campaignBlPm = campaignBlPm;
    }

    public final String getCampaignBlPm() {
        return this.campaignBlPm;
    }

    /**
     * Sent as cp_wf_pm; aliased by getWifiState, not by getWifiStarted.
     */
    public final void setCampaignWfPm(String campaignWfPm) {
        this.campaignWfPm = campaignWfPm;
    }

    public final String getCampaignWfPm() {
        return this.campaignWfPm;
    }

    /**
     * Sent as network_state; it has no alias among the error_log_data names.
     */
    public final void setNetworkState(String networkState) {
        this.networkState = networkState;
    }

    public final String getNetworkState() {
        return this.networkState;
    }

    /**
     * Sent as sdk_started, alongside the beacon, geoarea and wifi started values.
     */
    public final void setSdkStarted(String sdkStarted) {
        this.sdkStarted = sdkStarted;
    }

    public final String getSdkStarted() {
        return this.sdkStarted;
    }

    public final void setBeaconStarted(String beaconStarted) {
        this.beaconStarted = beaconStarted;
    }

    public final String getBeaconStarted() {
        return this.beaconStarted;
    }

    /**
     * Sent as geoarea_started; getGeoStarted reads the same field.
     */
    public final void setGeoareaStarted(String geoareaStarted) {
        this.geoareaStarted = geoareaStarted;
    }

    public final String getGeoareaStarted() {
        return this.geoareaStarted;
    }

    public final void setWifiStarted(String wifiStarted) {
        this.wifiStarted = wifiStarted;
    }

    public final String getWifiStarted() {
        return this.wifiStarted;
    }

    /**
     * Sent as total_storage_capacity; getTotalStorage reads the same field.
     */
    public final void setTotalStorageCapacity(String totalStorageCapacity) {
        this.totalStorageCapacity = totalStorageCapacity;
    }

    public final String getTotalStorageCapacity() {
        return this.totalStorageCapacity;
    }

    /**
     * Sent as free_storage_capacity; getFreeStorage reads the same field.
     */
    public final void setFreeStorageCapacity(String freeStorageCapacity) {
        this.freeStorageCapacity = freeStorageCapacity;
    }

    public final String getFreeStorageCapacity() {
        return this.freeStorageCapacity;
    }

    /**
     * Sent as stack_trace; appended just before the error code, name and message.
     */
    public final void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public final String getStackTrace() {
        return this.stackTrace;
    }

//</editor-fold>

//<editor-fold desc="error_log_data names">

    // ErrorLogDao stores and reads this entity under the error_log_data column names. The columns
    // follow the fields above in order, so each name below is one of those fields.

    public final int getSendLogFaultCount() { return getCount(); }
    /**
     * The fault count is the inherited TextEntity count, not a field of this class, so setCount
     * and this setter write the same value.
     */
    public final void setSendLogFaultCount(int faultCount) { setCount(faultCount); }
    /**
     * Same field as getDuplicateCount, so this value also ends up as duplicate_count.
     */
    public final int getDuplicateLogCount() { return this.duplicateCount; }
    public final void setDuplicateLogCount(int duplicateCount) { this.duplicateCount = duplicateCount; }
    public final String getPpUuid() { return this.ckp; }
    public final void setPpUuid(String ckp) { this.ckp = ckp; }
    public final String getPackageName() { return this.campaignApp; }
    public final void setPackageName(String campaignApp) { this.campaignApp = campaignApp; }
    public final String getLogCreateTime() { return this.campaignTime; }
    public final void setLogCreateTime(String campaignTime) { this.campaignTime = campaignTime; }
    public final String getLogCreateDate() { return this.campaignDate; }
    public final void setLogCreateDate(String campaignDate) { this.campaignDate = campaignDate; }
    public final String getSdkVersionCode() { return this.campaignTccm; }
    public final void setSdkVersionCode(String campaignTccm) { this.campaignTccm = campaignTccm; }
    public final String getLocationState() { return this.campaignLocPm; }
    public final void setLocationState(String campaignLocPm) { this.campaignLocPm = campaignLocPm; }
    public final String getSdkPushState() { return this.campaignSdkPushPm; }
    public final void setSdkPushState(String campaignSdkPushPm) { this.campaignSdkPushPm = campaignSdkPushPm; }
    public final String getBluetoothState() { return this.campaignBlPm; }
    public final void setBluetoothState(String campaignBlPm) { this.campaignBlPm = campaignBlPm; }
    public final String getWifiState() { return this.campaignWfPm; }
    public final void setWifiState(String campaignWfPm) { this.campaignWfPm = campaignWfPm; }
    public final String getGeoStarted() { return this.geoareaStarted; }
    public final void setGeoStarted(String geoareaStarted) { this.geoareaStarted = geoareaStarted; }
    public final String getTotalStorage() { return this.totalStorageCapacity; }
    public final void setTotalStorage(String totalStorageCapacity) { this.totalStorageCapacity = totalStorageCapacity; }
    public final String getFreeStorage() { return this.freeStorageCapacity; }
    public final void setFreeStorage(String freeStorageCapacity) { this.freeStorageCapacity = freeStorageCapacity; }

    /** The row _id, kept in type as LogSender reads it. */
    public final void setId(int id) { setType(id); }

    /**
     * Only calls createLogData, so it shares that method's parameter order and its catch-all error
     * handling.
     */
    public final void createLogText() { createLogData(); }

    /**
     * Returns the inherited body, null until a createLogData run reaches setBody.
     */
    public final String getLogText() { return getBody(); }

//</editor-fold>

}
