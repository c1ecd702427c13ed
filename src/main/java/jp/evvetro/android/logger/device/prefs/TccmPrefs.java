/*
 * Stores two flags in the "tccm.cfg" preferences: an error-log switch under "error_log", which is
 * only written here, and a log-reset flag under "vl_log_reset", which is both read and written.
 */
package jp.evvetro.android.logger.device.prefs;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TccmPrefs extends PrefsBase {

    public static final Companion Companion = new Companion(null);

    /**
     * コンストラクタです。
     * SharedPreferences に指定された名称で作成します。
     */
    public TccmPrefs(Context context) {
        super(context, "tccm.cfg");
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public final void setErrorLog(boolean enabled) {
        putBoolean2("error_log", enabled);
    }

    /**
     * Reads true until setVlLogReset has stored a value, and also when the preferences could not
     * be opened.
     */
    public final boolean isVlLogReset() {
        return getBoolean("vl_log_reset", true);
    }

    public final void setVlLogReset(boolean reset) {
        putBoolean2("vl_log_reset", reset);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
