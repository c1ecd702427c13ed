/*
 * Wraps one named SharedPreferences file for the subclasses, which pass the file name and use the
 * typed get and put helpers with their own keys. The file is opened once, in the constructor. If
 * it was not opened, every getter returns null or its given default and every put does nothing, so
 * callers never have to handle a missing store.
 */
package jp.evvetro.android.logger.device.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * jp.evvetro.android.logger.device.prefs パッケージ内で使用するSharedPreferenceのベースとなるクラスです。
 */
public abstract class PrefsBase {
    /**
     * Null when the name given to the constructor was empty; hasPrefs guards every use.
     */
    private SharedPreferences prefs;

    /**
     * コンストラクタです。
     * SharedPreferences に指定された名称で作成します。
     */
    public PrefsBase(Context context, String prefName) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(prefName, "prefName");
        initPrefs(context, prefName);
    }

    private final void initPrefs(Context context, String prefName) {
        if (context != null && !TextUtils.isEmpty(prefName)) {
            // Mode 0 is Context.MODE_PRIVATE.
            this.prefs = context.getSharedPreferences(prefName, 0);
        }
    }

    private final boolean hasPrefs() {
        return this.prefs != null;
    }

    private final boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * Writes with apply, which updates memory at once and saves to disk asynchronously. A value
     * read right after is already visible but may not be on disk yet.
     */
    public final void putString2(String prefKey, String prefValue) {
        Intrinsics.checkParameterIsNotNull(prefKey, "prefKey");
        Intrinsics.checkParameterIsNotNull(prefValue, "prefValue");
        if (hasPrefs() && !isNull(prefKey)) {
            SharedPreferences sharedPreferences = this.prefs;
            if (sharedPreferences != null) {
                sharedPreferences.edit().putString(prefKey, prefValue).apply();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Unlike putString2, this only checks that the preferences exist before writing; putLong2
     * below works the same way.
     */
    public final void putBoolean2(String prefKey, boolean prefValue) {
        Intrinsics.checkParameterIsNotNull(prefKey, "prefKey");
        if (!hasPrefs()) {
            return;
        }
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(prefKey, prefValue).apply();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Returns null both when the key is absent and when no preferences were opened.
     */
    public final String getString(String prefKey) {
        Intrinsics.checkParameterIsNotNull(prefKey, "prefKey");
        if (hasPrefs() && !isNull(prefKey)) {
            SharedPreferences sharedPreferences = this.prefs;
            if (sharedPreferences != null) {
                return sharedPreferences.getString(prefKey, null);
            }
            Intrinsics.throwNpe();
            throw null;
        }
        return null;
    }

    public final void putLong2(String prefKey, long prefValue) {
        Intrinsics.checkParameterIsNotNull(prefKey, "prefKey");
        if (!hasPrefs()) {
            return;
        }
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong(prefKey, prefValue).apply();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Returns defaultValue when the key is absent or there are no preferences. A key holding a
     * value of another type makes SharedPreferences throw.
     */
    public final boolean getBoolean(String prefKey, boolean defaultValue) {
        Intrinsics.checkParameterIsNotNull(prefKey, "prefKey");
        if (hasPrefs() && !isNull(prefKey)) {
            SharedPreferences sharedPreferences = this.prefs;
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean(prefKey, defaultValue);
            }
            Intrinsics.throwNpe();
            throw null;
        }
        return defaultValue;
    }

    /**
     * Follows the same rules as getBoolean; LoggerDebugPrefs.getJobStartDate catches the exception
     * thrown for a wrong type.
     */
    public final long getLong(String prefKey, long defaultValue) {
        Intrinsics.checkParameterIsNotNull(prefKey, "prefKey");
        if (hasPrefs() && !isNull(prefKey)) {
            SharedPreferences sharedPreferences = this.prefs;
            if (sharedPreferences != null) {
                return sharedPreferences.getLong(prefKey, defaultValue);
            }
            Intrinsics.throwNpe();
            throw null;
        }
        return defaultValue;
    }
}
