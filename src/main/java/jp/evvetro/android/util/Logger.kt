package jp.evvetro.android.util

import android.content.Context
import android.util.Log

/**
 * The SDK's debug log, written through android.util.Log under one tag. Callers reach it as
 * `Logger.INSTANCE`, `Logger.instance`, `Logger.ins`, `Logger.getInstance()` or (Kotlin) `Logger`.
 */
object Logger {

    private const val TAG = "PPSDK"

    @JvmField
    val instance: Logger = this

    @JvmField
    val ins: Logger = this

    @JvmField
    val Companion: Logger = this

    @JvmStatic
    fun getInstance(): Logger = this

    @JvmStatic
    @JvmOverloads
    fun logDebug(message: String?, e: Throwable? = null) {
        Log.d(TAG, message.toString(), e)
    }

    @JvmStatic
    fun log(message: Any?) {
        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun logMessage(message: String?) {
        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun logInfo(message: String?) {
        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun logWithTag(tag: String?, message: String?) {
        Log.d(TAG, "[$tag] $message")
    }

    @JvmStatic
    @JvmOverloads
    fun logWarning(message: String?, e: Throwable? = null) {
        Log.w(TAG, message.toString(), e)
    }

    @JvmStatic
    @JvmOverloads
    fun logError(message: String?, e: Throwable? = null) {
        Log.e(TAG, message.toString(), e)
    }

    @JvmStatic
    fun logError(tag: String?, message: String?, e: Throwable?) {
        Log.e(TAG, "[$tag] $message", e)
    }

    @JvmStatic
    fun logException(message: String?, e: Throwable?) {
        Log.e(TAG, message.toString(), e)
    }

    @JvmStatic
    fun e(message: String?, e: Throwable?) = logException(message, e)

    @JvmStatic
    fun logE(message: String?, e: Throwable?) = logException(message, e)

    @JvmStatic
    fun logWithTagAndError(tag: String?, message: String?, e: Throwable?) = logError(tag, message, e)

    /** The message, with the exception's own message after it. */
    @JvmStatic
    fun logWithException(e: Throwable?, message: String?, cause: Throwable?) {
        Log.e(TAG, message + e?.message, cause)
    }

    @JvmStatic
    fun logWithMemo(tag: String?, message: String?, memo: Any?) {
        Log.d(TAG, "[$tag] $message $memo")
    }

    @JvmStatic
    fun logWithMessageAndStringMemo(tag: String?, message: String?, memo: String?) = logWithMemo(tag, message, memo)

    @JvmStatic
    fun logContext(context: Context?) {
        Log.d(TAG, "context: " + context?.packageName)
    }

    @JvmStatic
    fun logWithContext(context: Context?, tag: String?, message: String?) {
        Log.d(TAG, "[$tag] $message (" + context?.packageName + ")")
    }

    /** One HTTP exchange: the request, the response's status, the body sent and what was read. */
    @JvmStatic
    fun logHttp(request: Any?, response: Any?, body: String?, result: Any?) {
        Log.d(TAG, "$request -> $response body: $body result: $result")
    }
}
