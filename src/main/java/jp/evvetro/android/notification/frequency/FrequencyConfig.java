/*
 * Mutable settings for notification frequency: daily maximum, per-user and push intervals, push
 * and notice limits, NG start and end times as text, the config update date and a map of last
 * noticed dates. FrequencyConfigController fills and stores all but noticeLimit and
 * lastNoticedDates, and FrequencyChecker reads the fields to decide sending. The alias getters
 * return the same fields as the plain ones.
 */
package jp.evvetro.android.notification.frequency;

import java.util.Date;
import java.util.HashMap;

/**
 * 通知頻度データを持つクラス<br/>
 */
public final class FrequencyConfig {
    private int maxNoticeCountDaily;
    private int userPushIntervalTime;
    /**
     * Both times at "00:00" count as no NG window in hasNgTime and as the default in
     * isWithinConfig, which also accepts null.
     */
    private String ngStartTime;
    private String ngEndTime;
    /**
     * Null makes isConfigUpdateDue report an update as due; createDefaultConfig leaves it null.
     */
    private Date configUpdateDate;
    private int pushLimit;
    private int pushIntervalTime;
    /**
     * Separate from pushLimit and read through getNoticeLimit and getOpenedMaxCount;
     * FrequencyConfigController neither loads nor saves it.
     */
    private int noticeLimit;
    /**
     * Values are yyyy-MM-dd day strings or the literal "null", read by resetExpiredCounts; keys
     * are not read there, and the map is shared with whoever set it.
     */
    private HashMap<String, String> lastNoticedDates;


    public int getMaxNoticeCountDaily() {
        return maxNoticeCountDaily;
    }
    public void setMaxNoticeCountDaily(int count) {
        this.maxNoticeCountDaily = count;
    }


    public void setConfigUpdateDate(Date date) {
        this.configUpdateDate = date;
    }


    public String getNgStartTime() {
        return this.ngStartTime;
    }
    public void setNgStartTime(String startTime) {
        this.ngStartTime = startTime;
    }


    public String getNgEndTime() {
        return this.ngEndTime;
    }
    public void setNgEndTime(String endTime) {
        this.ngEndTime = endTime;
    }


    public void setLastNoticedDates(HashMap<String, String> mLastNoticedDates) {
        this.lastNoticedDates = mLastNoticedDates;
    }

    public int getUserPushIntervalTime() {
        return userPushIntervalTime;
    }

    public void setUserPushIntervalTime(int userPushIntervalTime) {
        this.userPushIntervalTime = userPushIntervalTime;
    }

    public int getPushLimit() {
        return pushLimit;
    }

    public void setPushLimit(int mPushLimit) {
        this.pushLimit = mPushLimit;
    }

    public int getPushIntervalTime() {
        return pushIntervalTime;
    }

    public void setPushIntervalTime(int pushIntervalTime) {
        this.pushIntervalTime = pushIntervalTime;
    }

    public int getNoticeLimit() {
        return noticeLimit;
    }

    public void setNoticeLimit(int mNoticeLimit) {
        this.noticeLimit = mNoticeLimit;
    }

    public Date getConfigUpdateDate() {
        return configUpdateDate;
    }

    /** The tag task's names: the daily maximum, the per-user interval, the opened-count limit. */
    public int getDailyMaxCount() {
        return maxNoticeCountDaily;
    }

    public int getNoticeInterval() {
        return userPushIntervalTime;
    }

    public int getOpenedMaxCount() {
        return noticeLimit;
    }

    public HashMap<String, String> getLastNoticedDates() {
        return lastNoticedDates;
    }
}
