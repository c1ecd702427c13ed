package jp.evvetro.android.session;

/**
 * The kinds of detection event, in the order EventTypeSwitchMap numbers them.
 */
public enum DetectionEventType {
    ARRIVE,
    SIGHT,
    DEPART
}
