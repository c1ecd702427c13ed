package g.o;

import java.nio.charset.Charset;

/** Kotlin's kotlin.text.Charsets under the shortened names the SDK's Java classes use. */
public class Charsets {

    /** UTF_8 */
    public static final Charset a = kotlin.text.Charsets.UTF_8;
}
