/*
 * Wraps one Android SharedPreferences file, opened in private mode by name, that each subclass
 * picks through its constructor. Every write applies a single change and commits it synchronously,
 * returning the commit's success. Every read returns the caller's default, or null for strings,
 * when the file is unavailable. The file stays unopened when the context is null or the name is
 * empty, and then every operation degrades to false or the default instead of throwing.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class PPLoggerSharedPreferences {

  /**
   * Stays null when the constructor received a null context or an empty name; every accessor
   * checks it before use.
   */
  public SharedPreferences preferences;

  public PPLoggerSharedPreferences(Context context, String name) {
    instanceSharedPreferences(context, name);
  }

  private void instanceSharedPreferences(Context context, String name) {
    if (context == null) {
      return;
    }
    if (!TextUtils.isEmpty(name)) {
      preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
  }

  private boolean isEnablePreferences() {
    return preferences != null ? true : false;
  }

  public static boolean isNullObject(Object obj) {
    return obj == null ? true : false;
  }

  public boolean commitPutString(String key, String value) {
    // Only the string put and remove reject a null key up front; the boolean, int and long puts
    // pass the key straight to the editor.
    if (!isEnablePreferences() || isNullObject(key)) {
      return false;
    }
    // commit() writes to disk synchronously and returns whether it succeeded, so calling this on
    // the main thread blocks it.
    return preferences.edit().putString(key, value).commit();
  }

  public boolean commitPutBoolean(String key, boolean value) {
    if (!isEnablePreferences()) {
      return false;
    }
    return preferences.edit().putBoolean(key, value).commit();
  }

  public boolean commitPutInt(String key, int value) {
    if (!isEnablePreferences()) {
      return false;
    }
    return preferences.edit().putInt(key, value).commit();
  }

  public boolean commitPutLong(String key, long value) {
    if (!isEnablePreferences()) {
      return false;
    }
    return preferences.edit().putLong(key, value).commit();
  }

  public boolean commitRemove(String key) {
    if (!isEnablePreferences() || isNullObject(key)) {
      return false;
    }
    return preferences.edit().remove(key).commit();
  }

  /**
   * Removes every key in this subclass's file only, not in other preference files.
   */
  public boolean commitClear() {
    if (!isEnablePreferences()) {
      return false;
    }
    return preferences.edit().clear().commit();
  }

  public String getString(String key) {
    if (!isEnablePreferences() || isNullObject(key)) {
      return null;
    }
    // A null default here means an absent key and an unopened file both read as null.
    return preferences.getString(key, null);
  }

  public boolean getBoolean(String key, boolean defValue) {
    if (!isEnablePreferences() || isNullObject(key)) {
      return defValue;
    }
    return preferences.getBoolean(key, defValue);
  }

  public int getInt(String key, int defValue) {
    if (!isEnablePreferences() || isNullObject(key)) {
      return defValue;
    }
    return preferences.getInt(key, defValue);
  }

  public long getLong(String key, long defValue) {
    if (!isEnablePreferences() || isNullObject(key)) {
      return defValue;
    }
    return preferences.getLong(key, defValue);
  }

}
