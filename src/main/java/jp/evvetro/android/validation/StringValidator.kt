/*
 * Checks one input value and returns the first failure as an SdkException instead of throwing it.
 * validate runs its checks in a fixed order: null, cast to String, empty, length, pattern. Any
 * exception along the way is caught and wrapped with errorName. A null value passes when the base
 * Validator allows null and otherwise fails before any string check runs.
 */
package jp.evvetro.android.validation

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.SdkException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class StringValidator(errorName: String) : Validator(errorName) {
    /**
     * With these defaults an empty string fails, and the length check is skipped because
     * checkLength is false.
     */
    private var allowEmpty = false
    private var expectedLength: Int = 0
    private var checkLength = false
    private var pattern: String? = null

    private fun checkNotNull(value: Any?) {
        if (this.allowsNull() || value != null) {
            return
        }
        throw this.nullException()
    }


    private fun checkNotEmpty(value: String) {
        if (!allowEmpty && value.isEmpty()) {
            val ex = IndexOutOfBoundsException("${value::class.java.name} is Empty.")
            throw ExceptionConverter.convertWithName(ex, errorName)
        }
    }

    private fun castToString(value: Any?): String {
        try {
            return value as String
        } catch (ex: ClassCastException) {
            throw ExceptionConverter.convertWithName(ex, errorName)
        }
    }

    /**
     * Example: with checkLength on and expectedLength 8, "abc" fails and the message reports
     * Length:3.
     */
    private fun checkLength(value: String) {
        var sb = StringBuilder("")
        if (checkLength && value.length != expectedLength) {
            sb.append(value::class.java.name).append(" (Length:").append(value.length).append(") is not the length of the assumed.")
            val ex = IndexOutOfBoundsException(sb.toString())
            throw ExceptionConverter.convertWithName(ex, errorName)
        }
    }

    private fun checkPattern(value: String?) {
        if (pattern == null) {
            return
        }
        if (value == null) {
            throw this.nullException()
        }
        // The pattern is compiled on every call. matches() requires the whole string to fit, so
        // with the pattern [0-9]+ "123" passes and "12a" fails. An invalid pattern throws here,
        // and validate converts the exception.
        val regex = Pattern.compile(pattern!!)
        val matcher = regex.matcher(value)
        if (!matcher.matches()) {
            val className = value::class.java.name
            val ex = PatternSyntaxException(value + " (Class:" + className + ") pattern mismatch.", pattern, 0)
            throw ExceptionConverter.convertWithName(ex, errorName)
        }
    }

    override fun validate(value: Any?): SdkException? {
        var ret: SdkException? = null
        try {
            checkNotNull(value)
            // This is reached only when null is allowed, and in that case null counts as valid.
            if (value == null) {
                return null
            }
            val str = castToString(value)
            checkNotEmpty(str)
            checkLength(str)
            checkPattern(str)
        } catch (e: SdkException) {
            ret = e
        } catch (throwable: Throwable) {
            ret = ExceptionConverter.convertWithName(throwable, errorName)
        }
        return ret
    }

    fun setPattern(regularPattern: String) {
        pattern = regularPattern
    }
}
