/*
 * Single fixed code, 7200, that ExceptionConverter assigns to a DeadObjectException.
 */
package jp.evvetro.android.error;

public enum DeadObjectCode {
    DEAD_OBJECT_EXCEPTION(7200);

    private final int code;

    DeadObjectCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
