/*
 * Reads and writes FrequencyConfig as Properties in pp_app_frequency_config.xml under
 * /ppsdk2/frequency through PropertyUtil. loadConfig parses the file only when it loads and holds
 * all seven expected keys, and otherwise returns the default config. parseConfig falls back field
 * by field when a value is empty or bad. saveConfig writes the same seven keys, so noticeLimit and
 * lastNoticedDates are never stored here.
 */
package jp.evvetro.android.notification.frequency;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.Properties;

import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PropertyUtil;

import common.util.text.log.LogHelper;

/**
 * 通知頻度設定管理クラス<br/>
 * 通知頻度設定をXMLから読み込み・保存し、デフォルトの通知頻度設定を生成する
 */
public final class FrequencyConfigController {

    public static final FrequencyConfigController INSTANCE = new FrequencyConfigController();

    private FrequencyConfigController() {
    }


    public FrequencyConfig loadConfig(Context context) {
        Properties properties = PropertyUtil.INSTANCE.loadProperties(
                "pp_app_frequency_config.xml",
                "/ppsdk2/frequency",
                context
        );

        // A file that cannot be loaded and one that lacks any single key both yield the default
        // config, not a partial parse.
        boolean hasRequired = properties != null && hasRequiredKeys(properties);
        return hasRequired ? parseConfig(properties) : createDefaultConfig();
    }


    private boolean hasRequiredKeys(Properties properties) {
        PropertyUtil helper = PropertyUtil.INSTANCE;
        return helper.containsProperty(properties, "max_notice_count_daily")
                && helper.containsProperty(properties, "ng_start_time")
                && helper.containsProperty(properties, "ng_end_time")
                && helper.containsProperty(properties, "user_push_interval_time")
                && helper.containsProperty(properties, "push_interval_time")
                && helper.containsProperty(properties, "push_limit")
                && helper.containsProperty(properties, "config_update_day");
    }


    private FrequencyConfig parseConfig(Properties properties) {
        PropertyUtil helper = PropertyUtil.INSTANCE;

        // The fallback here is 1, not the default config's 0: an empty value gives a maximum of 1,
        // which then fails isWithinConfig.
        int maxNoticeCountDaily = 1;
        try {
            String maxNoticeCountDailyStr = helper.getPropertyValue(properties, "max_notice_count_daily");
            if (!TextUtils.isEmpty(maxNoticeCountDailyStr)) {
                maxNoticeCountDaily = Integer.valueOf(maxNoticeCountDailyStr);
            }
        } catch (Exception e) {
            Logger.INSTANCE.logException("[PPFrequencyConfigController][setFrequencyConfigFromProperties]", e);
        }

        // The intervals and push limit fall back to 0, the same as the default config.
        int userPushIntervalTime = 0;
        try {
            String userIntervalStr = helper.getPropertyValue(properties, "user_push_interval_time");
            if (!TextUtils.isEmpty(userIntervalStr)) {
                userPushIntervalTime = Integer.valueOf(userIntervalStr);
            }
        } catch (Exception e) {
            Logger.INSTANCE.logException("[PPFrequencyConfigController][setFrequencyConfigFromProperties]", e);
        }

        int pushIntervalTime = 0;
        try {
            String pushIntervalStr = helper.getPropertyValue(properties, "push_interval_time");
            if (!TextUtils.isEmpty(pushIntervalStr)) {
                pushIntervalTime = Integer.valueOf(pushIntervalStr);
            }
        } catch (Exception e) {
            Logger.INSTANCE.logException("[PPFrequencyConfigController][setFrequencyConfigFromProperties]", e);
        }

        int pushLimit = 0;
        try {
            String pushLimitStr = helper.getPropertyValue(properties, "push_limit");
            if (!TextUtils.isEmpty(pushLimitStr)) {
                pushLimit = Integer.valueOf(pushLimitStr);
            }
        } catch (NumberFormatException e) {
            Logger.INSTANCE.logException("[PPFrequencyConfigController][setFrequencyConfigFromProperties]", e);
        }

        // The NG times are taken as stored, with no check of their form.
        String ngStartTime = helper.getPropertyValue(properties, "ng_start_time");
        String ngEndTime = helper.getPropertyValue(properties, "ng_end_time");
        String configUpdateDay = helper.getPropertyValue(properties, "config_update_day");
        Date configUpdateDate = null;
        try {
            // Same pattern as toProperties writes with; a failed parse is logged and leaves the
            // date null, so isConfigUpdateDue then reports the config as due.
            configUpdateDate = DateUtil.INSTANCE.parseDate(configUpdateDay, "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            LogHelper.appendMessageAndLog(e,
                    LogHelper.newBuilder("[PPFrequencyConfigController][setFrequencyConfigFromProperties] : "),
                    Logger.INSTANCE, e);
        }

        FrequencyConfig config = new FrequencyConfig();
        config.setMaxNoticeCountDaily(maxNoticeCountDaily);
        config.setUserPushIntervalTime(userPushIntervalTime);
        config.setNgStartTime(ngStartTime);
        config.setNgEndTime(ngEndTime);
        config.setPushIntervalTime(pushIntervalTime);
        config.setPushLimit(pushLimit);
        config.setConfigUpdateDate(configUpdateDate);
        return config;
    }


    public void saveConfig(FrequencyConfig frequencyConfig, Context context) {
        Properties properties = toProperties(frequencyConfig);
        // Logs every stored value at debug level before writing.
        Logger.INSTANCE.logDebug("[PPFrequencyConfigController][saveFrequencyConfigToXML] 保存されるコンフィグ情報: " + properties);
        // Same file name and directory that loadConfig reads.
        PropertyUtil.INSTANCE.storeProperties(
                properties,
                "pp_app_frequency_config.xml",
                "/ppsdk2/frequency",
                context
        );
    }


    private Properties toProperties(FrequencyConfig frequencyConfig) {
        Properties prop = new Properties();
        // Numbers are written as decimal text, the form Integer.valueOf reads back in parseConfig.
        prop.setProperty("max_notice_count_daily", String.valueOf(frequencyConfig.getMaxNoticeCountDaily()));
        prop.setProperty("user_push_interval_time", String.valueOf(frequencyConfig.getUserPushIntervalTime()));
        // Properties is a Hashtable and rejects null values, so both NG times must be non-null
        // before saving.
        prop.setProperty("ng_start_time", frequencyConfig.getNgStartTime());
        prop.setProperty("ng_end_time", frequencyConfig.getNgEndTime());
        prop.setProperty("push_interval_time", String.valueOf(frequencyConfig.getPushIntervalTime()));
        prop.setProperty("push_limit", String.valueOf(frequencyConfig.getPushLimit()));
        prop.setProperty("config_update_day", DateUtil.INSTANCE.formatDate(frequencyConfig.getConfigUpdateDate(), "yyyy/MM/dd HH:mm:ss.SSS"));
        return prop;
    }


    /**
     * These are exactly the values that isWithinConfig and hasNgTime treat as unset; the update
     * date stays null, so isConfigUpdateDue reports the default config as due at once.
     */
    private FrequencyConfig createDefaultConfig() {
        FrequencyConfig frequencyConfig = new FrequencyConfig();
        frequencyConfig.setMaxNoticeCountDaily(0);
        frequencyConfig.setUserPushIntervalTime(0);
        frequencyConfig.setNgStartTime("00:00");
        frequencyConfig.setNgEndTime("00:00");
        frequencyConfig.setPushLimit(0);
        frequencyConfig.setPushIntervalTime(0);
        return frequencyConfig;
    }
}
