/*
 * Helpers for percent-encoding strings for URLs. encodeUriSafe replaces the five characters !'()*
 * in a string with their escapes. encodeUrl runs URLEncoder with UTF-8 and can restore slashes
 * afterwards.
 */
package jp.evvetro.android.util;

import java.net.URLEncoder;

/**
 * URLエンコード用ユーティリティクラス.
 */
public final class UrlUtil {

    public static final UrlUtil INSTANCE = new UrlUtil();

    private UrlUtil() {

    }

    /**
     * 記号(!'()*)をパーセントエンコードする.<br/>
     *
     * @param uriStr エンコード対する文字列.
     * @return       エンコードされた文字列.
     */
    public String encodeUriSafe(String uriStr) {
        if (uriStr.isEmpty()) {
            return uriStr;
        }

        // "%" in the input is left as is, so "a!(" becomes "a%21%28" and an existing escape such
        // as "%21" is not double-encoded.
        String ret = uriStr;
        try {
            ret = ret.replace("!", "%21");
            ret = ret.replace("'", "%27");
            ret = ret.replace("(", "%28");
            ret = ret.replace(")", "%29");
            ret = ret.replace("*", "%2A");
        } catch (Exception ignore) {
        }
        return ret;
    }

    /**
     * URLをエンコードする.<br/>
     *
     * @param url        エンコードするURL.
     * @param isSlashesAllowed スラッシュ含有フラグ. true:スラッシュ含む/false:スラッシュ含まない.
     * @return           エンコードされたURL.
     */
    public String encodeUrl(String url, boolean isSlashesAllowed) {
        try {
            // URLEncoder applies form encoding: a space becomes "+" and "/" becomes "%2F", so "a/b
            // c" gives "a%2Fb+c", or "a/b+c" when slashes are allowed.
            String encodeUrl = URLEncoder.encode(url, "UTF-8");
            if (isSlashesAllowed) {
                encodeUrl = encodeUrl.replace("%2F", "/");
            }
            return encodeUrl;
        } catch (Exception e) {
            // On any failure the input is returned unencoded.
            return url;
        }
    }
}
