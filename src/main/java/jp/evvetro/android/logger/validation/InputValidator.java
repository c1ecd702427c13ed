/*
 * Runs one factory's validator over a value and reports the outcome as a boolean, leaving error
 * logging to the factory.
 */
package jp.evvetro.android.logger.validation;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.error.exception.SdkException;
import jp.evvetro.android.logger.validation.factory.ValidatorFactory;

/**
 * バリデーションを実行し、エラーがあればログを出力するクラスです。
 */
public final class InputValidator {
    public final boolean validate(Context context, ValidatorFactory validatorFactory, Object obj) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(validatorFactory, "factory");
        Intrinsics.checkParameterIsNotNull(obj, "obj");

        // A fresh validator is built on every call. A null result means the value passed; anything
        // else is logged and gives false.
        SdkException exception = validatorFactory.createValidator().toErrorResult(obj);
        if (exception != null) {
            validatorFactory.logException(context, exception);
            return false;
        }
        return true;
    }
}
