/*
 * Stores SDK-wide settings through SharedPrefsHelper. The UUID goes in the "tccm.cfg" store and
 * every other value goes in "pp_common_data". The UUID is written by setPpuuid, which rotates its
 * first hex digit forward by 7, and read by getUuid, which rotates it back. The two must therefore
 * keep using the same file and key. The other accessors pass values straight through and share one
 * file, so each key string must match between its setter and getter.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.util.Logger

internal object CommonPreferences {
    /**
     * Both fields expose the object itself as a static field, so Java callers can write
     * CommonPreferences.instance or CommonPreferences.Companion.
     */
    @JvmField
    val instance: CommonPreferences = this

    @JvmField
    val Companion: CommonPreferences = this


    // 先頭の16進数字を7ずらす
    private fun encryptUuid(uuid: String): String? {
        try {
            val firstStr = uuid.substring(0, 1)
            val secondStr = uuid.substring(1)
            // Adds 7 to the first hex digit and keeps the low 4 bits, so values wrap past f. For
            // "a3…", 10+7=17 and 17 and 0x0f = 1, giving "13…". toHexString yields lowercase, so
            // an uppercase first digit comes back lowercase.
            val modifiedFirstStr = Integer.toHexString(Integer.parseInt(firstStr, 16) + 7 and 0x0f)
            return modifiedFirstStr + secondStr
        } catch (re: NumberFormatException) {
            Logger.instance.logException("[PPCommonSharedPreferences][encryptionUuid]", re)
        } catch (re: IndexOutOfBoundsException) {
            Logger.instance.logException("[PPCommonSharedPreferences][encryptionUuid]", re)
        }
        // Reached when the input is empty (substring throws) or its first character is not hex.
        // Callers get null instead of an exception.
        return null
    }

    // 先頭の16進数字を7戻す
    private fun decryptUuid(uuid: String): String? {
        try {
            val firstStr = uuid.substring(0, 1)
            val secondStr = uuid.substring(1)
            // Inverse of encryptUuid: for "13…", 1-7=-6 and -6 and 0x0f = 10, giving "a3…". The
            // mask wraps the negative result back into 0..f.
            val modifiedFirstStr = Integer.toHexString(Integer.parseInt(firstStr, 16) - 7 and 0x0f)
            return modifiedFirstStr + secondStr
        } catch (re: NumberFormatException) {
            Logger.instance.logException("[PPCommonSharedPreferences][decryptionUuid]", re)
        } catch (re: IndexOutOfBoundsException) {
            Logger.instance.logException("[PPCommonSharedPreferences][decryptionUuid]", re)
        }

        return null
    }

    fun getUuid(context: Context): String? {
        val preferencesName = "tccm.cfg"
        val key = "uuid"
        val encryptedUuid = SharedPrefsHelper.instance.getString2(context, preferencesName, key)
        // A null or empty stored value is returned unchanged without going through decryptUuid.
        return if (TextUtils.isEmpty(encryptedUuid)) {
            encryptedUuid
        } else {
            decryptUuid(encryptedUuid!!)
        }
    }

    /**
     * The generic getString/putString pair shares "pp_common_data" with the fixed keys below, so a
     * caller-supplied key equal to one of them reads or overwrites that setting.
     */
    fun getString(context: Context, key: String): String? {
        return SharedPrefsHelper.instance.getString2(context, "pp_common_data", key)
    }

    fun setAppTargetSdkVersion(context: Context, targetSdkVersion: Int) {
        Logger.instance.logDebug("[PPCommonSharedPreferences][setAppTargetSDKVersion] targetSDKVersion : $targetSdkVersion")
        SharedPrefsHelper.instance.setInt(context, "pp_common_data", "app_target_sdk_version", targetSdkVersion)
    }

    fun setRequestUserInput(context: Context, requestTime: Long) {
        SharedPrefsHelper.instance.setLong(context, "pp_common_data", "request_user_input",
                requestTime)
    }

    fun putString(context: Context, key: String, value: String?) {
        SharedPrefsHelper.instance.setString(context, "pp_common_data", key, value)
    }

    fun setBackgroundPermissionManifestExistFlag(context: Context, isExist: Boolean) {
        val key = "background_permission_manifest_exist_flag"
        Logger.instance.logDebug("[PPCommonSharedPreferences][setBackgroundPermissionManifestExistFlag] isExist : $isExist")
        SharedPrefsHelper.instance.setBoolean(context, "pp_common_data", key, isExist)
    }

    fun getFcmRegistrationId(context: Context): String? {
        return SharedPrefsHelper.instance.getString2(context, "pp_common_data", "fcm_registration_id")
    }

    fun getBackgroundPermissionManifestExistFlag(context: Context): Boolean {
        val key = "background_permission_manifest_exist_flag"
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_common_data", key)
    }

    fun getAppTargetSdkVersion(context: Context): Int {
        val key = "app_target_sdk_version"
        val defVal = 0
        // 0 comes back when no target SDK version has been stored.
        return SharedPrefsHelper.instance.getInt2(context, "pp_common_data", key, defVal)
    }

    fun getRequestPermissionTime(context: Context): Long {
        val key = "request_permission_time"
        val defValue: Long = 0
        // 0 stands for no recorded permission request time.
        return SharedPrefsHelper.instance.getLongOrDefault(context, "pp_common_data", key, defValue)
    }

    fun setRequestPermissionTime(context: Context, requestTime: Long) {
        SharedPrefsHelper.instance.setLong(context, "pp_common_data", "request_permission_time",
                requestTime)
    }

    fun setPpuuid(context: Context, ppuuid: String) {
        Logger.instance.logDebug("[PPCommonSharedPreferences][setPPUUIDPref] プリファレンスに保存:$ppuuid")
        val preferencesName = "tccm.cfg"
        val key = "uuid"
        // 暗号化する
        val encryptedUuid = encryptUuid(ppuuid)
        // If encryptUuid failed, encryptedUuid is null, and that null is what reaches setString.
        SharedPrefsHelper.instance.setString(context, preferencesName, key, encryptedUuid)
    }

    fun getSdkVersion(context: Context): String? {
        // This key string must stay identical to the one in setSdkVersion.
        val key = "jp.evvetro.ppsdkversion"
        return SharedPrefsHelper.instance.getString2(context, "pp_common_data", key)
    }

    fun setFcmRegistrationId(context: Context, fcmRegistrationId: String?) {
        SharedPrefsHelper.instance.setString(context, "pp_common_data", "fcm_registration_id",
                fcmRegistrationId)
    }

    fun setSdkVersion(context: Context, sdkVersion: String) {
        val key = "jp.evvetro.ppsdkversion"
        SharedPrefsHelper.instance.setString(context, "pp_common_data", key, sdkVersion)
    }
}
