/*
 * Reads four start flags for the SDK service, beacon, geo-area and Wi-Fi features from the
 * "pp_permission_data" preference file. It only reads these flags and writes none of them.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerPPPermissionDataPreferences extends PPLoggerSharedPreferences {

  /**
   * プロファイルパスポートSDKのパーミッション情報保存用PREF
   */
  public static final String PP_PERMISSION_PREF_NAME = "pp_permission_data";

  /** プロファイルパスポートSDK起動フラグの保存用 */
  public static final String PP_SERVICE_START_FLAG = "pp_service_start_flag";
  /** プロファイルパスポートSDKビーコン起動フラグの保存用 */
  public static final String PP_BEACON_START_FLAG = "pp_beacon_start_flag";
  /** プロファイルパスポートSDK位置情報起動フラグの保存用 */
  public static final String PP_GEOAREA_START_FLAG = "pp_geoarea_start_flag";
  /** プロファイルパスポートSDKWiFi起動フラグの保存用 */
  public static final String PP_WIFI_START_FLAG = "pp_wifi_start_flag";

  public PPLoggerPPPermissionDataPreferences(Context context) {
    super(context, PP_PERMISSION_PREF_NAME);
  }

  /**
   * 現在設定されているプロファイルパスポートSDK(行動情報サービス)起動フラグを取得
   * 
   * @return プロファイルパスポートSDK(行動情報サービス)起動フラグ
   */
  public boolean isPPSDKStarted() {
    // All four getters default to false, so a flag never written, or a file that could not be
    // opened, reads as not started.
    return getBoolean(PP_SERVICE_START_FLAG, false);
  }

  /**
   * 現在設定されているプロファイルパスポートSDK(ビーコンサービス)起動フラグを取得
   * 
   * @return プロファイルパスポートSDK(ビーコンサービス)起動フラグ
   */
  public boolean isBeaconStarted() {
    return getBoolean(PP_BEACON_START_FLAG, false);
  }

  /**
   * 現在設定されているプロファイルパスポートSDK(位置情報サービス)起動フラグを取得
   * 
   * @return プロファイルパスポートSDK(位置情報サービス)起動フラグ
   */
  public boolean isGeoAreaStarted() {
    return getBoolean(PP_GEOAREA_START_FLAG, false);
  }

  /**
   * 現在設定されているプロファイルパスポートSDK(Wi-Fiサービス)起動フラグを取得
   * 
   * @return プロファイルパスポートSDK(Wi-Fiサービス)起動フラグ
   */
  public boolean isWiFiStarted() {
    return getBoolean(PP_WIFI_START_FLAG, false);
  }

}
