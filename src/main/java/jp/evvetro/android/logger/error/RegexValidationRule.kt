/*
 * Checks one argument against configured rules and returns the first failure as an SdkException
 * instead of throwing it. toErrorResult runs the checks in a fixed order: null, cast to String,
 * emptiness, exact length, then a full-match regex. Each check throws, so the first failure ends
 * the run and is caught and returned, while a null result means the value passed. setRequired and
 * setPattern configure the rule before use. The emptiness and length checks depend on allowEmpty,
 * checkLength and expectedLength, so with allowEmpty false an empty string is rejected.
 */
package jp.evvetro.android.logger.error

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.SdkException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class RegexValidationRule(errorName: String) : ErrorHandler(errorName) {

    private var allowEmpty: Boolean = false
    private var checkLength: Boolean = false
    private var expectedLength: Int = 0
    private var pattern: String? = null

    @Throws(SdkException::class)
    private fun checkNotNull(obj: Any?) {
        // When the value is not required, a null passes here and toErrorResult then returns null
        // before any other check runs.
        if (handled) {
            return
        }
        if (obj == null) {
            throw nullParameterResult()
        }
    }

    @Throws(SdkException::class)
    private fun checkNotEmpty(arg: String) {
        if (allowEmpty) {
            return
        }
        if (arg.isEmpty()) {
            val e = IndexOutOfBoundsException(arg.javaClass.name + " is Empty.")
            throw ExceptionConverter.convertWithName(e, errorName)
        }
    }

    @Throws(SdkException::class)
    private fun castToString(obj: Any?): String {
        var ret: String = ""
        try {
            // A non-String argument, for example an Int 5, fails this cast and becomes an
            // SdkException carrying errorName.
            ret = obj as String
        } catch (e: ClassCastException) {
            throw ExceptionConverter.convertWithName(e, errorName)
        }

        return ret
    }

    @Throws(SdkException::class)
    private fun checkLength(arg: String) {
        val message = ""
        if (checkLength) {
            if (arg.length != expectedLength) {
                val e = IndexOutOfBoundsException(message + arg.javaClass.name
                        + " (Length:" + arg.length
                        + ") is not the length of the assumed.")
                throw ExceptionConverter.convertWithName(e, errorName)
            }
        }
    }

    @Throws(SdkException::class)
    private fun checkPattern(arg: String?) {
        if (pattern == null) {
            return
        }
        if (arg == null) {
            throw nullParameterResult()
        }
        // パターン確認
        val pattern = Pattern.compile(pattern)
        val matcher = pattern.matcher(arg)
        if (!matcher.matches()) {
            val className = arg.javaClass.name
            val e = PatternSyntaxException(arg + " (Class:" + className + ") pattern mismatch.", pattern.toString(), 0)
            throw ExceptionConverter.convertWithName(e, errorName)
        }
    }

    public override fun toErrorResult(arg: Any?): SdkException? {
        try {
            // null check
            checkNotNull(arg)
            if (arg == null) {
                return null
            }
            val strArg = castToString(arg)
            checkNotEmpty(strArg)
            // length check
            checkLength(strArg)
            // regular expression pattern check
            checkPattern(strArg)
        } catch (e: SdkException) {
            return e
        } catch (e: Throwable) {
            // Any other throwable, such as a PatternSyntaxException from an invalid regex in
            // pattern, is converted with errorName rather than escaping to the caller.
            return ExceptionConverter.convertWithName(e, errorName)
        }

        return null
    }

    // A required value may not be null; handled lets null pass.
    fun setRequired(required: Boolean) {
        handled = !required
    }

    /**
     * The pattern is only stored here; checkPattern compiles it on each validation, so an invalid
     * regex surfaces as a returned error, not at this call.
     */
    fun setPattern(regularPattern: String) {
        pattern = regularPattern
    }
}
