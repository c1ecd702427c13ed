package jp.evvetro.android.entity;

import java.util.ArrayList;

/**
 * Not a BaseEntity and not Serializable, unlike the entity classes.
 */
public final class SdkSettings {

    /**
     * All string fields are null until set. interval defaults to 0 and enabled to false.
     */
    private String token;

    private String apiKey;

    /**
     * tags holds the caller's ArrayList reference. getTags returns that same list, so changes are
     * shared both ways.
     */
    private ArrayList<String> tags;

    private String deviceId;

    private String endpoint;

    /**
     * Stored as given. The class defines no unit and no lower bound.
     */
    private int interval;

    private boolean enabled;

    public final void setToken(String str) {
        this.token = str;
    }

    public final void setApiKey(String str) {
        this.apiKey = str;
    }

    public final void setTags(ArrayList<String> arrayList) {
        this.tags = arrayList;
    }

    public final void setDeviceId(String str) {
        this.deviceId = str;
    }

    public final void setEndpoint(String str) {
        this.endpoint = str;
    }

    public final void setInterval(int i) {
        this.interval = i;
    }

    public final void setEnabled(boolean z) {
        this.enabled = z;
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
