package jp.evvetro.android.session

import android.content.Context
import jp.evvetro.android.util.Logger

/**
 * Ends detection of one kind of session: the sessions of that type (and their tag sessions) are
 * dropped from SessionManager and its store, so a later start begins with arrivals again.
 */
class DetectionController private constructor() {

    fun stopDetection(context: Context, type: SessionType) {
        Logger.logDebug("[DetectionController][stopDetection] type: $type")
        SessionManager.getInstance().clearSessionByType(context, type)
    }

    companion object {
        private val instance = DetectionController()

        @JvmStatic
        fun getInstance(): DetectionController = instance
    }
}
