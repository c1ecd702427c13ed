/*
 * Kinds of stop, one constant for each stoppable feature.
 */
package jp.evvetro.android.config;

/**
 * 停止の種類
 */
public enum StopType {
    PPSDK_STOP,
    BEACON_STOP,
    GEOAREA_STOP,
    WIFI_STOP,
    TIME_NOTIFICATION_STOP,
    ERROR_LOG_STOP
}
