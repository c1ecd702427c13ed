/*
 * Reads and rewrites a local SQLite store of geo areas, each built from three DAOs: area records,
 * their beacon tags and their location points. The read methods get DAOs from GeoAreaDaoFactory
 * and return null, false or 0 when a DAO is unavailable. The nearest-area lookup cuts the
 * candidate points down to at most 90 by straight-line distance. Writes run through a RetryTask
 * subclass that inserts areas, tags and points in one SQLite transaction, so the three tables are
 * committed together or rolled back together.
 */
package jp.evvetro.android.beacon.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import jp.evvetro.android.database.RetryTask
import jp.evvetro.android.data.dao.GeoAreaDataDAO
import jp.evvetro.android.data.dao.GeoAreaLocationDataDao
import jp.evvetro.android.data.dao.GeoAreaTagDataDao
import jp.evvetro.android.entity.ZoneEntity
import jp.evvetro.android.entity.ZonePoint
import jp.evvetro.android.dao.factory.GeoAreaDaoFactory
import jp.evvetro.android.database2.GeoAreaDatabaseHelper
import jp.evvetro.android.util.Logger

/**
 * Stateless singleton: every call fetches its own DAOs, so nothing is cached between calls.
 */
object GeoAreaDatabaseOperator {

    /** Java callers reach the object as `instance`. */
    @JvmField
    val instance: GeoAreaDatabaseOperator = this

    /**
     * 配置数
     */
    private const val REGION_QUANTITY = 90
    /**
     * リージョン登録 処理範囲
     */
    private const val REGISTER_RANGE = 10000f

    /**
     * 比較クラス
     */
    private class DistanceComparator : Comparator<Pair<ZonePoint, Float>> {
        /**
         * ２地点の比較
         * @param firstData 1つ目の地点
         * @param secondData 2つ目の地点
         * @return 負:1つ目の方が近い, 0:同じ, 正:2つ目の方が近い
         */
        override fun compare(firstData: Pair<ZonePoint, Float>, secondData: Pair<ZonePoint, Float>): Int {
            // Float.compareTo sorts in ascending order, so the nearest point comes first; for
            // example, 120f against 80f gives a positive result.
            return firstData.second.compareTo(secondData.second)
        }
    }

    /**
     * ジオエリア情報取得
     */
    fun getGeoAreaRecordsNear(context: Context, location: Location?): List<ZoneEntity>? {
        // 位置情報ラベル保持DAO取得
        val geoAreaLocationDataDAO = GeoAreaDaoFactory.getReadableGeoAreaLocationDao(context)
        // If the location DAO is null, the whole block is skipped and the method falls through to
        // return null.
        geoAreaLocationDataDAO?.let {
            // 取得する位置情報ラベルリスト
            val galdEntityList: List<ZonePoint>?
            // 位置情報がないとき
            if (location == null) {
                Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] 位置情報がないので全データから取得")
                // With no location, every circle point is loaded; any trimming later falls back to
                // list order because there is nothing to measure from.
                galdEntityList = it.getCircleGeoAreaLocationData()
            } else { // 位置情報があるとき
                Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] 位置情報があるので範囲データから取得 : $location")
                // Only latitude and longitude are passed; the query's own range limit lives in the
                // DAO.
                galdEntityList = it.getCircleGeoAreaRangeLocationData(location.latitude,
                    location.longitude)
            }

            // A null list marks a read failure and is kept apart from an empty list, which still
            // flows on and yields an empty result.
            if (galdEntityList == null) {
                Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] DBエラーでサークルジオがnull.")
                return null
            }

            Logger.logDebug(
                "[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] dbGaldEntityList size: " + galdEntityList.size)

            var fewerList: List<ZonePoint> = galdEntityList
            //領域数多い時は、ソートしてＮ番目以内
            if (REGION_QUANTITY < fewerList.size) {
                Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] "
                        + REGION_QUANTITY.toString() + "件以上のため、ソート.")
                // Example: 120 points are reduced to at most 90; with a null location they become
                // the first 90 in query order.
                fewerList = getNearestAreas(fewerList, location)
            }

            val gaDataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
            val gaTagDataDao = GeoAreaDaoFactory.getReadableGeoAreaTagDao(context)
            Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] PPGeoAreaDataDAO: $gaDataDao, PPGeoAreaTagDataDAO: $gaTagDataDao")

            // DAOがnullでなければ
            if (gaDataDao != null && gaTagDataDao != null) {
                // 位置情報付のジオエリア情報を返却用リストに格納
                val outGadEntityList = ArrayList<ZoneEntity>()
                // ジオエリア情報に位置情報追加
                for (getGal in fewerList) {
                    // The point's pointId is used as the area id; a point whose area is not found
                    // is skipped silently.
                    val getGad = gaDataDao.getGeoAreaData(getGal.pointId)
                    getGad?.let { it ->
                        val mList = ArrayList<ZonePoint>()
                        mList.add(getGal)
                        // The area's points are replaced by just this one point, so an area
                        // appears once for each point of it that survives the trimming.
                        it.points = mList
                        // ジオエリアID一致のタグ情報を取得しセット
                        it.beacons = gaTagDataDao.getGeoAreaTagDataWithGeoAreaID(getGal.pointId)
                        // 返却用リストに追加
                        outGadEntityList.add(it)
                    }
                }
                Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaDataRecordsCloseLocation] gadEntityList size: " + outGadEntityList.size)
                // Returned only when both the area DAO and the tag DAO exist; otherwise control
                // falls through to null.
                return outGadEntityList
            }
        }

        return null
    }

    /**
     * ジオエリアID一致のジオエリア単一情報を取得
     * @param context アプリコンテキスト
     * @param geoId ジオエリアID
     * @return ジオエリア単一情報（エリア+位置情報+タグ）
     */
    fun getGeoAreaRecord(context: Context, geoId: Int): ZoneEntity? {
        // エリア情報取得
        val gDataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
        // Each of the three DAOs and the area lookup must succeed in order; a failure at any step
        // returns null, even when the area record itself exists.
        gDataDao?.let { areaDao ->
            val geoArea = areaDao.getGeoAreaData(geoId)
            geoArea?.let { area ->
                // エリアのタグ情報取得
                val tDataDao = GeoAreaDaoFactory.getReadableGeoAreaTagDao(context)
                tDataDao?.let { tagDao ->
                    area.beacons = tagDao.getGeoAreaTagDataWithGeoAreaID(geoId)
                    // エリアの位置情報取得
                    val lDataDao = GeoAreaDaoFactory.getReadableGeoAreaLocationDao(context)
                    lDataDao?.let { locationDao ->
                        val locationList = locationDao.getAllGeoAreaLocationDataWithGeoAreaID(geoId)
                        // Unlike getGeoAreaRecordsNear, this attaches all of the area's points,
                        // not a single one.
                        area.points = locationList
                        return area
                    }
                }
            }
        }
        return null
    }

    /**
     * ジオデータベース初期化
     * @param context アプリコンテキスト
     * @return 初期化したか
     */
    fun isDataReady(context: Context): Boolean {
        var ret = false

        // Deletion runs area, then tag, then location, each on its own and not inside a
        // transaction.
        val gaDataDao = GeoAreaDaoFactory.getWritableGeoAreaDao(context)
        gaDataDao?.let { gadt ->
            //データベース内のジオ情報を削除
            val bDelete = gadt.deleteAllGeoAreaData()
            GeoAreaDaoFactory.getWritableGeoAreaTagDao(context)?.let { gtdt ->
                //データベース内のタグ情報を削除
                val bgDel = gtdt.deleteAllGeoAreaTagData()
                // If the tag or location DAO is null, the deletions already done stay in place and
                // the method returns false.
                GeoAreaDaoFactory.getWritableGeoAreaLocationDao(context)?.let { gldt ->
                    //データベース内の位置情報を削除
                    val bDeleteAllGeoAreaLocationData = gldt.deleteAllGeoAreaLocationData()
                    // ジオエリアデータ、タグデータ、位置データ削除成功
                    if (bDelete && bgDel && bDeleteAllGeoAreaLocationData) {
                        // True only when all three DAOs were obtained and all three deletes
                        // reported success.
                        ret = true
                    }
                }
            }
        }
        return ret
    }

    /**
     * 登録
     */
    fun registerGeoAreaData(context: Context, gadEntityList: List<ZoneEntity>): Boolean {
        // Any result from executeWithRetry() other than a Boolean counts as failure.
        return TransactionRegisterTask(context, gadEntityList).executeWithRetry() as? Boolean ?: false
    }

    /**
     * 範囲数絞込
     */
    private fun getNearestAreas(inputList: List<ZonePoint>, location: Location?): List<ZonePoint> {
        Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaLocationCloseLocation] galdEntityList サイズ： " + inputList.size)

        // Pre-sized to the cap, since at most REGION_QUANTITY entries are added.
        val lastList = ArrayList<ZonePoint>(REGION_QUANTITY)
        // 位置情報がないとき
        if (location == null || 0.0 == location.latitude || 0.0 == location.longitude) {
            if (REGION_QUANTITY < inputList.size) {
                return inputList.subList(0, REGION_QUANTITY)
            } else {
                return inputList
            }
        }

        // 場所から2点間の距離情報保持用
        val distance = FloatArray(1)
        // Keyed by ZonePoint, so points that are equal under its equals/hashCode collapse into one
        // entry holding the last distance computed.
        val hashMap =  HashMap<ZonePoint, Float>()
        // すべての距離と位置情報をペアで保持
        for (item in inputList) {
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                item.latitude,
                item.longitude,
                distance
            )

            // The point's sequence value is subtracted from the distance in meters. Example: 10500
            // m with sequence 600 gives 9900 and is kept; with sequence 0 it gives 10500, which
            // exceeds REGISTER_RANGE, and the point is dropped.
            val m = distance[0] - item.sequence
            // 権内のリージョン情報のみ
            if (m > REGISTER_RANGE) {
                continue
            }
            hashMap.put(item, m)
        }

        // Sorted ascending by adjusted distance. Kotlin's List.toMap keeps insertion order, so the
        // map below iterates nearest first.
        val list = hashMap.toList().sortedWith(DistanceComparator())
        val sortedMap = list.toMap()
        Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaLocationCloseLocation] ソート後リスト: $sortedMap")

        Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaLocationCloseLocation] --------------- list data ---------------")
        for (i in sortedMap.entries.iterator()) {
            Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaLocationCloseLocation] key: " + i.key + ", value: " + i.value)
            // The cap is checked before adding, so one entry past the cap is logged before the
            // loop breaks.
            if (REGION_QUANTITY <= lastList.size) {
                break
            }
            lastList.add(i.key)
        }
        Logger.logDebug("[PPGeoAreaDataBaseOperator][getCircleGeoAreaLocationCloseLocation] --------------- list data ---------------")
        // May hold fewer than 90 entries, or none at all if every point was out of range.
        return lastList
    }

    /**
     * 近いジオ取得
     * @param context アプリケーションコンテキスト
     * @param currentLocation 端末現在位置
     * @return 位置をもとに近いジオエリア情報取得
     */
    fun getGeoAreasAtLocation(context: Context, currentLocation: Location): List<ZoneEntity>? {
        // 場所もとに近いジオ取得
        val gAdataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
        gAdataDao?.let { it ->
            val polygonList = it.getInsideOutlineGeoAreas(currentLocation)
            if (polygonList == null || polygonList.isEmpty()) {
                Logger.logWarning("[PPGeoAreaDataBaseOperator][getInsideOutlineGeoAreaPolygonList] DB取得失敗. or 0件 : $polygonList")
                return null
            }

            // 位置情報タグを取得する
            val gTagDataDao = GeoAreaDaoFactory.getReadableGeoAreaTagDao(context)
            val gLocDataDao = GeoAreaDaoFactory.getReadableGeoAreaLocationDao(context)
            // The polygon list has already been read; a missing tag or location DAO throws it away
            // and returns null.
            if (gTagDataDao == null || gLocDataDao == null) {
                return null
            }

            for (poly in polygonList) {
                // ジオエリアID一致のタグ情報を取得しセット
                poly.beacons = gTagDataDao.getGeoAreaTagDataWithGeoAreaID(poly.code)
                // The entities returned by the DAO are changed in place, each keyed by its code.
                poly.points = gLocDataDao.getAllGeoAreaLocationDataWithGeoAreaID(poly.code)
            }
            // 位置情報付エリア情報を返却
            return polygonList
        }
        return null
    }

    /**
     * データあるか判定
     * @param context アプリケーションコンテキスト
     * @return true:データがある, false:データ無し(テーブルが無い)
     */
    fun hasAnyGeoAreaData(context: Context): Boolean {
        val gaDataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
        // The result is whatever the table-existence check reports; a null DAO gives false.
        gaDataDao?.let { it -> return it.isExistingGeoAreaDataTable() }

        return false
    }

    /**
     * ジオデータあるか判定
     * @param context アプリケーションコンテキスト
     * @param geoId ジオエリアID
     * @return true:データがある, false:データ無し(テーブルが無い)
     */
    fun hasGeoArea(context: Context, geoId: Int): Boolean {
        val gaDataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
        gaDataDao?.let { it ->
            // Nullでないか
            val geoData = it.getGeoAreaData(geoId)
            geoData?.let {
                // True as soon as any record is found for the id; tags and points are not checked.
                return true
            }
        }

        return false
    }

    /**
     * データ数
     * @return 件数
     */
    fun getGeoAreaCount(context: Context): Int {
        val gaDataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
        gaDataDao?.let {
            return it.getGeoAreaDataRecordCount()
        }
        // A missing DAO gives 0, which callers cannot tell apart from an empty table.
        return 0
    }

    /**
     * ジオID一覧取得
     */
    fun getGeoAreaIds(context: Context): List<Int>? {
        val gaDataDao = GeoAreaDaoFactory.getReadableGeoAreaDao(context)
        gaDataDao?.let {
            return it.getAllGeoAreaIdList()
        }
        // Null means the DAO was unavailable; an empty list comes from the DAO itself.
        return null
    }

    /**
     * データベース登録のためのヘルパー内部クラス
     * geoareaデータ登録
     */
    private class TransactionRegisterTask constructor(context: Context, gadEntityList:  List<ZoneEntity>) :
        RetryTask() {
        private val context: Context = context
        private val gadEntityList = gadEntityList

        /**
         * Returns false with no transaction if there is no helper. Otherwise it saves the areas,
         * builds row lists for tags and points, inserts both, and marks the transaction
         * successful. endTransaction in finally commits only when it has been marked, so any
         * exception rolls back all three tables.
         */
        override fun execute(): Any {
            var db: SQLiteDatabase? = null
            try {
                // ヘルパー取得
                val helper = GeoAreaDatabaseHelper.getInstance(context) ?: return false
                // DB設定
                db = helper.writableDatabase

                // トランザクション開始
                db!!.beginTransaction()

                // ジオエリア登録
                val geoAreaDataDao = GeoAreaDataDAO(db)
                // The areas are written first, inside the same transaction as their tags and
                // points.
                geoAreaDataDao.saveGeoAreaDataList(gadEntityList)

                var tL = ArrayList<List<String>>()
                var lL = ArrayList<List<String>>()
                // エリアごと
                for (geoArea in gadEntityList) {
                    // タグ情報登録
                    for (tag in geoArea.beacons!!) {
                        // Tag row column order: rssi, uuid, macAddress, then a constant "1".
                        // insertAll must expect this same order.
                        var list = ArrayList<String>()
                        list.add(tag.rssi.toString())
                        list.add(tag.uuid.toString())
                        list.add(tag.macAddress.toString())
                        list.add("1")
                        tL.add(list)
                    }
                    // 位置情報登録
                    for (loc in geoArea.points!!) {
                        // Location row column order: pointId, floor, latitude, longitude,
                        // sequence, then a constant "1".
                        var list = ArrayList<String>()
                        list.add(loc.pointId.toString())
                        list.add(loc.floor.toString())
                        list.add(loc.latitude.toString())
                        list.add(loc.longitude.toString())
                        list.add(loc.sequence.toString())
                        list.add("1")
                        lL.add(list)
                    }
                }
                // タグ更新
                val geoTagDataDao = GeoAreaTagDataDao(db)
                // All tag rows from every area go in one batch call, after all areas have been
                // walked.
                geoTagDataDao.insertAll(tL)
                tL.clear()
                // 位置情報更新
                val geoAreaLocationDataDao  = GeoAreaLocationDataDao(db)
                geoAreaLocationDataDao.insertAll(lL)
                lL.clear()
                // コミット
                db.setTransactionSuccessful()
            } catch (th: Exception) {
                Logger.logDebug("[PPGeoAreaDataBaseOperator][registerTransactionGeoAreaData] : " + th.message, th)
                // The exception is logged and rethrown, so executeWithRetry sees the failure and
                // not a false result.
                throw th
            } finally {
                //ジオデータベース　トランザクション　終了
                db?.endTransaction()
            }
            // Reached only when no exception escaped, that is, after the transaction was marked
            // successful.
            return true
        }

    }
}
