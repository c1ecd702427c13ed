/*
 * Stores user segments as free-form string pairs in the "pp_user_segments" preferences file, one
 * key per segment, with every call delegated to SharedPrefsHelper.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public final class UserSegmentsSharedPreferences {
    public static final UserSegmentsSharedPreferences instance = new UserSegmentsSharedPreferences();
    public static final UserSegmentsSharedPreferences INSTANCE = instance;

    private UserSegmentsSharedPreferences() {}

    public final String getUserSegment(@NotNull Context context, @NotNull String key) {
        return SharedPrefsHelper.instance.getString(context, "pp_user_segments", key);
    }

    public final HashMap<String, String> getUserSegments(@NotNull Context context) {
        // Returns every pair in the file as a map.
        return SharedPrefsHelper.instance.getAllValues(context, "pp_user_segments");
    }

    public final void setUserSegment(@NotNull Context context, @NotNull String key,
                                     @NotNull String value) {
        SharedPrefsHelper.instance.setString(context, "pp_user_segments", key, value);
    }

    public final void clearUserSegments(@NotNull Context context) {
        // Clears the whole file, so every segment is removed, not a single key.
        SharedPrefsHelper.instance.clear(context, "pp_user_segments");
    }

    public final void deleteUserSegment(@NotNull Context context, @NotNull String key) {
        SharedPrefsHelper.instance.remove(context, "pp_user_segments", key);
    }
}
