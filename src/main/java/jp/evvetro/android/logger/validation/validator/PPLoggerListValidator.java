/*
 * Checks that a value is a List whose size lies within optional bounds and whose elements pass
 * optional null and element-validator rules. Callers configure it through the setters and then
 * call validation. That method runs the null check, the cast, the minimum count, the maximum count
 * and the per-element checks in that order, and stops at the first failure. Failures are returned
 * as a PPLoggerException instead of being thrown, and null means the value passed.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * List型の入力フォーマットチェッククラス。
 */
public class PPLoggerListValidator extends PPLoggerAbstDataValidator {

    /** リスト要素null許容 */
    public boolean isElementNullable = false;

    /** リスト要素チェックバリデータ */
    public PPLoggerAbstDataValidator elementValidator;

    /** リスト要素チェックの最大許容数 */
    public boolean isCheckMaxRange = false;
    public int maxElementCount;

    /** リスト要素チェックの最少許容数 */
    public boolean isCheckMinimumRange = false;
    public int minimumElementCount;

    public PPLoggerListValidator(String errorName) {
        super(errorName);

    }

    @Override
    public PPLoggerException validation(final Object object) {

        try {

            /** checkInfo : objectがnull，かつnull許容がfalse */
            checkNonNullAndNullObject(object);
            // A null allowed by isNullable is accepted here, so none of the later checks ever see
            // null.
            if (object == null) return null;

            /** cast : リスト型に変換 */
            List<?> list = castListFromObject(object);

            /** checkInfo : リスト要素の最小数 */
            checkListMinimumElementCount(list);

            /** checkInfo : リスト要素の最大数 */
            checkListMaxElementCount(list);

            /** checkInfo : リスト要素の型，フォーマット */
            checkElementType(list);

        } catch (PPLoggerException exception) {
            // Exceptions built by the helper checks, or returned by the element validator, go back
            // to the caller unchanged.
            return exception;
        } catch (Throwable throwable) {
            // Any other failure is wrapped with this validator's errorName, so the method returns
            // instead of throwing. This includes a runtime exception raised while reading the list
            // or inside an element validator.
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

    private List<?> castListFromObject(Object object) throws PPLoggerException {

        try {

            // A value that is not a List fails here with ClassCastException; the cast cannot check
            // the element type.
            return (List<?>)object;

        } catch (ClassCastException exception) {
            throw PPLoggerExceptionFactory.generateException(exception, this.errorName);
        }

    }

    /**
     * A size equal to the minimum passes. With minimumElementCount 2, a one-element ArrayList
     * fails with "java.util.ArrayList(Size:1) is less than the Minimum(2) Element Count."
     */
    private void checkListMinimumElementCount(List<?> list) throws PPLoggerException {

        StringBuilder stringBuilder = new StringBuilder("");

        /** checkInfo : リスト要素の最小数 */
        if (isCheckMinimumRange && list.size() < minimumElementCount) {

            /** log : exception */
            stringBuilder.append(list.getClass().getName())
                    .append("(Size:").append(list.size()).append(") ")
                    .append("is less than the Minimum(").append(minimumElementCount).append(") Element Count.");

            throw PPLoggerExceptionFactory.generateException(
                    new IndexOutOfBoundsException(stringBuilder.toString()), this.errorName);

        }

    }

    /**
     * This mirrors the minimum check: a size equal to maxElementCount passes, so with a maximum of
     * 3 only a list of four or more elements fails.
     */
    private void checkListMaxElementCount(List<?> list) throws PPLoggerException {

        StringBuilder stringBuilder = new StringBuilder("");

        /** checkInfo : リスト要素の最大数 */
        if (isCheckMaxRange && list.size() > maxElementCount) {

            /** log : exception */
            stringBuilder.append(list.getClass().getName())
                    .append("(Size:").append(list.size()).append(") ")
                    .append("is greater than the Maximum(").append(maxElementCount).append(") Element Count.");

            throw PPLoggerExceptionFactory.generateException(
                    new IndexOutOfBoundsException(stringBuilder.toString()), this.errorName);

        }

    }

    private void checkElementType(List<?> list) throws PPLoggerException {

        // The size is read once before the loop, and the index i appears in the null message, for
        // example "No.0 element is Null object." for a null first element.
        for (int i = 0, length = list.size(); i < length; i++) {

            Object object = list.get(i);

            /** checkInfo : null */
            if (!isElementNullable && object == null) {

                throw PPLoggerExceptionFactory.generateException(
                        new NullPointerException("No." + i + " element is Null object."), this.errorName);

            }

            // Permitted nulls are never passed to the element validator, and when no element
            // validator is set, only the null rule applies.
            if (object == null || elementValidator == null) continue;

            PPLoggerException exception;
            // The first failing element ends the loop, and its exception is rethrown as returned,
            // without the element's index.
            if ((exception = elementValidator.validation(object)) != null) throw exception;

        }

    }

    /**
     * リスト要素のnull許容設定を行う。
     *
     * @param isNullable null or not
     */
    public void setElementNullable(boolean isNullable) {
        this.isElementNullable = isNullable;
    }

    /**
     * リスト内の要素チェッククラスを設定する。
     *
     * @param elementValidator リスト内要素チェッククラス
     */
    public void setElementValidator(PPLoggerAbstDataValidator elementValidator) {
        this.elementValidator = elementValidator;
    }

    /**
     * リスト内の要素の最大数を設定する。
     *
     * @param maxRange リスト内の要素の最大数
     */
    public void setListElementMaxRange(int maxRange) {

        // A negative value turns the maximum check off and leaves maxElementCount as it was. Zero
        // or more turns it on, so 0 allows only an empty list.
        isCheckMaxRange = !(maxRange < 0);
        if (isCheckMaxRange) maxElementCount = maxRange;

    }

    /**
     * リスト内の要素の最少数を設定する。
     *
     * @param minimumRange リスト内の要素の最少数
     */
    public void setListElementMinimumRange(int minimumRange) {

        // The same rule as the maximum applies: a negative value disables the check. A value of 0
        // enables it, but the check can then never fail, since no size is below zero.
        isCheckMinimumRange = !(minimumRange < 0);
        if (isCheckMinimumRange) minimumElementCount = minimumRange;

    }

}
