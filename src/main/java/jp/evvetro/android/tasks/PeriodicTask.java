/*
 * Base class for scheduled jobs. Each subclass supplies a name, an interval in a context-dependent
 * form and a default form, and doJob, which returns an int status. Two tasks are equal, and share
 * a hash code, exactly when their getName values match, so the name alone identifies a task in
 * hashed collections. isOneShot always returns false and cannot be overridden.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PeriodicTask {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public abstract int doJob(Context context);

    public abstract long getDefaultIntervalMillis();

    public abstract long getIntervalMillis(Context context);

    public abstract String getName();

    public final boolean isOneShot() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PeriodicTask)) {
            return false;
        }
        // A task of any subclass equals a task of another subclass if the two names match.
        return Intrinsics.areEqual(getName(), ((PeriodicTask) obj).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
