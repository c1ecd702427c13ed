/*
 * Singleton of checks that decide whether a notification may go out under a FrequencyConfig:
 * whether the config is an hour stale, whether day-based counts must be reset, and whether counts,
 * intervals, push limit and NG times allow sending. resetExpiredCounts alone has side effects,
 * writing NotificationPrefs and changing the entity. Several public methods are alternate names
 * that delegate to other checks.
 */
package jp.evvetro.android.notification.frequency;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.entity.NotificationEntity;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.NotificationPrefs;

/**
 * 通知頻度判定クラス<br/>
 * 通知データに照らし合わせて通知頻度に当てはまるかどうかを判定する
 */
public final class FrequencyChecker {

    public static final FrequencyChecker INSTANCE = new FrequencyChecker();

    private FrequencyChecker() {
    }

    /**
     * No update date counts as due; otherwise it is due once the difference DateUtil reports
     * reaches 3,600,000 ms, so 59 minutes gives false and 60 gives true.
     */
    public boolean isConfigUpdateDue(FrequencyConfig frequencyConfig) {
        Date updateDate = frequencyConfig.getConfigUpdateDate();
        boolean hasUpdateDate = updateDate != null;
        if (!hasUpdateDate) {
            return true;
        }

        Date currentTime = new Date();
        long diff = DateUtil.INSTANCE.getPositiveDiffMillis(currentTime, updateDate);
        return TimeUnit.SECONDS.toMillis(3600) <= diff;
    }


    /**
     * Walks the stored dates in HashMap order, which is unspecified; a yyyy-MM-dd date parses to
     * midnight, so a date of today is also before now. The entity's sound value, parsed as a day,
     * marks the last reset: when it is non-empty and not earlier than the stored date, the loop
     * moves on. Otherwise the method returns, first clearing counts, priority, sequence and notice
     * date and setting sound to today, unless sound already equals today.
     */
    public NotificationEntity resetExpiredCounts(Context context, NotificationEntity ndEntity,
                                                 FrequencyConfig noticeFrequencyConfig) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String strToday = sdf.format(new Date());

        Map<String, String> lastNoticedDates = noticeFrequencyConfig.getLastNoticedDates();
        long now = new Date().getTime();
        if (lastNoticedDates != null) {
            for (String date : lastNoticedDates.values()) {
                try {
                    // The literal text "null" marks a missing date and is skipped, not parsed.
                    if ("null".equals(date)) {
                        continue;
                    }

                    Date lastDate = sdf.parse(date);
                    if (lastDate.getTime() < now) {
                        if (!TextUtils.equals(ndEntity.getSound(), "")
                                && lastDate.getTime() <= sdf.parse(ndEntity.getSound()).getTime()) {
                            continue;
                        }
                        if (!TextUtils.equals(strToday, ndEntity.getSound())) {
                            NotificationPrefs.INSTANCE.resetNoticedCount(context, ndEntity.getNotificationId());
                            ndEntity.setPriority(0);
                            ndEntity.setSequence(0);
                            NotificationPrefs.INSTANCE.setNoticeDate(context, ndEntity.getNotificationId(), null);
                            ndEntity.setSound(strToday);
                        }
                        return ndEntity;
                    }
                } catch (ParseException e) {
                    Logger.INSTANCE.logException("Can not parse strResetDate.", e);
                    LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e), null, 4, null);
                }
            }
        }
        return ndEntity;
    }


    /**
     * Inclusive: 3 against a limit of 3 is still within.
     */
    public boolean isWithinLimit(int currentCount, int limit) {
        return currentCount <= limit;
    }


    /**
     * True while the time since the last notice is at most the interval: 30 minutes with 20
     * elapsed compares 1,200,000 against 1,800,000 and gives true. The long cast keeps large
     * minute counts from overflowing int.
     */
    public boolean isIntervalElapsed(int intervalMinutes, String lastNoticedDateStr) {
        long timeInterval = DateUtil.INSTANCE.getMillisSinceDefaultFormat(lastNoticedDateStr);
        return timeInterval <= ((long) intervalMinutes) * 60L * 1000L;
    }

    /**
     * Needs both times non-empty and not both "00:00": "22:00" to "00:00" gives true, and "00:00"
     * to "00:00" gives false.
     */
    public boolean hasNgTime(String strStartTime, String strEndTime) {
        return !TextUtils.isEmpty(strStartTime) && !TextUtils.isEmpty(strEndTime)
                && (!TextUtils.equals(strStartTime, "00:00") || !TextUtils.equals(strEndTime, "00:00"));
    }


    /**
     * True only for a null config or one in which every field holds the value createDefaultConfig
     * sets, with null NG times also accepted; any single other setting gives false.
     */
    public boolean isWithinConfig(FrequencyConfig frequencyConfig) {
        if (frequencyConfig == null) {
            return true;
        }

        if (!isMaxNoticeUnset(frequencyConfig.getMaxNoticeCountDaily())) {
            return false;
        }

        String ngStart = frequencyConfig.getNgStartTime();
        if (ngStart != null && !isNgStartDefault(ngStart)) {
            return false;
        }

        String ngEnd = frequencyConfig.getNgEndTime();
        if (ngEnd != null && !isNgEndDefault(ngEnd)) {
            return false;
        }

        if (!isUserIntervalUnset(frequencyConfig.getUserPushIntervalTime())) {
            return false;
        }
        if (!isPushIntervalUnset(frequencyConfig.getPushIntervalTime())) {
            return false;
        }
        return isPushLimitUnset(frequencyConfig.getPushLimit());
    }


    /**
     * Limit 5 against an entity priority of 5 refuses. A positive interval then needs strictly
     * more elapsed time: for 10 minutes, 11 elapsed gives 660,000 > 600,000 and true, but exactly
     * 10 gives false, unlike the inclusive test in isIntervalElapsed.
     */
    public boolean canPush(FrequencyConfig frequencyConfig, NotificationEntity ndEntity,
                           String date) {
        int noticeLimit = frequencyConfig.getPushLimit();
        if (0 < noticeLimit && noticeLimit <= ndEntity.getPriority()) {
            return false;
        }
        int noticeIntervalTime = frequencyConfig.getPushIntervalTime();
        return noticeIntervalTime <= 0 || DateUtil.INSTANCE.getMillisSinceDefaultFormat(date) > ((long) noticeIntervalTime) * 60L * 1000L;
    }


    /** The tag task's name for hasNgTime. */
    public boolean isNgTimeSet(String strStartTime, String strEndTime) {
        return hasNgTime(strStartTime, strEndTime);
    }


    /** The tag task's name for isIntervalElapsed: true while the interval has not yet passed. */
    public boolean isWithinInterval(int intervalMinutes, String lastNoticedDateStr) {
        return isIntervalElapsed(intervalMinutes, lastNoticedDateStr);
    }


    /** The tag task's name for resetExpiredCounts. */
    public NotificationEntity refreshOpenedCount(Context context, NotificationEntity ndEntity,
                                                 FrequencyConfig noticeFrequencyConfig) {
        return resetExpiredCounts(context, ndEntity, noticeFrequencyConfig);
    }


    /**
     * True when the notice about to go out would pass the maximum: noticedCount is what was sent
     * already, so max 3 with 3 sent gives true.
     */
    public boolean isOverDailyMax(int maxCount, int noticedCount) {
        return !isWithinLimit(noticedCount + 1, maxCount);
    }


    /**
     * Each helper below compares one field with the default createDefaultConfig gives it: 0 for
     * counts and intervals, and "00:00" for NG times.
     */
    private boolean isMaxNoticeUnset(int maxNoticeCount) {
        return maxNoticeCount == 0;
    }


    private boolean isNgStartDefault(String ngStartTime) {
        return TextUtils.equals(ngStartTime, "00:00");
    }


    private boolean isNgEndDefault(String ngEndTime) {
        return TextUtils.equals(ngEndTime, "00:00");
    }


    private boolean isUserIntervalUnset(int userPushIntervalTime) {
        return userPushIntervalTime == 0;
    }


    private boolean isPushIntervalUnset(int pushIntervalTime) {
        return pushIntervalTime == 0;
    }


    private boolean isPushLimitUnset(int pushLimit) {
        return pushLimit == 0;
    }
}
