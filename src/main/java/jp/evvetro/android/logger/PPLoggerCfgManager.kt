/*
 * Keeps one shared logger settings manager: system flags ("sys") and config values ("cfg") are
 * read from ConfigStore into static maps, while each instance holds defaults built from app
 * preferences and a userdata map loaded on first use. getManager decides whether to rebuild, and
 * the constructor reloads every map through updateHash. Getters look in the stored map first and
 * then fall back to the defaults. Setters update the cached map and then persist to ConfigStore.
 * Every shown access runs under SYNC_OBJ, and the sys and cfg accessors rely on construction
 * having set the static maps.
 */
package jp.evvetro.android.logger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.constants.ViewLogConstants
import jp.evvetro.android.logger.database.ConfigStore.INSTANCE as ConfigStore
import jp.evvetro.android.logger.device.prefs.TccmPrefs
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.AppLog
import jp.evvetro.android.appconfig.AppConfigSharedPreferences

/**
 * The constructor is private, so instances come only from getManager or getInstance.
 */
class PPLoggerCfgManager private constructor(private var mContext: Context) {

    companion object {

        /**
         * One lock serializes the static maps, sManager, and each instance's maps, so a read never
         * sees a half-finished rebuild.
         */
        private val SYNC_OBJ = Any()

        private const val TYPE_SYS = "sys"

        private const val TYPE_CFG = "cfg"

        const val TYPE_USERDATA = "userdata"

        const val KEY_LOGGER_ENABLE = "logger_enable"

        private const val KEY_POINT_MODE = "point_mode"
        private const val KEY_AREA_UPDATE = "area_update"
        private const val KEY_APP_AUTH_KEY = "app_auth_key"

        const val VALUE_TRUE = "true"
        const val VALUE_FALSE = "false"

        // Default interval values, used when no value is configured
        private val DEFAULT_INTERVAL_HASH = object : HashMap<String, String>() {
            private val serialVersionUID = 6103509116585902018L

            // These values are stored as strings, and loadDefaultCfgFile parses each one with
            // toLong, so every entry must be a valid Long.
            init {
                put("vl_user_interval", "1440")
                put("delete_cache_log_interval", "180")
                put("cache_log_interval", "43200")
                put("send_log_interval", "180")
                put("vl_area_interval", "15")
                put("send_log_task_interval", "1440")
            }
        }

        /**
         * The static reference keeps a Context alive, and getManager replaces it with the caller's
         * context on each call.
         */
        @SuppressLint("StaticFieldLeak")
        private var sManager: PPLoggerCfgManager? = null

        /**
         * This map is shared by all instances, and each construction replaces it with a fresh
         * load. sCfgHash below behaves the same way.
         */
        private var sSysHash: HashMap<String, String>? = null

        private var sCfgHash: HashMap<String, String>? = null

        @JvmStatic
        fun getInstance(context: Context): PPLoggerCfgManager = getManager(context)

        @JvmStatic
        fun getManager(context: Context): PPLoggerCfgManager {
            return synchronized(SYNC_OBJ) {
                // The default is true, so a failing TccmPrefs read also forces a full rebuild.
                var isNeedInitCfg = true
                try {
                    // A rebuild happens whenever isVlLogReset() returns true or throws. Otherwise the
                    // existing manager and cached maps are kept unless a map was never loaded.
                    isNeedInitCfg = TccmPrefs(context).isVlLogReset()
                } catch (e: Exception) {
                    Logger.instance.logException("[PPLoggerCfgManager][getManager]: ${e.message}", e)
                }
                if (isNeedInitCfg) {
                    // Stored data-source flags are deleted before the new instance loads, so the
                    // fresh sys map reflects the reset.
                    resetSysValue(context)
                    sSysHash?.let {
                        if (it.size > 0) {
                            it.clear()
                        }
                    }
                    sCfgHash?.let {
                        if (it.size > 0) {
                            it.clear()
                        }
                    }
                    sManager = PPLoggerCfgManager(context)
                } else if(sCfgHash == null || sSysHash == null){
                    sManager = PPLoggerCfgManager(context)
                }

                if (null == sManager) {
                    sManager = PPLoggerCfgManager(context)
                } else {
                    // When nothing is rebuilt, the existing instance is reused, but later
                    // ConfigStore calls use the caller's context.
                    sManager!!.mContext = context
                }
                sManager as PPLoggerCfgManager
            }
        }

        /**
         * Deletes the stored data source settings; once all of them are deleted, clears the reset flag.
         */
        fun resetSysValue(context: Context) {
            // The reset flag is cleared only when every key's deletion returns true. For example,
            // with 5 keys and 4 successful deletions, the flag stays set and the next getManager
            // rebuilds again. With no keys at all, 0 equals 0 and the flag is cleared.
            synchronized(SYNC_OBJ) {
                var resetCnt = 0
                for (key in ViewLogConstants.instance.getKeys()) {
                    if (ConfigStore.deleteConfig(context, key)) {
                        resetCnt++
                    }
                }

                if (resetCnt == ViewLogConstants.instance.getKeys().size) {
                    try {
                        TccmPrefs(context).setVlLogReset(false)
                    } catch (e: Exception) {
                        Logger.instance.logException("[PPLoggerCfgManager][resetSysValue]: ${e.message}", e)
                    }
                }
            }
        }

        /**
         * Builds the fallback map: a "true" or "false" entry for each data-source key from app
         * preferences, each interval from DEFAULT_INTERVAL_HASH, and area_update.
         */
        private fun loadDefaultCfgFile(context: Context): HashMap<String, String> {
            // Read which data sources are enabled
            val defaultCfgHash = HashMap<String, String>()
            val dataSourceStr = HashMap<String, Boolean>()
            for (key in ViewLogConstants.instance.getKeys()) {
                dataSourceStr[key] = AppConfigSharedPreferences.isVlLogKeyEnabled(context, key)
            }
            AppLog.logInfo("[PPLoggerCfgManager][loadDefaultCfgFile] dataSourceStr : $dataSourceStr")
            // Collect data source

            try {
                // If updateDataSource throws, the data-source entries may be missing from the
                // defaults, but the interval and area entries are still filled.
                updateDataSource(context, dataSourceStr, defaultCfgHash)
            } catch (e: Exception) {
                Logger.instance.logException("[PPLoggerCfgManager][loadDefaultCfgFile]: ${e.message}", e)
            }

            // Read each interval, falling back to its default value
            DEFAULT_INTERVAL_HASH.forEach { (key, value) ->
                defaultCfgHash[key] =
                    AppConfigSharedPreferences.getLongConfigParam(context, key, value.toLong()).toString()
            }

            // Area update setting
            defaultCfgHash[KEY_AREA_UPDATE] = AppConfigSharedPreferences.isVlAreaUpdate(context).toString()

            Logger.instance.log("[PPLoggerCfgManager][loadDefaultCfgFile] $defaultCfgHash")
            return defaultCfgHash
        }

        private fun updateDataSource(
            context: Context,
            dataSourceStr: HashMap<String, Boolean>,
            pSysHash: HashMap<String, String>
        ) {
            try {
                // A failed permission check is only logged, so the flags below are still written
                // exactly as the preferences say.
                validatePermissions(context, dataSourceStr)
            } catch (e: Exception) {
                Logger.instance.logException("[PPLoggerCfgManager][updateDataSource]: ${e.message}", e)
            }

            for (key in ViewLogConstants.instance.getKeys()) {
                // The !! requires every key to be present; loadDefaultCfgFile fills dataSourceStr
                // from the same key list.
                pSysHash[key] = if (dataSourceStr[key]!!) {
                    VALUE_TRUE
                } else {
                    VALUE_FALSE
                }
            }

            Logger.instance.log("[PPLoggerCfgManager][updateDataSource] pSysHash:$pSysHash")
        }

        /**
         * Checks in order INTERNET, then RECEIVE_BOOT_COMPLETED, then location if vl_area is
         * enabled. It throws on the first failure, and either coarse or fine location is enough.
         */
        @Throws(IllegalArgumentException::class)
        private fun validatePermissions(
            context: Context,
            dataSourceStr: HashMap<String, Boolean>
        ) {
            if (!PPLoggerPermissions.hasPermission(context, Manifest.permission.INTERNET)) {
                throw IllegalArgumentException("Permission INTERNET is not granted")
            }

            if (!PPLoggerPermissions.hasPermission(
                    context,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED
                )
            ) {
                throw IllegalArgumentException("Permission PERMISSION_RECEIVE_BOOT_COMPLETED is not granted")
            }

            // If "vl_area" is absent from the map, the !! throws NullPointerException, which
            // updateDataSource's catch also logs.
            val isUseAreaInfo = dataSourceStr["vl_area"]!!
            if (isUseAreaInfo
                && !PPLoggerPermissions.hasPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                && !PPLoggerPermissions.hasPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                throw IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted")
            }
        }
    }

    /**
     * The userdata map stays null until getUserData or userDataHash first loads it. The defaults
     * map is rebuilt by each new instance.
     */
    private var mUserdataHash: HashMap<String, String>? = null
    private var mDefaultCfgHash: HashMap<String, String>? = null

    init {
        updateHash()
    }

    private fun updateHash() {
        // The defaults are built before the stored maps are loaded. Both static maps are then
        // overwritten with the newly loaded ones.
        mDefaultCfgHash = loadDefaultCfgFile(mContext)
        sSysHash = ConfigStore.loadConfig(mContext, TYPE_SYS)
        sCfgHash = ConfigStore.loadConfig(mContext, TYPE_CFG)
    }

    fun getSysValue(key: String): Boolean {
        return synchronized(SYNC_OBJ) {
            // A stored value wins over the default. For example, stored "false" beats default
            // "true". A key found in neither map gives null, which reads as false.
            val flg = sSysHash!![key] ?: mDefaultCfgHash!![key]
            VALUE_TRUE == flg
        }
    }

    fun setSysValue(key: String, flg: Boolean) {
        synchronized(SYNC_OBJ) {
            // The permission check runs for both true and false, so even switching vl_area off
            // throws without a location permission.
            if ("vl_area" == key) {
                val hasPermission = (PPLoggerPermissions.hasPermission(
                    mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                        || PPLoggerPermissions.hasPermission(
                    mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
                if (!hasPermission) {
                    throw IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted")
                }
            }
            val textFlg: String = if (flg) VALUE_TRUE else VALUE_FALSE
            // The cache is updated before persisting, so a failing save still leaves the in-memory
            // value changed.
            sSysHash!![key] = textFlg
            ConfigStore.saveConfig(mContext, TYPE_SYS, key, textFlg)
        }
    }

    fun setCfgInterval(key: String, newValue: Long) {
        synchronized(SYNC_OBJ) {
            val value = newValue.toString()
            sCfgHash!![key] = value
            ConfigStore.saveConfig(mContext, TYPE_CFG, key, value)
        }
    }

    /**
     * Returns the stored or default value as an Int, or 0 when both are missing or parsing fails.
     * For example, default "1440" gives 1440, and " 15 " is trimmed to 15. "3000000000" overflows
     * toInt, so it is logged and gives 0.
     */
    fun getCfgInterval(key: String): Int {
        return synchronized(SYNC_OBJ) {
            val value = sCfgHash!![key] ?: mDefaultCfgHash!![key]
            return if (value == null) 0 else try {
                // The trim lambda removes leading and trailing characters up to and including the
                // space, which also covers control characters.
                value.trim { it <= ' ' }.toInt()
            } catch (e: Exception) {
                Logger.instance.logException("[PPLoggerCfgManager][getCfgInterval]: ${e.message}", e)
                0
            }
        }
    }

    /**
     * Reads only the stored cfg map with no default fallback: an absent key gives 0L and an
     * unparsable value gives 0.
     */
    fun getLongTypeValue(key: String): Long {
        return synchronized(SYNC_OBJ) {
            sCfgHash!![key]?.run {
                // This return leaves getLongTypeValue directly from inside run.
                return try {
                    trim { it <= ' ' }.toLong()
                } catch (e: Exception) {
                    Logger.instance.logException("[PPLoggerCfgManager][getLongTypeValue]: ${e.message}", e)
                    0
                }
            } ?: return 0L
        }
    }

    /**
     * Stores values the same way as setCfgInterval, so getCfgInterval can also read them if they
     * fit in an Int.
     */
    fun setLongTypeValue(key: String, vlCacheUpdateTime: Long) {
        synchronized(SYNC_OBJ) {
            val value = vlCacheUpdateTime.toString()
            sCfgHash!![key] = value
            ConfigStore.saveConfig(mContext, TYPE_CFG, key, value)
        }
    }

    fun getAppAuthKey(): String {
        return synchronized(SYNC_OBJ) {
            // loadDefaultCfgFile never adds app_auth_key to the defaults, so setAppAuthKey must
            // have stored a key before this call, or the !! fails.
            sCfgHash!![KEY_APP_AUTH_KEY] ?: mDefaultCfgHash!![KEY_APP_AUTH_KEY]!!
        }
    }

    fun setAppAuthKey(appAuthKey: String) {
        synchronized(SYNC_OBJ) {
            sCfgHash!![KEY_APP_AUTH_KEY] = appAuthKey
            ConfigStore.saveConfig(mContext, TYPE_CFG, KEY_APP_AUTH_KEY, appAuthKey)
        }
    }

    fun getCfgAreaUpdate(): Boolean {
        return synchronized(SYNC_OBJ) {
            val flg = sCfgHash!![KEY_AREA_UPDATE]
                ?: mDefaultCfgHash?.get(KEY_AREA_UPDATE)
            // When no area_update value exists in either map, this returns false.
            return VALUE_TRUE == flg
        }
    }

    fun setCfgAreaUpdate(value: Boolean) {
        synchronized(SYNC_OBJ) {
            val textFlg: String = if (value) VALUE_TRUE else VALUE_FALSE
            sCfgHash!![KEY_AREA_UPDATE] = textFlg
            ConfigStore.saveConfig(mContext, TYPE_CFG, KEY_AREA_UPDATE, textFlg)
        }
    }

    fun getCfgPointMode(): Boolean {
        return synchronized(SYNC_OBJ) {
            val flg = sCfgHash!![KEY_POINT_MODE]
                ?: mDefaultCfgHash?.get(KEY_POINT_MODE)
            // loadDefaultCfgFile never adds point_mode to the defaults, so point mode reads as
            // true until setCfgPointMode(false) is stored.
            return flg == null || VALUE_TRUE == flg
        }
    }

    fun setCfgPointMode(isPointMode: Boolean) {
        synchronized(SYNC_OBJ) {
            val textFlg: String = if (isPointMode) VALUE_TRUE else VALUE_FALSE
            sCfgHash!![KEY_POINT_MODE] = textFlg
            ConfigStore.saveConfig(mContext, TYPE_CFG, KEY_POINT_MODE, textFlg)
        }
    }

    fun getUserData(key: String): String? {
        return synchronized(SYNC_OBJ) {
            if (mUserdataHash == null) {
                mUserdataHash = ConfigStore.loadConfig(mContext, TYPE_USERDATA)
            }
            mUserdataHash!![key]
        }
    }

    fun setUserData(key: String, value: String) {
        synchronized(SYNC_OBJ) {
            // If the userdata map is not loaded yet, the value is only persisted. The next lazy
            // load reads it from ConfigStore.
            mUserdataHash?.put(key, value)
            ConfigStore.saveConfig(mContext, TYPE_USERDATA, key, value)
        }
    }

    val userDataHash: HashMap<String, String>
        get() = synchronized(SYNC_OBJ) {
            if (mUserdataHash == null) {
                mUserdataHash = ConfigStore.loadConfig(mContext, TYPE_USERDATA)
            }
            // Returns a copy, so callers cannot change the cached map or see later updates through
            // it.
            return HashMap(mUserdataHash!!)
        }
}
