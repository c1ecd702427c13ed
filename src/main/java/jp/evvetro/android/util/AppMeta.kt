/*
 * Reads this app's manifest meta-data once into a shared map and answers flag and URL queries from
 * it. Every public getter first calls initializeMeta with its context, which fills metaMap on the
 * first successful read and does nothing after that. If the package has no meta-data or the read
 * throws, metaMap stays null, so each boolean getter returns false and the next call tries again.
 */
package jp.evvetro.android.util

import android.content.Context
import android.content.pm.PackageManager

internal object AppMeta {
    /**
     * Holds the values read from the manifest, keyed by meta-data name; it stays null until a read
     * finds a meta-data bundle.
     */
    private var metaMap: HashMap<String, Any?>? = null

    private fun initializeMeta(context: Context) {
        // Once a map exists, it is never rebuilt, so values changed after the first successful
        // read are not picked up.
        if (metaMap != null) return
        try {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // When the app declares no meta-data, this returns with metaMap still null, so the
            // next getter call repeats the lookup.
            val metaData = info.metaData ?: return

            val map = HashMap<String, Any?>()
            // The map is published before it is filled, so any later call skips reloading, even if
            // filling stops partway through.
            metaMap = map

            arrayOf(
                "PP_SANDBOX",
                "PP_DISUSE_FCM_FLAG",
                "PP_S3_AUTH_DISUSE_FLAG",
                "PP_SDK_DEVELOP_FLAG",
                "PP_DISUSE_LOGGER_FLAG",
                "PP_CONVERSION_SANDBOX",
                "PP_CUSTOM_OPEN_NOTIFICATION",
                "PP_CUSTOM_PUSH_NOTIFICATION",
                "PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
                "PP_DEBUG_GEO_AREA_KEY",
                "PP_DEBUG_SEND_LOG_HISTORY_KEY",
                "PP_NO_STORAGE_PERMISSION_FLAG"
            ).forEach {
                // Bundle.getBoolean gives false for a key that is missing, so every listed flag
                // gets an entry and a false default.
                map[it] = metaData.getBoolean(it)
            }
            // getString stores null when the key is absent, which getServerBaseUrl reads as "keep
            // the normal hosts".
            map["PP_SERVER_BASE_URL"] = metaData.getString("PP_SERVER_BASE_URL")
            // The int is stored only when the key is present, so a caller can tell "not set" apart
            // from 0 by the missing entry.
            if (metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION"))
                map["PP_MAX_COUNT_TRY_SEND_CONVERSION"] = metaData.getInt("PP_MAX_COUNT_TRY_SEND_CONVERSION")
            Logger.instance.logDebug("[PPAppMeta][initializeMeta] sMetaMap:$map")

        } catch (e: NullPointerException) {
            Logger.instance.logError("[PPAppMeta][initializeMeta] : ${e.message}", e)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.instance.logError("[PPAppMeta][initializeMeta] : ${e.message}", e)
        } catch (e: Exception) {
            Logger.instance.logError("[PPAppMeta][initializeMeta] : ${e.message}", e)
        }
    }

    /**
     * Each is*-getter follows the same path: load once, then return the stored flag, or false when
     * nothing could be loaded.
     */
    fun isSandbox(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_SANDBOX")) {
                return it["PP_SANDBOX"] as Boolean
            }
        }
        return false
    }

    fun isDisuseFcmFlag(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_DISUSE_FCM_FLAG")) {
                return it["PP_DISUSE_FCM_FLAG"] as Boolean
            }
        }
        return false
    }

    fun isS3AuthDisuseFlag(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_S3_AUTH_DISUSE_FLAG")) {
                return it["PP_S3_AUTH_DISUSE_FLAG"] as Boolean
            }
        }
        return false
    }

    fun isSdkDevelopFlag(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_SDK_DEVELOP_FLAG")) {
                return it["PP_SDK_DEVELOP_FLAG"] as Boolean
            }
        }
        return false
    }

    fun isCustomOpenNotification(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_CUSTOM_OPEN_NOTIFICATION")) {
                return it["PP_CUSTOM_OPEN_NOTIFICATION"] as Boolean
            }
        }
        return false
    }

    fun isCustomPushNotification(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")) {
                return it["PP_CUSTOM_PUSH_NOTIFICATION"] as Boolean
            }
        }
        return false
    }

    fun isDebugErrorCauseNotification(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION")) {
                return it["PP_DEBUG_ERROR_CAUSE_NOTIFICATION"] as Boolean
            }
        }
        return false
    }

    fun isDebugGeoArea(ctx: Context): Boolean {
        // Unlike most getters, this one logs on every call, before the map is loaded.
        Logger.instance.logDebug("[PPAppMeta][isDebugGeoArea]")
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_DEBUG_GEO_AREA_KEY")) {
                return it["PP_DEBUG_GEO_AREA_KEY"] as Boolean
            }
        }
        return false
    }

    fun isDebugSendLogHistory(ctx: Context): Boolean {
        Logger.instance.logDebug("[PPAppMeta][isDebugSendLogHistory]")
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_DEBUG_SEND_LOG_HISTORY_KEY")) {
                return it["PP_DEBUG_SEND_LOG_HISTORY_KEY"] as Boolean
            }
        }
        return false
    }

    /**
     * Base URL (e.g. "http://127.0.0.1:8080") that replaces every server host EndpointUrls names,
     * for a local stand-in; null leaves those hosts. The system property pp.server.base.url wins
     * over the manifest meta-data PP_SERVER_BASE_URL and needs no context.
     */
    fun getServerBaseUrl(ctx: Context?): String? {
        // An empty system property is treated as unset and falls through to the manifest value.
        System.getProperty("pp.server.base.url")?.let { if (it.isNotEmpty()) return it }
        // With a null context, nothing is loaded here, so the result is whatever an earlier call
        // cached, or null.
        if (ctx != null) initializeMeta(ctx)
        return metaMap?.get("PP_SERVER_BASE_URL") as String?
    }

    fun isNoStoragePermissionFlag(ctx: Context): Boolean {
        initializeMeta(ctx)
        metaMap?.let {
            if (it.containsKey("PP_NO_STORAGE_PERMISSION_FLAG")) {
                return it["PP_NO_STORAGE_PERMISSION_FLAG"] as Boolean
            }
        }
        return false
    }
}
