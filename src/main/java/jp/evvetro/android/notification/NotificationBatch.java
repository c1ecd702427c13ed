/*
 * Holds one batch of notifications with a flag saying whether more remain; getHasMore and hasMore
 * both read that one field.
 */
package jp.evvetro.android.notification;

import java.util.ArrayList;

public final class NotificationBatch {

    private ArrayList<NotificationData> notifications;
    private boolean hasMore;

    public ArrayList<NotificationData> getNotifications() {
        return notifications;
    }
    /**
     * Keeps the caller's list itself, so later changes to it show through getNotifications.
     */
    public void setNotifications(ArrayList<NotificationData> notifications) {
        this.notifications = notifications;
    }
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
    public boolean getHasMore(){
        return hasMore;
    }
    /** The tag task's name for getHasMore. */
    public boolean hasMore() {
        return hasMore;
    }
}
