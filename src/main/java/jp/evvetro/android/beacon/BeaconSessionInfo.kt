package jp.evvetro.android.beacon

/**
 * One line of pp_t_session.txt (see BeaconSessionManager.parseBeaconTagSession): an open tag
 * session with the comma-joined ids of the beacons in it.
 */
class BeaconSessionInfo {
    var beaconTagId: String = ""
    var tagSessionId: String = ""
    var sessionBeaconIds: String = ""
    var startTime: String = ""
    var lastUpdateTime: String = ""

    /** The names the session code reads the same values under. */
    val tagId: String get() = beaconTagId
    val beaconIds: String get() = sessionBeaconIds
    val beaconTagSessionId: String get() = tagSessionId

    /**
     * BeaconTagSessionManager hands these on to updateExistingTagSessionInfo in the places of the
     * tag session id and the start time, which is what they hold.
     */
    val tagName: String get() = tagSessionId
    val tagKind: String get() = startTime
}
