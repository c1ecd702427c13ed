/*
 * Turns the UUID stored by UuidPrefs into the logger key by passing it through
 * StringShifter.rotateLeadingHexDigit.
 */
package jp.evvetro.android.logger.key;

import android.content.Context;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.logger.device.StringShifter;
import jp.evvetro.android.logger.device.prefs.UuidPrefs;

/**
 * ロガーが参照するキーを提供するクラスを定義します。
 */
public final class LoggerKeyProvider {

    /**
     * {@link LoggerKeyProvider}のインスタンスです。
     */
    public static final LoggerKeyProvider INSTANCE = new LoggerKeyProvider();

    /**
     * イニシャライザ。
     */
    private LoggerKeyProvider() {
    }

    /**
     * 保存済みの値を変換したキーを返却します。
     *
     * @param context  コンテキスト。
     * @return キー。取得できない場合はnull。
     */
    public final String resolveKey(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // A new UuidPrefs is built on every call, so nothing is cached between calls.
        final UuidPrefs uuidPrefs = new UuidPrefs(context);
        String loggerKey = null;
        final String prop;
        try {
            // Any exception while reading the stored value ends the call with null.
            prop = uuidPrefs.getUuid();
        } catch (Exception ignored) {
            return null;
        }
        // TextUtils.isEmpty is true for null and for an empty string, so both return null without
        // calling StringShifter.
        if (!TextUtils.isEmpty(prop)) {
            final StringShifter str = StringShifter.INSTANCE;
            if (prop == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            loggerKey = str.rotateLeadingHexDigit(prop);
        }
        return loggerKey;
    }
}
