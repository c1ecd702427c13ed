package jp.evvetro.android.validation

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.SdkException

/**
 * Base of the SDK's input validators. errorName is the fully qualified name of the SdkException
 * subclass a failed check is reported as; validate returns null for a valid value.
 */
abstract class Validator(val errorName: String) {

    /** Null is rejected unless a subclass allows it. */
    open fun allowsNull(): Boolean = false

    fun nullException(): SdkException =
        ExceptionConverter.convertWithName(NullPointerException("Parameter is Null object."), errorName)

    abstract fun validate(value: Any?): SdkException?
}
