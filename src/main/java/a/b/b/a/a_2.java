package a.b.b.a;

import common.util.text.log.LogHelper;

/** The log-message helper under the short names some SDK classes call it by. */
public class a_2 extends LogHelper {

    public static StringBuilder l(String text) {
        return newBuilder(text);
    }

    public static void p(Throwable e, StringBuilder message, jp.evvetro.android.util.Logger logger, Throwable cause) {
        logException(e, message, logger, cause);
    }

    public static void r(String text, Object value, jp.evvetro.android.util.Logger logger) {
        logWithMemo(text, value, logger);
    }

    /** Appends four pieces to a statement being built. */
    public static void s(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first).append(second).append(third).append(fourth);
    }
}
