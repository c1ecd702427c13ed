/*
 * Singleton entry point for session data. Each method runs one session task through
 * executeWithRetry and narrows the untyped result with instanceof. getAllSessionData gives null
 * for a non-List result, and updateSessionData gives false for a non-Boolean one.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.util.Pair;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.entity.SdkSettings;

/**
 * 主に SessionDatabaseHelper へのアクセスをするクラスです。
 * DB にアクセスし、その結果を取得することができます。
 */
public final class SessionDataOperator {
  /** シングルトンインスタンス */
  public static final SessionDataOperator INSTANCE = new SessionDataOperator();

  private SessionDataOperator() {}

  /**
   * 全セッションデータを取得します。
   *
   * @param context コンテキスト
   * @return 全セッションデータのリスト
   */
  public final List<SdkSettings> getAllSessionData(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Object res = new GetAllSessionDataTask(context).executeWithRetry();
    // Null or any object that is not a List becomes null. The raw cast below does not check
    // element types.
    if (!(res instanceof List)) {
      res = null;
    }
    return (List) res;
  }

  /**
   * セッションデータをDB上で更新します。
   *
   * @param context コンテキスト
   * @param dataList 更新するデータのリスト
   * @return 更新が成功したかどうか。更新対象が空の場合は trueを返す。
   */
  public final boolean updateSessionData(Context context, List<? extends Pair<Boolean, SdkSettings>> dataList) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(dataList, "dataList");

    // No task is created and the database is not opened for an empty list.
    if (dataList.isEmpty()) {
      return true;
    }

    Object res = new UpdateSessionDataTask(context, dataList).executeWithRetry();
    if (!(res instanceof Boolean)) {
      res = null;
    }
    Boolean result = (Boolean) res;
    // A null or non-Boolean result, such as the false from a missing helper, ends up as false.
    return result != null? result : false;
  }
}
