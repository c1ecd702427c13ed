/*
 * Abstract base that turns an input object into an SdkException tagged with the error name given
 * at construction, and carries a handled flag that callers set and read. Subclasses supply
 * toErrorResult, and nullParameterResult wraps a new NullPointerException under the same name
 * through ExceptionConverter.
 */
package jp.evvetro.android.logger.error;

import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.error.exception.SdkException;

/**
 * エラーハンドラー抽象クラス<br/>
 */
public abstract class ErrorHandler {
    private boolean handled;
    private String errorName;

    public ErrorHandler(String errorName)
    {
        this.errorName = errorName;
    }


    public abstract SdkException toErrorResult(Object object);


    public final void setHandled(boolean handled)
    {
        this.handled = handled;
    }


    public final boolean getHandled()
    {
        return handled;
    }


    public final SdkException nullParameterResult()
    {
        NullPointerException oException = new NullPointerException("Parameter is Null object.");
        return ExceptionConverter.instance.convertWithName(oException, errorName);
    }


    public final String getErrorName()
    {
        return errorName;
    }
}
