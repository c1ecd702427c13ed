/*
 * Single fixed code, 7100, that ExceptionConverter assigns to Android's SQLException.
 */
package jp.evvetro.android.error;

public enum SqlExceptionCode {
    SQL_EXCEPTION(7100);

    private final int code;

    SqlExceptionCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
