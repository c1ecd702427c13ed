/*
 * Turns a Throwable into an SdkException that carries a numeric code from the error code enums.
 * convert picks the code by comparing the exact runtime class name against a fixed list and keeps
 * the original throwable as the cause. convertWithName lets a caller name one of the three
 * data-validation subclasses instead, and falls back to convert when no name is given. Both
 * methods are static, share no state and return a new exception rather than throwing it.
 */
package jp.evvetro.android.error.exception;

import android.database.SQLException;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.evvetro.android.error.DeadObjectCode;
import jp.evvetro.android.error.FileExceptionCode;
import jp.evvetro.android.error.GeneralExceptionCode;
import jp.evvetro.android.error.NetworkExceptionCode;
import jp.evvetro.android.error.OutOfMemoryCode;
import jp.evvetro.android.error.SqlExceptionCode;

public final class ExceptionConverter {
    /**
     * instance and INSTANCE are the same object, and because every method is static, callers never
     * need either one.
     */
    public static final ExceptionConverter instance = new ExceptionConverter();
    public static final ExceptionConverter INSTANCE = instance;

    private ExceptionConverter() {
    }

    /**
     * Worked example: a SocketTimeoutException with the message "read timed out" gives code 7400,
     * that message and the timeout as the cause. A null argument gives code 7902 with no cause.
     */
    public static final SdkException convert(Throwable t) {
        int code;
        if (t == null) {
            return new SdkException("Exception is Null.", GeneralExceptionCode.EXCEPTION.getCode());
        }
        // Names are matched exactly, so a parent's branch does not catch its subclasses. An
        // EOFException falls through to 7902 rather than 7900, and java.sql.SQLException does not
        // match the Android SQLException checked here.
        String name = t.getClass().getName();
        if (name.equals(SQLException.class.getName())) {
            code = SqlExceptionCode.SQL_EXCEPTION.getCode();
        } else if (name.equals(RuntimeException.class.getName())) {
            code = GeneralExceptionCode.RUNTIME_EXCEPTION.getCode();
        } else if (name.equals(DeadObjectException.class.getName())) {
            code = DeadObjectCode.DEAD_OBJECT_EXCEPTION.getCode();
        } else if (name.equals(SSLException.class.getName()) || name.equals(SocketException.class.getName()) || name.equals(SocketTimeoutException.class.getName()) || name.equals(TimeoutException.class.getName())) {
            code = NetworkExceptionCode.NETWORK_EXCEPTION.getCode();
        } else if (name.equals(FileNotFoundException.class.getName())) {
            code = FileExceptionCode.FILE_EXCEPTION.getCode();
        } else if (name.equals(IOException.class.getName())) {
            code = GeneralExceptionCode.IO_EXCEPTION.getCode();
        } else if (name.equals(Exception.class.getName())) {
            code = GeneralExceptionCode.EXCEPTION.getCode();
        } else if (name.equals(OutOfMemoryError.class.getName())) {
            code = OutOfMemoryCode.OUT_OF_MEMORY_EXCEPTION.getCode();
        } else if (name.equals(Error.class.getName())) {
            code = GeneralExceptionCode.ERROR.getCode();
        } else {
            code = GeneralExceptionCode.EXCEPTION.getCode();
        }
        // A null or empty message is replaced with placeholder text, so the result always has a
        // non-empty message.
        String message = t.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = "Error Message is Null or Empty.";
        }
        return new SdkException(message, t, code);
    }

    /**
     * errorName is matched against the fully qualified names of the three subclasses. For those,
     * the throwable's own message is embedded and the code comes from DataValidateCode. Any other
     * non-empty name gives code 7902 with a mismatch message that names it.
     */
    public static SdkException convertWithName(Throwable t, String errorName) {
        if (t == null) {
            return new SdkException(buildNullMessage(errorName), GeneralExceptionCode.EXCEPTION.getCode());
        }
        if (TextUtils.isEmpty(errorName)) {
            return convert(t);
        }
        if (errorName.equals(InternalDataException.class.getName())) {
            return new InternalDataException(t);
        }
        if (errorName.equals(SdkInputException.class.getName())) {
            return new SdkInputException(t);
        }
        if (errorName.equals(ServerApiException.class.getName())) {
            return new ServerApiException(t);
        }
        return new SdkException(buildMismatchMessage(errorName), t, GeneralExceptionCode.EXCEPTION.getCode());
    }

    /**
     * StringBuilder appends a null errorName as the text null.
     */
    private static String buildNullMessage(String errorName) {
        StringBuilder sb = new StringBuilder();
        sb.append("Exception is Null(errorName:");
        sb.append(errorName);
        sb.append(").");
        String result = sb.toString();
        return result;
    }

    private static String buildMismatchMessage(String errorName) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error Name is different(errorName:");
        sb.append(errorName);
        sb.append(").");
        String result = sb.toString();
        return result;
    }
}
