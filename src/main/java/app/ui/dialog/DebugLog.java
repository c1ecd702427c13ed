/*
 * Wraps android.util.Log behind a global switch and tag, both set by init. Every logging method
 * writes only while enabled is true, and it prefixes the message with the caller's file and line
 * taken from getTrace.
 */
package app.ui.dialog;

import android.util.Log;

public class DebugLog {
    @SuppressWarnings("FieldMayBeFinal")
    public static boolean enabled = false;
    @SuppressWarnings("FieldMayBeFinal")
    public static String tag = "logger";

    /** Called once by the Application at start: the tag and whether anything is logged. */
    public static void init(String tag, boolean enabled) {
        DebugLog.tag = tag;
        DebugLog.enabled = enabled;
    }

    public static String getTrace() {
        // Index 0 of this stack is getTrace itself, index 1 is the logging method that called it,
        // and index 2 is that method's caller. The result therefore reads like "(Main.java:42)"
        // for the code that asked to log. The length check returns an empty prefix when the stack
        // is too short.
        StackTraceElement[] stack = new Exception().getStackTrace();
        if (stack.length > 2) {
            return ("(" + stack[2].getFileName() + ":" + stack[2].getLineNumber() + ")");
        } else {
            return "";
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(tag, getTrace() + " : " + message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(tag, getTrace() + " : " + message);
        }
    }

    /** The same as error; some callers use this short name. */
    public static void e(String message) {
        if (enabled) {
            Log.e(tag, getTrace() + " : " + message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(tag, getTrace() + " : " + message);
        }
    }

    public static void errorWithCause(String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, getTrace() + " : " + message, throwable);
        }
    }

}
