/*
 * Pairs a non-null Date with an int value. Both fields are assigned only in the constructor and
 * are read through getters.
 */
package jp.evvetro.android.tasks;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

public final class DatedValue {

    private Date date;

    private int value;

    public DatedValue(Date date, int i) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        this.date = date;
        this.value = i;
    }

    public final Date getDate() {
        return this.date;
    }

    public final int getValue() {
        return this.value;
    }
}
