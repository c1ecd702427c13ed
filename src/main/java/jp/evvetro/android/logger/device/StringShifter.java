/*
 * Replaces the first character of a string by shifting its hex value and keeps the rest of the
 * string unchanged.
 */
package jp.evvetro.android.logger.device;

import kotlin.jvm.internal.Intrinsics;

public final class StringShifter {
    private StringShifter() {
    }

    public final String rotateLeadingHexDigit(String str) {
        Intrinsics.checkParameterIsNotNull(str, "str");
        String substring = str.substring(0, 1);
        Intrinsics.checkExpressionValueIsNotNull(substring, "(this as java.lang.Strin…ing(startIndex, endIndex)");
        // Subtracts 7 modulo 16. "a1" gives 10-7=3, so "31", and "3f" gives -4&15=12, so "cf". The
        // digit comes out in lowercase, and an empty string or a first character that is not hex
        // throws.
        String hexString = Integer.toHexString((Integer.parseInt(substring, 16) - 7) & 15);
        String rest = str.substring(1);
        Intrinsics.checkExpressionValueIsNotNull(rest, "(this as java.lang.String).substring(startIndex)");
        return hexString + rest;
    }

    public static final StringShifter INSTANCE = new StringShifter();
}
