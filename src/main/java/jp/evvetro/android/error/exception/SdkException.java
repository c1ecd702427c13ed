/*
 * Checked throwable that adds a numeric code and a reportable name to the standard message and
 * cause.
 */
package jp.evvetro.android.error.exception;

import common.util.text.log.LogHelper;

public class SdkException extends Throwable {
    private int code;
    private String exceptionName;

    /**
     * Leaves code at 0, and exceptionName is the runtime class name, so a subclass reports its own
     * name.
     */
    public SdkException() {
        String name = getClass().getName();
        this.exceptionName = name;
    }

    /**
     * The wrapping form takes the wrapped throwable's class name and stack trace as its own, so
     * logs show where the original failure happened. t must not be null, because getClass is
     * called on it.
     */
    public SdkException(String errorMessage, Throwable t, int code) {
        super(errorMessage, t);
        this.code = code;
        String name = t.getClass().getName();
        this.exceptionName = name;
        setStackTrace(t.getStackTrace());
    }

    public SdkException(String errorMessage, int code) {
        super(errorMessage);
        this.code = code;
        String name = getClass().getName();
        this.exceptionName = name;
    }

    public final int getCode() {
        return this.code;
    }

    public final void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public final String getExceptionName() {
        return this.exceptionName;
    }

    @Override
    public String toString() {
        // Uses exceptionName rather than the runtime class, so a wrapped IOException prints under
        // the IOException name, followed by ": " and the message when one exists.
        String name = this.exceptionName;
        String localizedMessage = getLocalizedMessage();
        if (localizedMessage != null) {
            return LogHelper.concat(name, ": ", localizedMessage);
        }
        return name;
    }
}
