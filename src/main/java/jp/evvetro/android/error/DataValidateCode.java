/*
 * Fixed error codes 7001 to 7003 for data validation failures, read through getCode by the
 * SdkException subclasses.
 */
package jp.evvetro.android.error;

public enum DataValidateCode {
    SERVER_DATA_VALIDATE_EXCEPTION(7001),
    SDK_INPUT_DATA_VALIDATE_EXCEPTION(7002),
    INTERNAL_DATA_VALIDATE_EXCEPTION(7003);

    private final int code;

    DataValidateCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
