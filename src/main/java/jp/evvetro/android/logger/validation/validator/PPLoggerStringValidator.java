/*
 * Checks that a value is a String and, when configured, that it is non-empty, has one exact length
 * and fully matches a regular expression. validation applies the null check, the cast, the empty
 * check, the length check and the pattern check in that order, and stops at the first failure. The
 * failure is returned as a PPLoggerException, and null means the value passed. Because emptiness
 * is checked first, an empty string is reported as empty when empty values are disallowed, even if
 * a length is also set.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * String型の入力フォーマットチェッククラス。
 */
public class PPLoggerStringValidator extends PPLoggerAbstDataValidator {

    /** 文字列の空を許容する（初期値：許容しない） */
    public boolean isEnableEmpty = false;

    /** 正規表現のパターン */
    public String regularPattern;

    /** 文字列長さチェック（初期値：チェックしない） */
    public boolean isCheckStringLength = false;
    public int stringLength;

    public PPLoggerStringValidator(String errorName) {
        super(errorName);

    }

    @Override
    public PPLoggerException validation(final Object object) {

        try {

            /** checkInfo : objectがnull，かつnull許容がfalse */
            checkNonNullAndNullObject(object);
            // An accepted null returns before the cast, so the later checks never see null.
            if (object == null) return null;

            /** cast : String型に変換 */
            String value = castStringFromObject(object);

            /** checkInfo : 空文字の許容 */
            checkNonEmptyAndStringEmpty(value);

            /** checkInfo : 文字列長さのチェック */
            checkStringLength(value);

            /** checkInfo : 文字列フォーマットに一致しているかのチェック */
            checkRegularExpression(value);

        } catch (PPLoggerException exception) {
            return exception;
        } catch (Throwable throwable) {
            // This is also reached when regularPattern is not valid regex syntax, because
            // Pattern.compile then throws PatternSyntaxException, which is not a
            // PPLoggerException.
            return PPLoggerExceptionFactory.generateException(throwable, this.errorName);
        }

        return null;

    }

    // check & cast method

    private void checkNonNullAndNullObject(Object object) throws PPLoggerException {

        /** checkInfo : objectがnull,null許容がfalse */
        if (!isNullable && object == null) {
            throw throwNullPointerException();
        }

    }

    private String castStringFromObject(Object object) throws PPLoggerException {

        try {

            // Values of other types, such as Integer, fail here with ClassCastException.
            return (String) object;

        } catch (ClassCastException exception) {
            throw PPLoggerExceptionFactory.generateException(exception, this.errorName);
        }

    }

    private void checkNonEmptyAndStringEmpty(String value) throws PPLoggerException {

        /** checkInfo : 文字列の空の許可チェック */
        if (!isEnableEmpty && value.length() == 0) {

            /** log : 空文字例外発生 */
            throw PPLoggerExceptionFactory.generateException(
                    new IndexOutOfBoundsException(value.getClass().getName() + " is Empty."), this.errorName);

        }

    }

    /**
     * The length must equal stringLength exactly. With stringLength 3, "ab" fails with
     * "java.lang.String (Length:2) is not the length of the assumed.", and "abcd" fails too.
     * Allowing empty values does not bypass this check: with a length of 3, an empty string still
     * fails.
     */
    private void checkStringLength(String value) throws PPLoggerException {

        StringBuilder stringBuilder = new StringBuilder("");

        /** checkInfo : 文字列長さチェック */
        if (isCheckStringLength && value.length() != stringLength) {

            /** log : 文字列長さ例外の発生 */
            stringBuilder.append(value.getClass().getName())
                    .append(" (Length:").append(value.length()).append(") ")
                    .append("is not the length of the assumed.");

            throw PPLoggerExceptionFactory.generateException(
                    new IndexOutOfBoundsException(stringBuilder.toString()), this.errorName);

        }

    }

    private void checkRegularExpression(String value) throws PPLoggerException {

        // When no pattern is set, no format check is done.
        if (regularPattern == null) return;
        if (value == null) throw throwNullPointerException();

        // The pattern is compiled on each call, and matches() needs the whole string to match, so
        // "[0-9]{3}" accepts "123" but rejects "1234" and "12a". A mismatch is reported as a
        // PatternSyntaxException carrying the value, the pattern and index 0.
        if (!Pattern.compile(regularPattern).matcher(value).matches()) {

            /** check : 正規表現フォーマットチェック */
            throw PPLoggerExceptionFactory.generateException(
                    new PatternSyntaxException(value +
                            " (Class:" + value.getClass().getName() + ") pattern mismatch.", regularPattern, 0)
                    , this.errorName);

        }

    }

    /**
     * 文字列の空文字許容設定を行う。
     *
     * @param isEnableEmpty 空文字可・空文字不可
     */
    public void setEnableEmpty(boolean isEnableEmpty) {
        this.isEnableEmpty = isEnableEmpty;
    }

    /**
     * 文字列が指定の文字列長かどうかをチェックする。
     *
     * @param length 文字列長
     */
    public void setStringLength(int length) {

        // A negative length turns the check off and keeps the old stringLength. A length of 0
        // turns it on and accepts only the empty string, and only if empty values are allowed.
        isCheckStringLength = !(length < 0);
        if (isCheckStringLength) stringLength = length;

    }

    /**
     * 文字列が指定した正規表現のパターンに一致しているかどうかをチェックする。
     *
     * @param regularPattern 正規表現のパターン
     */
    public void setStringPattern(String regularPattern) {
        // Passing null clears the pattern and disables the format check.
        this.regularPattern = regularPattern;
    }

}
