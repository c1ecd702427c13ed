/*
 * Codes 7900 to 7903 for generic failures; ExceptionConverter also uses 7902 whenever no listed
 * class matches.
 */
package jp.evvetro.android.error;

public enum GeneralExceptionCode {
    IO_EXCEPTION(7900),
    RUNTIME_EXCEPTION(7901),
    EXCEPTION(7902),
    ERROR(7903);

    private final int code;

    GeneralExceptionCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
