package jp.evvetro.android;

import java.util.ArrayList;

/**
 * Receives the result of {@link PPSDKManager#sendTagNotification}: the app-data notices, or a
 * failure code.
 */
public interface PPNotificationListener {

    void didReceiveExtraDataNotifications(ArrayList<PPNotification> notifications);

    void onFailureNotice(int errorCode);
}
