/*
 * Single fixed code, 7300, that ExceptionConverter assigns to an OutOfMemoryError.
 */
package jp.evvetro.android.error;

public enum OutOfMemoryCode {
    OUT_OF_MEMORY_EXCEPTION(7300);

    private final int code;

    OutOfMemoryCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
