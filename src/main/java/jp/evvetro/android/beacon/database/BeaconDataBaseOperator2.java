/*
 * Static entry point for beacon database work, one method per operation. Each method builds a new
 * RetryTask subclass for that operation, runs it through executeWithRetry, and narrows the untyped
 * Object result to the type it returns. If the result is null or of any other type, the method
 * falls back to a default: null for entity lookups, false for Boolean operations, and 0 for the
 * count. The methods share no state, so they can be called in any order.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.entity.ExtendedGeoEntity;

/**
 * ビーコンデータ操作
 */
public final class BeaconDataBaseOperator2 {
    /**
     * Shared instance. The private constructor below means no other instance can be created, but
     * every operation is static anyway.
     */
    public static final BeaconDataBaseOperator2 INSTANCE = new BeaconDataBaseOperator2();

    private BeaconDataBaseOperator2() {
    }

    /**
     * Returns the entity with its tag list attached, or null when no row matches, when a helper is
     * unavailable, or when the task result is not an ExtendedGeoEntity.
     */
    public static ExtendedGeoEntity getBeaconData(final Context context, final String ppbeaconId) {
        Object executeWithRetry = new GetBeaconDataByIdTask(context, ppbeaconId).executeWithRetry();
        if (!(executeWithRetry instanceof ExtendedGeoEntity)) {
            executeWithRetry = null;
        }
        return (ExtendedGeoEntity) executeWithRetry;
    }

    /**
     * ビーコン情報データベースがあるか確認
     *
     * @return ビーコン情報データベースがある場合はtrue, ない場合はfalse
     */
    public static boolean isBeaconTableExisting(final Context context) {
        Object executeWithRetry = new IsBeaconTableExistingTask(context).executeWithRetry();
        // Both a non-Boolean result and Boolean.FALSE become null here, and null then becomes
        // false. The method therefore returns true only when the task returns TRUE.
        if (!(executeWithRetry instanceof Boolean) || !((Boolean) executeWithRetry).booleanValue()) {
            executeWithRetry = null;
        }
        Boolean bool = (Boolean) executeWithRetry;
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    /**
     * @throws Exception ビーコンデータ挿入失敗時
     */
    public static boolean registerBeaconData(final Context context, final List<ExtendedGeoEntity> bdEntityList) {
        // True only when the task returns TRUE after inserting every entity and its tags in
        // transactions. A missing helper comes back from the task as FALSE.
        Object executeWithRetry = new RegisterBeaconDataTask(context, bdEntityList).executeWithRetry();
        if (!(executeWithRetry instanceof Boolean)) {
            executeWithRetry = null;
        }
        Boolean bool = (Boolean) executeWithRetry;
        if (bool != null) {
            // Auto-unboxed, so FALSE from the task is returned unchanged as false.
            return bool;
        }
        return false;
    }

    /**
     * ビーコンデータを更新する
     *
     * @throws Exception データ更新失敗
     * @param bdEntity 更新するビーコンデータ
     * @return ビーコンデータが登録されている場合はtrue, それ以外はfalse
     */
    public static boolean updateBeaconData(final Context context, final ExtendedGeoEntity bdEntity) {
        // The task inserts through insertBeaconData and reports TRUE only for a positive row id.
        // Any other outcome, including a missing helper, gives false here.
        Object executeWithRetry = new UpdateBeaconDataTask(context, bdEntity).executeWithRetry();
        if (!(executeWithRetry instanceof Boolean)) {
            executeWithRetry = null;
        }
        Boolean bool = (Boolean) executeWithRetry;
        if (bool != null) {
            return bool;
        }
        return false;
    }

    /**
     * Like getBeaconData, but the row is found by beacon key, and its tags are looked up by the
     * found entity's uuid.
     */
    public static ExtendedGeoEntity getBeaconDataByKey(final Context context, final String beaconKey) {
        Object executeWithRetry = new GetBeaconDataByKeyTask(context, beaconKey).executeWithRetry();
        if (!(executeWithRetry instanceof ExtendedGeoEntity)) {
            executeWithRetry = null;
        }
        return (ExtendedGeoEntity) executeWithRetry;
    }

    /**
     * ビーコン削除.
     */
    public static boolean deleteAllBeaconData(final Context context) {
        // False when the helper is unavailable or the result is not a Boolean.
        Object executeWithRetry = new DeleteAllBeaconDataTask(context).executeWithRetry();
        if (!(executeWithRetry instanceof Boolean)) {
            executeWithRetry = null;
        }
        Boolean bool = (Boolean) executeWithRetry;
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    /**
     * ビーコンテーブルの行数の取得する
     *
     * @throws Exception データ数の取得失敗
     * @return 登録されているビーコン数
     */
    public static int getBeaconDataCount(final Context context) {
        // Zero stands both for an empty table and for a missing helper or a non-Integer result, so
        // callers cannot tell these cases apart.
        Object executeWithRetry = new CountBeaconDataTask(context).executeWithRetry();
        if (!(executeWithRetry instanceof Integer)) {
            executeWithRetry = null;
        }
        Integer num = (Integer) executeWithRetry;
        if (num != null) {
            return num.intValue();
        }
        return 0;
    }
}
