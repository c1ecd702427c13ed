/*
 * Holds a tag registered for a Wifi access point, identified by ID and name, and implements
 * PPTagInf for the tag-notification path. A new tag has no parent visit. After
 * setParentWifiTagVisit links a PPWifiTagVisit, getElement follows that visit's PPWifiVisit to its
 * PPWifi; before that it returns null. The kind-specific values are constant: no event and the tag
 * directory "wifi_tag_id".
 */
package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 無線LANアクセスポイント毎の、PP基盤に登録されているタグ情報(PPWifiTag)のエンティティです。
 */
public final class PPWifiTag implements Serializable, PPTagInf {

    /**
     * serialVersionUID、規定値は1を指定
     */
    private static final long serialVersionUID = 1L;

    public static final Companion Companion = new Companion();

    /**
     * PP基盤によりタグに附与されるID
     */
    @NonNull private final String tagId;

    /**
     * タグ名
     */
    @NonNull private final String tagName;

    /**
     * 紐づくPPWifiTagVisit。
     */
    @Nullable private PPWifiTagVisit parentWifiTagVisit;

    /**
     * タグインスタンス生成。
     *
     * @param tagId        ID
     * @param tagName      名称
     */
    public PPWifiTag(@NonNull String tagId, @NonNull String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
        // Starts unlinked; the parent is attached later, and until then getElement returns null.
        this.parentWifiTagVisit = null;
    }

    /**
     * [interface内部利用メソッド] PPWifi取得。
     *
     * @return 紐づくPPWifi、未設定時はnull
     */
    @Nullable
    @Override
    public PPElementInf getElement() {
        PPElementInf wifi = null;
        // Only the parent visit is null-checked; the chain relies on PPWifiTagVisit declaring its
        // PPWifiVisit @NonNull.
        if (parentWifiTagVisit != null) {
            wifi = parentWifiTagVisit.getPpWifiVisit().getPpWifi();
        }
        return wifi;
    }

    /**
     * [interface内部利用メソッド]
     *
     * @return null
     */
    @Nullable
    @Override
    public String getEvent() {
        // Wifi tags carry no event, so callers of PPTagInf.getEvent must handle null for this
        // kind.
        return null;
    }

    /**
     * [interface内部利用メソッド] タグid取得。
     *
     * @return タグID
     */
    @NonNull
    @Override
    public String getTagId() {
        return tagId;
    }

    /**
     * タグ名({@link #tagName})を取得するメソッド。<br>
     *
     * @return タグ名
     */
    @NonNull
    public String getTagName() {
        return tagName;
    }


    /**
     * [interface内部利用メソッド] タグ種別取得。
     *
     * @return "wifi_tag_id"
     */
    @NonNull
    @Override
    public String getTargetTagDir() {
        return "wifi_tag_id";
    }

    /**
     * 紐づくPPWifiTagVisit({@link #parentWifiTagVisit})をセットするメソッド。<br>
     *
     * @param parentWifiTagVisit PPWifiTagVisit
     */
    public void setParentWifiTagVisit(@NonNull final PPWifiTagVisit parentWifiTagVisit) {
        // Replaces any earlier parent; the field is not final, so a tag can be relinked to a later
        // visit.
        this.parentWifiTagVisit = parentWifiTagVisit;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
