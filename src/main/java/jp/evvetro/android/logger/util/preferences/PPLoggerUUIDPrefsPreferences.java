/*
 * Reads a previously stored UUID under key "uuid" from the "UUIDPrefs" preference file; nothing
 * here writes it.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerUUIDPrefsPreferences extends PPLoggerSharedPreferences {

  public static final String PREF_NAME = "UUIDPrefs";

  /** 旧UUIDの保持用 */
  public static final String UUID_PREFS = "uuid";

  public PPLoggerUUIDPrefsPreferences(Context context) {
    super(context, PREF_NAME);
  }

  /**
   * 旧UUIDを取得
   * 
   * @return 旧UUID
   */
  public String getOldPPUUID() {
    return getString(UUID_PREFS);
  }
}
