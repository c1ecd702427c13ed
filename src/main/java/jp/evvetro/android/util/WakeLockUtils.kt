package jp.evvetro.android.util

import android.content.Context
import android.os.PowerManager
import org.json.JSONArray
import java.util.HashSet

/**
 * At most one wake lock is handed out per owner object at a time; every method synchronizes on
 * this object so the owner set stays consistent across threads.
 */
internal object WakeLockUtils {

    private val wakeLockObjSet: HashSet<Any> = HashSet()

    /**
     * [PowerManager.WakeLock]を取得.
     * 現在オブジェクトに紐づく[PowerManager.WakeLock]が存在しない場合、
     * 新しく[PowerManager.WakeLock]を取得する.
     *
     * @return [PowerManager.WakeLock]
     */
    @Synchronized fun acquire(context: Context?, obj: Any?): PowerManager.WakeLock? {

        if (context == null || obj == null) {
            return null
        }

        val logger = Logger.instance
        logger.logDebug("PPWakeLockUtil#acquire obj:$obj set:" + JSONArray(wakeLockObjSet).toString())

        // A second acquire for a registered owner returns null, not its existing lock, so the
        // caller must keep the first lock to release it.
        if (wakeLockObjSet.contains(obj)) {
            logger.logDebug("PPWakeLockUtil#acquire obj is contained and obj is not set." + obj + " set:" + JSONArray(wakeLockObjSet).toString())
            return null
        }
        // 新しい[PowerManager.WakeLock]を作成
        wakeLockObjSet.add(obj)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running; taken without a timeout, it stays held until
        // release().
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP:WakeLock")
        wakeLock.acquire()

        logger.logDebug("PPWakeLockUtil#acquire new wakeLock:" + wakeLock + " obj:" + obj + " set:" + JSONArray(wakeLockObjSet).toString())

        return wakeLock
    }

    /**
     * WakeLock取得オブジェクトのHashSetをClearする.
     */
    @Synchronized fun clearObjSet() {

        val logger = Logger.instance
        logger.logDebug("PPWakeLockUtil#clearWakeLockObjSet")
        // Only the owner records are dropped; locks already handed out stay held until their
        // owners pass them to release().
        wakeLockObjSet.clear()
        logger.logDebug("PPWakeLockUtil#acquire null wakeLock")
    }

    /**
     * 指定したオブジェクトが紐づく[PowerManager.WakeLock]を解放.
     */
    @Synchronized fun release(obj: Any?, wakeLock: PowerManager.WakeLock?) {

        if (obj == null) {
            return
        }

        val logger = Logger.instance
        logger.logDebug("PPWakeLockUtil#release obj:$obj set:" + JSONArray(wakeLockObjSet).toString() + " wakelock:" + wakeLock)

        // For unknown owners only a lock that is still held is released. The owner is unregistered
        // even when wakeLock is null, so it can acquire again.
        if (!wakeLockObjSet.contains(obj)) {
            logger.logDebug("PPWakeLockUtil#release wakelock's obj is not contained. can not release. obj:" + obj + " wakelock:" + wakeLock)
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
            return
        }

        // WakeLock取得オブジェクトを削除
        wakeLockObjSet.remove(obj)

        if (wakeLock == null) {
            return
        }
        logger.logDebug("PPWakeLockUtil#release wakelock is released. obj:" + obj + " wakelock:" + wakeLock)
        wakeLock.release()
    }
}
