/*
 * Supplies one FirebaseApp for this SDK's notifications, created lazily behind a process-wide
 * singleton. getFirebaseApp and initFirebaseApp both call createFirebaseApp under the same
 * companion lock that guards getInstance, so creation and replacement never overlap with each
 * other or with instance creation. createFirebaseApp first reuses any registered app whose
 * applicationId equals appId. Otherwise it builds options from appId, projectId, apiKey and the
 * shared sender id. It registers them as the default app when no app exists yet, or under its own
 * name when the host app already registered one.
 */
package jp.evvetro.android.notification.fcm

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.util.Logger

/**
 * PPFirebaseAppManager.
 */
internal class PPFirebaseAppManager
/**
 * PPFirebaseAppManager.
 */
private constructor() {

    /** [FirebaseApp]セット. */
    private var app: FirebaseApp? = null

    /**
     * FirebaseApp取得.
     *
     * @param context コンテキスト
     * @return FirebaseApp
     */
    fun getFirebaseApp(context: Context): FirebaseApp {
        // The lock is the companion's single object, so this also waits on any running getInstance
        // or initFirebaseApp call.
        synchronized(lock) {
            if (app == null) {
                // 自SDK用のFirebaseAppの生成
                app = createFirebaseApp(context)
            }
            // The cast holds because app was assigned above and createFirebaseApp returns a
            // non-null app or throws.
            return app as FirebaseApp
        }
    }

    /**
     * FirebaseApp再生成.
     *
     * @param context コンテキスト
     */
    fun initFirebaseApp(context: Context) {
        // Replaces the cached app without checking it, but createFirebaseApp reuses a registered
        // app with the same applicationId, so once one exists this normally yields that same
        // instance again.
        synchronized(lock) {
            // 自SDK用のFirebaseAppの生成
            app = createFirebaseApp(context)
        }
    }

    companion object {

        /** インスタンス. */
        private var instance: PPFirebaseAppManager? = null

        /** ロック. */
        private val lock = Any()

        /**
         * インスタンス取得.
         *
         * @return インスタンス
         */
        fun getInstance(): PPFirebaseAppManager {
            synchronized(lock) {
                if (null == instance) {
                    instance = PPFirebaseAppManager()
                }
                return instance as PPFirebaseAppManager
            }
        }

        /**
         * 自SDK用のFirebaseAppの生成.
         * 既に同じApplicationIdのFirebaseAppが存在する場合はそれを利用する
         *
         * @param context コンテキスト
         * @return FirebaseApp
         */
        private fun createFirebaseApp(context: Context): FirebaseApp {
            var options: FirebaseOptions
            var firebaseApp: FirebaseApp? = null
            // 既に登録してあるAppがないかチェック
            val firebaseApps = FirebaseApp.getApps(context.applicationContext)
            // Scans every app known to the process, skipping null entries, and stops at the first
            // whose applicationId matches appId, so repeated calls do not register a second copy.
            if (0 < firebaseApps.size) {
                Logger.logDebug("[PPFirebaseAppManager] FirebaseAppサイズ: " + firebaseApps.size)
                for (app in firebaseApps) {
                    if (null == app) {
                        continue
                    }
                    options = app.options
                    Logger.logDebug("[PPFirebaseAppManager] ApplicationId: " + options.applicationId)
                    if (appId == options.applicationId) {
                        firebaseApp = app
                        break
                    }
                }
            }

            if (firebaseApp == null) {
                Logger.logDebug("[PPFirebaseAppManager] PPSDK用 FirebaseOptions 生成.")
                options = FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setProjectId(projectId)
                        .setApiKey(apiKey)
                        .setGcmSenderId(NotificationConstants.SENDER_ID)
                        .build()
                // When other apps already exist the default slot may be taken, so this app gets
                // its own name; with none registered it becomes the default app.
                if (0 < firebaseApps.size) {
                    Logger.logDebug("[PPFirebaseAppManager] PPSDK用FirebaseApp セカンドとして初期化.")
                    firebaseApp = FirebaseApp.initializeApp(context.applicationContext, options, "ppsdk.firebaseapp")
                } else {
                    Logger.logDebug("[PPFirebaseAppManager] PPSDK用FirebaseApp デフォルトとして初期化.")
                    firebaseApp = FirebaseApp.initializeApp(context.applicationContext, options)
                }
            }
            // Both initializeApp paths return an app, so firebaseApp is set whenever a match was
            // not found.
            return firebaseApp!!
        }

        /**
         * PPSDK Firebase AppId.
         *
         * @return appid プロファイルパスポート共通のFirebase applicationID
         */
        private val appId: String
            get() {
                val appId = "YOUR_FIREBASE_APP_ID"
                Logger.logDebug("[PPFirebaseAppManager] appId:" + appId)
                return appId
            }

        /**
         * PPSDK Firebase ProjectId.
         *
         * @return プロファイルパスポート共通のFirebase projectId
         */
        private val projectId: String
            get() {
                val projectId = "YOUR_FIREBASE_PROJECT_ID"
                Logger.logDebug("[PPFirebaseAppManager] projectId:" + projectId)
                return projectId
            }

        /**
         * PPSDK Firebase apiKey.
         *
         * @return プロファイルパスポート共通のFirebase api key
         */
        private val apiKey: String
            get() {
                val apiKey = "YOUR_FIREBASE_API_KEY"
                // The key is logged masked, unlike appId and projectId, which are logged in full.
                Logger.logDebug("[PPFirebaseAppManager] apiKey:****")
                return apiKey
            }
    }
}
