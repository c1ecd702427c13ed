package jp.evvetro.android.util.appconfig

import android.content.Context
import jp.evvetro.android.appconfig.PPLogsSharedPreferences

/**
 * The job service's debug record of the jobs it ran, kept in PPLogsSharedPreferences' job history.
 */
class JobExecutionPrefs {
    companion object {
        fun saveJobId(context: Context, jobId: Int) {
            PPLogsSharedPreferences.addJobHistory(context, jobId)
        }
    }
}
