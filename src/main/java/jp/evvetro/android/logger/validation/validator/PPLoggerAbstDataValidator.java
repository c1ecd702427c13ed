package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Validation abstract class.
 */
public abstract class PPLoggerAbstDataValidator {

    /** null許容 */
    public boolean isNullable = false;

    /** 入力エラー名 */
    public String errorName;

    /**
     * 入力エラー名を指定する。
     *
     * @param errorName 入力エラー名
     */
    public PPLoggerAbstDataValidator(String errorName) {

        // The error name is attached to every exception this validator produces, so callers can
        // tell which input failed.
        this.errorName = errorName;

    }

    /**
     * Nullを許容する場合、エラーチェックを行わない。
     *
     * @param isNullable null許容フラグ
     */
    public void setNullable(boolean isNullable) {
        // When true, subclasses return no error for a null input and skip every other check.
        this.isNullable = isNullable;
    }

    /**
     * Nullの場合が発生すると例外処理を返却する。
     *
     * @return PPLoggerException
     */
    public PPLoggerException throwNullPointerException() {

        // Returns the wrapped exception rather than throwing it, so callers write "throw
        // throwNullPointerException()".
        return PPLoggerExceptionFactory.generateException(
                new NullPointerException("Parameter is Null object."), this.errorName);

    }

    /**
     * バリデーションチェックを行う。<br>
     * ・nullの場合、null許容設定になっていれば、エラーチェックを行わない。<br>
     * ・null許容設定になっていない then Nullの場合は、エラーを返す。
     *
     * @param object バリデーションチェックをするオブジェクト
     * @return 例外エラー。エラーがない場合はnullを返す。
     */
    public abstract PPLoggerException validation(Object object);

}
