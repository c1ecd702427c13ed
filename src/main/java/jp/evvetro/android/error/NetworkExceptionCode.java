/*
 * Single fixed code, 7400, that ExceptionConverter shares across SSL, socket and timeout
 * exceptions.
 */
package jp.evvetro.android.error;

public enum NetworkExceptionCode {
    NETWORK_EXCEPTION(7400);

    private final int code;

    NetworkExceptionCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
