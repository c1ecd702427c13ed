/*
 * Supplies the rule that checks a single data-source name and logs its failures with a tag naming
 * this factory. InputValidator calls createValidator, and it calls logException only when the rule
 * returns an error.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.error.exception.SdkException;
import jp.evvetro.android.error.exception.SdkInputException;
import jp.evvetro.android.logger.error.ErrorHandler;
import jp.evvetro.android.logger.error.RegexValidationRule;
import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

public final class DataSourceValidatorFactory extends ValidatorFactory {
    /**
     * バリデーターを作成します。
     *
     * @return ErrorHandler
     */
    @Override
    public ErrorHandler createValidator() {
        String name = SdkInputException.class.getName();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(name, "PPSDKInputException::class.java.name");
        RegexValidationRule regexValidationRule = new RegexValidationRule(name);
        regexValidationRule.setRequired(true);
        // Accepts only lowercase ASCII letters and underscores: "gps_fix" passes, but "GPS" or
        // "gps-fix" fails. Because of the star, an empty string also matches the pattern itself.
        regexValidationRule.setPattern("^[a-z_]*$");
        return regexValidationRule;
    }

    @Override
    public void logException(Context context, SdkException loggerException) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(loggerException, "loggerException");
        // The context is only null-checked; the message and the exception go to the shared Logger.
        Logger.instance.logError(LogHelper.newBuilder("[PPLoggerDataSourceValidatorFactory][logGenerator]: ").append(loggerException.getMessage()).toString(), loggerException);
    }
}
