package common.util.text.log;

import jp.evvetro.android.util.Logger;

/**
 * The SDK's log-message helper: starts a message in a StringBuilder, and logs a message with a
 * value or with an exception's message through a {@link Logger}. Callers know it under several
 * names; each name below is one of those forms.
 */
public class LogHelper {

    /** A message that starts with the given text. */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newLogBuilder(String text) { return newBuilder(text); }
    public static StringBuilder builder(String text) { return newBuilder(text); }
    public static StringBuilder createLogBuilder(String text) { return newBuilder(text); }
    public static StringBuilder newMessage(String text) { return newBuilder(text); }
    public static StringBuilder formatMessage(String text) { return newBuilder(text); }
    public static StringBuilder startLogMessage(String text) { return newBuilder(text); }
    public static StringBuilder newStringBuilder(String text) { return newBuilder(text); }
    public static StringBuilder newMessageBuilder(String text) { return newBuilder(text); }
    public static StringBuilder format(String text) { return newBuilder(text); }
    public static StringBuilder buildLogMessage(String text) { return newBuilder(text); }

    /** A message that starts with the given text and a value. */
    public static StringBuilder buildLogMessage(String text, Object value) {
        return newBuilder(text).append(value);
    }

    /** Appends four pieces to a statement being built. */
    public static void appendPieces(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first).append(second).append(third).append(fourth);
    }

    public static String concat(Object first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third).toString();
    }

    /** Logs the message with the exception's own message appended, as an error. */
    public static void logException(Throwable e, StringBuilder message, Logger logger, Throwable cause) {
        message.append(e.getMessage());
        logger.logError(message.toString(), cause);
    }

    public static void appendMessageAndLog(Throwable e, StringBuilder message, Logger logger, Throwable cause) { logException(e, message, logger, cause); }
    public static void logThrowable(Throwable e, StringBuilder message, Logger logger, Throwable cause) { logException(e, message, logger, cause); }
    public static void logWithBuilder(Throwable e, StringBuilder message, Logger logger, Throwable cause) { logException(e, message, logger, cause); }
    public static void logExceptionWith(Throwable e, StringBuilder message, Logger logger, Throwable cause) { logException(e, message, logger, cause); }
    public static void logWithMessage(Throwable e, StringBuilder message, Logger logger, Throwable cause) { logException(e, message, logger, cause); }

    /** Logs the text followed by the value, as a debug message. */
    public static void logWithMemo(String text, Object value, Logger logger) {
        logger.logDebug(text + value);
    }

    public static void logConcatenated(String text, Object value, Logger logger) { logWithMemo(text, value, logger); }
    public static void logWithParam(String text, Object value, Logger logger) { logWithMemo(text, value, logger); }
    public static void logBoolean(String text, boolean value, Logger logger) { logWithMemo(text, value, logger); }
    public static void log(String text, Object value, Logger logger) { logWithMemo(text, value, logger); }
}
