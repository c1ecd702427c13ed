/*
 * Stores one detected Wi-Fi entry: a fixed, non-null wifiId plus a mutable timestamp, level, kind
 * and BeaconGroup detail.
 */
package jp.evvetro.android.wifi.processor;

import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.entity.BeaconGroup;

public final class WifiRecord {
    private final String wifiId;
    private long timestamp;
    private int level;
    private int kind;
    private BeaconGroup detail;

    /**
     * timestamp, level and kind start at 0 and detail starts as null until they are set.
     */
    public WifiRecord(String wifiId){
        Intrinsics.checkParameterIsNotNull(wifiId, "wifiId");
        this.wifiId = wifiId;
    }

    public final long getTimestamp(){
        return this.timestamp;
    }

    public final void setLevel(int level){
        this.level = level;
    }

    public final void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public final void setDetail(BeaconGroup detail){
        this.detail = detail;
    }

    public final int getLevel(){
        return this.level;
    }

    public final void setKind(int kind){
        this.kind = kind;
    }

    public final int getKind(){
        return this.kind;
    }

    public final BeaconGroup getDetail(){
        return this.detail;
    }

    /**
     * detail may be null, since only wifiId is checked; timestamp and level stay 0.
     */
    public WifiRecord(String wifiId, BeaconGroup detail, int kind){
        Intrinsics.checkParameterIsNotNull(wifiId, "wifiId");
        this.wifiId = wifiId;
        this.detail = detail;
        this.kind = kind;
    }
}
