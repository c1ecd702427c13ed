package jp.evvetro.android;

import java.io.Serializable;

/**
 * An app-data notice handed to {@link PPNotificationListener}: its tag, ticker, icon and image URLs.
 */
public final class PPNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tag;
    private final String ticker;
    private final String iconUrl;
    private final String imageUrl;

    public PPNotification(String tag, String ticker, String iconUrl, String imageUrl) {
        this.tag = tag;
        this.ticker = ticker;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
    }

    public String getTag() {
        return tag;
    }

    public String getTicker() {
        return ticker;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
