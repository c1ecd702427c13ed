/*
 * Gives apps one shared logger object that reads and writes logger settings through
 * PPLoggerCfgManager and asks for broadcasts through AlarmScheduler. getLogger creates the
 * singleton on first use, runs the manifest check once and, if logging is already enabled, fires
 * an immediate broadcast. Later calls only swap in the newest context. Every instance method, and
 * getLogger itself, locks the same companion object, so settings reads and writes from different
 * threads run one at a time. Setters that change what is collected end with an immediate
 * broadcast, while stop cancels that broadcast before disabling.
 */
package jp.evvetro.android.logger

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import jp.evvetro.android.logger.device.prefs.TccmPrefs
import jp.evvetro.android.logger.location.LocationRequestManager
import jp.evvetro.android.util.Logger
import jp.evvetro.android.logger.task.TaskUtil.instance as TaskUtil
import jp.evvetro.android.logger.validation.InputValidator
import jp.evvetro.android.logger.validation.factory.DataSourceValidatorFactory
import jp.evvetro.android.logger.validation.factory.DataSourcesValidatorFactory

class PPLogger private constructor(private var context: Context) {
    companion object {
        /**
         * This is the single lock shared by the companion and every instance method. Calls into
         * AlarmScheduler and PPLoggerCfgManager made while holding it are serialized as well.
         */
        private val syncObj = Any()
        @SuppressLint("StaticFieldLeak")
        private var logger: PPLogger? = null

        @JvmStatic
        fun getInstance(context: Context): PPLogger = getLogger(context)

        @JvmStatic
        fun getLogger(context: Context): PPLogger {
            // Logged before the lock is taken, so this entry appears on every call and not only
            // when the instance is created.
            Logger.instance.logWithContext(context, "DEBUG", "LoggerLogInitialization")
            synchronized(syncObj) {
                var tmpLogger = logger
                if (tmpLogger == null) {
                    tmpLogger = PPLogger(context)
                    // Assigned before the enable check, so the instance stays cached even if
                    // reading the setting throws.
                    logger = tmpLogger
                    val enable = PPLoggerCfgManager.getInstance(context).getSysValue(
                        "logger_enable")
                    // Only on first creation: a stored enabled flag triggers a broadcast right
                    // away.
                    if (enable) {
                        AlarmScheduler.sendIntentNow(context)
                    }
                } else {
                    // Each call replaces the held context, so later settings calls use the context
                    // of the most recent caller.
                    tmpLogger.context = context
                }
                return tmpLogger
            }
        }

        // Verifies that PPLoggerReceiver is declared in the manifest with all required actions.
        @JvmStatic
        @SuppressLint("WrongConstant")
        private fun checkManifest(context: Context) {
            // GET_RECEIVERS is needed for getPackageInfo to fill in the receivers array.
            val forReceivers = PackageManager.GET_RECEIVERS
            val packageManager = context.packageManager
            val packageName = context.packageName
            // A missing package becomes an IllegalStateException, like every other failure in this
            // check, and init catches and logs it.
            val receivers = try {
                packageManager.getPackageInfo(packageName, forReceivers).receivers
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalStateException("Could not get receivers for package $packageName")
            }

            // receivers is null when the package declares no receivers at all.
            if (receivers == null || receivers.isEmpty()) {
                throw IllegalStateException("No receiver for package $packageName")
            }

            val allowedReceivers = HashSet<String>()
            for (receiver in receivers) {
                allowedReceivers.add(receiver.name)
            }

            // Fully qualified class names are compared, so a receiver declared under any other
            // name fails the check.
            if (!allowedReceivers.contains(PPLoggerReceiver::class.java.name)) {
                throw IllegalStateException("Receiver " + PPLoggerReceiver::class.java.name + " is not defined in manifest ")
            }

            run {
                // This action is checked separately because the query intent needs a data URI with
                // the package scheme. A filter that declares a data scheme only matches intents
                // that carry such data.
                val intent = Intent(Intent.ACTION_PACKAGE_REPLACED)
                intent.`package` = packageName
                intent.data = Uri.parse("package://test/$packageName")
                val flag = PackageManager.GET_INTENT_FILTERS

                val resolveInfos = packageManager.queryBroadcastReceivers(intent, flag)
                // Two cases throw the same message: no receiver handles the action at all, or (in
                // the loop below) other receivers handle it but PPLoggerReceiver does not.
                if (resolveInfos.isEmpty()) {
                    throw IllegalStateException(" Action ${Intent.ACTION_PACKAGE_REPLACED} defined in ${PPLoggerReceiver::class.java.name} of Manifest is not correct.")
                }
                var exist = false
                for (info in resolveInfos) {
                    val resolveReceiverName = info.activityInfo.name
                    if (PPLoggerReceiver::class.java.name == resolveReceiverName) {
                        exist = true
                        break
                    }
                }
                if (!exist) {
                    throw IllegalStateException(" Action ${Intent.ACTION_PACKAGE_REPLACED} defined in ${PPLoggerReceiver::class.java.name} of Manifest is not correct.")
                }
            }


            // Each of these actions must resolve to PPLoggerReceiver. The custom action is the one
            // that AlarmScheduler's alarms send, so without it scheduled broadcasts would reach no
            // receiver in this package.
            val actions = arrayOf(
                "android.intent.action.BOOT_COMPLETED",
                "jp.evvetro.android.logger.action.PP_LOGGER_ACTION",
                "android.intent.action.TIME_SET",
                "android.intent.action.TIMEZONE_CHANGED"
            )
            for (action in actions) {
                val intent = Intent(action)
                intent.`package` = packageName
                val flag = PackageManager.GET_INTENT_FILTERS
                val resolveInfos = packageManager.queryBroadcastReceivers(intent, flag)
                if (resolveInfos.isEmpty()) {
                    throw IllegalStateException(" Action $action in ${PPLoggerReceiver::class.java.name} of Manifest is not correct.")
                }
                var exist = false
                for (info in resolveInfos) {
                    val resolveReceiverName = info.activityInfo.name
                    if (PPLoggerReceiver::class.java.name == resolveReceiverName) {
                        exist = true
                        break
                    }
                }
                if (!exist) {
                    throw IllegalStateException(" Action $action in ${PPLoggerReceiver::class.java.name} of Manifest is not correct.")
                }
            }
        }
    }

    /**
     * Manifest problems are only logged, so they never stop construction, and getLogger still
     * caches the instance.
     */
    init {
        try {
            checkManifest(context)
        } catch (e: Exception) {
            Logger.instance.logException("[PPLogger][init]: " + e.message, e)
        }
    }

    var appAuthKey: String
        get() {
            synchronized(syncObj) {
                val authKey = PPLoggerCfgManager.getInstance(context).getAppAuthKey()
                return authKey
            }
        }
        set(appAuthKey) {
            synchronized(syncObj) {
                PPLoggerCfgManager.getInstance(context).setAppAuthKey(appAuthKey)
            }
        }

    /**
     * Example: "gps" and "gps_interval" both read the setting gps_interval. A null key returns 0
     * without touching the settings.
     */
    fun getCfgInterval(cfgKey: String?): Int {
        if (cfgKey == null) {
            return 0
        }
        synchronized(syncObj) {

            var key = cfgKey
            if (!key.endsWith("_interval")) {
                key = key + "_interval"
            }
            return PPLoggerCfgManager.getInstance(context).getCfgInterval(key)
        }
    }

    val startFlag: Boolean
        get() {
            synchronized(syncObj) {
                val enable = PPLoggerCfgManager.getInstance(context).getSysValue(
                    "logger_enable")
                return enable
            }
        }

    fun getUserData(key: String): String? {
        synchronized(syncObj) {
            return PPLoggerCfgManager.getInstance(context).getUserData(key)
        }
    }

    val userDataHash: HashMap<String, String>
        get() {
            synchronized(syncObj) {
                return PPLoggerCfgManager.getInstance(context).userDataHash
            }
        }

    /**
     * The key is validated with DataSourcesValidatorFactory, a different factory from the one
     * setDataSource uses. A key that fails validation reads as false, just like a disabled source.
     */
    fun getDataSource(dataSourceKey: String): Boolean {
        synchronized(syncObj) {
            val validatorFactory = DataSourcesValidatorFactory()

            val validator = InputValidator()
            val check = validator.validate(context, validatorFactory, dataSourceKey)
            if (!check) {
                return false
            }
            return PPLoggerCfgManager.getInstance(context).getSysValue(dataSourceKey)
        }
    }

    fun setAreaUpdate(areaUpdate: Boolean) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).setCfgAreaUpdate(areaUpdate)
        }
    }

    /**
     * A null key is ignored and no broadcast is sent. Otherwise the key gets the same suffix rule
     * as in getCfgInterval, the value is saved, and a broadcast goes out right away.
     */
    fun setCfgInterval(cfgKey: String?, value: Long) {
        if (cfgKey == null) {
            return
        }
        synchronized(syncObj) {


            var key = cfgKey
            if (!key.endsWith("_interval")) {
                key = key + "_interval"
            }
            PPLoggerCfgManager.getInstance(context).setCfgInterval(key, value)
            // Firing now also replaces any broadcast that sendIntentAt scheduled for later,
            // because both use the same PendingIntent.
            AlarmScheduler.sendIntentNow(context)
        }
    }

    fun setDataSource(dataSourceKey: String, value: Boolean) {
        synchronized(syncObj) {
            val validatorFactory =
                DataSourceValidatorFactory()
            val validator = InputValidator()
            val check = validator.validate(context, validatorFactory, dataSourceKey)
            // An invalid key is dropped silently: nothing is stored and no broadcast is sent.
            if (check) {
                try {
                    PPLoggerCfgManager.getInstance(context).setSysValue(dataSourceKey, value)
                } catch (e: Exception) {
                    Logger.instance.logException(
                        "[PPLogger][setDataSource]: " + e.message,
                        e
                    )
                }
                // This runs even when the write threw and the exception was only logged.
                AlarmScheduler.sendIntentNow(context)
            }
        }
    }

    /**
     * Write failures are logged, not thrown, so callers get no signal that the flag was not saved.
     */
    fun setStopFlagOfErrorLog(stopFlagOfErrorLog: Boolean) {
        synchronized(syncObj) {
            try {
                val tccmPrefs =
                    TccmPrefs(context)
                tccmPrefs.setErrorLog(stopFlagOfErrorLog)
            } catch (e: Exception) {
                Logger.instance.logException(
                    "[PPLogger][setStopFlagOfErrorLog]: " + e.message, e
                )
            }
        }
    }

    fun setUserData(key: String, value: String) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).setUserData(key, value)
        }
    }

    /**
     * The flag is enabled first and the broadcast fired second. The broadcast still goes out if
     * storing the flag fails.
     */
    fun start() {
        Logger.instance.log("[PPLogger][start]")
        synchronized(syncObj) {
            Logger.instance.logWithContext(context, "PPLOG", "[PPLogger][start]")
            try {
                PPLoggerCfgManager.getInstance(context).setSysValue(
                    "logger_enable",
                    true
                )
            } catch (e: Exception) {
                Logger.instance.logException("[PPLogger][start]: " + e.message, e)
            }
            AlarmScheduler.sendIntentNow(context)
        }
    }

    fun stop() {
        Logger.instance.log("[PPLogger][stop]")
        synchronized(syncObj) {
            // The pending broadcast is cancelled before logging is disabled, so no scheduled one
            // fires in between. The hourly job check alarm has a different request code and stays
            // set.
            AlarmScheduler.cancelSendIntent(context)
            try {
                PPLoggerCfgManager.getInstance(context).setSysValue(
                    "logger_enable",
                    false
                )
                // These steps run only if the flag write succeeded. An exception at any step skips
                // the steps after it.
                TaskUtil.cancelAllJobs(context)
                LocationRequestManager.getInstance(context).stopHandlerThread()
            } catch (e: Exception) {
                Logger.instance.logException("[PPLogger][stop]: " + e.message, e)
            }
        }
    }
}
