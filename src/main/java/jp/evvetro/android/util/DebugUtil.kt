package jp.evvetro.android.util

import android.content.Context

class DebugUtil {
    companion object {
        /** The SDK's debug extras run when the app declares PP_SDK_DEVELOP_FLAG. */
        @JvmStatic
        fun isDebugMode(context: Context): Boolean = AppMeta.isSdkDevelopFlag(context)
    }
}
