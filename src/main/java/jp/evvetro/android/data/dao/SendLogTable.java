/*
 * Reads and writes rows of the send_log_data table, which hold a log body, its type and a fault
 * count, and maps each row to a TextEntity. Queries are built as SQL text and run through the base
 * class's rawQuery, with each cursor closed in a finally block. Deletes instead compile a
 * statement with a bound parameter. The read methods differ in what they return when nothing
 * matches and in which columns they fill.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.evvetro.android.entity.TextEntity;

import java.util.ArrayList;
import java.util.List;

public final class SendLogTable extends BaseDao {

    public SendLogTable(SQLiteDatabase db) {
        super(db, "send_log_data");
    }

    /*
     *  SELECT文作成
     */
    private String buildSelectSql(String sendLogType) {
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("SELECT ");
        sbSql.append(BaseColumns._ID);
        sbSql.append(",");
        sbSql.append("_send_log");
        sbSql.append(",");
        sbSql.append("_send_log_type");
        sbSql.append(" FROM ");
        sbSql.append(getTableName());

        // A null or empty type leaves out the WHERE clause, so every row is selected. Otherwise
        // sqlEscapeString quotes the value and doubles its single quotes, so o'k becomes 'o''k'
        // and cannot end the literal early.
        if (!TextUtils.isEmpty(sendLogType)) {
            sbSql.append(" WHERE ");
            sbSql.append("_send_log_type");
            sbSql.append("=");
            sbSql.append(DatabaseUtils.sqlEscapeString(sendLogType));
        }
        sbSql.append(";");
        return sbSql.toString();
    }

    /*
     *  ログテーブルに登録
     */
    public long insert(TextEntity sldEntity) {

        // Only body, category and fault count are set here, so _ID and any other columns get
        // whatever the table itself supplies.
        ContentValues values = new ContentValues();
        values.put("_send_log", sldEntity.getBody());
        values.put("_send_log_type", sldEntity.getCategory());
        values.put("_send_log_fault_count", sldEntity.getCount());

        return this.insert(values, SendLogTable.class.getCanonicalName());
    }

    /*
     * 1件データを取得します。
     */
    public TextEntity findById(long id) {
        TextEntity sldEntity = null;

        StringBuilder sbSql = new StringBuilder();
        sbSql.append("SELECT ");
        sbSql.append(BaseColumns._ID);
        sbSql.append(",");
        sbSql.append("_send_log");
        sbSql.append(",");
        sbSql.append("_send_log_type");
        sbSql.append(" FROM ");
        sbSql.append(getTableName());
        sbSql.append(" WHERE ");
        sbSql.append(BaseColumns._ID);
        sbSql.append("=");
        // The id is a long, so appending it as text needs no escaping.
        sbSql.append(id);
        sbSql.append(";");

        Cursor cursor = null;
        try {
            cursor = this.rawQuery(sbSql.toString());
            // With no matching row moveToFirst is false and null is returned. The row's _ID is
            // stored through setType, and the fault count is not read here.
            if (cursor.moveToFirst()) {
                if (cursor.getCount() != 0) {
                    sldEntity = new TextEntity();
                    sldEntity.setType(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    sldEntity.setBody(cursor.getString(cursor.getColumnIndex("_send_log")));
                    sldEntity.setCategory(cursor.getString(cursor.getColumnIndex("_send_log_type")));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sldEntity;
    }

    /*
     * Send Log テーブルデータ取得
     */
    public List<TextEntity> findByType(String sendLogType) {
        String sql = buildSelectSql(sendLogType);
        // Stays null when no row matches, so callers get null rather than an empty list.
        List<TextEntity> sldEntityList = null;
        Cursor cursor = null;

        try {
            cursor = this.rawQuery(sql);
            if (cursor.moveToFirst()) {
                int recodeCount = cursor.getCount();
                if (recodeCount != 0) {
                    sldEntityList = new ArrayList<TextEntity>();
                    // The cursor already sits on the first row, and moveToNext at the end of each
                    // pass advances it, so getCount passes visit each row once in query order.
                    for (int i = 0; i < recodeCount; i++) {

                        TextEntity sldEntity = new TextEntity();
                        sldEntity.setType(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                        sldEntity.setBody(cursor.getString(cursor.getColumnIndex("_send_log")));
                        sldEntity.setCategory(cursor.getString(cursor.getColumnIndex("_send_log_type")));
                        sldEntityList.add(sldEntity);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sldEntityList;
    }

    /*
     * 指定IDのデータ削除
     */
    public void deleteById(long id) {

        StringBuilder sbSql = new StringBuilder(getDeleteSql());
        sbSql.append(" WHERE ");
        sbSql.append(BaseColumns._ID);
        sbSql.append(" = ?;");

        SQLiteStatement statement = null;
        try {
            statement = getDb().compileStatement(sbSql.toString());
            // The id is bound as the first parameter rather than concatenated. A missing id simply
            // deletes nothing.
            statement.bindLong(1, id);
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /*
     * Send Log 指定日時以前のデータ削除
     */
    public void deleteBefore(String date) {

        // Uses <=, so rows whose _created equals the given value are deleted as well. The string
        // is bound, not concatenated, so its contents need no escaping.
        StringBuilder sbSql = new StringBuilder(getDeleteSql());
        sbSql.append(" WHERE ");
        sbSql.append("_created");
        sbSql.append(" <= ?;");
        SQLiteStatement statement = null;
        try {
            statement = getDb().compileStatement(sbSql.toString());
            statement.bindString(1, date);
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /*
     * Send Log 全データ取得
     */
    public ArrayList<TextEntity> findAll() {

        StringBuilder sb = new StringBuilder(getSelectAllSql());
        sb.append(";");

        Cursor cursor = null;
        // Starts as an empty list, so an empty table yields an empty list: moveToFirst is false
        // and the loop never runs. findByType returns null in that case instead.
        ArrayList<TextEntity> sldEntityList = new ArrayList<TextEntity>();

        try {
            cursor = this.rawQuery(sb.toString());
            int recodeCount = 0;
            if (cursor.moveToFirst()) {
                if ((recodeCount = cursor.getCount()) != 0) {
                    for (int i = 0; i < recodeCount; i++) {

                        TextEntity sldEntity = new TextEntity();
                        sldEntity.setType(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                        sldEntity.setBody(cursor.getString(cursor.getColumnIndex("_send_log")));
                        sldEntity.setCategory(cursor.getString(cursor.getColumnIndex("_send_log_type")));
                        // Unlike findById and findByType, this read also fills the fault count
                        // from each row.
                        sldEntity.setCount(cursor.getInt(cursor.getColumnIndex("_send_log_fault_count")));
                        sldEntityList.add(sldEntity);
                        cursor.moveToNext();

                    }
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sldEntityList;
    }

}
