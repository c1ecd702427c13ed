package jp.evvetro.android;

import java.io.Serializable;

/**
 * Why a notice was not shown, broadcast with action jp.evvetro.android.ERROR_CAUSE.
 */
public final class PPErrorCause implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ErrorKind {
        NOTIFICATION
    }

    public enum ErrorCause {
        NOTIFICATION_INFO,
        FREQUENCY_PER_NOTIFICATION,
        FREQUENCY_OPENED_COUNT,
        FREQUENCY_PER_DAY,
        FREQUENCY_NG_TIME,
        FREQUENCY_LOCAL_PER_DAY,
        FREQUENCY_LOCAL_NG_TIME
    }

    private final ErrorKind errorKind;
    private final ErrorCause errorCause;

    public PPErrorCause(ErrorKind errorKind, ErrorCause errorCause) {
        this.errorKind = errorKind;
        this.errorCause = errorCause;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public ErrorCause getErrorCause() {
        return errorCause;
    }
}
