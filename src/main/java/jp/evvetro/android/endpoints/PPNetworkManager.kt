/*
 * Runs HTTP requests one at a time on a single-thread executor held in the companion object, and
 * blocks the caller until each one finishes. getInstance keeps one instance and swaps in the
 * latest Context on every call. requestWithURL submits a task that checks connectivity, picks GET
 * or POST and records the server time. Submission and shutdownExecutor hold the same lock, and a
 * later request recreates the pool after a shutdown. Exceptions thrown while requesting or waiting
 * are logged and usually give an empty string.
 */
package jp.evvetro.android.endpoints

import android.annotation.SuppressLint
import android.content.Context
import android.util.Pair
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.Logger
import jp.evvetro.android.util.NetworkInfoUtil
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// 通信マネージャ（非同期でリクエストする）
class PPNetworkManager private constructor(context: Context) {
    /**
     * Replaced on each getInstance call, so tasks use whichever Context was passed most recently.
     */
    private var mContext: Context?
    var serverTime: Long = 0
        /**
         * Written on the worker thread after each successful request and readable from any thread.
         */
        private set

    init {
        executor = Executors.newFixedThreadPool(1)
        mContext = context
    }

    fun requestWithURL(
        queries: ArrayList<Pair<String, String>>?,
        headers: ArrayList<String>?,
        requestUrl: String,
        requestType: String?
    ): String {
        // Holding the lock while checking and submitting keeps a concurrent shutdownExecutor from
        // stopping the pool between the isShutdown check and submit.
        val task = synchronized(lock) {
        if (executor == null || executor!!.isShutdown) {
            executor = Executors.newFixedThreadPool(1)
        }
        executor!!.submit<String>(Callable {
            Logger.instance.logDebug("[PPNetworkManager] Callable start")
            // 戻り値を初期化する
            var result: String
            result = ""
            try {
                // Offline requests skip the network and return a JSON string with status_code
                // 10001 instead of an empty result.
                if (!NetworkInfoUtil.isNetworkConnected(mContext!!)) {
                    val response = JSONObject()
                    response.put("status_code", "10001")
                    response.put("message", "network is disconnected")
                    return@Callable response.toString()
                }
                // A null headers list selects GET with queries and requestType; any non-null list
                // selects POST, and queries are then ignored.
                val requestExecutor = RequestExecutorOkHttp()
                // PostかGetの判断
                result = if (headers == null) {
                    requestExecutor.executeGet(mContext!!, queries, requestUrl, requestType)
                } else {
                    requestExecutor.executePost(mContext!!, headers, requestUrl)
                }
                serverTime = requestExecutor.getServerTime()
                Logger.instance.logDebug(
                    "[PPNetworkManager] requestWithURL serverTime:" + serverTime + " serverdate:" + DateUtil.formatNow(
                        "yyyy/MM/dd HH:mm:ss"
                    )
                )
            } catch (e: Exception) {
                Logger.instance.logException("[PPNetworkManager][requestWithURL] : " + e.message, e)
            }
            result // 戻り値を返す、ここが実際の戻り値となる
        })
        }
        // task.get() blocks the calling thread with no timeout, and because the pool has one
        // thread, concurrent callers wait behind earlier requests.
        Logger.instance.logDebug("[PPNetworkManager] Callable submit")
        var retValue: String
        try {
            // 非同期処理の待機・タイムアウトなし
            retValue = task.get()
        } catch (e: Exception) {
            Logger.instance.logException("[PPNetworkManager][requestWithURL] : " + e.message, e)
            LogCreateHandler.createErrorLog(mContext, ExceptionConverter.convert(e))
            retValue = ""
        }
        return retValue
    }

    // Executorを終了させる
    fun shutdownExecutor() {
        synchronized(lock) {
            shutdown(executor!!)
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PPNetworkManager? = null
        private var executor: ExecutorService? = null
        private val lock = Any() // 排他用のロックオブジェクト

        // The service controller reaches the companion under this name.
        @JvmField
        val Companions = this

        fun getInstance(context: Context): PPNetworkManager {
            synchronized(lock) {
                if (instance == null) {
                    instance = PPNetworkManager(context)
                } else {
                    instance!!.mContext = context
                }
                return instance as PPNetworkManager
            }
        }

        /**
         * shutdown first refuses new tasks, then shutdownNow interrupts the running one and
         * removes queued ones without running them.
         */
        private fun shutdown(executorService: ExecutorService) {
            executorService.shutdown()
            executorService.shutdownNow()
        }
    }
}
