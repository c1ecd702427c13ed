package jp.evvetro.android.beacon.database;

import android.content.Context;

import java.util.List;

import common.util.text.log.LogHelper;
import jp.evvetro.android.data.dao.NotificationDataDAO;
import jp.evvetro.android.entity.NotificationEntity;
import jp.evvetro.android.dao.factory.NotificationDaoFactory;
import jp.evvetro.android.util.Logger;

/**
 * Unlike the other operators, this one calls the DAO directly with no RetryTask. A null DAO from
 * the factory gives null or false at once.
 */
public final class NotificationDataBaseOperator {

    public static final NotificationDataBaseOperator instance = new NotificationDataBaseOperator();

    private NotificationDataBaseOperator() {}

    public final NotificationEntity getNotification(final Context context, final String noticeID) {
        NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getReadableNotificationDao(context);
        if (notificationDao != null) {
            return notificationDao.getNotificationDataByNoticeId(noticeID);
        }
        return null;
    }

    public final boolean registerNotificationList(final Context context, final List<NotificationEntity> ndEntityList) {
        final NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getWritableNotificationDao(context);
        if (notificationDao != null) {
            return notificationDao.registerAll(ndEntityList);
        }
        return false;
    }

    /**
     * Removal goes through updateAllTransaction, and its result is returned as is.
     */
    public final boolean deleteNotificationList(final Context context, final List<NotificationEntity> ndEntityList) {
        final NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getWritableNotificationDao(context);
        if (notificationDao != null) {
            return notificationDao.updateAllTransaction(ndEntityList);
        }
        return false;
    }

    /**
     * Reads the entity and writes it back through the same writable DAO. Nothing is written when
     * the DAO or the entity is null.
     */
    public final void addNotificationOpenedCount(final Context context, final String noticeId) {
        Logger logger = Logger.INSTANCE;
        LogHelper.logWithMemo("[PPNotificationDataBaseOperator][addNotificationOpenedCount] : ", noticeId, logger);
        final NotificationDataDAO notificationDao = NotificationDaoFactory.instance.getWritableNotificationDao(context);
        if (notificationDao == null) {
            logger.logDebug("[PPNotificationDataBaseOperator][addNotificationOpenedCount] notificationDao is null.");
            return;
        }
        final NotificationEntity notificationDataEntity = notificationDao.getNotificationDataByNoticeId(noticeId);
        if (notificationDataEntity == null) {
            logger.logDebug("[PPNotificationDataBaseOperator][addNotificationOpenedCount] notificationDataEntity is null.");
            return;
        }
        // The opened count is stored in sequence and goes up by one per call. For example, 4
        // becomes 5.
        int sequence = notificationDataEntity.getSequence();
        sequence++;
        notificationDataEntity.setSequence(sequence);
        notificationDao.updateNotificationOpenedCount(notificationDataEntity);
    }
}
