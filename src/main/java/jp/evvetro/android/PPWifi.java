package jp.evvetro.android;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PP基盤に登録されている無線LANアクセスポイント(Wifi)のエンティティです。
 */
public final class PPWifi implements Serializable, PPElementInf {

    /**
     * Fixed at 1. A field change that breaks compatibility with old serialized forms needs this
     * value raised.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An empty holder with a private constructor. It has no members.
     */
    public static final Companion Companion = new Companion();

    /**
     * PP基盤によりWifiに附与されるID。
     */
    @NonNull private final String wifiId;

    /**
     * アクセスポイントのBSSID。
     */
    @NonNull private final String bssid;

    /**
     * WifiのUUID。
     */
    @NonNull private final String wifiUuid;

    /**
     * Wifi の名称を表す文字列
     */
    @NonNull private String name;

    /**
     * Wifiタグ。
     */
    @NonNull private List<PPWifiTag> tags;


    /**
     * PPWifiインスタンス生成。
     *
     * @param wifiId    ID
     * @param wifiName  名前
     * @param bssid     BSSID
     * @param wifiUuid wifiUuid
     * @param tags      タグリスト（コピーして保持します）
     */
    public PPWifi(@NonNull final String wifiId, @NonNull final String wifiName, @NonNull final String bssid, @NonNull final String wifiUuid,
            @NonNull final List<PPWifiTag> tags) {
        this.wifiId = wifiId;
        this.bssid = bssid;
        this.wifiUuid = wifiUuid;
        this.name = wifiName;
        // The list is copied, so later changes to the caller's list do not reach this object.
        this.tags = new ArrayList<>(tags);
    }

    /**
     * BSSID({@link #bssid})を取得するメソッド。<br>
     *
     * @return BSSID
     */
    @NonNull
    public String getBssid() {
        return bssid;
    }

    /**
     * [interface内部利用メソッド] 要素のIDとしてBSSIDを取得します。
     *
     * @return BSSID
     */
    @NonNull
    @Override
    public String getId() {
        // The element id is the BSSID, not wifiId.
        return bssid;
    }

    /**
     * [interface内部利用メソッド] 要素の種類（wifi）を取得します。
     *
     * @return "wifi"
     */
    @NonNull
    @Override
    public String getKind() {
        return "wifi";
    }

    /**
     * Wifiの名称を表す文字列({@link #name})を取得するメソッド。<br>
     *
     * @return 名称
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Wifiタグ({@link #tags})を取得するメソッド。<br>
     *
     * @return Wifiタグ
     */
    @NonNull
    public List<PPWifiTag> getTags() {
        // Returns the held list itself, so changes made by the caller alter this object's tags.
        return tags;
    }

    /**
     * wifiId({@link #wifiId})を取得するメソッド。<br>
     *
     * @return ID
     */
    @NonNull
    public String getWifiId() {
        return wifiId;
    }

    /**
     * wifiUuid({@link #wifiUuid})を取得するメソッド。
     *
     * @return UUID
     */
    @NonNull
    public String getWifiUuid() {
        return wifiUuid;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
