package jp.evvetro.android;

/**
 * Receives the result of {@link PPSDKManager#serviceStartWithAppId}: success, or a failure code
 * (1001 empty app ID, 1002 no network, 1003 refused by the server).
 */
public interface PPSDKManagerListener {

    void onSuccessServiceStart();

    void onFailureServiceStart(int errorCode);
}
