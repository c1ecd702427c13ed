/*
 * Checks that a string is a run of one to eleven digits: null, empty and over-long input are
 * rejected before the platform digit test runs.
 */
package jp.evvetro.android.util;

import android.text.TextUtils;

public final class DigitsUtil {

    public static final DigitsUtil INSTANCE = new DigitsUtil();

    private DigitsUtil() {

    }

    /**
     * 指定文字列が数字検査.
     *
     * @param value 数字文字列.
     * @return 1〜11桁の数字ならtrue
     */
    public static boolean isDigitsOnly(String value) {
        if (value == null || value.isEmpty() || value.length() > 11) {
            return false;
        } else {
            // TextUtils.isDigitsOnly accepts any Unicode digit character, not only ASCII 0-9.
            return TextUtils.isDigitsOnly(value);
        }
    }
}
