/*
 * Schedules the housekeeping as a periodic task with a 24-hour interval (86400000 ms). doJob only
 * posts a DateBatchRunnable through MainHandlerThreadTask and returns 0 at once. The real work
 * therefore runs later, and its failures never reach the caller of doJob.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;

import jp.evvetro.android.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Equality comes from PeriodicTask and compares getName. Every DateBatchTask therefore equals
 * every other DateBatchTask.
 */
public final class DateBatchTask extends PeriodicTask implements Serializable {
    public static final Companion Companion = new Companion(null);
    private static final long serialVersionUID = 4477968016135648985L;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public long getIntervalMillis(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The interval ignores the context and always matches getDefaultIntervalMillis.
        return 86400000L;
    }

    @Override
    public String getName() {
        return "prepare.user.authentication.task";
    }

    @Override
    public int doJob(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Logger.instance.logMessage("[PPDateBatchTask][doJob]");
        MainHandlerThreadTask.companion.setAppContext(context).postMainThread(new DateBatchRunnable(context));
        return 0;
    }

    @Override
    public long getDefaultIntervalMillis() {
        return 86400000L;
    }
}
