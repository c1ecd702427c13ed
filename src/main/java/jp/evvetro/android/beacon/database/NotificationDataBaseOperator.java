/*
 * Reads, stores and updates notification rows by asking NotificationDaoFactory for a readable or
 * writable NotificationDataDAO on each call and delegating to it. No retry wrapper is used here:
 * when the factory returns no DAO, each method falls back to null, false or a logged early return.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;

import java.util.List;

import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.NotificationDataDAO;
import jp.evvetro.android.entity.NotificationEntity;
import jp.evvetro.android.dao.factory.NotificationDaoFactory;
import jp.evvetro.android.util.Logger;

public final class NotificationDataBaseOperator {

    public static final NotificationDataBaseOperator instance = new NotificationDataBaseOperator();
    // Java callers reach it as INSTANCE; Kotlin callers call the static methods on the class.
    public static final NotificationDataBaseOperator INSTANCE = instance;

    private NotificationDataBaseOperator() {}

    /**
     * Returns the DAO's result for noticeID directly; this method itself produces null only when
     * no readable DAO is available.
     */
    public static NotificationEntity getNotification(final Context context, final String noticeID) {
        NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getReadableNotificationDao(context);
        if (notificationDao != null) {
            return notificationDao.getNotificationDataWithNoticeID(noticeID);
        }
        return null;
    }

    /**
     * The whole list is passed to registerNotificationDataTransaction in one call and its boolean
     * is returned; false also results when no writable DAO is available.
     */
    public static boolean registerNotificationList(final Context context, final List<NotificationEntity> ndEntityList) {
        final NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getWritableNotificationDao(context);
        if (notificationDao != null) {
            return notificationDao.registerNotificationDataTransaction(ndEntityList);
        }
        return false;
    }

    /**
     * Removal goes through updateTransactionNotificationData, and its result is returned as is.
     */
    public static boolean deleteNotificationList(final Context context, final List<NotificationEntity> ndEntityList) {
        final NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getWritableNotificationDao(context);
        if (notificationDao != null) {
            return notificationDao.updateTransactionNotificationData(ndEntityList);
        }
        return false;
    }

    /**
     * Read-modify-write on the writable DAO: the entity is fetched by noticeId, its sequence is
     * raised by one (for example 3 becomes 4) and the entity is written back with
     * updateNotificationOpenedCount. A missing DAO or missing entity is logged at debug level and
     * ends the method without a write.
     */
    public static void addNotificationOpenedCount(final Context context, final String noticeId) {
        Logger logger = Logger.INSTANCE;
        LogHelper.logWithMemo("[PPNotificationDataBaseOperator][addNotificationOpenedCount] : ", noticeId, logger);
        final NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getWritableNotificationDao(context);
        if (notificationDao == null) {
            logger.logDebug("[PPNotificationDataBaseOperator][addNotificationOpenedCount] notificationDao is null.");
            return;
        }
        final NotificationEntity notificationDataEntity = notificationDao.getNotificationDataWithNoticeID(noticeId);
        if (notificationDataEntity == null) {
            logger.logDebug("[PPNotificationDataBaseOperator][addNotificationOpenedCount] notificationDataEntity is null.");
            return;
        }
        int sequence = notificationDataEntity.getSequence();
        sequence++;
        notificationDataEntity.setSequence(sequence);
        notificationDao.updateNotificationOpenedCount(notificationDataEntity);
    }
}
