/*
 * Holds the single SDK manager that the host app uses to start and stop the SDK, change service
 * flags and user data, and run the permission dialogs. sharedManager builds the instance once,
 * registers it for activity lifecycle callbacks, and on every call hands the current application
 * context to the controller. serviceStart runs app authentication on a new thread through
 * serviceStartBody. After a successful authentication that thread marks the SDK started, saves the
 * start options, and then either opens the permission dialogs or refreshes the SDK state.
 * Permission results come back through onRequestPermissionsResult, which may ask for background
 * location in a second dialog before the state is refreshed. Most getters and setters only log and
 * then delegate to the controller's context, and every flag setter and every activity resume ends
 * in updateSDKState(false).
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureManager
import jp.co.evvetro.ppsdk.core.util.NetworkUtils
import java.util.Date

/**
 * 管理クラス
 */
class PPSDKManager private constructor(
    context: Context
) : Application.ActivityLifecycleCallbacks {

    /**
     * The four SDK_START_OPTION keys serve both as keys in the option map given to serviceStart
     * and as the shared-preference keys that saveSdkOption writes and the permission code reads
     * back, with true as the default when a key is absent.
     */
    @Keep
    companion object {

        /**
         * SDK起動オプション キー：ロケーション権限リクエスト
         */
        const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT = "isRequestLocationPermit"


        /**
         * SDK起動オプション キー：ロケーション権限を許可されていような場合にバックグランドも権限リクエスト
         *
         * バックグランドロケーション権限のみダイアログ表示がユーザ許可の後に行うようにするため。
         */
        const val SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT =
            "isRequestBackgroundLocationPermit"

        /**
         * SDK起動オプション キー：BLE権限リクエスト
         */
        const val SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT = "isRequestBluetoothPermit"

        /**
         * SDK起動オプション キー：プッシュ権限リクエスト
         */
        const val SDK_START_OPTION_REQUEST_PUSH_PERMIT = "isRequestPushPermit"

        /**
         * チェックインオプション キー：ロケーション取得モード
         */
        const val CHECKIN_OPTION_LOCATION_ACCURACY_MODE = "locationAccuracyMode"

        /**
         * This used to initialize.
         *
         * @param application
         */
        @JvmStatic
        @Deprecated(
            message = "呼び出し不要になったIF",
            replaceWith = ReplaceWith("")
        )
        /**
         * Has no effect; the instance is created on the first sharedManager call.
         */
        fun init(application: Application) {
        }

        /**
         * The single manager for the process, created lazily under syncObj.
         */
        private var instance: PPSDKManager? = null

        /**
         * Lock object so that concurrent first calls to sharedManager create and register only one
         * instance.
         */
        private val syncObj = Object()

        /**
         * Shared manager.
         *
         * @param context
         * @return
         */
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {
            // The whole body runs under the lock, so creation, callback registration and the
            // context update all happen together for each call.
            synchronized(syncObj) {
                if (instance == null) {
                    try {
                        val application = context.applicationContext as Application

                        // Built from the application context rather than the passed context, so
                        // the instance outlives any single activity. It is registered for
                        // lifecycle callbacks only once, on creation.
                        instance = PPSDKManager(context.applicationContext)
                        // ActivityLifecycleCallbacks登録
                        application.registerActivityLifecycleCallbacks(
                            instance!!
                        )
                        instance!!.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                            "debug",
                            "初期化 終了",
                            null
                        )
                    } catch (e: Exception) {
                        e.message
                    }
                }

                // Runs on every call, not just the first, so the controller's context is refreshed
                // each time the manager is fetched.
                instance!!.mSdkController.mSdkContext.updateContext(context.applicationContext)

                return instance!!
            }
        }

        /**
         * Returns true only when checkStr is all ASCII letters and digits and is no longer than
         * length. The pattern uses *, so an empty string passes.
         */
        private fun validationCheck(checkStr: String, length: Int): Boolean {
            val pattern = "^[0-9A-Za-z]*\$"
            if (!Regex(pattern).matches(checkStr)) {
                return false
            }
            // For example, with length 9, "abc123" gives true, "abc-1" fails the pattern, and
            // "abcdefghij" (10 characters) fails this length test.
            return checkStr.length <= length
        }

        /**
         * Runs on the thread that serviceStart creates: network check, app authentication request,
         * then handling of the result code. The callback gets "0" on success, "1003" when
         * authentication is rejected or its data cannot be applied, and "1002" when there is no
         * network or the server returns any other code. The callback runs on this worker thread,
         * not on the main thread.
         */
        private fun serviceStartBody(
            manager: PPSDKManager,
            activity: Activity,
            callback: (code: String?, message: String?) -> Unit,
            option: HashMap<String, String>?
        ) {
            try {

                manager.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "PPSDK起動 開始",
                    null
                )

                val context = activity.applicationContext

                // Checked before any request, so when the device is offline no authentication call
                // is made and ppsdkStart is left unchanged.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    callback("1002", "通信ができませんでした")
                    return
                }

                val sdkContext = manager.mSdkController.mSdkContext

                val debugLogGenerator = manager.mSdkController.mSdkContext.debugLogGenerator

                debugLogGenerator.generateDebugLog(
                    "debug",
                    "アプリ認証API 実行前",
                    null
                )
                // Sends the package name and the stored app auth key to the fixed authentication
                // URL and gets back a result code string together with the response data.
                val (resultCode, resultData) = sdkContext.networkAccessor.requestAppAuth(
                    PP3CNetworkAccessorIF.appAuthUrl,
                    activity.applicationContext.packageName,
                    sdkContext.appSettingAccessor.getAppAuthKey()
                )
                resultData.toString()

                when (resultCode) {
                    "200" -> {
                        // Stores the current time in epoch milliseconds as the time of the last
                        // successful authentication, before the auth data is applied, so it is
                        // written even when setAppAuthInfo later fails.
                        sdkContext.sharePreferenceAccessor.putLong(
                            "app_auth_last_time",
                            Date().time
                        )

                        debugLogGenerator.generateDebugLog(
                            "debug",
                            "アプリ認証API 実行後 認証成功",
                            null
                        )
                        // When the response data is null, nothing is applied and the success path
                        // goes on as normal.
                        resultData?.let {
                            try {
                                manager.mSdkController.setAppAuthInfo(it)
                            } catch (e: Exception) {
                                e.stackTrace

                                manager.mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(
                                    e
                                )
                                // The return here leaves ppsdkStart untouched, so getServiceFlag
                                // still reports its earlier value.
                                callback("1003", "認証に失敗しました")
                                return
                            }
                        }

                        // ppsdkStart becomes true only after the auth info applied without
                        // exception. It is set before the callback, so getServiceFlag called
                        // inside the callback already returns true.
                        // A run that is no longer the current auth thread (stopped or replaced)
                        // ends here without changing the state.
                        if (manager.mAppAuthThread !== Thread.currentThread()) {
                            return
                        }
                        sdkContext.appSettingAccessor.setPpsdkStart(true)

                        // From here on, an exception is caught by the outer handler with no
                        // further callback, because the success callback has already been sent.
                        callback("0", "認証に成功しました")

                        // Options are saved only after a successful authentication, and before
                        // isRequestSDKPermission reads them, so that check sees the options from
                        // this call.
                        manager.saveSdkOption(option)

                        // isRequestSDKPermission returns true when any of location, Bluetooth or
                        // push is enabled. In that case the state refresh is left to the
                        // permission flow; otherwise it happens right away.
                        if (manager.isRequestSDKPermission()) {
                            manager.requestPermissionsIfNeeded(activity)
                        } else {
                            manager.mSdkController.updateSDKState(false)
                        }
                    }
                    "401", "400" -> {
                        debugLogGenerator.generateDebugLog(
                            "debug",
                            "アプリ認証API 実行後 認証失敗(Code:${resultCode}, Data:${resultData})",
                            null
                        )

                        // Codes "401" and "400" are the only results treated as a rejection rather
                        // than a communication failure.
                        callback("1003", "認証に失敗しました")
                    }
                    else -> {
                        debugLogGenerator.generateDebugLog(
                            "debug",
                            "アプリ認証API 実行後 認証失敗(Code:${resultCode}, Data:${resultData})",
                            null
                        )

                        // Any other code, including other 2xx and 5xx values, is reported with the
                        // same code as the offline case.
                        callback("1002", "通信ができませんでした")
                    }
                }
            } catch (e: Exception) {
                // An unexpected exception is logged and the method returns without calling the
                // callback, so a caller waiting on it gets no result on this path.
                manager.mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)

                try {
                    // This sets the interrupt flag on the current worker thread, which is about to
                    // end anyway.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    e.stackTrace

                    manager.mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                }

                return
            } finally {

                // Runs on every exit path, including the early returns, so each start log has a
                // matching end log.
                manager.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "PPSDK起動 終了",
                    null
                )
            }
        }
    }

    /**
     * The thread running the current authentication. serviceStartBody compares itself against this
     * reference before marking the SDK started, and serviceStop and serviceStart replace it. It is
     * volatile because it is written on the caller's thread and read on the worker thread.
     */
    @Volatile
    private var mAppAuthThread: Thread? = null

    /**
     * The controller that holds the SDK context, meaning its preferences, settings, user data,
     * logging and network access, which every method here goes through.
     */
    private val mSdkController: PP3CSDKController

    init {
        mSdkController = PP3CSDKController.getInstance(context)
    }


    /**
     * Reads the three stored option flags, each defaulting to true when absent. So with no saved
     * options, or with an option map that leaves these keys out, permissions are requested. The
     * background-location key plays no part here.
     */
    private fun isRequestSDKPermission(): Boolean {
        // PPSDKのパーミッションリクエスト設定の確認
        if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                SDK_START_OPTION_REQUEST_LOCATION_PERMIT,
                true
            )
        ) {
            return true
        } else if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT,
                true
            )
        ) {
            return true
        } else if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                SDK_START_OPTION_REQUEST_PUSH_PERMIT,
                true
            )
        ) {
            return true
        }

        // Reached only when location, Bluetooth and push are all stored as false.
        return false
    }

    /**
     * ユーザ属性情報をクリア
     */
    fun clearUserSegment() {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ユーザセグメントクリア",
            null
        )
        mSdkController.mSdkContext.userDataManager.clearUserSegmentAll()
    }

    /**
     * ビーコンサービス有効取得
     *
     */
    fun getBeaconServiceFlag(): Boolean {

        // Each getter here reads one value, writes it to the debug log and returns it unchanged.
        val isBeaconStart = mSdkController.mSdkContext.appSettingAccessor.getBeaconStart()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ビーコンサービス起動取得 isBeaconStart:${isBeaconStart}",
            null
        )

        return isBeaconStart
    }

    /**
     * デバイス端末トークン取得
     *
     * @return deviceToken デバイス端末トークン
     */
    fun getDeviceToken(): String? {
        val deviceToken = mSdkController.mSdkContext.userDataManager.getDeviceToken()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "デバイストークン取得 deviceToken:${deviceToken}",
            null
        )

        return deviceToken
    }

    /**
     * ジオサービス有効取得
     *
     */
    fun getGeoServiceFlag(): Boolean {

        val isGeoStart = mSdkController.mSdkContext.appSettingAccessor.getGeoStart()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ジオサービス起動取得 isGeoStart:${isGeoStart}",
            null
        )

        return isGeoStart
    }

    /**
     * ログ連携ID取得
     *
     * @return logLinkId ログ連携ID
     */
    fun getLogLinkId(): String? {

        val logLinkId = mSdkController.mSdkContext.userDataManager.getLogLinkId()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ログ連携ID取得 logLinkId:${logLinkId}",
            null
        )

        return logLinkId
    }

    /**
     * 通知サービス有効取得
     *
     */
    fun getNoticeServiceFlag(): Boolean {

        val isNoticeStart = mSdkController.mSdkContext.appSettingAccessor.getNoticeStart()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "通知サービス起動取得 isNoticeStart:${isNoticeStart}",
            null
        )

        return isNoticeStart
    }

    /**
     * 統合ID取得
     *
     * @return uuid 統合ID
     */
    fun getPPUUID(): String? {
        val uuid = mSdkController.mSdkContext.deviceStorage.getUuid()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "UUID取得 uuid:${uuid}",
            null
        )

        return uuid
    }

    /**
     * 配信会員ID取得
     *
     * @return pushMemberId 配信会員ID
     */
    fun getPushMemberId(): String? {
        val pushMemberId = mSdkController.mSdkContext.userDataManager.getPushMemberId()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "配信会員ID取得 pushMemberId:${pushMemberId}",
            null
        )

        return pushMemberId

    }

    /**
     * SDKサービス有効取得
     *
     */
    fun getServiceFlag(): Boolean {

        // This becomes true only on the successful authentication path and is set to false by
        // serviceStop.
        val isPpsdkStart = mSdkController.mSdkContext.appSettingAccessor.getPpsdkStart()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "PPSDKサービス起動取得 ppsdkStart:${isPpsdkStart}",
            null
        )

        return isPpsdkStart
    }

    /**
     * 設定済みユーザセグメントのハッシュ取得
     *
     * @return ユーザセグメントのハッシュ設定済みのセグメントID, セグメントデータのハッシュ
     */
    fun getUserSegmentHash(): HashMap<String, String>? {
        val userSegmentHash = mSdkController.mSdkContext.userDataManager.getUserSegmentAll()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ユーザーデータハッシュ取得 UserSegmentHash:${userSegmentHash}",
            null
        )

        return userSegmentHash

    }

    /**
     * 指定キーのユーザセグメント取得
     *
     * @return セグメントデータ
     */
    fun getUserSegmentWithKey(key: String): String? {
        val segment = mSdkController.mSdkContext.userDataManager.getUserSegment(key)

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ユーザセグメント指定キー取得 key:${key}, segment:${segment}",
            null
        )

        return segment
    }

    /**
     * PPSDK停止
     *
     */
    fun serviceStop() {

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "PPSDK停止 開始",
            null
        )

        // Interrupting and clearing the reference makes any authentication still running fail its
        // thread identity check, so it cannot mark the SDK started after this stop.
        mAppAuthThread?.interrupt()
        mAppAuthThread = null


        // The flag is cleared before the state refresh so that updateSDKState sees the stopped
        // state.
        mSdkController.mSdkContext.appSettingAccessor.setPpsdkStart(false)
        mSdkController.updateSDKState(false)

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "PPSDK停止 終了",
            null
        )
    }

    /**
     * ビーコンサービス有効設定
     *
     * @param isBeaconStart ビーコンサービスを有効にする場合はtrue、無効にする場合はfalse
     */
    fun setBeaconServiceFlag(isBeaconStart: Boolean) {

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ビーコンサービス起動設定 isBeaconStart:${isBeaconStart}",
            null
        )

        // Each service flag setter persists the flag and then refreshes the SDK state at once,
        // without waiting for the next activity resume.
        mSdkController.mSdkContext.appSettingAccessor.setBeaconStart(isBeaconStart)

        mSdkController.updateSDKState(false)
    }

    /**
     * ジオサービス有効設定
     *
     * @param isGeoStart ジオサービスを有効にする場合はtrue、無効にする場合はfalse
     */
    fun setGeoServiceFlag(isGeoStart: Boolean) {

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ジオサービス起動設定 isGeoStart:${isGeoStart}",
            null
        )

        mSdkController.mSdkContext.appSettingAccessor.setGeoStart(isGeoStart)

        mSdkController.updateSDKState(false)
    }

    /**
     * ログ連携ID設定
     *
     * @param logLinkId ログ連携ID(160文字以内)
     *
     * @return 変更できた場合はtrue。内部のバリデーションに失敗した場合はfalse。
     */
    fun setLogLinkId(
        logLinkId: String?
    ): Boolean {

        val oldValue = mSdkController.mSdkContext.userDataManager.getLogLinkId()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ログ連携ID設定 設定前 oldValue:${oldValue}",
            null
        )

        // The limit counts characters, not bytes. A 161-character value returns false and leaves
        // the stored ID unchanged. A null value skips the check and is passed through to
        // setLogLinkId.
        logLinkId?.let {

            if (it.count() > 160) {
                return false
            }
        }

        mSdkController.mSdkContext.userDataManager.setLogLinkId(logLinkId)

        val newValue = mSdkController.mSdkContext.userDataManager.getLogLinkId()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ログ連携ID設定 設定後 newValue:${newValue}",
            null
        )

        // Returns true whenever the length check passes, whatever value the user data manager ends
        // up storing.
        return true
    }

    /**
     * 通知サービス有効設定
     *
     * @param isNoticeStart 通知サービスを有効にする場合はtrue、無効にする場合はfalse
     */
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "通知サービス起動設定 isNoticeStart:${isNoticeStart}",
            null
        )

        mSdkController.mSdkContext.appSettingAccessor.setNoticeStart(isNoticeStart)

        mSdkController.updateSDKState(false)
    }

    /**
     * 配信会員ID設定
     *
     * @param pushMemberId 配信会員ID(128byte以内の半角英数字のみをサポート対象となる。小文字(a-z)、大文字(A-Z)、数字(0-9)のみ対応)
     *
     * @return 変更できた場合はtrue。内部のバリデーションに失敗した場合はfalse。
     */
    fun setPushMemberId(
        pushMemberId: String?
    ): Boolean {

        val oldValue = mSdkController.mSdkContext.userDataManager.getPushMemberId()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "配信会員ID設定 設定前 oldValue:${oldValue}",
            null
        )

        // Only ASCII letters and digits pass validationCheck, so the 128-character limit here also
        // means 128 bytes. A null value skips validation and is passed through to the store.
        pushMemberId?.let {
            val validationFlag = validationCheck(it, 128)
            if (!validationFlag) {
                return false
            }
        }

        mSdkController.mSdkContext.userDataManager.setPushMemberId(pushMemberId)

        val newValue = mSdkController.mSdkContext.userDataManager.getPushMemberId()

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "配信会員ID設定 設定後 newValue:${newValue}",
            null
        )

        return true
    }

    /**
     * 指定ユーザセグメント設定
     *
     * @property key セグメントID(半角英数字のみをサポート対象となる。 小文字(a-z)、大文字(A-Z)、数字(0-9)のみ対応)
     * @property value セグメントデータ(半角英数字のみをサポート対象となる。 小文字(a-z)、大文字(A-Z)、数字(0-9)のみ対応)
     *
     * @return 変更できた場合はtrue。内部のバリデーションに失敗した場合はfalse。
     */
    fun setUserSegmentWithKey(
        key: String,
        value: String?
    ): Boolean {

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ユーザセグメント設定 設定前 key:${key}, oldValue:${
                mSdkController.mSdkContext.userDataManager.getUserSegment(
                    key
                )
            }",
            null
        )

        var validationFlag: Boolean

        // The key must be 1 to 9 ASCII letters or digits, or empty. For example, "seg1" passes,
        // while "segment10" (9 characters) passes and "segment100" (10 characters) fails.
        validationFlag = validationCheck(key, 9)
        if (!validationFlag) {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ユーザセグメント設定 key validation error",
                null
            )

            return false
        }

        // The value follows the same 9-character alphanumeric rule. A null value skips the check
        // and goes through to setUserSegment.
        value?.let {
            validationFlag = validationCheck(it, 9)
            if (!validationFlag) {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "ユーザセグメント設定 value validation error",
                    null
                )
                return false
            }
        }

        // This is reached only after both checks pass, so a failed validation never touches the
        // stored segment.
        mSdkController.mSdkContext.userDataManager.setUserSegment(key, value)

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ユーザセグメント設定 設定後 key:${key}, newValue:${
                mSdkController.mSdkContext.userDataManager.getUserSegment(
                    key
                )
            }",
            null
        )

        return true
    }

    /**
     * Adds background location to permitList only when it can be asked for together with the other
     * permissions. Otherwise it leaves the list unchanged, and onRequestPermissionsResult asks for
     * it in a second dialog. Any exception, such as a failed package lookup, is caught and the
     * list keeps what it had.
     */
    private fun addRequestBackLocationPermission(
        activity: Activity,
        permitList: ArrayList<String>
    ) {
        // ロケーション権限を許可されていように場合にバックグランドも権限リクエストすることで、
        // バックグランドロケーション権限のみダイアログ表示をユーザ許可の後に行うようにする。

        try {
            // Below Android 10 (API 29, Q) there is no separate background location permission, so
            // nothing is added.
            if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
                return
            }

            val context = activity.applicationContext


            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                0
            )
            // On Android 11 or later, for an app targeting 11 or later, when both fine and coarse
            // location are denied (the -1 that is PackageManager.PERMISSION_DENIED), background
            // location cannot be asked for yet, so nothing is added.
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT &&
                -1 == ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                && -1 == ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                && Build.VERSION_CODES.R <= applicationInfo.targetSdkVersion
            ) {
                return
            }
            // On Android 11 or later, background location is never put in the same dialog as other
            // permissions. When the list already holds entries, it is left to the follow-up
            // request after their result.
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT && 0 != permitList.size) {
                permitList.toString()
                return
            }

            // Reached on Android 10, or on 11 or later with an empty list. Background location is
            // added when the option is enabled (true by default) and the permission is still
            // denied.
            if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                    SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT,
                    true
                ) &&
                -1 == ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {

                permitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            permitList.toString()
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    /**
     * Copies the four permission options into shared preferences. A key missing from the map, or a
     * null map, removes the stored value, so later reads fall back to true.
     */
    private fun saveSdkOption(option: HashMap<String, String>?) {
        option.toString()

        // A null map clears all four keys, which turns every permission request back on by
        // default.
        if (null == option) {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_LOCATION_PERMIT
            )
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT
            )
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT
            )
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_PUSH_PERMIT
            )

            return
        }

        // Values are parsed with String.toBoolean, so "true" in any letter case gives true and any
        // other text, such as "1" or "yes", gives false.
        if (option.containsKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(
                SDK_START_OPTION_REQUEST_LOCATION_PERMIT,
                option[SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!.toBoolean()
            )
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_LOCATION_PERMIT
            )
        }

        if (option.containsKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(
                SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT,
                option[SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]!!.toBoolean()
            )
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT
            )
        }

        if (option.containsKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(
                SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT,
                option[SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]!!.toBoolean()
            )
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT
            )
        }

        if (option.containsKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(
                SDK_START_OPTION_REQUEST_PUSH_PERMIT,
                option[SDK_START_OPTION_REQUEST_PUSH_PERMIT]!!.toBoolean()
            )
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                SDK_START_OPTION_REQUEST_PUSH_PERMIT
            )
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.javaClass
    }

    override fun onActivityStarted(activity: Activity) {
        activity.javaClass
    }

    /**
     * Every activity resume in the app refreshes the SDK state. The other lifecycle callbacks in
     * this class do nothing that takes effect.
     */
    override fun onActivityResumed(activity: Activity) {
        activity.javaClass
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "フォアグラウンドイベント(onActivityStarted) activity:${activity::class.java.name}",
            null
        )

        mSdkController.updateSDKState(false)
    }

    override fun onActivityPaused(activity: Activity) {
        activity.javaClass
    }

    override fun onActivityStopped(activity: Activity) {
        activity.javaClass
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
        activity.javaClass
    }

    override fun onActivityDestroyed(activity: Activity) {
        activity.javaClass
    }

    /**
     * 権限ダイアログ結果後の処理(内部処理用)
     *
     * @param activity アクティビティ
     * @param requestCode リクエストコード
     * @param permissions リクエストパーミッション
     * @param grantResults リクエストパーミッション許可結果
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        permissions.size
        grantResults.size

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "権限結果処理 開始",
            null
        )
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "権限ダイアログ結果(requestCode:${requestCode}, permissions:${permissions.toMutableList()}, grantResult:${grantResults.toMutableList()}})",
            null
        )


        // True only when the background option is enabled, background location is still denied,
        // and fine location is now granted (0 is PackageManager.PERMISSION_GRANTED).
        val requestBackgroundPermissionFlag =
            if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                    SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT,
                    true
                ) &&
                -1 == ActivityCompat.checkSelfPermission(
                    activity.applicationContext,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) &&
                0 == ActivityCompat.checkSelfPermission(
                    activity.applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                true
            } else {
                false
            }

        // Only the result of the first dialog (code 62301 from requestPermissionsIfNeeded) can
        // lead to the background follow-up dialog. Its own result comes back with 62303 and falls
        // through to the state refresh, which stops a chain of repeated requests. On Android 10,
        // background location may already have been in the first dialog. If it was denied there,
        // it is asked for once more.
        if (62301 == requestCode && requestBackgroundPermissionFlag &&
            Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT
        ) {

            val requestPermission = ArrayList<String>()
            requestPermission.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "位置情報権限ダイアログ表示(リクエスト権限:$requestPermission)",
                null
            )

            // PPSDK用のパーミッション(バックグラウンドロケーション)を許可取得
            ActivityCompat.requestPermissions(
                activity,
                requestPermission.toTypedArray(),
                62303
            )

            // The state refresh is deferred until the result of the background dialog arrives.
            return
        }

        // Reached for any other request code as well, so each permission result that gets here
        // refreshes the SDK state once.
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "権限結果処理 終了",
            null
        )
    }

    /**
     * パーミッションリクエスト有効時、パーミッション許可ダイアログを表示
     * 既にパーミッション許可がある場合は実行しない。
     *
     * @param activity アクティビティ
     */
    fun requestPermissionsIfNeeded(activity: Activity) {

        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "位置情報権限ダイアログ表示処理 開始",
            null
        )
        try {
            // The order matters. Foreground location and the libraries' permissions are added
            // first, because addRequestBackLocationPermission decides whether to add background
            // location based on whether the list is already non-empty.
            val requestPermission = ArrayList<String>()

            // PPSDK用の位置情報パーミッションを許可取得
            if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                    SDK_START_OPTION_REQUEST_LOCATION_PERMIT,
                    true
                )
            ) {

                // Coarse location is added together with fine location whenever fine is denied,
                // even when coarse was already granted.
                if (-1 == ActivityCompat.checkSelfPermission(
                        activity.applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    requestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    requestPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }

            // 各サービスでリクエスト必要なパーミッションのリスト取得
            mSdkController.addLibraryPermissionsIfNeeded(requestPermission)

            // バックグランドロケーション権限をリクエスト
            addRequestBackLocationPermission(activity, requestPermission)

            // When a dialog is shown, the state refresh is left to onRequestPermissionsResult,
            // which handles the 62301 result.
            if (0 < requestPermission.size) {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "位置情報権限ダイアログ表示(リクエスト権限:${requestPermission})",
                    null
                )

                // PPSDK用のパーミッション(位置情報)を許可取得
                ActivityCompat.requestPermissions(
                    activity,
                    requestPermission.toTypedArray(),
                    62301
                )

                return
            }
            // With nothing left to request, the state is refreshed at once. If an exception is
            // thrown before this point, no refresh happens on this call.
            mSdkController.updateSDKState(false)
        } catch (e: Exception) {
            e.stackTrace
        }
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "位置情報権限ダイアログ表示処理 終了",
            null
        )
    }

    /**
     * サービスの起動(認証も含む)
     *
     * @param activity
     * @param callback
     * @param option
     */
    fun serviceStart(
        activity: Activity,
        option: HashMap<String, String>?,
        callback: ((code: String?, message: String?) -> Unit)
    ) {

        // interrupt only sets the flag on the previous thread. serviceStartBody does not check it;
        // a replaced run may still report a failure but never marks the SDK started.
        mAppAuthThread?.interrupt()

        // 認証処理は別スレッドで実行
        val th = Thread {
            // Authentication does network I/O, so it runs on this thread, and the callback is
            // invoked from here as well.
            serviceStartBody(this, activity, callback, option)
        }
        // The reference is stored before start() so that the identity check in serviceStartBody
        // finds this thread as the current one. If the order were reversed, a fast run could see
        // the old value and skip marking the SDK started.
        mAppAuthThread = th

        mAppAuthThread!!.start()
    }

    /**
     * ユーザ情報使用許諾API実行
     *
     * @param activity Activity
     * @param type ユーザ情報使用許諾画面スタイル
     * @param option オプション
     * @param callback Callback
     */
    fun showUserInformationDisclosure(
        activity: Activity,
        type: PP3CUserInformationDisclosureType,
        option: HashMap<String, String>,
        callback: () -> Unit
    ) {
        // Hands the activity, screen style, options and callback straight to DisclosureManager.
        // This manager keeps no state of its own for it.
        DisclosureManager.show(
            activity,
            type,
            option,
            callback
        )
    }

    /**
     * ロケーションアップデート及びチェックイン
     *
     * @param activity アクティビティ
     * @param option オプション
     * @param callback 結果コールバック、「PPCheckInResult」が返る
     */
    fun updateLocationAndCheckIn(
        activity: Activity,
        option: HashMap<String, String>?,
        callback: ((code: String?, message: String?, result: PPCheckInResult?) -> Unit)
    ) {

        // Delegates the whole location update and check-in to the check-in controller. The
        // CHECKIN_OPTION key declared above belongs in this option map.
        mSdkController.mSdkContext.checkInController.updateLocationAndCheckIn(
            activity,
            option,
            callback
        )
    }
}
