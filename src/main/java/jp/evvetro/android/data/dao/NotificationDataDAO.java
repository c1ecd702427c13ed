/*
 * Stores and reads NotificationEntity rows in the "notification_data" table through BaseDao
 * helpers. Each public method wraps one private SQL helper in a RetryTask whose execute logs any
 * exception and rethrows it to executeWithRetry. The public method then reduces the returned
 * object to a Boolean or an entity, falling back to false or null. The two list methods build a
 * single parameterized INSERT or UPDATE and hand per-entity value lists to the base batch helpers.
 * The lookup quotes the id into a SELECT and maps the first matching row through toEntity.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import common.util.text.log.LogHelper;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.database.RetryTask;
import jp.evvetro.android.entity.NotificationEntity;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDataDAO extends BaseDao {
    /**
     * Copies one cursor row into a new entity, each column going to the setter written beside it;
     * the cursor must already sit on a row.
     */
    private final NotificationEntity toEntity(Cursor cursor) {
        NotificationEntity notificationEntity = new NotificationEntity();
        notificationEntity.setType(cursor.getInt(cursor.getColumnIndex("_id")));
        String notificationId = cursor.getString(cursor.getColumnIndex("_notification_id"));
        // Kotlin's null check throws IllegalStateException when the column is NULL, so a NULL
        // _notification_id, _tag_id, _created, _modified or _update_class aborts the mapping.
        Intrinsics.checkExpressionValueIsNotNull(notificationId, "cursor.getString(cursor.\u2026Columns.NOTIFICATION_ID))");
        notificationEntity.setNotificationId(notificationId);
        notificationEntity.setPriority(cursor.getInt(cursor.getColumnIndex("_notified_count")));
        String tagId = cursor.getString(cursor.getColumnIndex("_tag_id"));
        Intrinsics.checkExpressionValueIsNotNull(tagId, "cursor.getString(cursor.\u2026umnIndex(Columns.TAG_ID))");
        notificationEntity.setSubject(tagId);
        // _notified_time and _reset_time are not null-checked, so they may reach the entity as
        // null.
        String notifiedTime = cursor.getString(cursor.getColumnIndex("_notified_time"));
        notificationEntity.setBody(notifiedTime);
        String resetTime = cursor.getString(cursor.getColumnIndex("_reset_time"));
        notificationEntity.setSound(resetTime);
        notificationEntity.setSequence(cursor.getInt(cursor.getColumnIndex("_opened_count")));
        String created = cursor.getString(cursor.getColumnIndex("_created"));
        Intrinsics.checkExpressionValueIsNotNull(created, "cursor.getString(cursor.\u2026BaseDAO.Columns.CREATED))");
        notificationEntity.setTitle(created);
        String modified = cursor.getString(cursor.getColumnIndex("_modified"));
        Intrinsics.checkExpressionValueIsNotNull(modified, "cursor.getString(cursor.\u2026aseDAO.Columns.MODIFIED))");
        notificationEntity.setDescription(modified);
        notificationEntity.setVersion(cursor.getInt(cursor.getColumnIndex("_ng_flag")));
        String updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
        Intrinsics.checkExpressionValueIsNotNull(updateClass, "cursor.getString(cursor.\u2026AO.Columns.UPDATE_CLASS))");
        notificationEntity.setName(updateClass);
        return notificationEntity;
    }

    /**
     * Batch-inserts the whole list under RetryTask and returns true when the insert returns
     * normally.
     */
    public final boolean registerNotificationDataTransaction(final List<NotificationEntity> ndEntityList) {
        Intrinsics.checkParameterIsNotNull(ndEntityList, "ndEntityList");
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    insertNotificationDataList(ndEntityList);
                    return true;
                } catch (Exception e) {
                    Logger logger = Logger.instance;
                    LogHelper.logException(e, LogHelper.newBuilder("[PPNotificationDataDAO][registerNotificationDataTransaction] : "), logger, e);
                    // Rethrowing after logging hands the failure back to executeWithRetry instead
                    // of ending the task with a result here.
                    throw e;
                }
            }
        }.executeWithRetry();
        // Any non-Boolean result, including null, becomes null and then false; a normal run yields
        // Boolean true, so the method returns true.
        if (!(result instanceof Boolean)) {
            result = null;
        }
        Boolean bool = (Boolean) result;
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    /**
     * Writes the entity's sequence value into _opened_count for the row with its notification id,
     * returning true when the update returns normally.
     */
    public final boolean updateNotificationOpenedCount(final NotificationEntity ndEntity) {
        Intrinsics.checkParameterIsNotNull(ndEntity, "ndEntity");
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    updateOpenedCount(ndEntity);
                    return true;
                } catch (Exception e) {
                    Logger logger = Logger.instance;
                    LogHelper.logException(e, LogHelper.newBuilder("[PPNotificationDataDAO][updateNotificationOpenedCount] : "), logger, e);
                    throw e;
                }
            }
        }.executeWithRetry();
        if (!(result instanceof Boolean)) {
            result = null;
        }
        Boolean bool = (Boolean) result;
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    /**
     * Looks up one row by notification id; returns null when no row matches or when the task
     * result is not a NotificationEntity.
     */
    public final NotificationEntity getNotificationDataWithNoticeID(final String noticeID) {
        Intrinsics.checkParameterIsNotNull(noticeID, "noticeID");
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    return selectNotificationData(noticeID);
                } catch (Exception e) {
                    Logger logger = Logger.instance;
                    LogHelper.logException(e, LogHelper.newBuilder("[PPNotificationDataDAO][getNotificationDataWithNoticeID] : "), logger, e);
                    throw e;
                }
            }
        }.executeWithRetry();
        if (!(result instanceof NotificationEntity)) {
            result = null;
        }
        return (NotificationEntity) result;
    }

    /**
     * Rewrites every entity's row, matched by notification id, in one batch update; true on normal
     * completion, otherwise false from the same Boolean conversion as above.
     */
    public final boolean updateTransactionNotificationData(final List<NotificationEntity> ndEntityList) {
        Intrinsics.checkParameterIsNotNull(ndEntityList, "ndEntityList");
        Object result = new RetryTask() {
            @Override
            public Object execute() {
                try {
                    updateNotificationDataList(ndEntityList);
                    return true;
                } catch (Exception e) {
                    Logger logger = Logger.instance;
                    LogHelper.logException(e, LogHelper.newBuilder("[PPNotificationDataDAO][updateTransactionNotificationData] : "), logger, e);
                    throw e;
                }
            }
        }.executeWithRetry();
        if (!(result instanceof Boolean)) {
            result = null;
        }
        Boolean bool = (Boolean) result;
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    public NotificationDataDAO(SQLiteDatabase dbArg) {
        super(dbArg, "notification_data");
    }

    /**
     * Builds one INSERT whose column list fixes the bind order; each entity contributes a list of
     * values in that order.
     */
    private final void insertNotificationDataList(List<NotificationEntity> list) {
        StringBuilder sb = new StringBuilder(getInsertSql());
        LogHelper.appendPieces(sb, " (", "_notification_id", ",", "_notified_count");
        LogHelper.appendPieces(sb, ",", "_tag_id", ",", "_notified_time");
        LogHelper.appendPieces(sb, ",", "_reset_time", ",", "_opened_count");
        LogHelper.appendPieces(sb, ",", "_ng_flag", ",", "_created");
        LogHelper.appendPieces(sb, ",", "_update_class", ",", "_modified");
        sb.append(")").append(" VALUES(?,?,?,?,?,?,?,?,?,?);");
        ArrayList rows = new ArrayList();
        for (NotificationEntity notificationEntity : list) {
            ArrayList values = new ArrayList();
            values.add(notificationEntity.getNotificationId());
            // Integer fields are bound as strings, so a priority of 3 is sent as "3".
            values.add(String.valueOf(notificationEntity.getPriority()));
            values.add(notificationEntity.getSubject());
            values.add(notificationEntity.getBody());
            values.add(notificationEntity.getSound());
            values.add(String.valueOf(notificationEntity.getSequence()));
            // The seventh value lines up with the seventh column, _ng_flag, so every inserted row
            // gets the flag "1".
            values.add("1");
            rows.add(values);
        }
        String sql = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(sql, "sql.toString()");
        String canonicalName = NotificationDataDAO.class.getCanonicalName();
        if (canonicalName != null) {
            executeBatchInsert(sql, rows, canonicalName);
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Returns whatever BaseDao.update returns; only _opened_count changes, on every row whose
     * _notification_id equals the entity's id.
     */
    private final long updateOpenedCount(NotificationEntity notificationEntity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_opened_count", Integer.valueOf(notificationEntity.getSequence()));
        String[] whereArgs = {notificationEntity.getNotificationId()};
        StringBuilder sb = new StringBuilder();
        sb.append("_notification_id");
        sb.append(" = ?");
        Intrinsics.checkExpressionValueIsNotNull(sb.toString(), "where.toString()");
        String canonicalName = NotificationDataDAO.class.getCanonicalName();
        if (canonicalName != null) {
            return update(contentValues, "_notification_id = ?", whereArgs, canonicalName);
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * The id goes into the SQL as a quoted literal instead of a bind argument, so only the first
     * row of the result is mapped.
     */
    private final NotificationEntity selectNotificationData(String noticeID) {
        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(" WHERE ").append("_notification_id").append(" = ");
        // sqlEscapeString wraps the id in single quotes and doubles inner quotes, so a'b becomes
        // 'a''b'.
        sb.append(DatabaseUtils.sqlEscapeString(noticeID)).append(";");
        Cursor cursor = null;
        try {
            String sql = sb.toString();
            Intrinsics.checkExpressionValueIsNotNull(sql, "sb.toString()");
            cursor = rawQuery(sql);
            // Either an empty result or a failed move to the first row yields null rather than a
            // mapped entity.
            if (!cursor.moveToFirst() || cursor.getCount() == 0) {
                return null;
            }
            return toEntity(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one UPDATE that sets the listed columns from placeholders and matches on
     * _notification_id, then sends per-entity values and where-arguments to executeBatchUpdate.
     */
    private final void updateNotificationDataList(List<NotificationEntity> list) {
        StringBuilder sb = new StringBuilder(getUpdateSql());
        LogHelper.appendPieces(sb, " SET ", "_notification_id", " = ?,", "_notified_count");
        LogHelper.appendPieces(sb, " = ?,", "_tag_id", " = ?,", "_notified_time");
        LogHelper.appendPieces(sb, " = ?,", "_reset_time", " = ?,", "_opened_count");
        LogHelper.appendPieces(sb, " = ?,", "_update_class", " = ?,", "_modified");
        // This final placeholder is filled from whereArgsList, not from the values list.
        sb.append(" = ? WHERE ").append("_notification_id").append(" = ?;");
        ArrayList rows = new ArrayList();
        ArrayList whereArgsList = new ArrayList();
        for (NotificationEntity notificationEntity : list) {
            ArrayList values = new ArrayList();
            values.add(notificationEntity.getNotificationId());
            values.add(String.valueOf(notificationEntity.getPriority()));
            values.add(notificationEntity.getSubject());
            values.add(notificationEntity.getBody());
            values.add(notificationEntity.getSound());
            values.add(String.valueOf(notificationEntity.getSequence()));
            rows.add(values);
            // rows and whereArgsList grow together, so index i in both refers to the same entity.
            ArrayList whereArgs = new ArrayList();
            whereArgs.add(notificationEntity.getNotificationId());
            whereArgsList.add(whereArgs);
        }
        String sql = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(sql, "sql.toString()");
        String canonicalName = NotificationDataDAO.class.getCanonicalName();
        if (canonicalName != null) {
            executeBatchUpdate(sql, rows, canonicalName, whereArgsList);
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }
}
