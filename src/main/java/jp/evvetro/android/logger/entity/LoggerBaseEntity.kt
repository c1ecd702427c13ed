/*
 * Builds a URL query string for a logger entity. Subclasses supply type and may override
 * appendQueryParameters to add their own fields, and built returns the result. On construction the
 * stored "userdata" config map is copied into userData, so an exid has to be stored before the
 * entity is created to be picked up. The first read of built appends the parameters into the
 * shared uriBuilder, and every later read returns that same string. getResolution and the
 * companion helpers are utilities for subclasses.
 */
package jp.evvetro.android.logger.entity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.text.TextUtils
import android.view.WindowManager
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.logger.database.ConfigStore.INSTANCE as ConfigStore
import jp.evvetro.android.logger.key.LoggerKeyProvider.INSTANCE as LoggerKeyProvider
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.SdkInfo

abstract class LoggerBaseEntity(val context: Context) {
    val uriBuilder: Uri.Builder = Uri.Builder()
    val userData = HashMap<String, String>()
    /**
     * Set after the first build so parameters are appended only once; without it each read of
     * built would add duplicate keys to uriBuilder.
     */
    private var initialized = false

    abstract val type: String

    init {
        val map = ConfigStore.loadConfig(context, "userdata")
        if (map != null) {
            userData.putAll(map)
        }
    }

    open fun appendQueryParameters() {
        uriBuilder.appendQueryParameter("logger", SdkInfo.sdkVersion)
        uriBuilder.appendQueryParameter("type", type)

        var uuid: String? = null
        try {
            val sdkConfig = PPSDKConfig.getInstance(context)
            uuid = sdkConfig.getUuid()
        } catch (err: Exception) {
            Logger.logInfo("[PPLoggerBaseEntity]UUID取得処理でエラー: " + err.message)
        }
        uriBuilder.appendQueryParameter("uuid", uuid)

        uriBuilder.appendQueryParameter("app", context.packageName)
        uriBuilder.appendQueryParameter("sdk", "PP2.0")

        //ログ送信時にパラメーター外部ユーザーID付与処理
        val exdata = nullToEmpty(userData["exid"])
        // exid is added only when the stored user data holds a non-empty value; nullToEmpty turns
        // a missing key into an empty string so it is skipped.
        if (!TextUtils.isEmpty(exdata)) {
            uriBuilder.appendQueryParameter("exid", exdata)
        }
    }

    val built: String
        get() {
            if (!initialized) {
                appendQueryParameters()
                initialized = true
            }
            val result = uriBuilder.toString()
            return result
        }

    @SuppressLint("NewApi", "ObsoleteSdkInt")
    fun getResolution(): String {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        val outPoint = Point()
        // include navigation bar
        defaultDisplay.getRealSize(outPoint)
        // resolution
        var x = outPoint.x
        var y = outPoint.y
        // Swaps so y is the longer side, so a 1080x1920 portrait or 1920x1080 landscape display
        // both give "1920x1080".
        if (x > y) {
            val t = x
            x = y
            y = t
        }
        return y.toString() + "x" + x.toString()
    }

    companion object {
        fun nullToEmpty(txt: String?): String {
            return txt ?: ""
        }

        /**
         * get device identify string, returns null if failed
         */
        fun getDeviceId(context: Context): String? {
            var ret: String? = null
            try {
                ret = LoggerKeyProvider.resolveKey(context)
            } catch (ignore: Exception) {
            }

            return ret
        }
    }
}
