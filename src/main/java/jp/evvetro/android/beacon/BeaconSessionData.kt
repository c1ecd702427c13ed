package jp.evvetro.android.beacon

/**
 * One line of pp_session.txt (see BeaconSessionManager.parseBeaconSession): an open beacon session.
 * Times are strings in "yyyy/MM/dd HH:mm:ss.SSS", as BeaconSessionHelper writes them.
 */
class BeaconSessionData {
    var beaconSessionId: String = ""
    var beaconId: String = ""
    var startTime: String = ""
    var lastUpdateTime: String = ""

    /** The names BeaconSessionTask and BeaconTagSessionManager read the same values under. */
    val sessionId: String get() = beaconSessionId
    val uuid: String get() = beaconId
    val lastDetectTime: String get() = lastUpdateTime

    override fun toString(): String =
        "BeaconSessionData(beaconSessionId=$beaconSessionId, beaconId=$beaconId, startTime=$startTime, lastUpdateTime=$lastUpdateTime)"
}
