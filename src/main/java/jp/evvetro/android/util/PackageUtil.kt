/*
 * Answers questions about the running package and device for the rest of the SDK: its target SDK,
 * which permissions the manifest declares, which permissions are granted, and whether location,
 * Bluetooth and Wi‑Fi can be used for detection. Several checks compare live values with baselines
 * held in CommonPreferences. Examples are the stored target SDK and manifest flag in
 * isChangedAppState, and the stored SDK version string in updatePpsdkVersion, which resets batch,
 * measurement and location preferences when that string changes. Most queries catch their own
 * exceptions and fall back to false, 0 or an empty string. The OS release string is turned into a
 * three-digit-style integer for version comparisons.
 */
package jp.evvetro.android.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.StringHolder
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.manager.MeasurementManager
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.CommonPreferences
import jp.evvetro.android.appconfig.PPLogsSharedPreferences
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ユーティリティクラス
 *
 */
object PackageUtil {
    /**
     * Exposes the object itself as a static field so Java code can write PackageUtil.instance.
     */
    @JvmField
    val instance: PackageUtil = this


    /**
     * targetSDKバージョンまたはManifestのバックグラウンド権限が変更されたかどうか
     *
     * @param context コンテキスト
     * @return true:変更あり
     */
    fun isChangedAppState(context: Context): Boolean {
        try {
            // Below Android 6 the method always reports no change and never touches the stored
            // baselines.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.logDebug("[PPPackageUtil][isChangedAppState] 6系未満は処理しない.")
                return false
            }
            // 前回のターゲットSDK取得
            val oldTargetSDKVersion = CommonPreferences.getAppTargetSdkVersion(context)
            Logger.logDebug("[PPPackageUtil][isChangedAppState] oldTargetSDKVersion : $oldTargetSDKVersion")

            // まだ値が保存されていない場合は【新設】、変更ありとする。
            if (oldTargetSDKVersion == 0) {
                Logger.logDebug("[PPPackageUtil][isChangedAppState] targetSDKVersionが保存されてないので、変更扱い.")
                return true
            }

            // Only reads the stored baseline; this method never writes it, so it keeps reporting a
            // change until the stored target SDK and manifest flag are updated elsewhere.
            val isOldExistBGPermission =
                CommonPreferences.getBackgroundPermissionManifestExistFlag(context)
            Logger.logDebug("[PPPackageUtil][isChangedAppState] isOldExistBGPermission : $isOldExistBGPermission")

            //　前回と現在のターゲットSDKに変更があるかを判定
            if ((oldTargetSDKVersion != PackageUtil.getTargetSdkVersion(context)) || (
                        isOldExistBGPermission != PackageUtil.isContainManifestPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))){
                return true
            } else {
                Logger.logDebug("[PPPackageUtil][isChangedAppState] targetSDKVersion, Manifestに変更がない.")
                return false
            }

        } catch (e: Exception) {
            // Any failure, including NameNotFoundException from getTargetSdkVersion, falls through
            // to false.
            Logger.logError("[PPPackageUtil][isChangedAppState] : " + e.message, e)
        }

        return false
    }


    /**
     * Android11,targetSDKバージョン30以上のデバイスかどうかを確認し、true:バックグラウンド権限リクエストしない可能性がある
     */
    fun isAndroid11Target30Over(context: Context): Boolean {
        try {
            // Returns false only below Android 10, or on Android 11+ with target SDK 30+ while
            // fine location is not granted; e.g. an Android 11 device, target 29 and fine location
            // denied returns true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Logger.logDebug("[PPPackageUtil][isAndroid11Target30Over] Android10未満はバックグラウンド権限リクエストしない")
                return false
            }

            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) { // Android11以上
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION_CODES.R <= getTargetSdkVersion(context)) { //30以上
                        Logger.logDebug("[PPPackageUtil][isAndroid11Target30Over] Android11以上、targetSDKVersion30以上、フォアグラウンド権限未許可の場合、バックグラウンド権限リクエストしない")
                        return false
                    }
                }
            }
            Logger.logDebug("[PPPackageUtil][isAndroid11Target30Over] 条件を満たしているため、バックグラウンド権限リクエスト")
        } catch (e: Exception) {
            Logger.logError("[PPPackageUtil][isAndroid11Target30Over] : " + e.message, e)
        }
        // Also reached after an exception, so errors in the checks yield true.
        return true

    }

    /**
     * TargetSDKバージョンを取得
     *
     * @param context コンテキスト
     * @return targetSDKバージョン番号
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getTargetSdkVersion(context: Context): Int {
        // Flags 0 is enough because only targetSdkVersion from ApplicationInfo is read;
        // NameNotFoundException propagates to the caller.
        val info: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
        return info.targetSdkVersion
    }

    /**
     * ProVersionスイッチ<br></br>
     *
     * @return boolean
     */
    fun isProVersion(): Boolean {
        return "PRO" == "PRO"
    }

    /**
     * アプリのパッケージ名を返す<br></br>
     * サンドボックスの場合は末尾に".sandbox"を付与する<br></br>
     *
     * @return パッケージ名
     */
    fun getSandboxAwarePackageName(context: Context): String {
        // For package "a.b" in a sandbox build the result is "a.b.sandbox"; otherwise the package
        // name is returned unchanged.
        var packageName = context.packageName
        // サンドボックス用とプロ用の判定処理
        if (AppMeta.isSandbox(context)) {
            packageName += ".sandbox"
            Logger.logDebug("this app is sandbox")
        } else {
            Logger.logDebug("this app is production")
        }
        return packageName
    }

    /**
     * 引数に応じ各種対象か判定する<br></br>
     *
     * @param context コンテキスト<br></br>
     * @param type    対象種別
     * [0] - ロケーション可
     * [1] - Bluetooth可
     * [2] - wifi可
     * @return 対応可否
     */
    fun getShouldDetectFlag(context: Context, type: Int): Boolean {
        val shouldDetect = getShouldDetect(context)
        // type must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException from the
        // three-element array.
        return shouldDetect[type]
    }

    /**
     * ロケーション・Bluetooth・WiFiの各種検出対象か判定する<br></br>
     *
     * @param context コンテキスト
     * @return [0] ロケーション可, [1] Bluetooth可, [2] wifi可
     */
    fun getShouldDetect(context: Context): BooleanArray {
        // Starts from the device location mode, then each radio is enabled only when both of its
        // permissions are granted and the hardware reports it on.
        var enableLoc = LocationUtil.isLocationModeEnabled(context)

        // Bluetoothの権限をチェック
        var enableBL = false
        if (hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN) &&
            hasPermission(context, Manifest.permission.BLUETOOTH)
        ) {
            try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // A device with no Bluetooth adapter yields null here, which counts as disabled.
                enableBL = adapter?.isEnabled ?: false
            } catch (e: Exception) {
                Logger.logDebug("[PPPackageUtil][getShouldDetect] Beacon check " + e.message)
                enableBL = false
            }
        }

        var enableWiFi = false
        if (hasPermission(
                context,
                Manifest.permission.ACCESS_WIFI_STATE
            ) && hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)
        ) {
            val wifiMgr =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiMgr != null) {
                try {
                    enableWiFi = wifiMgr.isWifiEnabled
                } catch (e: Exception) {
                    Logger.logDebug("[PPPackageUtil][getShouldDetect] WiFi check " + e.message)
                    enableWiFi = false
                }

            }
        }

        Logger.logDebug("[PPPackageUtil][getShouldDetect] Enable $enableLoc$enableBL$enableWiFi")

        // 位置情報が許可されているか
        var appLocationEnable = false
        // From Android 6 on, fine location must be granted and location mode on; if either is
        // missing, all three results are cleared, so Bluetooth and Wi‑Fi depend on location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val fineAppRet = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                Logger.logDebug("[PPPackageUtil][getShouldDetect] ACCESS_FINE_LOCATION : $fineAppRet")
                appLocationEnable = fineAppRet == PackageManager.PERMISSION_GRANTED
            } catch (e: Exception) {
                Logger.logError("[PPPackageUtil][getShouldDetect] : " + e.message, e)
            }

            Logger.logDebug("[PPPackageUtil][getShouldDetect] appLocationEnable $appLocationEnable")
            // デバイス上にも許可があること
            if (!(appLocationEnable && enableLoc)) {
                enableLoc = false
                enableBL = false
                enableWiFi = false
            }
        } else {
            // Before Android 6 only the location result depends on coarse or fine permission;
            // Bluetooth and Wi‑Fi keep their own results.
            if (!(hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            ) {
                enableLoc = false
            }
        }
        Logger.logDebug("[PPPackageUtil][getShouldDetect] detect $enableLoc$enableBL$enableWiFi")
        return booleanArrayOf(enableLoc, enableBL, enableWiFi)
    }

    /**
     * Manifestに指定された権限が宣言されているか判定する<br></br>
     *
     * @param context   Context
     * @param permissionName  manifest内の権限名
     * @return true: パーミッションが存在する / false: 存在しない
     */
    fun isContainManifestPermission(context: Context, permissionName: String): Boolean {
        try {
            // パーミッションリストを取得
            val pi =
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            var permissions: Array<String>? = null
            permissions = pi?.requestedPermissions
            // Both null and empty permission lists fall through to false, as does any exception
            // from the package lookup.
            if (permissions != null && permissions.isNotEmpty()) {
                for (p in permissions) {
                    Logger.logDebug("[PPPackageUtil][isContainManifestPermission] checkPermission : $p")
                    if (p == permissionName) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError("[PPPackageUtil][isContainManifestPermission] : " + e.message, e)
        }

        return false
    }

    /**
     * 指定された権限が許可されているか判定する<br></br>
     *
     * @param context  Context
     * @param permissionName 権限名
     * @return 許可可否
     */
    fun hasPermission(context: Context?, permissionName: String): Boolean {
        // A null context always yields false.
        return if (context == null) {
            false
        } else context.packageManager.checkPermission(permissionName, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * アプリアイコンのリソースIDを取得<br></br>
     *
     * @param context context
     * @return アイコンのリソースID
     */
    fun getAppIconId(context: Context): Int {
        var iconId = 0
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Returns 0 when there is no application info or the lookup fails, so callers must
            // treat 0 as "no icon".
            iconId = packageInfo.applicationInfo?.icon ?: 0
            Logger.logDebug("[PPPackageUtil][getAppIconId]:$iconId")
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError("[PPPackageUtil][getAppIconId] : " + e.message, e)
        } catch (e: Exception) {
            Logger.logError("[PPPackageUtil][getAppIconId] : " + e.message, e)
        }

        return iconId
    }

    /**
     * OSのバージョンを取得<br></br>
     *
     * @return OSバージョン
     */
    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * デバイスの機種名を取得<br></br>
     *
     * @return 機種名
     */
    fun getDeviceModel(): String {
        return Build.MODEL
    }

    /**
     * UTCからの時差（時間）を文字列で返す<br></br>
     *
     * @return 時差
     */
    fun getUtcOffsetHours(): String {
        // Uses the offset at the current instant, so daylight saving is included; UTC+9 gives
        // 32400000 ms, which becomes 9.0 and is formatted as "9.00", and UTC−3:30 becomes "-3.50".
        val offset = TimeZone.getDefault()
            .getOffset(Date().time)
            .toFloat() / 1000 / 60f / 60f
        val locale = Locale.US
        return String.format(locale, "%.2f", offset, locale)
    }

    /**
     * 例外発生時のエラーログ生成<br></br>
     *
     * @param context   コンテキスト
     * @param exception 発生した例外
     * @return "error_" + 例外のクラス名
     */
    private fun getExceptionMessage(context: Context?, exception: Exception?): String {
        // エラーログ作成
        LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(exception))

        // For a NullPointerException the result is "error_NullPointerException"; a null exception
        // gives "error_null".
        val builder = StringBuilder("error_")
        val simpleName: String
        if (exception != null) {
            Logger.logError("${exception.javaClass.simpleName} : $exception", exception)
            simpleName = exception.javaClass.simpleName
        } else {
            Logger.logWarning("[PPPackageUtil][getExceptionMessage] exception is null.")
            simpleName = "null"
        }
        return builder.append(simpleName).toString()
    }

    /**
     * 広告IDと広告トラッキング制限の設定を取得する<br></br>
     * 取得に失敗した場合、広告トラッキング制限にはエラー内容を設定する
     *
     * @param context コンテキスト
     * @return 広告情報
     */
    fun getGoogleAdInfo(context: Context): StringHolder {
        // The id stays empty when the lookup fails before getId; on failure adTrackingLimit
        // carries the "error_" string from getExceptionMessage instead of "true" or "false".
        var id = ""
        var adTrackingLimit: String
        try {
            // Google Play開発者サービスのAdvertisingIdClientはリフレクションで呼び出す
            val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                .getMethod("getAdvertisingIdInfo", Context::class.java)
                .invoke(null, context.applicationContext)
            val infoClass = info!!.javaClass
            id = infoClass.getMethod("getId").invoke(info) as String
            adTrackingLimit = (infoClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean).toString()
        } catch (e: Exception) {
            adTrackingLimit = getExceptionMessage(context, e)
        }
        Logger.logDebug("[PPPackageUtil][getGoogleAdInfo] id : $id")
        Logger.logDebug("[PPPackageUtil][getGoogleAdInfo] adTrackingLimit : $adTrackingLimit")
        val adInfo = StringHolder()
        adInfo.first = id
        adInfo.second = adTrackingLimit
        return adInfo
    }

    /**
     * Buildバージョンが4.4.3以上かどうかを判定する
     *
     * @return フラグ
     */
    val isBuildVersionAtLeast443: Boolean
        get() {
            // Compares against the number built by BuildVersionNumber: "4.4.2" gives 442, which is
            // false, and "11" gives 1100, which is true.
            val BUILD_VERSION = 443
            return BuildVersionNumber >= BUILD_VERSION
        }

    // Kotlin callers use the function forms of these two properties.
    @JvmName("checkBuildVersionAtLeast443")
    fun isBuildVersionAtLeast443(): Boolean = isBuildVersionAtLeast443

    /**
     * Both JVM names are changed because the property getters already compile to
     * isBuildVersionAtLeast443 and getBuildVersionNumber, and the functions would otherwise clash
     * with them.
     */
    @JvmName("buildVersionNumberOf")
    fun getBuildVersionNumber(): Int = BuildVersionNumber

    /**
     * Buildバージョンを数値にして返す（例: 4.4.3 → 443）
     *
     * @return BuildVersionNumberのバージョン
     */
    val BuildVersionNumber: Int
        get() {
            val version = Build.VERSION.RELEASE

            // The parts are joined as digits, padded with zeros to three parts: "11" gives 1100,
            // "4.4" gives 440 and "4.4.3" gives 443. A part with two digits lengthens the number,
            // so "4.4.10" gives 4410.
            val build_version_array =
                version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            var resultVersion = "0"

            if (build_version_array.isEmpty()) {
                Logger.logDebug("Build Version not founds")
                return 0
            } else if (1 == build_version_array.size) {
                val build = StringBuilder()
                build.append(build_version_array[0]).append("0").append("0")
                resultVersion = build.toString()

            } else if (2 == build_version_array.size) {
                val build = StringBuilder()
                build.append(build_version_array[0]).append(build_version_array[1]).append("0")
                resultVersion = build.toString()

            } else if (3 == build_version_array.size) {
                val build = StringBuilder()
                build.append(build_version_array[0])
                    .append(build_version_array[1])
                    .append(build_version_array[2])
                resultVersion = build.toString()

            }

            try {
                // A non-numeric part such as "8.1.0-rc" fails to parse and yields 0.
                return Integer.parseInt(resultVersion)
            } catch (ex: NumberFormatException) {
                return 0
            }

        }

    /**
     * PPsdkバージョンを更新する<br></br>
     *
     * @param context Context<br></br>
     */
    fun updatePpsdkVersion(context: Context) {
        val preVersion =
            CommonPreferences.getSdkVersion(context)
        Logger.logDebug("##### [updatePPSDKVersion] sdkVersion:1.26.00, preVersion:" + preVersion)

        // 前回SDKバージョンから変更があった場合
        // 各種Preferenceを初期化
        if (TextUtils.isEmpty(preVersion) || "1.26.00" != preVersion) {
            CommonPreferences.setSdkVersion(context, "1.26.00")
            // Clears the batch S3 list request time, resets the measurement manager to its initial
            // state, and clears the last location request time, so that work restarts fresh after
            // a version change.
            BatchPrefs.clearS3ListRequestTime(context)

            // 初期値状態にする
            MeasurementManager.getInstance(context).reset()

            // 前回取得ロケーション時間初期化
            PPLogsSharedPreferences.clearRequestLocationUpdatesTime(context)
        } else {
            Logger.logDebug("##### [updatePPSDKVersion] バージョン変更なし.")
        }

    }
}
