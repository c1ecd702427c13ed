/*
 * Holds one process-wide copy of the SDK's auth key, its temporary credentials (access key id,
 * secret, session token, expiration) and a device UUID. Each setter writes its value to a field
 * and through to CommonPreferences. Each getter, under the shared companion lock, returns the
 * field, or the stored preference while the field is still null. The UUID is resolved when the
 * object is built: the preference value first, then a file on external storage, otherwise a new
 * random one. The chosen value is written back to whichever store lacked it.
 */
package jp.evvetro.android.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.util.FileStorage
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.CommonPreferences
import jp.evvetro.android.validation.UuidValidator
import jp.evvetro.android.validation.uuid.UuidCandidate
import java.util.UUID

/**
 * Credental。AuthKeyや、認証の為のAccessKeyIdなど。
 */
class PPSDKConfig private constructor(private var context: Context) {

    /**
     * Set on every branch of initUuid; getUuid runs initUuid again if it is still null.
     */
    private var uuid: String? = null
    private var authKey: String? = null
    private var accessKeyId: String? = null
    private var secretAccessKey: String? = null
    private var sessionToken: String? = null
    private var expiration: String? = null

    init {
        initUuid()
    }

    fun getAuthKey(): String? {
        // The preference is read only while the field is null, for example in a new process before
        // any setter has run; a non-null field always wins.
        synchronized(lock) { return if (this.authKey != null) authKey else CommonPreferences.getString(context, APP_AUTH_KEY) }
    }

    fun setAuthKey(authKey: String?) {
        // The field is updated before the preference, so a getter in this process sees the new
        // value even if the preference write is slow.
        this.authKey = authKey
        CommonPreferences.putString(context, APP_AUTH_KEY, authKey)
    }

    fun setCredentials(accessKeyId: String, secretAccessKey: String, sessionToken: String, expiration: String) {
        // Holding the lock across all four setters means no getter, since getters take the same
        // lock, can read a mix of old and new credential values.
        synchronized(lock) {
            setAccessKeyId(accessKeyId)
            setSecretAccessKey(secretAccessKey)
            setSessionToken(sessionToken)
            setExpiration(expiration)
        }
    }

    fun getAccessKeyId(): String? {
        synchronized(lock) { return if (this.accessKeyId != null) accessKeyId else CommonPreferences.getString(context, ACCESS_KEY_ID) }
    }

    fun setAccessKeyId(accessKeyId: String?) {
        this.accessKeyId = accessKeyId
        CommonPreferences.putString(context, ACCESS_KEY_ID, accessKeyId)
    }

    fun getSessionToken(): String? {
        synchronized(lock) { return if (this.sessionToken != null) sessionToken else CommonPreferences.getString(context, SESSION_TOKEN) }
    }

    fun setSessionToken(sessionToken: String?) {
        this.sessionToken = sessionToken
        CommonPreferences.putString(context, SESSION_TOKEN, sessionToken)
    }

    fun getSecretAccessKey(): String? {
        synchronized(lock) { return if (this.secretAccessKey != null) secretAccessKey else CommonPreferences.getString(context, SECRET_ACCESS_KEY) }
    }

    fun setSecretAccessKey(secretAccessKey: String?) {
        this.secretAccessKey = secretAccessKey
        CommonPreferences.putString(context, SECRET_ACCESS_KEY, secretAccessKey)
    }

    fun getExpiration(): String? {
        synchronized(lock) { return if (this.expiration != null) expiration else CommonPreferences.getString(context, EXPIRATION) }
    }

    fun setExpiration(expiration: String?) {
        this.expiration = expiration
        CommonPreferences.putString(context, EXPIRATION, expiration)
    }

    /**
     * プリファレンス、SDカードの順にUUIDを探し、どちらにもない場合は新規生成してUUIDを決定します。
     */
    private fun initUuid() {
        // UUIDチェッククラスの取得
        val uu = UuidCandidate()
        val chk = UuidValidator()

        // 本アプリのUUIDを呼び出す。
        var ppuuid: String? = null
        try {
            ppuuid = CommonPreferences.getUuid(context)
            // A stored value that fails UuidValidator.validate is dropped, so the code falls
            // through to the file copy or a new UUID.
            if (ppuuid == null || !chk.validate(context, uu, ppuuid)) {
                ppuuid = null
            }
        } catch (e: Exception) {
            // The exception is only printed; resolution goes on to the external-storage lookup.
            e.printStackTrace()
        }

        // SDカードの共通UUIDを呼び出す。
        var ppuuidSdcard: String? = readUuidFromSdCard()
        // The file copy passes the same validation as the preference copy before it can be used.
        if (ppuuidSdcard == null || !chk.validate(context, uu, ppuuidSdcard)) {
            ppuuidSdcard = null
        }

        //本アプリのUUIDがある場合は、それを使う。
        //本アプリのUUIDがなくて、共通のUUIDがある場合は、それを使う。
        //どちらもない場合は、新規生成する。
        if (!ppuuid.isNullOrEmpty()) {
            Logger.logDebug("[PPSDKConfig][setPPUuid] UUIDはプリファレンスの値を使用 : $ppuuid")
            uuid = ppuuid
            // Rewriting the file restores the shared copy if it was deleted while the preference
            // survived.
            saveUuidToSdCard(ppuuid) // ファイルが無い可能性
        } else if (!ppuuidSdcard.isNullOrEmpty()) {
            Logger.logDebug("[PPSDKConfig][setPPUuid] UUIDはSDカードの値を使用 : $ppuuidSdcard")
            uuid = ppuuidSdcard
            // プレファレンスがない可能性
            CommonPreferences.setPpuuid(context, ppuuidSdcard)
        } else {
            val newUuidValue = generateUuid()
            Logger.logDebug("[PPSDKConfig][setPPUuid] UUIDを新規生成 : $newUuidValue")
            uuid = newUuidValue
            // どちらもない→新規作成
            saveUuidToSdCard(newUuidValue) // ファイルが無い可能性
            CommonPreferences.setPpuuid(context, newUuidValue)
        }
    }

    /**
     * SDKによって割り振られたUUIDをSDカードに保存します。
     *
     * @param uuid UUID
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun saveUuidToSdCard(uuid: String) {
        // Both storage permissions are required; without either, nothing is written and no error
        // is reported.
        if (PackageUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PackageUtil.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            val targetFilePath = "/EvveTro/" // 書き込み相対Path
            // ＜書き込み結果＞
            val result: Boolean
            // 書き込み先ストレージチェック
            val directory = FileStorage.getSdCardPath(targetFilePath)
            // Returns quietly when getSdCardPath gives no usable directory, for example when no
            // external storage is available.
            if (TextUtils.isEmpty(directory)) {
                return
            }
            // 書き込み実行
            val writeFileName = PackageUtil.getSandboxAwarePackageName(context) + FILE_NAME // UUID保存ファイル名
            result = FileStorage.writeFile(writeFileName, directory!!, uuid, false) // 上書き保存
            Logger.logDebug("[PPSDKConfig] [setPPUUIDPref] SDカードに保存:$uuid, 書き込み可否:$result")
        }
    }

    /**
     * SDカードよりSDKによって割り振られたUUIDを読み込みます。
     *
     * @return UUID取得結果。nullもあり得る
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun readUuidFromSdCard(): String? {
        if (PackageUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PackageUtil.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            val targetFilePath = "/EvveTro/" // 書き込み相対Path
            // ＜データ取得結果＞
            var results: List<String>?
            // 読み出し先ストレージチェック
            val directory = FileStorage.getSdCardPath(targetFilePath)
            if (TextUtils.isEmpty(directory)) {
                return null
            }

            // ファイルの項目をListに読み込む
            val readFileName = PackageUtil.getSandboxAwarePackageName(context) + FILE_NAME // UUID保存ファイル名
            results = FileStorage.readLines(readFileName, directory!!)
            // Only the first line is used. A missing file result, an empty list or a blank first
            // line all count as no stored UUID.
            if (results == null || results.isEmpty() || TextUtils.isEmpty(results[0])) {
                return null
            }
            return results[0]
        } else {
            return null
        }
    }

    /**
     * UUIDを新規作成して返却します。
     *
     * @return 新規作成したUUID
     */
    private fun generateUuid(): String {
        // UUIDクラスを使用しUUID形式の文字列を作成
        // UUIDのまとめ方に決まりが無いため、UUID.toString()で新規作成
        // 例えば302aaba3-0de4-4ade-8a6c-40994025d751のような内容
        return UUID.randomUUID().toString()
    }

    /**
     * SDKによって割り振られたUUIDを取得します。UUIDが未設定の場合は初期化します。
     *
     * @return SDKによって割り振られたUUID
     */
    fun getUuid(): String? {
        // Held so that a concurrent getInstance or getter cannot run while the UUID is being
        // re-resolved.
        synchronized(lock) {
            if (uuid == null) {
                initUuid()
            }
            return uuid
        }
    }

    companion object {
        private const val APP_AUTH_KEY = "app_auth_key"
        private const val ACCESS_KEY_ID = "access_key_id"
        private const val SESSION_TOKEN = "session_token"
        private const val SECRET_ACCESS_KEY = "secret_access_key"
        private const val EXPIRATION = "expiration"
        private const val FILE_NAME = "_ppsdk.txt"
        val sdkVersion: Int? = Integer.valueOf("12600")
        fun getSdkVersionCode(): Int? = sdkVersion
        /**
         * One lock shared by getInstance, getUuid and the credential getters, so they serialize
         * with each other across the whole process.
         */
        private val lock: Any = Object()
        @SuppressLint("StaticFieldLeak")
        private var instance: PPSDKConfig? = null
        fun getInstance(context: Context): PPSDKConfig {
            synchronized(lock) {
                if (instance == null) {
                    // Storing the application context keeps the singleton from holding a
                    // short-lived component such as an Activity.
                    instance = PPSDKConfig(context.applicationContext)
                } else {
                    // Later calls only swap in the newest application context; the UUID and
                    // credential fields are kept and not reloaded.
                    instance!!.context = context.applicationContext
                }
                return instance as PPSDKConfig
            }
        }
    }
}
