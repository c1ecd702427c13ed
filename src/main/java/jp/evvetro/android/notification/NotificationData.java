/*
 * Mutable holder for one notification: its text, URLs, channel, ticker, actions and style, the
 * FrequencyConfig that governs it, a tag, a read flag and a display mode. Only tag and displayMode
 * start with values, and the other object fields stay null until set.
 */
package jp.evvetro.android.notification;

import java.util.List;

import jp.evvetro.android.notification.data.NoticeHolder;
import jp.evvetro.android.notification.frequency.FrequencyConfig;
import jp.evvetro.android.notification.map.StringArrayMap;

/**
 * 通知データクラス<br/>
 * 通知データを保持する
 */
public final class NotificationData {
    private String title;
    private String message;
    private String url;
    private FrequencyConfig frequencyConfig;
    /**
     * Starts non-null, so getTag returns a string unless setTag is handed null.
     */
    private String tag = "";




    private String channelId;
    private String iconUrl;
    private String imageUrl;
    private String ticker;
    /**
     * One flag behind five accessors: getRead, isRead and isAlreadyRead read it, and setRead and
     * setAlreadyRead write it, so each sees the others' changes.
     */
    private boolean read;
    private List<StringArrayMap> actions;
    private NoticeHolder style;
    /**
     * Each new instance starts at NOTIFICATION_BAR until setDisplayMode changes it.
     */
    private DisplayMode displayMode = DisplayMode.NOTIFICATION_BAR;




    /**
     * Only two modes exist, and no code here picks APPDATA_ONLY.
     */
    public enum DisplayMode {
        NOTIFICATION_BAR,
        APPDATA_ONLY;
    }


    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }



    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }





    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }


    public FrequencyConfig getFrequencyConfig() {
        return frequencyConfig;
    }
    /**
     * Kept by reference; a null config passes FrequencyChecker.isWithinConfig, which returns true
     * for it.
     */
    public void setFrequencyConfig(FrequencyConfig mFrequencyConfig) {
        this.frequencyConfig = mFrequencyConfig;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag() {
        return tag;
    }



    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    public String getIconUrl() {
        return iconUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
    public String getChannelId() {
        return channelId;
    }
    public void setTicker(String ticker) {
        this.ticker = ticker;
    }
    public String getTicker() {
        return ticker;
    }
    /**
     * The list is stored as given, not copied, so the caller and this object share it.
     */
    public void setActions(List<StringArrayMap> actions) {
        this.actions = actions;
    }
    public List<StringArrayMap> getActions() {
        return actions;
    }
    public void setStyle(NoticeHolder style) {
        this.style = style;
    }
    public NoticeHolder getStyle() {
        return style;
    }
    /**
     * Accepts null, which then replaces the NOTIFICATION_BAR default.
     */
    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }
    public DisplayMode getDisplayMode() {
        return displayMode;
    }
    public void setRead(boolean status) {
        this.read = status;
    }
    public boolean getRead() {
        return read;
    }
    /** The read flag under the names NotificationCreator and the tag task use. */
    public boolean isRead() {
        return read;
    }
    public boolean isAlreadyRead() {
        return read;
    }
    public void setAlreadyRead(boolean status) {
        this.read = status;
    }
}
