/*
 * Writes, reads and clears the wifi_tag_data table, which links tag ids and names to a Wi-Fi id.
 * insertAll turns BeaconItem objects into rows through buildInsertSql and the inherited
 * insertBatch, storing each row with _ng_flag 1. findTagNameById looks up a tag name among rows
 * that carry that flag.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import jp.evvetro.android.entity.BeaconItem;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseDao クラスのサブクラス（データアクセスオブジェクト）.<br>
 * WiFiタグ対象データの操作を行う.
 */
public final class WifiTagDataDao extends BaseDao {

    /**
     * INSERT_ALL のSQLを構築.
     *
     * @return String
     */
    private String buildInsertSql() {
        final StringBuilder sql = new StringBuilder(getInsertSql());
        // The column list names seven columns and the statement has seven placeholders; insertAll
        // supplies four values per row.
        return sql.append(" (")
                .append("_wifi_id")
                .append(",")
                .append("_wifi_tag_id")
                .append(",")
                .append("_wifi_tag_name")
                .append(",")
                .append("_ng_flag")
                .append(",")
                .append("_created")
                .append(",")
                .append("_update_class")
                .append(",")
                .append("_modified")
                .append(") ")
                .append(" VALUES(?,?,?,?,?,?,?);")
                .toString();
    }

    /**
     * INSERT_ALL.
     *
     * @param tags List&lt;BeaconItem&gt;
     */
    public final void insertAll(List<BeaconItem> tags) {
        ArrayList<ArrayList<String>> insertValuesList = new ArrayList<>();
        for(BeaconItem item : tags) {
            final ArrayList<String> values = new ArrayList<>();
            // A BeaconItem is stored with uuid in _wifi_id, major in _wifi_tag_id and minor in
            // _wifi_tag_name. These are the same fields the WifiDataDao find methods fill from
            // these columns when reading.
            values.add(item.getUuid());
            values.add(item.getMajor());
            values.add(item.getMinor());
            // _ng_flag is fixed at 1 so that new rows pass the flag filter used by the read
            // queries.
            values.add("1");
            insertValuesList.add(values);
        }
        insertBatch(buildInsertSql(), insertValuesList, WifiTagDataDao.class.getCanonicalName());
    }

    /**
     * FIND_TAG_NAME_BY_ID.
     *
     * @param tagId String
     * @return String
     */
    public final String findTagNameById(String tagId) {
        // The tag id is quoted by sqlEscapeString and inlined into the WHERE clause instead of
        // being bound as an argument.
        final StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("_wifi_tag_name")
                .append(" FROM ").append(getTableName())
                .append(" WHERE ").append("_ng_flag").append(" = 1")
                .append(" AND ").append("_wifi_tag_id").append(" = ")
                .append(DatabaseUtils.sqlEscapeString(tagId))
                .append(" ;");
        Cursor cursor = null;
        String names = null;
        try {
            cursor = getDb().rawQuery(sql.toString(), null);
            // Only the first matching row is read, so if several rows share the tag id the others
            // are ignored. If no row matches, the method returns null.
            if (cursor.moveToFirst()) {
                names = cursor.getString(cursor.getColumnIndex("_wifi_tag_name"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    /**
     * DROP_TABLE.
     */
    public final void dropTable() {
        // Runs the inherited delete SQL as one compiled statement and closes it in finally,
        // letting any exception reach the caller.
        final StringBuilder sql = new StringBuilder(getDeleteSql()).append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDb().compileStatement(sql.toString());
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * コンストラクタ.
     *
     * @param dbArg SQLiteDatabase
     */
    public WifiTagDataDao(SQLiteDatabase dbArg) {
        // Passes the table name wifi_tag_data and the database handle to BaseDao.
        super(dbArg, "wifi_tag_data");
    }
}
