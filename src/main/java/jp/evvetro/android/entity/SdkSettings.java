/*
 * Plain settings holder, neither a BaseEntity nor Serializable: token, api key, tag list, device
 * id, endpoint, an int interval and an enabled flag. References start null, interval at zero and
 * enabled false until the setters run.
 */
package jp.evvetro.android.entity;

import java.util.ArrayList;

public final class SdkSettings {

    private String token;

    private String apiKey;

    private ArrayList<String> tags;

    private String deviceId;

    private String endpoint;

    private int interval;

    private boolean enabled;

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getTags.
     */
    public final void setTags(ArrayList<String> arrayList) {
        this.tags = arrayList;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Stored as given; nothing here limits its range, so zero or negative values pass through.
     */
    public final void setInterval(int interval) {
        this.interval = interval;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // token
    public final String getToken() {
        return this.token;
    }

    // apiKey
    public final String getApiKey() {
        return this.apiKey;
    }

    // tag string list
    public final ArrayList<String> getTags() {
        return this.tags;
    }

    // deviceId
    public final String getDeviceId() {
        return this.deviceId;
    }

    // endpoint
    public final String getEndpoint() {
        return this.endpoint;
    }

    // interval
    public final int getInterval() {
        return this.interval;
    }

    // enabled
    public final boolean isEnabled() {
        return this.enabled;
    }

}
