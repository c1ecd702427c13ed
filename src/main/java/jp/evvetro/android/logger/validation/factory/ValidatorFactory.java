/*
 * Pairs a validation rule with its failure logging. InputValidator builds the rule through
 * createValidator and calls logException only on an error.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.error.exception.SdkException;
import jp.evvetro.android.logger.error.ErrorHandler;

public abstract class ValidatorFactory {

    /**
     * バリデーターを作成します。
     *
     * @return ErrorHandler
     */
    public abstract ErrorHandler createValidator();

    public abstract void logException(Context context, SdkException loggerException);
}
