/*
 * Supplies the rule for values made of lowercase names separated by "|" and logs its failures with
 * this factory's tag. InputValidator uses it the same way as the single-name factory.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.error.exception.SdkException;
import jp.evvetro.android.error.exception.SdkInputException;
import jp.evvetro.android.logger.error.ErrorHandler;
import jp.evvetro.android.logger.error.RegexValidationRule;
import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

public final class DataSourcesValidatorFactory extends ValidatorFactory {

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
        // Inside the brackets "|" is a literal character, so "gps|wifi" passes here while the
        // single-name pattern rejects it. Uppercase letters, digits and other symbols still fail.
        regexValidationRule.setPattern("^[a-z_|]*$");
        return regexValidationRule;
    }

    @Override
    public void logException(Context context, SdkException loggerException) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(loggerException, "loggerException");
        // The context is only null-checked; the message and the exception go to the shared Logger.
        Logger.instance.logError(LogHelper.newBuilder("[PPLoggerDataSourcesValidatorFactory][logGenerator]: ").append(loggerException.getMessage()).toString(), loggerException);
    }
}
