/*
 * Runs error-log work on one background HandlerThread that starts on first use and is shared
 * through static fields. getInstance returns the singleton. setPPLoggerErrorLogHandlerPost starts
 * the thread if needed and queues a Runnable on its looper. removePPLoggerErrorLogHandler quits
 * the thread and nulls both static fields, so the next getInstance and post build fresh ones.
 */
package jp.evvetro.android.logger.util;

import android.os.Handler;
import android.os.HandlerThread;

public final class PPLoggerThreadUtil {

	/**
	 * Error　ログスレッド名<br>
	 */
	public static final String PP_LOGGER_ERROR_THREAD_NAME = "pplogger_error_log_thread";

	/**
	 * Error　ログスレッド.<br>
	 */
	public static HandlerThread ppLoggerErrorLogHandlerThread = null;

	/**
	 * PPLoggerThreadUtil インスタンス.<br>
	 */
	public static PPLoggerThreadUtil ppLoggerThreadUtil = null;

	/**
	 * ErrorLog ThreadHandler のインスタンス化.<br>
	 * 
	 * @return　エラーログ処理用非同期スレッドHandlerインスタンス
	 */

	private HandlerThread getErrorLogThreadInstance() {

		synchronized (PPLoggerThreadUtil.class) {
			// Creation and start happen under the class lock, so concurrent first posts share one
			// thread; the thread is started here so getLooper can return its looper.
			if (this.ppLoggerErrorLogHandlerThread == null) {

				this.ppLoggerErrorLogHandlerThread = new HandlerThread(PP_LOGGER_ERROR_THREAD_NAME);
				this.ppLoggerErrorLogHandlerThread.start();
			}

			return this.ppLoggerErrorLogHandlerThread;
		}
	}

	/**
	 * PPLoggerThreadUtil のインスタンス取得.<br>
	 * 
	 * @return　PPLoggerThreadUtilインスタンス
	 */
	public static synchronized PPLoggerThreadUtil getInstance() {

		if (null == ppLoggerThreadUtil) {
			ppLoggerThreadUtil = new PPLoggerThreadUtil();
		}

		return ppLoggerThreadUtil;
	}

	/**
	 * 利用した static パラメータのクリア.<br>
	 */
	private void quitStaticParam() {

		if (this.ppLoggerErrorLogHandlerThread != null) {

			this.ppLoggerErrorLogHandlerThread = null;
		}

		if (ppLoggerThreadUtil != null) {
			ppLoggerThreadUtil = null;
		}
	}

	/**
	 * 指定した処理をキューに追加.<br>
	 * 
	 * @return　指定した処理をキューに追加 true:正常 false:非正常
	 */
	public final boolean setPPLoggerErrorLogHandlerPost(Runnable runner) {

		boolean ret;
		if (runner != null) {
			// Each post builds a new Handler on the same looper; post returns false if the looper
			// is exiting.
			Handler handler = new Handler(this.getErrorLogThreadInstance().getLooper());

			ret = handler.post(runner);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * ハンドラ 解除.<br>
	 * 
	 * <p>エラーログ関連のリクエストで指定のコールバック処理を削除し、 スレッドのQuit処理を行い、関連staticパラメータの削除を行う。
	 * 
	 * @return　true:正常 false:非正常
	 */
	public final boolean removePPLoggerErrorLogHandler(Runnable runner) {

		boolean ret = false;

		if (runner != null) {
			// When no thread exists, nothing is quit and false is returned.
			if (this.ppLoggerErrorLogHandlerThread != null) {
				Handler handler = new Handler(this.getErrorLogThreadInstance().getLooper());

				handler.removeCallbacks(runner);
				// quit's result is returned; quitStaticParam then discards the singleton, so later
				// getInstance calls create a new one.
				ret = this.getErrorLogThreadInstance().quit();

				// static パラメータの削除
				this.quitStaticParam();
			}
		}

		return ret;
	}

}
