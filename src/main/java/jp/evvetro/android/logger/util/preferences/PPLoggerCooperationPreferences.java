/*
 * Keeps four per-source run counters and one date string for the GPS source in the
 * "pp_cooperation_data" preference file. Each setter and getter maps one fixed key onto the base
 * class's synchronous commit and typed read helpers. The counters are stored values only; nothing
 * here increments them, so callers must read a count, change it and write it back. All writes and
 * reads go through the same base-class field, so one instance sees its own commits at once.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerCooperationPreferences extends PPLoggerSharedPreferences {

  /**
   * プロファイルパスポート連携PREF
   */
  public static final String PP_COOPERATION_PREF_NAME = "pp_cooperation_data";

  /** PP連携情報取得(GPS) - カウント */
  public static final String PP_KEY_COOPERATION_LOCATION_COUNT = "pp_cooperation_location_count";
  /** PP連携情報取得(GPS) - 日時 */
  public static final String PP_KEY_COOPERATION_LOCATION_DATE = "pp_cooperation_location_date";
  /** PP連携情報取得(非GPS) - カウント */
  public static final String PP_KEY_COOPERATION_NON_GPS_COUNT = "pp_cooperation_non_gps_count";
  /** PP連携情報取得(Wi-Fi) - カウント */
  public static final String PP_KEY_COOPERATION_WIFI_COUNT = "pp_cooperation_wifi_count";
  /** PP連携情報取得(ネットワーク) - カウント */
  public static final String PP_KEY_COOPERATION_NETWORK_COUNT = "pp_cooperation_network_count";

  public PPLoggerCooperationPreferences(Context context) {
    super(context, PP_COOPERATION_PREF_NAME);
  }

  /** カウント初期化 */
  public void clearAllCount() {
    // Issues four separate commits rather than one batched edit, and their results are ignored, so
    // one failing write does not stop the others. The stored GPS date is left untouched, so after
    // a reset the date still reflects the last write.
    commitPutInt(PP_KEY_COOPERATION_LOCATION_COUNT, 0);
    commitPutInt(PP_KEY_COOPERATION_NON_GPS_COUNT, 0);
    commitPutInt(PP_KEY_COOPERATION_WIFI_COUNT, 0);
    commitPutInt(PP_KEY_COOPERATION_NETWORK_COUNT, 0);
  }

  /**
   * 位置情報の取得日時を保持(GPS)
   * 
   * @param strDate 日時文字列
   */
  public void commitCooperationLocationDate(String strDate) {
    // A null date is passed on to the base helper and stored, because only a null key is rejected
    // there.
    commitPutString(PP_KEY_COOPERATION_LOCATION_DATE, strDate);
  }

  /**
   * PP連携プロセス実行回数の保持(GPS)
   * 
   * @param num 回数
   */
  public void commitCooperationLocationCount(int num) {
    commitPutInt(PP_KEY_COOPERATION_LOCATION_COUNT, num);
  }

  /**
   * PP連携プロセス実行回数の保持(非GPS)
   * 
   * @param num 回数
   */
  public void commitCooperationNonGpsCount(int num) {
    commitPutInt(PP_KEY_COOPERATION_NON_GPS_COUNT, num);
  }

  /**
   * PP連携プロセス実行回数の保持(Wi-Fi)
   * 
   * @param num 回数
   */
  public void commitCooperationWifiCount(int num) {
    commitPutInt(PP_KEY_COOPERATION_WIFI_COUNT, num);
  }

  /**
   * PP連携プロセス実行回数の保持(ネットワーク)
   * 
   * @param num 回数
   */
  public void commitCooperationNetworkCount(int num) {
    commitPutInt(PP_KEY_COOPERATION_NETWORK_COUNT, num);
  }

  /**
   * PP連携プロセス実行回数の取得(GPS)
   * 
   * @return PP連携プロセス実行回数
   */
  public int getCooperationLocationCount() {
    // All four count getters fall back to 0, so a counter that was never written reads the same as
    // one reset by clearAllCount.
    return getInt(PP_KEY_COOPERATION_LOCATION_COUNT, 0);
  }

  /**
   * 位置情報の取得日時の取得(GPS)
   * 
   * @return 日時文字列
   */
  public String getCooperationLocationDate() {
    // Returns null when no date was ever committed or the preferences are unavailable; no date
    // format is enforced here.
    return getString(PP_KEY_COOPERATION_LOCATION_DATE);
  }

  /**
   * PP連携プロセス実行回数の取得(非GPS)
   * 
   * @return PP連携プロセス実行回数
   */
  public int getCooperationNonGpsCount() {
    return getInt(PP_KEY_COOPERATION_NON_GPS_COUNT, 0);
  }

  /**
   * PP連携プロセス実行回数の取得(Wi-Fi)
   * 
   * @return PP連携プロセス実行回数
   */
  public int getCooperationWifiCount() {
    return getInt(PP_KEY_COOPERATION_WIFI_COUNT, 0);
  }

  /**
   * PP連携プロセス実行回数の取得(ネットワーク)
   * 
   * @return PP連携プロセス実行回数
   */
  public int getCooperationNetworkCount() {
    return getInt(PP_KEY_COOPERATION_NETWORK_COUNT, 0);
  }

}
