/*
 * Data-validation SdkException with code 7002. The wrapping form prefixes the cause's message and
 * reports the cause's class name as exceptionName, while the no-argument form keeps this class's
 * own name.
 */
package jp.evvetro.android.error.exception;

import jp.evvetro.android.error.DataValidateCode;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SdkInputException extends SdkException {
    public static final Companion Companion = new Companion(null);

    public SdkInputException(Throwable t) {
        // t must be non-null because its message and class are read. A null message appears as the
        // text null after the prefix.
        super("PPSDKInputException: " + t.getMessage(), t, DataValidateCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
        String name = t.getClass().getName();
        setExceptionName(name);
    }

    public SdkInputException() {
        super("PPSDKInputException", DataValidateCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
