/*
 * Reads and writes the wifi_data table, joining it to wifi_tag_data when reading. The two find
 * methods build the same LEFT JOIN query and differ only in whether they filter by BSSID or by
 * Wi-Fi id. Each then folds the joined rows into BeaconGroup objects keyed by Wi-Fi id, and every
 * tag row becomes a BeaconItem inside its group. The count methods run compiled statements,
 * insertAll feeds the inherited insertBatch, and the find and count queries only consider rows
 * whose _ng_flag is 1, the value insertAll writes.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import jp.evvetro.android.entity.BeaconGroup;
import jp.evvetro.android.entity.BeaconItem;
import jp.evvetro.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BaseDao クラスのサブクラス（データアクセスオブジェクト）.<br>
 * WiFi対象データの操作を行う.
 */
public final class WifiDataDao extends BaseDao {

    /**
     * コンストラクタ.
     *
     * @param dbArg SQLiteDatabase
     */
    public WifiDataDao(SQLiteDatabase dbArg) {
        // Passes the table name wifi_data and the database handle to BaseDao, whose inherited SQL
        // helpers this class uses.
        super(dbArg, "wifi_data");
    }

    /**
     * Wi-Fi対象データテーブルからタグ付きのものを BSSID に基づいて抽出
     *
     * @param bssidList BSSIDリスト
     * @return wifi_idをキーとするBeaconGroupのHashMap
     */
    public final HashMap<String, BeaconGroup> findByBssidList(List<String> bssidList) {
        // Only _wifi_id carries a table prefix because both joined tables have that column. The
        // LEFT JOIN keeps a Wi-Fi row that has no tag, with null tag columns.
        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("wifi_data").append(".").append("_wifi_id").append(" as wifi_id,")
                .append("_bssid").append(" as bssid,")
                .append("_wifi_uuid").append(" as ssid,")
                .append("_wifi_name").append(" as wifi_name,")
                .append("_latitude").append(" as latitude,")
                .append("_longitude").append(" as longitude,")
                .append("_wifi_tag_id").append(" as wifi_tag_id,")
                .append("_wifi_tag_name").append(" as wifi_tag_name")
                .append(" FROM ").append("wifi_data")
                .append(" LEFT JOIN ").append("wifi_tag_data")
                .append(" on ").append("wifi_data").append(".").append("_wifi_id")
                .append("=").append("wifi_tag_data").append(".").append("_wifi_id")
                .append(" WHERE ").append("wifi_data").append(".").append("_ng_flag").append(" = 1")
                .append(" AND ").append("wifi_data").append(".").append("_bssid")
                .append(" IN (");

        // wifi_idごとに領域を保持するHashMap
        final HashMap<String, BeaconGroup> items = new HashMap<>();

        // BSSIDリスト
        List<String> bssids = new ArrayList<>(bssidList.size());
        // sqlEscapeString wraps each BSSID in single quotes and doubles any quote inside it, so
        // each value becomes an SQL literal. For example, ["aa:bb", "cc"] ends the query with IN
        // ('aa:bb','cc' ).
        for (String bssid : bssidList) {
            bssids.add(DatabaseUtils.sqlEscapeString(bssid));
        }
        sql.append(TextUtils.join(",", bssids)).append(" )");

        Cursor cursor = null;
        try {
            Logger.logDebug("[PPWifiDataDAO][getWifiDataJoinWifiTagDataByBssidList] sql:" + sql);
            // No bind arguments are passed because every value is already inlined in the SQL text.
            cursor = getDb().rawQuery(sql.toString(), null);

            // moveToFirst is false for an empty result, so the loop is skipped and the method
            // returns an empty map.
            if (cursor.moveToFirst()) {
                do {
                    final String wifiId = cursor.getString(cursor.getColumnIndex("wifi_id"));

                    // 領域をユニークIDで管理
                    BeaconGroup beaconGroup = items.get(wifiId);
                    // Group fields come only from the first row seen for a Wi-Fi id, and later
                    // rows with the same id only add tag items. The bssid fills both zone id and
                    // region name, and the latitude and longitude strings fill gateway id and
                    // gateway name.
                    if (beaconGroup == null) {
                        beaconGroup = new BeaconGroup();

                        beaconGroup.setRegionId(wifiId);
                        beaconGroup.setZoneId(cursor.getString(cursor.getColumnIndex("bssid")));
                        beaconGroup.setRegionName(cursor.getString(cursor.getColumnIndex("bssid")));
                        beaconGroup.setZoneName(cursor.getString(cursor.getColumnIndex("wifi_name")));
                        beaconGroup.setGatewayId(cursor.getString(cursor.getColumnIndex("latitude")));
                        beaconGroup.setGatewayName(cursor.getString(cursor.getColumnIndex("longitude")));
                        beaconGroup.setVersion(1);

                        items.put(wifiId, beaconGroup);
                    }

                    // ユニークIDにBeacon情報を格納
                    if (beaconGroup.getBeacons() == null) {
                        // Makes sure the list exists even when no tag row follows, so an untagged
                        // Wi-Fi ends with an empty list rather than null.
                        beaconGroup.setBeacons(new ArrayList<BeaconItem>());
                    }
                    // タグIDがあるときのみ
                    final String wifiTagId = cursor.getString(cursor.getColumnIndex("wifi_tag_id"));
                    // Through the LEFT JOIN, a Wi-Fi with no tag yields one row whose wifi_tag_id
                    // is null; that row creates the group but adds no item. For example, id W1
                    // with tags T1 and T2 gives two rows and one group holding items (W1, T1,
                    // name1) and (W1, T2, name2).
                    if (wifiTagId != null) {
                        BeaconItem item = new BeaconItem();
                        item.setUuid(wifiId);
                        item.setMajor(wifiTagId);
                        item.setMinor(cursor.getString(cursor.getColumnIndex("wifi_tag_name")));
                        beaconGroup.getBeacons().add(item);
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            // Exceptions reach the caller unchanged, and the finally block still closes the
            // cursor.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * ユニークIDに基づいてタグ付き無線LANを抽出
     *
     * @param wifiIdList 無線LANのユニークIdリスト
     * @return wifi_idをキーとするBeaconGroupのHashMap
     */
    public final HashMap<String, BeaconGroup> findByWifiIdList(List<String> wifiIdList) {

        // Uses the same SELECT and LEFT JOIN as findByBssidList but filters on wifi_data._wifi_id
        // instead of _bssid.
        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("wifi_data").append(".").append("_wifi_id").append(" as wifi_id,")
                .append("_bssid").append(" as bssid,")
                .append("_wifi_uuid").append(" as ssid,")
                .append("_wifi_name").append(" as wifi_name,")
                .append("_latitude").append(" as latitude,")
                .append("_longitude").append(" as longitude,")
                .append("_wifi_tag_id").append(" as wifi_tag_id,")
                .append("_wifi_tag_name").append(" as wifi_tag_name")
                .append(" FROM ").append("wifi_data")
                .append(" LEFT JOIN ").append("wifi_tag_data")
                .append(" on ").append("wifi_data").append(".").append("_wifi_id")
                .append("=").append("wifi_tag_data").append(".").append("_wifi_id")
                .append(" WHERE ").append("wifi_data").append(".").append("_ng_flag").append(" = 1")
                .append(" AND ").append("wifi_data").append(".").append("_wifi_id")
                .append(" IN (");

        // wifi_idごとに領域を保持するHashMap
        final HashMap<String, BeaconGroup> items = new HashMap<>();

        // IDリスト
        List<String> wifiIds = new ArrayList<>(wifiIdList.size());
        // Ids are quoted with sqlEscapeString, like the BSSIDs in findByBssidList, before being
        // joined into the IN list.
        for (String wifiId : wifiIdList) {
            wifiIds.add(DatabaseUtils.sqlEscapeString(wifiId));
        }
        sql.append(TextUtils.join(",", wifiIds)).append(" )");

        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(sql.toString(), null);

            if (cursor.moveToFirst()) {
                do {
                    final String wifiId = cursor.getString(cursor.getColumnIndex("wifi_id"));

                    // 領域をユニークIDで管理
                    BeaconGroup beaconGroup = items.get(wifiId);
                    // The first row for an id fills the group's fields, and later rows for that id
                    // only contribute tag items.
                    if (beaconGroup == null) {
                        beaconGroup = new BeaconGroup();

                        beaconGroup.setRegionId(wifiId);
                        beaconGroup.setZoneId(cursor.getString(cursor.getColumnIndex("bssid")));
                        beaconGroup.setRegionName(cursor.getString(cursor.getColumnIndex("bssid")));
                        beaconGroup.setZoneName(cursor.getString(cursor.getColumnIndex("wifi_name")));
                        beaconGroup.setGatewayId(cursor.getString(cursor.getColumnIndex("latitude")));
                        beaconGroup.setGatewayName(cursor.getString(cursor.getColumnIndex("longitude")));
                        beaconGroup.setVersion(1);

                        items.put(wifiId, beaconGroup);
                    }

                    // ユニークIDにBeacon情報を格納
                    if (beaconGroup.getBeacons() == null) {
                        beaconGroup.setBeacons(new ArrayList<BeaconItem>());
                    }
                    // As in findByBssidList, an item is added only when the LEFT JOIN found a
                    // tag, so untagged Wi-Fi gets no item.
                    final String wifiTagId = cursor.getString(cursor.getColumnIndex("wifi_tag_id"));
                    if (wifiTagId != null) {
                        BeaconItem item = new BeaconItem();
                        item.setUuid(wifiId);
                        item.setMajor(wifiTagId);
                        item.setMinor(cursor.getString(cursor.getColumnIndex("wifi_tag_name")));
                        beaconGroup.getBeacons().add(item);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * 対象のテーブルがあるかチェック
     *
     * @return true:存在する、false:存在しない
     */
    public final boolean hasTable() {
        Cursor cursor = null;
        // The method returns true only when resultTableName ends as "1". It starts as "1" and is
        // replaced only by the first column of the first row, so it stays "1" when the query
        // returns no row or throws.
        String resultTableName = "1";
        try {
            cursor = query(getTableExistsSql());
            if (cursor.moveToFirst() && 0 < cursor.getCount()) {
                resultTableName = cursor.getString(0);
            }
        } catch (Exception e) {
            // Query failures are logged at debug level and not rethrown, so the caller only sees
            // the boolean.
            Logger.logDebug("[PPWifiDataDAO][isExistingWifiDataTable] : " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "1".equals(resultTableName);
    }

    /**
     * テーブルのレコード全削除
     */
    public final void dropTable() {
        // Appends a semicolon to the delete SQL from BaseDao and runs it as one compiled
        // statement. The statement is closed in finally whether or not execution fails.
        final StringBuilder sql = new StringBuilder().append(getDeleteSql()).append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDb().compileStatement(sql.toString());
            statement.execute();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * NGフラグが立っているレコードの数を返す
     *
     * @return レコード数
     */
    public final long countFlagged() {
        // simpleQueryForLong reads the single value of COUNT(1), meaning the number of rows with
        // _ng_flag = 1.
        final StringBuilder sql = new StringBuilder().append("SELECT COUNT(1) FROM ").append(getTableName())
                .append(" WHERE ").append("_ng_flag").append(" = 1");
        SQLiteStatement statement = null;
        long n = 0;
        try {
            statement = getDb().compileStatement(sql.toString());
            n = statement.simpleQueryForLong();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return n;
    }

    /* COUNT_BY_LAT_LON_RANGE */
    public final long countByLatLonRange(List<? extends Pair<Double, Double>> minMaxLatPair, List<? extends Pair<Double, Double>> minMaxLonPair) {
        // Builds a WHERE clause that ANDs two OR groups: a row's latitude must fall in any of the
        // latitude ranges and its longitude in any of the longitude ranges. BETWEEN includes both
        // ends. For example, latitude pairs [(35.0, 35.5)] and longitude pairs [(139.0, 139.5),
        // (140.0, 140.2)] give "(_latitude BETWEEN 35.0 AND 35.5 ) AND ( _longitude BETWEEN 139.0
        // AND 139.5 OR _longitude BETWEEN 140.0 AND 140.2 )".
        final StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append(" count(1)")
                .append(" FROM ").append("wifi_data")
                .append(" WHERE ").append("_ng_flag").append(" = 1")
                .append(" AND (");
        ArrayList<String> subQuery = new ArrayList<>();
        // Each pair is read as first = lower bound and second = upper bound, and both doubles are
        // inlined in their Java string form. If first is greater than second, that range matches
        // no row.
        for (Pair<Double, Double> l : minMaxLatPair) {
            subQuery.add(new StringBuilder().append("_latitude")
                    .append(" BETWEEN ").append(l.first).append(" AND ").append(l.second).toString());
        }
        sql.append(TextUtils.join(" OR ", subQuery)).append(" ) AND ( ");

        // A fresh list keeps the latitude terms out of the longitude group.
        subQuery = new ArrayList<>();
        for (Pair<Double, Double> l : minMaxLonPair) {
            subQuery.add(new StringBuilder().append("_longitude")
                    .append(" BETWEEN ").append(l.first).append(" AND ").append(l.second).toString());
        }
        sql.append(TextUtils.join(" OR ", subQuery)).append(" )");
        SQLiteStatement statement = null;
        long n = 0;
        try {
            statement = getDb().compileStatement(sql.toString());
            // The count of flagged rows within both range groups is read as a single long.
            n = statement.simpleQueryForLong();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return n;
    }

    /* INSERT_ALL */
    public final void insertAll(List<BeaconGroup> bdEntityList) {
        // The column list names eleven columns and the statement has eleven placeholders.
        final StringBuilder sql = new StringBuilder(getInsertSql());
        sql.append(" (")
                .append("_wifi_id")
                .append(",")
                .append("_wifi_uuid")
                .append(",")
                .append("_bssid")
                .append(",")
                .append("_wifi_name")
                .append(",")
                .append("_latitude")
                .append(",")
                .append("_longitude")
                .append(",")
                .append("_visibility")
                .append(",")
                .append("_ng_flag")
                .append(",")
                .append("_created")
                .append(",")
                .append("_update_class")
                .append(",")
                .append("_modified")
                .append(")")
                .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);");

        ArrayList<ArrayList<String>> insertValuesList = new ArrayList<ArrayList<String>>();
        for(BeaconGroup bdEntity : bdEntityList) {
            // Values follow the order of the first eight columns. Region id goes to _wifi_id,
            // region name to _wifi_uuid, zone id to _bssid and zone name to _wifi_name. Gateway id
            // and gateway name go to _latitude and _longitude, group code to _visibility, and the
            // fixed "1" to _ng_flag.
            ArrayList<String> insertValues = new ArrayList<>();
            insertValues.add(bdEntity.getRegionId());
            insertValues.add(bdEntity.getRegionName());
            insertValues.add(bdEntity.getZoneId());
            insertValues.add(bdEntity.getZoneName());
            insertValues.add(bdEntity.getGatewayId());
            insertValues.add(bdEntity.getGatewayName());
            insertValues.add(bdEntity.getGroupCode());
            insertValues.add("1");
            insertValuesList.add(insertValues);
        }

        // Hands the SQL, all value rows and this class's canonical name to the inherited
        // insertBatch.
        insertBatch(sql.toString(), insertValuesList, WifiDataDao.class.getCanonicalName());
    }
}
