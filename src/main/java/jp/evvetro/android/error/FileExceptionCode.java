/*
 * Single fixed code, 7500, that ExceptionConverter assigns to a FileNotFoundException.
 */
package jp.evvetro.android.error;

public enum FileExceptionCode {
    FILE_EXCEPTION(7500);

    private final int code;

    FileExceptionCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
