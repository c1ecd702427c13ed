package jp.evvetro.android.validation

import android.content.Context
import jp.evvetro.android.error.exception.SdkInputException
import jp.evvetro.android.util.Logger
import jp.evvetro.android.validation.uuid.UuidCandidate

/**
 * Checks a stored UUID against the candidate's form before PPSDKConfig uses it.
 */
class UuidValidator {

    fun validate(context: Context, candidate: UuidCandidate, uuid: String?): Boolean {
        val validator = StringValidator(SdkInputException::class.java.name)
        validator.setPattern(candidate.pattern)
        val error = validator.validate(uuid) ?: return true
        Logger.logDebug("[UuidValidator][validate] ${context.packageName}: ${error.message}")
        return false
    }
}
