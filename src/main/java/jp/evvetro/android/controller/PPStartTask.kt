package jp.evvetro.android.controller

import android.content.Context
import jp.evvetro.android.util.Logger

/**
 * What the service start does with the token API's remote state: on 9999 it puts every feature
 * under the remote all-stop; after a stop is lifted (2000 while stopped) it releases the features'
 * stop flags, the SDK's own flag being cleared by the caller.
 */
class PPStartTask {
    @JvmOverloads
    fun start(context: Context, isRemoteAllStop: Boolean = false) {
        Logger.logDebug("[PPStartTask][start] isRemoteAllStop: $isRemoteAllStop")
        val remoteController = RemoteController()
        if (isRemoteAllStop) {
            remoteController.executeRemoteAllStop(context, true)
        } else {
            remoteController.releaseRemoteAllStopForSDKStart(context)
        }
    }
}
