/*
 * Checks that a value is an android.util.Pair and applies separate null and validator rules to its
 * first and second members. validation runs the whole-value null check, the cast, the first member
 * and then the second member, and stops at the first failure. When both members are wrong, only
 * the first is reported. Failures are returned as a PPLoggerException instead of being thrown, and
 * null means the value passed.
 */
package jp.evvetro.android.logger.validation.validator;

import android.util.Pair;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Pair型の入力フォーマットチェッククラス。
 */
public class PPLoggerPairValidator extends PPLoggerAbstDataValidator {

    /** 第一要素null許容 */
    public boolean isFirstElementNullable = false;

    /** 第一要素チェックバリデータ */
    public PPLoggerAbstDataValidator firstElementValidator;

    /** 第二要素null許容 */
    public boolean isSecondElementNullable = false;

    /** 第二要素チェックバリデータ */
    public PPLoggerAbstDataValidator secondElementValidator;

    public PPLoggerPairValidator(String errorName) {
        super(errorName);

    }

    @Override
    public PPLoggerException validation(final Object object) {

        try {

            /** checkInfo : objectがnull，かつnull許容がfalse */
            checkNonNullAndNullObject(object);
            // A null value allowed by isNullable is accepted without checking the members.
            if (object == null) return null;

            /** cast : Pair型に変換 */
            Pair<?, ?> pair = castPairFromObject(object);

            /** checkInfo : Pairの第一要素の型，フォーマット，null */
            checkFirstElementType(pair.first);

            /** checkInfo : Pairの第二要素の型，フォーマット，null */
            checkSecondElementType(pair.second);

        } catch (PPLoggerException exception) {
            return exception;
        } catch (Throwable throwable) {
            // Runtime exceptions from a member validator or elsewhere are wrapped with this
            // validator's errorName instead of escaping.
            return PPLoggerExceptionFactory.generateException(throwable, this.errorName);
        }

        return null;

    }

    // check & cast method

    private void checkNonNullAndNullObject(Object object) throws PPLoggerException {

        /** checkInfo : objectがnull，かつnull許容がfalse */
        if (!isNullable && object == null) {
            throw throwNullPointerException();
        }

    }

    private Pair<?, ?> castPairFromObject(Object object) throws PPLoggerException {

        try {

            // A value that is not a Pair fails with ClassCastException; the cast does not check
            // the member types.
            return (Pair<?, ?>)object;

        } catch (ClassCastException exception) {
            throw PPLoggerExceptionFactory.generateException(exception, this.errorName);
        }

    }

    /**
     * With isFirstElementNullable false, a null first member fails with "First element is Null
     * object." An allowed null skips the validator, and when firstElementValidator is null, only
     * the null rule applies.
     */
    private void checkFirstElementType(Object object) throws PPLoggerException {

        /** checkInfo : null */
        if (!isFirstElementNullable && object == null) {

            throw PPLoggerExceptionFactory.generateException(
                    new NullPointerException("First element is Null object."), this.errorName);

        }

        if (object == null || firstElementValidator == null) return;

        PPLoggerException exception;
        // The member validator's own exception is rethrown as is, without naming which member
        // failed.
        if ((exception = firstElementValidator.validation(object)) != null) throw exception;

    }

    /**
     * Follows the same steps as the first member, using the second member's nullable flag, message
     * and validator.
     */
    private void checkSecondElementType(Object object) throws PPLoggerException {

        /** checkInfo : null */
        if (!isSecondElementNullable && object == null) {

            throw PPLoggerExceptionFactory.generateException(
                    new NullPointerException("Second element is Null object."), this.errorName);

        }

        if (object == null || secondElementValidator == null) return;

        PPLoggerException exception;
        if ((exception = secondElementValidator.validation(object)) != null) throw exception;

    }

    /**
     * Pairの第一要素のnull許容設定を行う。
     *
     * @param isNullable null or not
     */
    public void setFirstElementNullable(boolean isNullable) {
        this.isFirstElementNullable = isNullable;
    }

    /**
     * Pairの第一要素のバリデータを設定する。
     *
     * @param firstElementValidator 第一要素チェッククラス
     */
    public void setFirstElementValidator(PPLoggerAbstDataValidator firstElementValidator) {
        this.firstElementValidator = firstElementValidator;
    }

    /**
     * Pairの第二要素のnull許容設定を行う。
     *
     * @param isNullable null or not
     */
    public void setSecondElementNullable(boolean isNullable) {
        this.isSecondElementNullable = isNullable;
    }

    /**
     * Pairの第二要素のバリデータを設定する。
     *
     * @param secondElementValidator 第二要素チェッククラス
     */
    public void setSecondElementValidator(PPLoggerAbstDataValidator secondElementValidator) {
        this.secondElementValidator = secondElementValidator;
    }

}
