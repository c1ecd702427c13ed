/*
 * Reads a single notification on/off flag from the "pp_settings_data" preference file.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerPPSettingsDataPreferences extends PPLoggerSharedPreferences {

  /**
   * プロファイルパスポートSDKの設定情報保存用PREF
   */
  public static final String PP_SETTINGS_PREF_NAME = "pp_settings_data";

  /** 通知表示対応可否の保存用 */
  public static final String PP_ACTIVE_NOTIFICATION = "PP_ACTIVE_NOTIFICATION";

  public PPLoggerPPSettingsDataPreferences(Context context) {
    super(context, PP_SETTINGS_PREF_NAME);
  }

  /**
   * 現在設定されているプロファイルパスポートSDK通知表示可否の取得
   * 
   * @return プロファイルパスポートSDK通知表示可否(true: 通知表示, false: 非表示)
   */
  public boolean isActiveNotification() {
    // Defaults to false when the flag is absent or the preferences are unavailable.
    return getBoolean(PP_ACTIVE_NOTIFICATION, false);
  }

}
