package jp.evvetro.android;

/**
 * This is the common tag view. PPWifiTag implements it, returning "wifi_tag_id" as its tag dir and
 * null as its event.
 */
public interface PPTagInf {
    /**
     * タグに紐づくPPElementInfを取得するインタフェース
     *
     * @return element
     */
    PPElementInf getElement();

    /**
     * タグイベントを取得するインタフェース
     */
    String getEvent();

    /**
     * タグIDを取得するインタフェース
     *
     * @return getTagId
     */
    String getTagId();

    /**
     * タグ種別を取得するインタフェース
     *
     * @return getTargetTagDir
     */
    String getTargetTagDir();
}
