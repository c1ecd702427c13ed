/*
 * Reads a stored UUID string from the "UUIDPrefs" preferences; nothing in this class writes it.
 */
package jp.evvetro.android.logger.device.prefs;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UuidPrefs extends PrefsBase {

    public static final Companion Companion = new Companion(null);

    /**
     * コンストラクタです。
     * SharedPreferences に指定された名称で作成します。
     */
    public UuidPrefs(Context context) {
        super(context, "UUIDPrefs");
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * Returns null when no uuid has been saved or the preferences could not be opened.
     */
    public final String getUuid() {
        return getString("uuid");
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
