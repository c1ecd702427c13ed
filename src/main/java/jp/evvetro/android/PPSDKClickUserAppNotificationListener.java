package jp.evvetro.android;

/**
 * Receives the failure code of {@link PPSDKManager#didClickUserAppNotification}.
 */
public interface PPSDKClickUserAppNotificationListener {

    void onFailure(int errorCode);
}
