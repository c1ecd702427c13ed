/*
 * Base for database work that can be retried: subclasses supply execute(), and executeWithRetry
 * runs it, logs each exception and uses the message text to decide whether to try again. A failure
 * is never thrown to the caller and shows up as a null result.
 */
package jp.evvetro.android.database;

import kotlin.jvm.internal.DefaultConstructorMarker;

import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

public abstract class RetryTask {
    public static final Companion Companion = new Companion(null);
    /**
     * Matched as case-sensitive substrings of the exception message, so "database is locked (code
     * 5)" still counts.
     */
    private final String[] lockedMessages = {"database is locked", "database table is locked", "attempt to write a readonly database", "database schema has changed"};
    private final String[] malformedMessages = {"database disk image is malformed", "file is encrypted or is not a database"};

    public abstract Object execute();

    // Runs execute() at most twice; a failure is only retried when its message matches one of lockedMessages.
    public final Object executeWithRetry() {
        // Never reset between attempts; e.g. the first attempt fails with "database is locked",
        // the second fails with anything, and the loop ends returning null.
        boolean isLocked = false;
        for (int retryCount = 0; retryCount < 2; retryCount++) {
            try {
                return execute();
            } catch (Exception e) {
                Logger.instance.logError(LogHelper.builder("【!!!").append(RetryTask.class.getSimpleName()).append('】').toString(), e);
                // An exception with no message cannot match, so the first such failure returns
                // null.
                if (e.getMessage() != null) {
                    for (String pattern : this.lockedMessages) {
                        String errorMessage = e.getMessage();
                        if (errorMessage.indexOf(pattern) != -1) {
                            isLocked = true;
                        }
                    }
                    if (!isLocked) {
                        for (String pattern : this.malformedMessages) {
                            String errorMessage = e.getMessage();
                            if (errorMessage.indexOf(pattern) != -1) {
                                isLocked = false;
                            }
                        }
                    }
                }
                if (!isLocked) {
                    // Null here cannot be told apart from an execute() that itself returned null.
                    return null;
                }
            }
        }
        return null;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
