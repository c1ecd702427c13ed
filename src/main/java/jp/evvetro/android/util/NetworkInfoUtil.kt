/*
 * Reports network and airplane-mode state: connection status and type come from
 * ConnectivityManager's active network info, and airplane mode comes from the system setting. The
 * type is returned as the int code of a NetworkType.
 */
package jp.evvetro.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import common.util.text.log.LogHelper

/**
 * ネットワーク関連Util.
 */
object NetworkInfoUtil {
    /**
     * Exposes the object itself as a static field named Companion, so Java callers can reach these
     * functions through NetworkInfoUtil.Companion.
     */
    @JvmField
    val Companion: NetworkInfoUtil = this


    /**
     * ネットワークタイプ.<br />
     */
    enum class NetworkType(val code: Int) {
        /** ネットワーク接続なし */
        PP_NO_NETWORK(0),
        /** モバイル接続 */
        PP_MOBILE_NETWORK(1),
        /** WiFi接続 */
        PP_WIFI_NETWORK(2)
    }

    /**
     * ネットワーク接続状態を取得する.<br />
     *
     * @param context Context
     * @return ネットワーク接続あり:true　ネットワークなし:false
     */
    fun isNetworkConnected(context: Context): Boolean {
        val mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mNetworkInfo = mConnectivityManager.activeNetworkInfo
        // Returns false when there is no active network.
        return mNetworkInfo?.isConnected ?: false
    }

    /**
     * 現在接続中のネットワークタイプを取得する.<br />
     *
     * @param context Context.
     * @return 接続中のネットワークタイプ.
     */
    fun getNetworkType(context: Context): Int {
        // The safe cast means that if the service is not a ConnectivityManager, the result falls
        // through to PP_NO_NETWORK.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo = connectivityManager?.activeNetworkInfo
        val code: NetworkType = if (networkInfo != null && networkInfo.isConnected) {
            // "WIFI" is matched case-sensitively and "mobile" ignoring case. Any other connected
            // type, such as ethernet, yields code 0, the same as having no network.
            if (networkInfo.typeName == "WIFI") {
                NetworkType.PP_WIFI_NETWORK
            } else if (networkInfo.typeName.equals("mobile", ignoreCase = true)) {
                NetworkType.PP_MOBILE_NETWORK
            } else {
                NetworkType.PP_NO_NETWORK
            }
        } else {
            NetworkType.PP_NO_NETWORK
        }

        return code.code
    }

    /**
     * 機内モード状態取得.<br />
     *
     * @param context Context.
     * @return AirPlaneModeがOFFはfalse、ONはtrue.
     */
    fun isAirplaneModeOn(context: Context): Boolean {
        try {
            // The setting reads as on only when it equals 1, and it defaults to 0 when absent. Any
            // exception is logged and reported as off.
            return Settings.System.getInt(
                    context.applicationContext.contentResolver,
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1
        } catch (e: Exception) {
            LogHelper.logThrowable(e, LogHelper.formatMessage("[PPNetworkInfo][isAirPlaneMode] : "), Logger, e)
            return false
        }
    }
}
