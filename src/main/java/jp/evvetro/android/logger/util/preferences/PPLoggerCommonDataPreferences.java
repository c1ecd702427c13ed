/*
 * Opens the "pp_common_data" preference file through the shared base class and only reads the
 * stored auth key string from it.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerCommonDataPreferences extends PPLoggerSharedPreferences {

  /** 共通データ保存用PREF */
  public static final String PP_COMMON_PREF_NAME = "pp_common_data";
  /** 認証キーの保存用 */
  public static final String APP_AUTH_KEY = "app_auth_key";

  public PPLoggerCommonDataPreferences(Context context) {
    super(context, PP_COMMON_PREF_NAME);
  }

  /**
   * 現在保存されている認証キーを取得
   * 
   * @return 認証キー
   */
  public String getPPauthKey() {
    // Yields null when the key was never stored or the preference file could not be opened.
    return getString(APP_AUTH_KEY);
  }
}
