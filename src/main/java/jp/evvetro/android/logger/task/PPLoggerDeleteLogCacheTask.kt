package jp.evvetro.android.logger.task

import jp.evvetro.android.logger.PPLoggerCfgManager
import jp.evvetro.android.logger.database.LogDatabaseUtil
import java.util.Date

/**
 * delete_cache_log: drops the log rows that stayed unsent in tn_logging for longer than
 * cache_log_interval (minutes).
 */
class PPLoggerDeleteLogCacheTask : PPLoggerBaseTask() {

    override fun execute(): Boolean {
        val keepMinutes = PPLoggerCfgManager.getInstance(context).getCfgInterval("cache_log_interval")
        LogDatabaseUtil.deleteLogsBefore(context, Date(nowDate.time - keepMinutes * 60_000L))
        return true
    }
}
