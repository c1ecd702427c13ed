package g.o;

/** Kotlin's kotlin.text.StringsKt under the shortened names the SDK's Java classes call. */
public class StringsKt {

    /** equals(a, b, ignoreCase) */
    public static boolean d(String first, String second, boolean ignoreCase) {
        return kotlin.text.StringsKt.equals(first, second, ignoreCase);
    }

    /** contains(text, other, ignoreCase) with Kotlin's default-argument mask: the S3 file URLs
     *  it tests for ".json.gz" end in "?uuid=...", so only contains can match them */
    public static boolean b(String text, String other, boolean ignoreCase, int mask) {
        return kotlin.text.StringsKt.contains(text, other, (mask & 2) == 0 && ignoreCase);
    }

    /** startsWith(text, prefix, ignoreCase) with Kotlin's default-argument mask */
    public static boolean startsWith$default(String text, String prefix, boolean ignoreCase, int mask) {
        return kotlin.text.StringsKt.startsWith(text, prefix, (mask & 2) == 0 && ignoreCase);
    }
}
