/*
 * Turns the app's SDK calls into permission checks, stored flags and small Runnable objects that
 * MainHandlerThreadTask posts to its main, notification, beacon, WiFi or geo-area thread, where
 * the service, detector and notification singletons do the work. A start from an Activity either
 * requests the missing permissions and resumes in onRequestPermissionsResult, using the activity
 * and listener sender kept in the companion object, or, on the outside path, rate-limits its
 * request and polls with a Timer until fine location is granted. On/off state lives in
 * PermissionPrefs: a start permission per feature that the public start and stop methods write,
 * running flags that decide whether a start or stop is posted, and remote-stop flags that veto
 * starts. The one-line aliases at the end forward to these methods, some with and some without
 * writing the start permission.
 */
package jp.evvetro.android.controller

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Timer
import java.util.TimerTask
import jp.evvetro.android.PPNotificationListener
import jp.evvetro.android.PPSDKClickUserAppNotificationListener
import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.beacon.database.NotificationDataBaseOperator
import jp.evvetro.android.sender.ClickUserAppNotificationSender.INSTANCE as ClickUserAppNotificationSender
import jp.evvetro.android.sender.SDKManagerListenerSender
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.tasks.DetectionCounter
import jp.evvetro.android.tasks.FcmTaskManager
import jp.evvetro.android.tasks.MainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DigitsUtil
import jp.evvetro.android.util.GeoAreaUtil
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.util.WakeLockUtils
import jp.evvetro.android.appconfig.AppConfigSharedPreferences
import jp.evvetro.android.appconfig.CommonPreferences
import jp.evvetro.android.appconfig.PermissionPrefs
import jp.evvetro.android.appconfig.SettingsSharedPreferences

/**
 * Controls starting and stopping of the SDK service and of its beacon, WiFi and geo-area detection.
 */
class PPSDKController private constructor() {
    /**
     * Set together with timer and startTime by startPermissionProcessTimer and cleared together by
     * stopPermissionProcessTimer. A non-null timer is what marks the permission poll as running.
     */
    private var timerTask: PermissionProcessTimerTask? = null
    private var timer: Timer? = null
    /**
     * Wall-clock milliseconds when the poll began. PermissionProcessTimerTask reads it to work out
     * how long it has waited, and 0 means no poll is running.
     */
    private var startTime: Long = 0

    /**
     * Starts the SDK from an activity, requesting the missing permissions first.
     */
    fun serviceStartControl(activity: Activity, appId: String, ppSDKManagerListener: PPSDKManagerListener) {
        Logger.logDebug("[PPSDKController][serviceStartControl] SDK\u8d77\u52d5\u51e6\u7406(Activity)")
        // Kept in the companion so that onRequestPermissionsResult, which receives no activity or
        // listener, can reach them again when the user answers.
        currentActivity = activity
        // Replaces any sender from an earlier call, so only the latest listener is carried into
        // the start that follows the permission result.
        sdkSender = SDKManagerListenerSender(ppSDKManagerListener)
        // All permission checks and preference writes below use the application context. Only
        // ActivityCompat.requestPermissions needs the activity itself.
        val context = activity.getApplicationContext()

        var commonPrefs = CommonPreferences
        // The app id is stored before any permission work, so it is saved even when the method
        // returns early to wait for the permission result.
        commonPrefs.putString(context, "app_auth_key", appId)

        // Requesting is skipped only when the device is below Android 6 and PackageUtil reports no
        // change in app state. Android 6 or higher, or a changed state, collects the missing
        // permissions. For example, Android 5 with an unchanged state goes straight to the start
        // at the end of the method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !PackageUtil.isChangedAppState(context)) {
            Logger.logDebug("[PPSDKController][serviceStartControl] 6\u7cfb\u672a\u6e80 or SDK\u6e08 \u304b\u3064 \u30a2\u30d7\u30ea\u72b6\u614b(target/Manifest)\u306b\u5909\u66f4\u304c\u306a\u3044.")
        } else {
            try {
                // Collects only permissions that are currently denied, so an empty list means
                // everything this path needs is already granted.
                var requestPermissions: MutableList<String?> = ArrayList()
                // Storage is checked only when the app metadata does not opt out of it and the
                // device is below Android 10.
                if (!AppMeta.isNoStoragePermissionFlag(context)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val selfPermission: Int =
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        Logger.logDebug(
                            "[PPSDKController][serviceStartControl] checkSelfPermission(WRITE_EXTERNAL_STORAGE) : "
                                    + selfPermission
                        )
                        if (selfPermission == PackageManager.PERMISSION_DENIED) {
                            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                    }
                }
                // Fine location is checked on every call that reaches this branch, whatever the
                // storage flag or the Android version.
                val selfPermission: Int = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                Logger.logDebug("[PPSDKController][serviceStartControl] checkSelfPermission(ACCESS_FINE_LOCATION) : " + selfPermission)
                if (selfPermission == PackageManager.PERMISSION_DENIED) {
                    requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }

                // Background location joins the first request only when the settings allow opening
                // the location permission and PackageUtil reports Android 11 with target 30 or
                // higher. When it is added, the flag set below tells onRequestPermissionsResult
                // not to ask for it a second time.
                if (SettingsSharedPreferences.isOpenLocationPermissionEnabled(context)) {
                    if (PackageUtil.isAndroid11Target30Over(context)) {
                        val selfPermission: Int =
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        Logger.logDebug(
                            "[PPSDKController][serviceStartControl] checkSelfPermission(ACCESS_BACKGROUND_LOCATION) : "
                                    + selfPermission
                        )
                        if (selfPermission == PackageManager.PERMISSION_DENIED) {
                            requestPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

                            // Remember that the background permission is requested together with the others
                            PermissionPrefs.setBackgroundPermissionRequest(context, true)
                        }
                    }
                }

                // Save the target SDK version and the manifest state
                commonPrefs.setAppTargetSdkVersion(context, PackageUtil.getTargetSdkVersion(context))
                // Written on every pass through this branch, whether or not anything is requested.
                commonPrefs.setBackgroundPermissionManifestExistFlag(
                    context,
                    PackageUtil.isContainManifestPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                )
                Logger.logDebug("[PPSDKController][serviceStartControl] targetSDKVersion\u3068AndroidManifest\u8a18\u8ff0\u72b6\u6cc1\u3092\u4fdd\u5b58.")

                Logger.logDebug("[PPSDKController][serviceStartControl] \u8981\u6c42\u6a29\u9650\u30ea\u30b9\u30c8: $requestPermissions")
                // A non-empty list ends the method here, and the start waits for the result with
                // REQUEST_CODE_REQUIRED_PERMISSION. An empty list falls through to the start at
                // the end.
                if (requestPermissions.size > 0) {
                    val permArray: Array<String?> = requestPermissions.toTypedArray()
                    ActivityCompat.requestPermissions(activity, permArray, REQUEST_CODE_REQUIRED_PERMISSION)
                    // The service is started from the permission result callback
                    return
                } else {
                    Logger.logDebug("[PPSDKController][serviceStartControl] \u5fc5\u8981\u306a\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u304c\u5168\u3066\u8a31\u53ef\u6e08\u307f.")
                }
            } catch (e: Exception) {
                // An exception in the checks is only logged, and the method still goes on to the
                // start below, so a failed check does not block it.
                Logger.logError(e.message, e)
            }
        }
        // Reached when requesting was skipped, nothing was missing, or a check threw. sdkSender
        // was set at the top of this method, so the start carries the listener given here.
        if (sdkSender != null) {
            serviceStartControlForPermissionRequest(context, sdkSender!!)
        }
    }

    /**
     * Starts the SDK from a context.
     */
    fun serviceStartControlFromContext(
        context: Context,
        appId: String,
        ppSDKManagerListener: PPSDKManagerListener
    ) {
        // The context-based start never requests permissions. It logs the context in develop mode,
        // re-enables the area source if location is now granted, marks the SDK as allowed to start
        // and posts a local start.
        Logger.logDebug("[PPSDKController][serviceStartControl] SDK\u8d77\u52d5\u51e6\u7406(Context)")

        if (AppMeta.isSdkDevelopFlag(context)) {
            Logger.logContext(context)
        }

        // Runs before the start is posted, so any re-enabled area data source is already set when
        // PPSDKStartRunnable runs.
        resetCfgForAllowedPermission(context)

        // The beacon and WiFi start methods require this flag. stopPPSDKServiceControl clears it.
        PermissionPrefs.setStartPermissionsPpsdk(context, true)

        // appId goes straight to the runnable and is not written to CommonPreferences here, unlike
        // in serviceStartControl.
        innerStartPPSDKService(context, appId, ppSDKManagerListener, false)
    }

    /**
     * Starts the SDK service after the permission request has been handled.
     */
    private fun serviceStartControlForPermissionRequest(context: Context, sdkSender: SDKManagerListenerSender) {
        // Shared tail of the activity flow. It is called directly when nothing had to be
        // requested, or from onRequestPermissionsResult once the user has answered.
        Logger.logDebug("[PPSDKController][serviceStartControlForPermissionRequest] \u65b0\u898fIF\u304b\u3089\u306e\u8d77\u52d5\u51e6\u7406.")
        // Clears the flag serviceStartControl may have set, so the next permission result is again
        // free to ask for background location separately.
        PermissionPrefs.setBackgroundPermissionRequest(context, false)

        if (AppMeta.isSdkDevelopFlag(context)) {
            Logger.logContext(context)
        }

        resetCfgForAllowedPermission(context)

        PermissionPrefs.setStartPermissionsPpsdk(context, true)

        // Unlike the context start, this one goes through startPPSDKServiceForPermissionRequest
        // with the listener sender rather than through PPSDKStartRunnable.
        val runnable = PermissionRequestRunnable(context, sdkSender)
        MainHandlerThreadTask.setAppContext(context).postMainThread(runnable)
    }

    /**
     * Wraps PackageUtil.isBuildVersionAtLeast443 so that an exception there counts as false. Every
     * beacon start and stop method in this class returns early on false.
     */
    private val isBuildVersionAtLeast443Safe: Boolean
        get() {
            try {
                return PackageUtil.isBuildVersionAtLeast443()
            } catch (e: Exception) {
                Logger.logError(e.message, e)
            }
            return false
        }

    /**
     * Re-enables the area data source once the location permission has been granted.
     */
    private fun resetCfgForAllowedPermission(context: Context) {
        // Acts only on Android 6 or higher and when the app config enables logging for the area
        // key. If fine location is granted but the logger's data source is off, the source is
        // switched on. Example: a user who denied location and granted it later gets the area
        // source back at the next start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppConfigSharedPreferences.isVlLogKeyEnabled(context, KEY_DATASOURCE_VL_AREA)) {
            try {
                val ppLogger: PPLogger = PPLogger.getInstance(context)
                var selfPermission: Int = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                if (selfPermission == PackageManager.PERMISSION_GRANTED && !ppLogger.getDataSource(KEY_DATASOURCE_VL_AREA)) {
                    Logger.logDebug("[PPSDKController][resetCfgForAllowedPermission] permission : \u4f4d\u7f6e\u60c5\u5831\u53d6\u5f97 \u62d2\u5426 \u2192 \u8a31\u53ef")
                    ppLogger.setDataSource(KEY_DATASOURCE_VL_AREA, true)
                }
            } catch (e: Exception) {
                // Failures are logged and swallowed, so the start that follows still runs.
                Logger.logError("[PPSDKController][resetCfgForAllowedPermission] : " + e.message, e)
            }
        }
    }

    private fun stopFcmForTimeNotification(context: Context) {
        // Posts FcmStopRunnable to the notification thread. Only innerStopPPSDKService calls this,
        // and only when FCM is not marked as unused in the app metadata.
        val runnable = FcmStopRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postNotificationThread(runnable)
    }

    /**
     * Starts the timer that waits for the location permission to be granted.
     */
    private fun startPermissionProcessTimer(context: Context) {
        Logger.logDebug("[PPSDKController][startPermissionProcessTimer] \u6a29\u9650\u8a31\u53ef\u51e6\u7406\u30bf\u30a4\u30de\u30fc\u3092\u958b\u59cb.")
        // A running poll is left as it is, so repeated outside starts during the poll do not
        // create extra timers or reset startTime.
        if (timer == null) {
            try {
                timerTask = PermissionProcessTimerTask(this, context)
                // Timer(true) runs its task on a daemon thread.
                timer = Timer(true)
                startTime = System.currentTimeMillis()
                // The first run is immediate (delay 0), then one run every
                // PERMISSION_REQUEST_INTERVAL_TIME, 5000 ms. The task itself stops the timer once
                // permission is granted or the limit has passed.
                timer!!.schedule(timerTask, 0, PERMISSION_REQUEST_INTERVAL_TIME)
            } catch (e: Exception) {
                Logger.logError(
                    "[PPSDKController][startPermissionProcessTimer] : " + e.message,
                    e
                )
            }
        }
    }

    /**
     * Public because PermissionProcessTimerTask calls it from the timer thread. Cancelling from
     * inside the task's own run makes that run the last one, and with no timer running the call
     * does nothing.
     */
    fun stopPermissionProcessTimer() {
        Logger.logDebug("[PPSDKController][stopPermissionProcessTimer] \u6a29\u9650\u8a31\u53ef\u51e6\u7406\u30bf\u30a4\u30de\u30fc\u3092\u505c\u6b62.")
        if (timer != null) {
            timer!!.cancel()
            timer = null
            timerTask = null
            startTime = 0
        }
    }

    /**
     * Handles the permission request result: asks for the background location if needed, otherwise starts the service.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Nothing happens unless serviceStartControl has stored both an activity and a sender in
        // the companion object.
        Logger.logDebug("[PPSDKController][startRequestPermissionsResult] appActivity:$currentActivity, sdkSender:$sdkSender")
        if (currentActivity != null) {
            val context = currentActivity!!.getApplicationContext()
            if (sdkSender != null) {
                // The two codes separate the combined first request from the background-only
                // second request. Any other code returns without starting.
                if (requestCode == REQUEST_CODE_REQUIRED_PERMISSION) {
                    if (SettingsSharedPreferences.isOpenLocationPermissionEnabled(context)) {
                        // The background step runs only if background location was not already in
                        // the first request (flag false) and PackageUtil reports Android 11 with
                        // target 30 or higher. Example: if serviceStartControl already included
                        // it, the flag is true and the service starts at once.
                        if (!PermissionPrefs.isBackgroundPermissionRequest(context) && PackageUtil.isAndroid11Target30Over(
                                context
                            )
                        ) {
                            val requestPermissionArray = ArrayList<String>()
                            val selfPermission: Int =
                                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            Logger.logDebug(
                                "[PPSDKController][startRequestPermissionsResult] checkSelfPermission(ACCESS_BACKGROUND_LOCATION) : "
                                        + selfPermission
                            )
                            // Only a still-denied background permission is requested. If it is
                            // already granted, the list stays empty and execution falls through to
                            // the start.
                            if (selfPermission == PackageManager.PERMISSION_DENIED) {
                                requestPermissionArray.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            }

                            if (requestPermissionArray.size > 0) {
                                Logger.logDebug("[PPSDKController][startRequestPermissionsResult] \u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u6a29\u9650\u3092\u8981\u6c42")
                                val permArray: Array<String?> = requestPermissionArray.toTypedArray()
                                ActivityCompat.requestPermissions(
                                    currentActivity!!,
                                    permArray,
                                    REQUEST_CODE_REQUIRED_BACKGROUND_PERMISSION
                                )
                                // Returns without starting. The start happens when the result for
                                // the background request arrives with the second code.
                                return
                            }
                        }
                    }
                    Logger.logDebug("[PPSDKController][startRequestPermissionsResult] \u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u6a29\u9650\u8981\u6c42\u3057\u306a\u3044\u5834\u5408\u3001\u8d77\u52d5\u51e6\u7406\u3092\u5b9f\u884c")
                } else if (requestCode == REQUEST_CODE_REQUIRED_BACKGROUND_PERMISSION) {
                    Logger.logDebug("[PPSDKController][startRequestPermissionsResult] \u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u6a29\u9650\u9078\u629e\u5f8c\u3001\u8d77\u52d5\u51e6\u7406\u3092\u5b9f\u884c")
                } else {
                    return
                }
                // Both the first-request path without a background step and the background-request
                // path end here, whatever the user chose. grantResults is not examined.
                serviceStartControlForPermissionRequest(context, sdkSender!!)
            }
        }
    }

    /**
     * Starts the SDK service on the main handler thread.
     */
    class PPSDKStartRunnable : Runnable {
        private var context: Context
        private var appAuthKey: String?
        private var managerListener: PPSDKManagerListener?
        private var isRemote: Boolean

        /**
         * A local start needs both appAuthKey and managerListener non-null. run dereferences them
         * with !!, and a null becomes an exception that is only logged.
         */
        constructor(isRemote: Boolean, context: Context, appAuthKey: String?, managerListener: PPSDKManagerListener?) {
            this.isRemote = isRemote
            this.context = context
            this.appAuthKey = appAuthKey
            this.managerListener = managerListener
        }

        override fun run() {
            try {
                // A remote start passes only the context to remoteStartPPSDKService. The key and
                // the listener are ignored.
                if (isRemote) {
                    PPServiceController.getInstance()!!.remoteStartPPSDKService(context)
                } else {
                    PPServiceController.getInstance()!!.startPPSDKService(context, appAuthKey!!, managerListener!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logError("[PPSDKController][innerStartPPSDKService] run : " + e.message, e)
            }
        }
    }

    /**
     * Stops the SDK service.
     */
    fun stopPPSDKServiceControl(context: Context) {
        // Clearing the SDK start permission first makes the beacon and WiFi start methods refuse
        // until a new start sets it again.
        PermissionPrefs.setStartPermissionsPpsdk(context, false)
        innerStopPPSDKService(context)
    }

    /**
     * Records the click on an app user notification.
     */
    fun doClickAppUserNotification(context: Context, noticeId: String, callback: PPSDKClickUserAppNotificationListener) {
        // A notice id that is not digits only fails at once with code 1001, before the service
        // state is checked.
        if (!DigitsUtil.isDigitsOnly(noticeId)) {
            ClickUserAppNotificationSender.sendFailure(1001, callback)
            return
        }
        // Click handling is posted only while the service start flag is set and no remote stop of
        // the SDK is active. Any other state reports code 1007.
        if (PermissionPrefs.isServiceStartFlag(context) && !PermissionPrefs.isRemoteStopPpsdk(context)) {
            val runnable = AppUserNotificationRunnable(context, noticeId)
            MainHandlerThreadTask.setAppContext(context).postNotificationThread(runnable)
            // On the success path the callback is not called here.
            return
        }
        Logger.logDebug("[PPSDKController][doClickAppUserNotification] PPSDK\u30b5\u30fc\u30d3\u30b9\u505c\u6b62\u4e2d or \u30ea\u30e2\u30fc\u30c8\u505c\u6b62\u4e2d\u306e\u305f\u3081\u30af\u30ea\u30c3\u30af\u30ed\u30b0\u4f5c\u6210\u51e6\u7406\u505c\u6b62: Controller")
        ClickUserAppNotificationSender.sendFailure(1007, callback)
    }

    /**
     * Creates the click log and counts the opened notification.
     */
    class AppUserNotificationRunnable(private var context: Context, private var noticeId: String) : Runnable {
        override fun run() {
            try {
                // The click log is written before the open count is increased. If createClickLog
                // throws, the count is not increased.
                LogCreateHandler.createClickLog(context, noticeId)

                NotificationDataBaseOperator.addNotificationOpenedCount(context, noticeId)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][doClickAppUserNotification] run : " + e.message, e)
            }
        }
    }

    /**
     * Posts the start of the SDK service; a remote start needs no app id or listener.
     */
    fun innerStartPPSDKService(
        context: Context,
        appAuthKey: String?,
        managerListener: PPSDKManagerListener?,
        isRemote: Boolean
    ) {
        Logger.logDebug("[PPSDKController][innerStartPPSDKService] isRemote: $isRemote")
        // isRemote decides which PPServiceController start method PPSDKStartRunnable calls.
        val runnable = PPSDKStartRunnable(isRemote, context, appAuthKey, managerListener)
        MainHandlerThreadTask.setAppContext(context).postMainThread(runnable)
    }

    /**
     * Posts the stop of the SDK service and stops FCM unless it is not used.
     */
    fun innerStopPPSDKService(context: Context) {
        // The stop is posted whether or not the service is running. No running flag is checked
        // here.
        val runnable = PPSDKStopRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postMainThread(runnable)

        // FCM is stopped unless the app metadata marks it as unused.
        if (!AppMeta.isDisuseFcmFlag(context)) {
            stopFcmForTimeNotification(context)
        }
    }

    /**
     * Stops the SDK service on the main handler thread.
     */
    class PPSDKStopRunnable : Runnable {
        private var context: Context

        constructor(context: Context) {
            this.context = context
        }

        override fun run() {
            try {
                PPServiceController.getInstance()!!.stopPPSDKService(context)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][innerStopPPSDKService] run : " + e.message, e)
            }
        }
    }

    /**
     * Sends the notification for a WiFi BSSID.
     */
    fun callNotificationForWifiControl(context: Context, bssid: String, listener: PPSDKManagerListener) {
        // WiFi notifications need both the service and the WiFi running flags. A remote stop of
        // either the SDK or WiFi also blocks them, and in these cases the listener is not called.
        if (!PermissionPrefs.isServiceStartFlag(context) || !PermissionPrefs.isWifiStartFlag(context)) {
            Logger.logDebug("[PPSDKController][callNotificationForWifiControl] PPSDK\u30b5\u30fc\u30d3\u30b9\u505c\u6b62\u4e2d or WiFi\u505c\u6b62\u4e2d\u306e\u305f\u3081WiFi\u64ec\u4f3c\u901a\u77e5\u505c\u6b62: PPSDK or WiFi: Controller")
            return
        }
        if (PermissionPrefs.isRemoteStopPpsdk(context) || PermissionPrefs.isRemoteStopWifi(context)) {
            Logger.logDebug("[PPSDKController][callNotificationForWifiControl] \u30ea\u30e2\u30fc\u30c8\u505c\u6b62\u4e2d\u306e\u305f\u3081WiFi\u64ec\u4f3c\u901a\u77e5\u3092\u505c\u6b62: PPSDK or WiFi: Controller")
            return
        }
        val runnable = WifiNotificationRunnable(context, bssid, listener)
        MainHandlerThreadTask.setAppContext(context).postNotificationThread(runnable)
    }

    /**
     * Sends the WiFi notification on the notification thread.
     */
    class WifiNotificationRunnable(
        private var context: Context,
        private var bssid: String,
        private var managerListener: PPSDKManagerListener
    ) : Runnable {
        override fun run() {
            try {
                // An exception here, including from a null NotificationService instance, is logged
                // and not passed on.
                NotificationService.getInstance()!!.notifyForWifi(context, bssid, managerListener)
            } catch (e: Exception) {
                Logger.logError(
                    "[PPSDKController][callNotificationForWifiControl] run : " + e.message,
                    e
                )
            }
        }
    }

    /**
     * Allows beacon detection and starts it if the settings permit.
     */
    fun startBeaconDetectionControl(context: Context) {
        // The version check and the SDK start permission come before the beacon start permission
        // is stored, so a refused call leaves that permission unchanged.
        if (!isBuildVersionAtLeast443Safe) {
            Logger.logDebug("[PPSDKController][startBeaconDetectionControl] \u8d77\u52d5\u6761\u4ef6\u3092\u6e80\u305f\u3057\u3066\u3044\u306a\u3044\u305f\u3081\u3001\u5916\u90e8\u691c\u77e5\u958b\u59cb\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3: Controller")
            return
        }

        if (!PermissionPrefs.isStartPermissionsPpsdk(context)) {
            Logger.logDebug("[PPSDKController][startBeaconDetectionControl] PPSDK\u30b5\u30fc\u30d3\u30b9\u8d77\u52d5\u8a31\u53ef\u304c\u306a\u3044\u305f\u3081\u3001\u5916\u90e8\u691c\u77e5\u958b\u59cb\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3: Controller")
            return
        }
        // Stored even when the settings below forbid detection, so PermissionProcessTimerTask can
        // call this method again later and the settings are checked afresh.
        PermissionPrefs.setStartPermissionsBeacon(context, true)

        // Index 1 holds the beacon flag
        val shouldDetect = PackageUtil.getShouldDetect(context)
        // Example: shouldDetect[1] false leaves the beacon start permission stored but posts
        // nothing.
        if (shouldDetect[1]) {
            innerStartBeaconDetection(context)
        } else {
            Logger.logDebug("[PPSDKController][startBeaconDetectionControl] \u8a2d\u5b9a\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u306e\u305f\u3081\u8d77\u52d5\u958b\u59cb\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3: Controller")
            return
        }
    }

    /**
     * Starts beacon detection unless it is refused, limited, remotely stopped or already running.
     */
    fun innerStartBeaconDetection(context: Context) {
        // The checks run in this order: version, start permissions, detection limit, remote stop,
        // already running. The first one that fails returns without posting.
        if (!isBuildVersionAtLeast443Safe) {
            Logger.logDebug("[PPSDKController][innerStartBeaconDetection] \u8d77\u52d5\u6761\u4ef6\u3092\u6e80\u305f\u3057\u3066\u3044\u306a\u3044\u305f\u3081\u3001\u5185\u90e8\u691c\u77e5\u958b\u59cb\u3092\u505c\u6b62")
            return
        }

        if (!PermissionPrefs.isStartPermissionsPpsdk(context)
            || !PermissionPrefs.isStartPermissionsBeacon(context)
        ) {
            Logger.logDebug("[PPSDKController][innerStartBeaconDetection] PPSDK or \u30d3\u30fc\u30b3\u30f3\u8d77\u52d5\u62d2\u5426\u306e\u305f\u3081\u3001\u5185\u90e8\u691c\u77e5\u958b\u59cb\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3")
            return
        }

        // The !! turns a null counter into an exception, and this method does not catch it.
        val detectionCounter: DetectionCounter = DetectionCounter.getInstance(context)!!
        if (detectionCounter.isBeaconLimitReached()) {
            Logger.logDebug("[PPSDKController][innerStartBeaconDetection] \u691c\u77e5\u6570\u304c\u4e0a\u9650\u5024\u306b\u5230\u9054\u3057\u305f\u305f\u3081\u3001\u8d77\u52d5\u958b\u59cb\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3")
            return
        }

        if (PermissionPrefs.isRemoteStopPpsdk(context) || PermissionPrefs.isRemoteStopBeacon(context)) {
            Logger.logDebug("[PPSDKController][innerStartBeaconDetection] \u30ea\u30e2\u30fc\u30c8\u505c\u6b62\u4e2d\u306e\u305f\u3081\u8d77\u52d5\u958b\u59cb\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3")
            return
        }

        // The running flag keeps a second call from posting another BeaconStartRunnable while
        // detection already runs.
        if (PermissionPrefs.isBeaconStartFlag(context)) {
            Logger.logDebug("[PPSDKController][innerStartBeaconDetection] \u65e2\u306b\u8d77\u52d5\u4e2d\u306e\u305f\u3081\u4ee5\u964d\u306e\u51e6\u7406\u3092\u884c\u308f\u306a\u3044: \u30d3\u30fc\u30b3\u30f3")
            return
        }
        Logger.logDebug("[PPSDKController][innerStartBeaconDetection] ")
        val runnable = BeaconStartRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postBeaconThread(runnable)
    }

    /**
     * Starts beacon detection on the beacon thread.
     */
    class BeaconStartRunnable(private var context: Context) : Runnable {
        /**
         * Exceptions, including a null BeaconService instance, are logged and not passed on.
         */
        override fun run() {
            try {
                Logger.logDebug("[PPSDKController][innerStartBeaconDetection] runnable")
                val beaconService: BeaconService = BeaconService.getInstance()!!
                beaconService.startBeaconDetectionControl(context)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][innerStartBeaconDetection] run : " + e.message, e)
            }
        }
    }

    /**
     * Withdraws the beacon permission and stops beacon detection.
     */
    fun stopBeaconDetectionControl(context: Context) {
        // Unlike the start, stopping does not need the SDK start permission. Only the version
        // check can prevent it.
        if (!isBuildVersionAtLeast443Safe) {
            Logger.logDebug("[PPSDKController][stopBeaconDetectionControl] PPSDK\u30b5\u30fc\u30d3\u30b9\u505c\u6b62\u4e2d\u306e\u305f\u3081\u5916\u90e8\u691c\u77e5\u505c\u6b62\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3: Controller")
            return
        }

        // Cleared before the stop is posted, so later PermissionProcessTimerTask ticks no longer
        // start beacons.
        PermissionPrefs.setStartPermissionsBeacon(context, false)
        innerStopBeaconDetection(context)
    }

    /**
     * Stops beacon detection if it is running.
     */
    fun innerStopBeaconDetection(context: Context) {
        if (!isBuildVersionAtLeast443Safe) {
            Logger.logDebug("[PPSDKController][innerStopBeaconDetection] \u8d77\u52d5\u6761\u4ef6\u3092\u6e80\u305f\u3057\u3066\u3044\u306a\u3044\u305f\u3081\u3001\u5185\u90e8\u691c\u77e5\u505c\u6b62\u3092\u505c\u6b62: \u30d3\u30fc\u30b3\u30f3")
            return
        }

        // When the running flag is already off, nothing is posted, so stopping a stopped detector
        // does nothing.
        if (!PermissionPrefs.isBeaconStartFlag(context)) {
            Logger.logDebug("[PPSDKController][innerStopBeaconDetection] \u65e2\u306b\u505c\u6b62\u4e2d\u306e\u305f\u3081\u4ee5\u964d\u306e\u51e6\u7406\u3092\u884c\u308f\u306a\u3044: \u30d3\u30fc\u30b3\u30f3")
            return
        }
        val runnable = BeaconStopRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postBeaconThread(runnable)
    }

    /**
     * Stops beacon detection on the beacon thread.
     */
    class BeaconStopRunnable(private var context: Context) : Runnable {
        override fun run() {
            try {
                Logger.logDebug("[PPSDKController][innerStopBeaconDetection] runnable.")
                val beaconService: BeaconService = BeaconService.getInstance()!!
                beaconService.stopBeaconDetectionControl(context)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][innerStopBeaconDetection] run : " + e.message, e)
            }
        }
    }

    /**
     * Allows WiFi detection and starts it if the settings permit.
     */
    fun startWifiDetectionControl(context: Context) {
        // WiFi has no version check, unlike beacons. Only the SDK start permission is needed
        // before WiFi's own start permission is stored.
        if (!PermissionPrefs.isStartPermissionsPpsdk(context)) {
            Logger.logDebug("[PPSDKController][startWifiDetectionControl] PPSDK\u30b5\u30fc\u30d3\u30b9\u8d77\u52d5\u8a31\u53ef\u304c\u306a\u3044\u305f\u3081\u3001\u5916\u90e8\u691c\u77e5\u958b\u59cb\u3092\u505c\u6b62: WiFi: Controller")
            return
        }
        // Stored even when the settings below forbid detection, as with the beacon start
        // permission.
        PermissionPrefs.setStartPermissionsWifi(context, true)

        // Index 2 holds the WiFi flag
        val shouldDetect = PackageUtil.getShouldDetect(context)
        if (shouldDetect[2]) {
            innerStartWifiDetection(context)
        } else {
            Logger.logDebug("[PPSDKController][startWifiDetectionControl] \u8a2d\u5b9a\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u306e\u305f\u3081\u8d77\u52d5\u958b\u59cb\u3092\u505c\u6b62: WiFi: Controller")
            return
        }
    }

    /**
     * Starts WiFi detection unless it is refused, remotely stopped or already running.
     */
    fun innerStartWifiDetection(context: Context) {
        // No detection limit applies to WiFi. The checks are the start permissions, the remote
        // stops and the running flag.
        if (!PermissionPrefs.isStartPermissionsPpsdk(context)
            || !PermissionPrefs.isStartPermissionsWifi(context)
        ) {
            Logger.logDebug("[PPSDKController][innerStartWifiDetection] PPSDK or WiFi\u8d77\u52d5\u62d2\u5426\u306e\u305f\u3081\u3001\u5185\u90e8\u691c\u77e5\u958b\u59cb\u3092\u505c\u6b62: WiFi")
            return
        }

        if (PermissionPrefs.isRemoteStopPpsdk(context) || PermissionPrefs.isRemoteStopWifi(context)) {
            Logger.logDebug("[PPSDKController][innerStartWifiDetection] \u30ea\u30e2\u30fc\u30c8\u505c\u6b62\u4e2d\u306e\u305f\u3081\u8d77\u52d5\u958b\u59cb\u3092\u505c\u6b62: WiFi")
            return
        }

        if (PermissionPrefs.isWifiStartFlag(context)) {
            Logger.logDebug("[PPSDKController][innerStartWifiDetection] \u65e2\u306b\u8d77\u52d5\u4e2d\u306e\u305f\u3081\u3001\u4ee5\u964d\u306e\u51e6\u7406\u3092\u884c\u308f\u306a\u3044: WiFi")
            return
        }
        val runnable = WifiStartRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postWifiThread(runnable)
    }

    /**
     * Starts WiFi detection on the WiFi thread.
     */
    class WifiStartRunnable(private var context: Context) : Runnable {
        override fun run() {
            try {
                // A null controller makes !! throw, and the exception is only logged.
                val wifiController: WifiController? = WifiController.getInstance()
                wifiController!!.startWifiDetection(context)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][innerStartWifiDetection] run : " + e.message, e)
            }
        }
    }

    /**
     * Withdraws the WiFi permission and stops WiFi detection.
     */
    fun stopWifiDetectionControl(context: Context) {
        // Stopping has no precondition besides the running flag checked in innerStopWifiDetection.
        PermissionPrefs.setStartPermissionsWifi(context, false)
        innerStopWifiDetection(context)
    }

    /**
     * Stops WiFi detection if it is running.
     */
    fun innerStopWifiDetection(context: Context) {
        if (!PermissionPrefs.isWifiStartFlag(context)) {
            Logger.logDebug("[PPSDKController][innerStopWifiDetection] \u65e2\u306b\u505c\u6b62\u4e2d\u306e\u305f\u3081\u3001\u4ee5\u964d\u306e\u51e6\u7406\u3092\u884c\u308f\u306a\u3044: WiFi")
            return
        }
        val runnable = WifiStopRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postWifiThread(runnable)
    }

    /**
     * Stops WiFi detection on the WiFi thread.
     */
    class WifiStopRunnable(private var context: Context) : Runnable {
        override fun run() {
            try {
                val wifiController: WifiController? = WifiController.getInstance()
                wifiController!!.stopWifiDetection(context)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][innerStopWifiDetection] run : " + e.message, e)
            }
        }
    }

    /**
     * Starts geofence monitoring if geo-area detection may start.
     */
    fun innerStartGeofenceMonitoring(context: Context) {
        Logger.logDebug("[PPSDKController][innerStartGeofenceMonitoring]")
        // All start conditions for geo-area are in GeoAreaUtil.canStartGeoArea. Unlike the beacon
        // and WiFi starts, this method neither checks nor writes any PermissionPrefs flag itself.
        if (!GeoAreaUtil.canStartGeoArea(context)) {
            return
        }
        val runnable = GeofenceStartRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postGeoAreaThread(runnable)
    }

    /**
     * Starts geofence monitoring on the geo-area thread.
     */
    class GeofenceStartRunnable(private var context: Context) : Runnable {
        override fun run() {
            try {
                val geoAreaService: GeofenceService? = GeofenceService.getInstance()
                geoAreaService!!.startGeofenceMonitoringControl(context)
            } catch (e: Exception) {
                // The stack trace is printed and the error is also logged, and neither is passed
                // on.
                e.printStackTrace()
                Logger.logError(
                    "[PPSDKController][innerStartGeofenceMonitoring] run : " + e.message,
                    e
                )
            }
        }
    }

    /**
     * Withdraws the geo-area permission and stops geofence monitoring.
     */
    fun stopGeofenceMonitoringControl(context: Context) {
        Logger.logDebug("[PPGeoAreaController][stopGeofenceMonitoringControl] \u5916\u90e8\u304b\u3089\u30b8\u30aa\u30a8\u30ea\u30a2\u691c\u77e5\u505c\u6b62\u547c\u3073\u51fa\u3057.")

        // Clearing the geo-area start permission also keeps PermissionProcessTimerTask from
        // starting geofences again.
        PermissionPrefs.setStartPermissionsGeoarea(context, false)
        innerStopGeofenceMonitoring(context)
    }

    /**
     * Stops geofence monitoring if it is running.
     */
    fun innerStopGeofenceMonitoring(context: Context) {
        Logger.logDebug("[PPGeoAreaController][innerStopGeofenceMonitoring] \u30b8\u30aa\u30a8\u30ea\u30a2\u691c\u77e5\u505c\u6b62\u51e6\u7406.")
        // A stop is posted only while geo-area monitoring is marked as running.
        if (!PermissionPrefs.isGeoareaStartFlag(context)) {
            Logger.logDebug("[PPSDKController][innerStopGeofenceMonitoring] \u65e2\u306b\u505c\u6b62\u4e2d\u306e\u305f\u3081\u3001\u4ee5\u964d\u306e\u51e6\u7406\u3092\u884c\u308f\u306a\u3044: \u30b8\u30aa\u30a8\u30ea\u30a2")
            return
        }
        val runnable = GeofenceStopRunnable(context)
        MainHandlerThreadTask.setAppContext(context).postGeoAreaThread(runnable)
    }

    /**
     * Stops geofence monitoring on the geo-area thread.
     */
    class GeofenceStopRunnable(private var context: Context) : Runnable {
        override fun run() {
            try {
                val geoAreaService: GeofenceService? = GeofenceService.getInstance()
                geoAreaService!!.stopGeofenceMonitoring(context)
            } catch (e: Exception) {
                Logger.logError(
                    "[PPSDKController][innerStopGeofenceMonitoring] run : " + e.message,
                    e
                )
            }
        }
    }

    /**
     * Stops FCM used for timed notifications.
     */
    class FcmStopRunnable(private var context: Context) : Runnable {
        override fun run() {
            try {
                // This getInstance takes the context, unlike the service singletons used above. A
                // null manager makes !! throw, and the exception is logged.
                val taskManager: FcmTaskManager? = FcmTaskManager.getInstance(context)
                taskManager!!.stopFcm()
            } catch (e: Exception) {
                Logger.logError(
                    "[PPSDKController][stopFcmForTimeNotification] run : " + e.message,
                    e
                )
            }
        }
    }

    /**
     * The stored UUID may be null. getPpuuid forwards here.
     */
    fun getUuid(context: Context): String? {
        return CommonPreferences.getUuid(context)
    }

    /**
     * Polls until the location permission is granted, then starts the allowed detections; gives up after the time limit.
     */
    class PermissionProcessTimerTask(private var controller: PPSDKController, private var context: Context) :
        TimerTask() {
        /**
         * Runs on the Timer's thread every 5000 ms. With fine location granted it starts the
         * location service, then each detection whose start permission is stored, then stops the
         * timer. Otherwise it only checks the time limit.
         */
        override fun run() {
            try {
                Logger.logDebug("[PermissionProcessTimerTask][run] \u6a29\u9650\u5fc5\u8981\u51e6\u7406\u5b9f\u884c\u30bf\u30a4\u30de\u30fc.")

                val selfPermission: Int =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                if (selfPermission == PackageManager.PERMISSION_GRANTED) {
                    Logger.logDebug("[PermissionProcessTimerTask][run] \u6a29\u9650\u8a31\u53ef\u306e\u305f\u3081\u3001\u51e6\u7406\u5b9f\u884c.")

                    // The location service starts before any detector, whatever detector
                    // permissions are stored.
                    LocationUtil.startLocationService(context)

                    if (PermissionPrefs.isStartPermissionsBeacon(context)) {
                        Logger.logDebug("[PermissionProcessTimerTask][run] \u30d3\u30fc\u30b3\u30f3\u691c\u77e5\u5b9f\u884c.")
                        // startBeaconDetectionControl repeats its own checks, including the
                        // settings flag, so a stored permission alone does not force detection.
                        controller.startBeaconDetectionControl(context)
                    }

                    if (PermissionPrefs.isStartPermissionsGeoarea(context)) {
                        Logger.logDebug("[PermissionProcessTimerTask][run] \u30b8\u30aa\u691c\u77e5\u5b9f\u884c.")
                        controller.innerStartGeofenceMonitoring(context)
                    }

                    // WiFi detection is only restarted below Android 8
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (PermissionPrefs.isStartPermissionsWifi(context)) {
                            controller.startWifiDetectionControl(context)
                        }
                    }
                    // Reached only after the detectors were started. An exception before this line
                    // skips it, so the next tick tries again.
                    controller.stopPermissionProcessTimer()
                } else {
                    val now = System.currentTimeMillis()
                    // Worked example: with the 5000 ms period and the 300000 ms limit, the tick at
                    // 300 s gives 300, which is not greater than 300, so polling continues. The
                    // tick at 305 s stops it, about 62 runs with exact timing. Integer division
                    // drops partial seconds.
                    var secondDiff = (now - controller.startTime) / 1000
                    Logger.logDebug("[PermissionProcessTimerTask] secondDiff: $secondDiff \u79d2")
                    if (secondDiff > (PERMISSION_REQUEST_INTERVAL_TIME_LIMIT / 1000)) {
                        Logger.logDebug("[PermissionProcessTimerTask] Timer\u5b9f\u884c\u671f\u9593\u3092\u904e\u304e\u305f\u306e\u3067\u505c\u6b62.")
                        controller.stopPermissionProcessTimer()
                    } else {
                        Logger.logDebug("[PermissionProcessTimerTask][run] Timer\u5b9f\u884c\u671f\u9593\u5185.")
                    }
                }
            } catch (e: Exception) {
                Logger.logError("[PermissionProcessTimerTask] : " + e.message, e)
            }
        }
    }

    /**
     * Sends a tag notification while holding a wake lock.
     */
    class PPSDKStartTag(
        private var context: Context,
        private var ppTagInf: PPTagInf,
        private var ppNotificationListener: PPNotificationListener
    ) : Runnable {
        override fun run() {
            // Declared outside the try so that finally can release it even if acquire or the
            // notification throws. If acquire itself throws, release gets null.
            var wakeLock: PowerManager.WakeLock? = null
            try {
                wakeLock = WakeLockUtils.acquire(context, PPSDKController::class.java)
                // The wake lock is held only while sendTagNotification runs on the notification
                // thread.
                NotificationService.getInstance()!!.sendTagNotification(context, ppTagInf, ppNotificationListener)
            } catch (e: Exception) {
                Logger.logError("[PPSDKController][sendTagNotificationControl] run : " + e.message, e)
            } finally {
                WakeLockUtils.release(PPSDKController::class.java, wakeLock)
            }
        }
    }

    /**
     * Starts the SDK service after the permission request on the main handler thread.
     */
    class PermissionRequestRunnable : Runnable {
        private var context: Context
        private var sdkSender: SDKManagerListenerSender

        constructor(context: Context, sdkSender: SDKManagerListenerSender) {
            this.context = context
            this.sdkSender = sdkSender
        }

        override fun run() {
            try {
                Logger.logDebug("[PPSDKController][serviceStartControlForPermissionRequest] \u65b0\u898fIF\u304b\u3089\u306e\u5225\u30b9\u30ec\u30c3\u30c9\u51e6\u7406.")
                // Carries the sender created in serviceStartControl, and with it the listener
                // given there, into startPPSDKServiceForPermissionRequest.
                PPServiceController.getInstance()!!.startPPSDKServiceForPermissionRequest(context, sdkSender)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logError(
                    ("[PPSDKController][serviceStartControlForPermissionRequest] run : "
                            + e.message), e
                )
            }
        }
    }

    /**
     * Sends a tag notification unless the service is stopped or notifications are inactive.
     */
    fun sendTagNotificationControl(
        context: Context,
        ppTagInf: PPTagInf,
        ppNotificationListener: PPNotificationListener
    ) {
        Logger.logDebug("[PPSDKController][sendTagNotificationControl]")

        // Failures are reported synchronously: 1007 when the service is not started, 1008 on a
        // remote SDK stop, 1009 when notifications are inactive. The checks run in that order, so
        // a stopped service with inactive notifications reports 1007.
        if (!PermissionPrefs.isServiceStartFlag(context)) {
            Logger.logDebug("[PPSDKController][sendTagNotificationControl] PPSDK\u30b5\u30fc\u30d3\u30b9\u505c\u6b62\u4e2d\u306e\u305f\u3081\u505c\u6b62: PPSDK: Controller")
            ppNotificationListener.onFailureNotice(1007)
            return
        } else if (PermissionPrefs.isRemoteStopPpsdk(context)) {
            Logger.logDebug("[PPSDKController][sendTagNotificationControl] \u30ea\u30e2\u30fc\u30c8\u505c\u6b62\u4e2d\u306e\u305f\u3081\u30bf\u30b0\u901a\u77e5\u3092\u505c\u6b62: PPSDK: Controller")
            ppNotificationListener.onFailureNotice(1008)
            return
        }

        if (!SettingsSharedPreferences.isActiveNotification(context)) {
            Logger.logDebug("[PPSDKController][sendTagNotificationControl] NOTIFICATION IS INACTIVE")
            ppNotificationListener.onFailureNotice(1009)
            return
        }
        val runnable = PPSDKStartTag(context, ppTagInf, ppNotificationListener)
        MainHandlerThreadTask.setAppContext(context).postNotificationThread(runnable)
    }

    /**
     * Starts the SDK from an activity outside the SDK, requesting permissions at most once per interval.
     */
    fun serviceStartFromOutside(activity: Activity, appId: String, ppSDKManagerListener: PPSDKManagerListener) {
        Logger.logDebug("[PPSDKController][serviceStartFromOutside] SDK\u8d77\u52d5\u51e6\u7406(Activity)")

        val context = activity.getApplicationContext()

        // Requests on this path are rate-limited by the time of the last request stored in
        // CommonPreferences.
        val currentTime = System.currentTimeMillis()
        val commonPrefs = CommonPreferences
        val lastReqTime = commonPrefs.getRequestPermissionTime(context)
        // requestCountLimit holds the permission request interval from the app config, compared
        // below against a millisecond difference.
        val requestCountLimit = AppConfigSharedPreferences.getPermissionRequestInterval(context)
        Logger.logDebug(
            "[PPSDKController][serviceStartFromOutside] PPCommonSharedPreferences.getRequestPermissionTime(context): "
                    + lastReqTime
        )
        Logger.logDebug(
            "[PPSDKController][serviceStartFromOutside] PPAppConfigSharedPreferences.getRequestPermissionCountLimit(context)): "
                    + requestCountLimit
        )

        // A request is made on Android 6 or higher when no time is stored yet (0), the clock is
        // behind the stored time, more than the interval has passed, or the app state changed.
        // Example: an interval of 60000 with the last request 30000 ms ago gives no request unless
        // the state changed, while 70000 ms ago gives one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && (0L == lastReqTime
                    || currentTime < lastReqTime
                    || currentTime - lastReqTime > requestCountLimit
                    || PackageUtil.isChangedAppState(context))
        ) {
            try {
                var requestPermissions: MutableList<String> = ArrayList()
                if (!AppMeta.isNoStoragePermissionFlag(context)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val selfPermission: Int =
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        Logger.logDebug(
                            "[PPSDKController][serviceStartFromOutside] checkSelfPermission(WRITE_EXTERNAL_STORAGE) : "
                                    + selfPermission
                        )
                        if (selfPermission == PackageManager.PERMISSION_DENIED) {
                            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                    }
                }
                val selfPermission: Int =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                Logger.logDebug(
                    "[PPSDKController][serviceStartFromOutside] checkSelfPermission(ACCESS_FINE_LOCATION) : "
                            + selfPermission
                )
                if (selfPermission == PackageManager.PERMISSION_DENIED) {
                    requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                // Background location is checked on any Android 10 or higher device, without the
                // settings flag or the target check used by serviceStartControl, and it goes in
                // the same request as the others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val backgroundPermission: Int =
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    Logger.logDebug(
                        "[PPSDKController][serviceStartFromOutside] checkSelfPermission(ACCESS_BACKGROUND_LOCATION) : "
                                + backgroundPermission
                    )
                    if (backgroundPermission == PackageManager.PERMISSION_DENIED) {
                        requestPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }

                // Save the target SDK version and the manifest state
                commonPrefs.setAppTargetSdkVersion(context, PackageUtil.getTargetSdkVersion(context))
                commonPrefs
                    .setBackgroundPermissionManifestExistFlag(
                        context,
                        PackageUtil.isContainManifestPermission(
                            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    )
                Logger.logDebug(
                    "[PPSDKController][serviceStartFromOutside] targetSDKVersion\u3068AndroidManifest\u8a18\u8ff0\u72b6\u6cc1\u3092\u4fdd\u5b58."
                )
                if (requestPermissions.size > 0) {
                    val permArray: Array<String?> = requestPermissions.toTypedArray()
                    ActivityCompat.requestPermissions(activity, permArray, REQUEST_CODE_REQUIRED_PERMISSION)
                    // Remember the request time and wait for the permission with a timer
                    commonPrefs.setRequestPermissionTime(context, System.currentTimeMillis())
                    // No result callback is needed on this path. The poll watches fine location
                    // and starts the allowed detections itself.
                    startPermissionProcessTimer(context)
                } else {
                    Logger.logDebug("[PPSDKController][serviceStartFromOutside] \u5fc5\u8981\u306a\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u304c\u5168\u3066\u8a31\u53ef\u6e08\u307f.")
                }
            } catch (e: Exception) {
                // An exception is logged, and the start below still runs.
                Logger.logError(("[PPSDKController][serviceStartFromOutside] : " + e.message), e)
            }
        } else {
            Logger.logDebug("[PPSDKController][serviceStartFromOutside] 6\u7cfb\u672a\u6e80 or \u6a29\u9650\u8981\u6c42\u671f\u9593\u5916 \u304b\u3064 \u30a2\u30d7\u30ea\u72b6\u614b(target/Manifest)\u306b\u5909\u66f4\u304c\u306a\u3044.")
        }

        // Reached on every path, so the service start is posted without waiting for the user's
        // answer. Detections that still need fine location are started by the poll when one was
        // begun.
        serviceStartControlFromContext(context, appId, ppSDKManagerListener)
    }

    // The names PPSDKManager, the job service, the remote controller and the detectors call.
    fun serviceStartWithAppId(activity: Activity, appId: String, listener: PPSDKManagerListener) =
        serviceStartFromOutside(activity, appId, listener)

    /**
     * The Context overload skips permission work entirely, while the Activity overload above uses
     * the rate-limited outside flow.
     */
    fun serviceStartWithAppId(context: Context, appId: String, listener: PPSDKManagerListener) =
        serviceStartControlFromContext(context, appId, listener)

    /**
     * Uses the result-callback permission flow rather than the rate-limited one with the poll.
     */
    fun serviceStart(activity: Activity, appId: String, listener: PPSDKManagerListener) =
        serviceStartControl(activity, appId, listener)

    /**
     * Clears the SDK start permission as well as posting the stop, unlike stopSdk.
     */
    fun serviceStop(context: Context) = stopPPSDKServiceControl(context)

    fun callNotificationForWifi(context: Context, bssid: String, listener: PPSDKManagerListener) =
        callNotificationForWifiControl(context, bssid, listener)

    fun didClickUserAppNotification(context: Context, noticeId: String, callback: PPSDKClickUserAppNotificationListener) =
        doClickAppUserNotification(context, noticeId, callback)

    fun getPpuuid(context: Context): String? = getUuid(context)

    fun sendTagNotification(context: Context, ppTagInf: PPTagInf, listener: PPNotificationListener) =
        sendTagNotificationControl(context, ppTagInf, listener)

    /**
     * The public beacon start stores the beacon start permission first. startBeacon below skips
     * that step and needs the permission already stored.
     */
    fun startBeaconDetection(context: Context) = startBeaconDetectionControl(context)

    fun stopBeaconDetection(context: Context) = stopBeaconDetectionControl(context)

    fun startWifiDetection(context: Context) = startWifiDetectionControl(context)

    fun stopWifiDetection(context: Context) = stopWifiDetectionControl(context)

    /**
     * No geo-area alias writes a start permission. This one and startGeoArea and
     * startGeoAreaMonitoring all go to innerStartGeofenceMonitoring.
     */
    fun startGeofenceMonitoring(context: Context) = innerStartGeofenceMonitoring(context)

    /**
     * Only this stop alias clears the geo-area start permission. stopGeoArea,
     * stopGeoAreaMonitoring and stopGeoAreaDetection only stop.
     */
    fun stopGeofenceMonitoring(context: Context) = stopGeofenceMonitoringControl(context)

    /**
     * A local start (isRemote false) needs a non-null key and listener, as PPSDKStartRunnable
     * dereferences both.
     */
    fun startSdk(context: Context, appAuthKey: String?, listener: PPSDKManagerListener?, isRemote: Boolean) =
        innerStartPPSDKService(context, appAuthKey, listener, isRemote)

    /**
     * Leaves the SDK start permission set, so the beacon and WiFi starts still pass that check
     * afterwards.
     */
    fun stopSdk(context: Context) = innerStopPPSDKService(context)

    fun startGeoArea(context: Context) = innerStartGeofenceMonitoring(context)

    fun stopGeoArea(context: Context) = innerStopGeofenceMonitoring(context)

    fun startGeoAreaMonitoring(context: Context) = innerStartGeofenceMonitoring(context)

    fun stopGeoAreaMonitoring(context: Context) = innerStopGeofenceMonitoring(context)

    fun stopGeoAreaDetection(context: Context) = innerStopGeofenceMonitoring(context)

    /**
     * These skip the start permission writes and the settings flags, so they start only when a
     * public start has already stored the permission.
     */
    fun startBeacon(context: Context) = innerStartBeaconDetection(context)

    fun stopBeacon(context: Context) = innerStopBeaconDetection(context)

    fun startWifi(context: Context) = innerStartWifiDetection(context)

    fun stopWifi(context: Context) = innerStopWifiDetection(context)

    /**
     * The no-network batch's refresh: geofences do not survive a reboot or the location setting
     * going off, so while monitoring is on they are registered again on the geo-area thread.
     */
    fun refresh(context: Context) {
        if (PermissionPrefs.isGeoareaStartFlag(context)) {
            MainHandlerThreadTask.setAppContext(context).postGeoAreaThread(Runnable {
                try {
                    // Failures are logged on the geo-area thread and not passed back to the
                    // caller, which has already returned.
                    GeofenceService.getInstance().refresh(context)
                } catch (e: Exception) {
                    Logger.logError("[PPSDKController][refresh] run : " + e.message, e)
                }
            })
        }
    }

    /**
     * Holds state shared by all calls: the request codes, the poll timings, the activity and
     * sender kept between a permission request and its result, and the single controller.
     */
    companion object {
        // Data source key of the area log
        private const val KEY_DATASOURCE_VL_AREA: String = "vl_area"

        /**
         * The two request codes let onRequestPermissionsResult tell the combined first request
         * from the background-only second one.
         */
        private const val REQUEST_CODE_REQUIRED_PERMISSION: Int = 62302
        private const val REQUEST_CODE_REQUIRED_BACKGROUND_PERMISSION: Int = 62303

        // How long the permission timer keeps waiting, in milliseconds
        private const val PERMISSION_REQUEST_INTERVAL_TIME_LIMIT: Long = (300 * 1000).toLong()

        // Interval of the permission timer, in milliseconds
        private const val PERMISSION_REQUEST_INTERVAL_TIME: Long = (5 * 1000).toLong()

        // Kept for handling the permission request result
        private var currentActivity: Activity? = null
        /**
         * Set only by serviceStartControl and read by onRequestPermissionsResult. Because it lives
         * in the companion, a later serviceStartControl call overwrites what an earlier one
         * stored.
         */
        private var sdkSender: SDKManagerListenerSender? = null

        /**
         * Created with the private constructor when the companion is initialised. It is the only
         * PPSDKController this file creates.
         */
        val instance: PPSDKController = PPSDKController()

        /** Java callers reach the companion as INSTANCE too; Kotlin callers call getInstance(). */
        @JvmField
        val INSTANCE: Companion = this

        /**
         * JvmName gives this function the JVM name obtain, because the getter of the instance
         * property already has the JVM name getInstance and the two would clash. JvmStatic also
         * exposes it as a static method on PPSDKController.
         */
        @JvmStatic
        @JvmName("obtain")
        fun getInstance(): PPSDKController = instance
    }
}
