/*
 * Records debug traces in the "logger_debug" preference file: job start times under caller-chosen
 * keys, plus two growing history strings. Each history write reads the current string, appends one
 * entry and commits the whole string back. Entries are separated by "|" and fields within an entry
 * by "_". Every public method swallows exceptions, so a failed read or write leaves no trace and
 * the caller never sees an error.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import jp.evvetro.android.logger.db.PPLoggerLocationDBUtil;

public class PPLoggerDebugPrefsPreferences extends PPLoggerSharedPreferences {

  public static final String PREF_NAME = "logger_debug";

  public static final String PREF_KEY_AREA_LOG_HISTORY = "area_log_history";
  public static final String PREF_KEY_SEND_LOG_HISTORY = "send_log_history";
  public static final String KEY_DO_DATE_NETWORK_JOB = "do_task_network_job";
  public static final String KEY_DO_DATE_NOT_NETWORK_JOB = "do_task_not_network_job";

  public PPLoggerDebugPrefsPreferences(Context context) {
    super(context, PREF_NAME);
  }

  /**
   * Any exception from the read is swallowed and 0 is returned, so 0 means either never stored or
   * unreadable.
   */
  public long getJobStartDate(String key) {
    long ret = 0;
    try {
      ret = getLong(key, 0);
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * The key is chosen by the caller, typically KEY_DO_DATE_NETWORK_JOB or
   * KEY_DO_DATE_NOT_NETWORK_JOB; the commit result and any exception are discarded.
   */
  public void setJobStartDate(String key, long time) {
    try {
      commitPutLong(key, time);
    } catch (Exception e) {
    }
  }

  private String getAreaLogHistory() {
    return getString(PREF_KEY_AREA_LOG_HISTORY);
  }

  /**
   * With an existing history "h" and an entity with latitude 35.0, longitude 139.0, provider "gps"
   * and created C, the stored value becomes "h|35.0_139.0_gps_C_T", where T is the current epoch
   * milliseconds. The result flag is written only in the null-entity form, "null_T_true" or
   * "null_T_false".
   */
  public void setAreaLogHistory(PPLoggerLocationDBUtil.LocationDBEntity entity, boolean result) {
    try {
      StringBuilder builder = new StringBuilder();
      String history = getAreaLogHistory();

      // The separator is added only when earlier history exists, so the first entry has no leading
      // "|".
      if (!TextUtils.isEmpty(history)) {
        builder.append(history);
        builder.append("|");
      }

      if (entity != null) {
        builder.append(entity.latitude);
        builder.append("_");
        builder.append(entity.longitude);
        builder.append("_");
        builder.append(entity.provider);
        builder.append("_");
        builder.append(entity.created);
        builder.append("_");
        builder.append(new Date().getTime());
      } else {
        builder.append("null");
        builder.append("_");
        builder.append(new Date().getTime());
        builder.append("_");
        builder.append(result);
      }

      commitPutString(PREF_KEY_AREA_LOG_HISTORY, builder.toString());
    } catch (Exception e) {
    }
  }

  private String getSendLogHistory() {
    return getString(PREF_KEY_SEND_LOG_HISTORY);
  }

  /**
   * Appends "url_responseCode_syncFlag", for example "u_200_true", after a "|" when history
   * exists. A url that itself contains "_" or "|" makes the fields ambiguous when the string is
   * split later.
   */
  public void setSendLogHistory(String url, int responseCode, boolean syncFlag) {
    StringBuilder builder;
    try {
      String history = getSendLogHistory();
      builder = new StringBuilder();

      if (!TextUtils.isEmpty(history)) {
        builder.append(history);
        builder.append("|");
      }

      builder.append(url);
      builder.append("_");
      builder.append(responseCode);
      builder.append("_");
      builder.append(syncFlag);

      commitPutString(PREF_KEY_SEND_LOG_HISTORY, builder.toString());
    } catch (Exception e) {
    }
  }
}
