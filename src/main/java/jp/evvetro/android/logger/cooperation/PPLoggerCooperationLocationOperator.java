/*
 * Builds a location record for outside consumers from either a given Location or the best
 * last-known one, and hands it to a cooperation listener. A fix from a non-GPS provider is
 * delivered at once. A GPS fix makes the object register a GPS status listener and request
 * location updates, then wait for the first satellite status event, which adds the satellite count
 * and an SNR list before delivery. The manager, the entity and the listener are shared fields that
 * cleanUp nulls, also setting isProcessEnd. Because cleanUp also nulls mContext, a later
 * startProcess call on the same instance returns false, so each instance serves one request.
 */
package jp.evvetro.android.logger.cooperation;

import android.Manifest;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.evvetro.android.logger.PPLoggerPermissionUtil;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.PPLoggerLocationUtil;

/**
 * 外部情報連携の位置情報取得を行う為のクラス
 *
 */
public class PPLoggerCooperationLocationOperator {


    /**
     * 日付フォーマット
     */
    public static final String COOPERATION_DATE_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * SNRの上限を判断する値
     */
    public static final int SATELLITE_SNR_UPPER_LIMIT = 100;
    /**
     *SNRの下限を判断する値
     */
    public static final int SATELLITE_SNR_LOWER_LIMIT = 0;

    /**
     *　SNR降順リストの最大数
     */
    public static final int SATELLITE_SNR_MAX_LIST = 20;

    /**
     * コンテキスト
     */
    public Context mContext;
    /**
     * 外部提供用 Result
     */
    public PPLoggerCooperationLocationEntity mCooperationLocationEntity;
    /**
     * 処理終了フラグ
     */
    public boolean isProcessEnd = false;
    /**
     *　外部情報連携リスナー
     */
    public PPLoggerCooperationListener mCooperationListener;

    /**
     * ロケーションマネージャー
     */
    public LocationManager mLocationManager;

    /**
     * GpsStatusイベントを処理するかどうかのフラグ
     */
    public boolean isGpsStatusProcess = true;

    /**
     * GPSステータスリスナ<br>
     * 衛星数とSNRを取得して外部へ通知し、<br>
     * 処理後はリスナーを解除してリソースを開放する
     */
    public final GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            // Only GPS_EVENT_SATELLITE_STATUS is acted on; every other event falls to the default
            // branch and is ignored.
            switch (event) {
                //SNR,衛星数の取得
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // This break is outside the try, so when the flag is false no finally block
                    // runs: both listeners stay registered and no cleanup happens.
                    if (!isGpsStatusProcess) {
                        //処理対象外の場合は何もしない
                        break;
                    }
                    try {
                        // A break inside the try still runs the finally block below, so a missing
                        // manager or entity still unregisters the listeners and calls cleanUp.
                        if (mLocationManager == null) {
                            //ロケーションマネージャーがないため処理を行わない
                            break;
                        }
                        if (mCooperationLocationEntity == null) {
                            //位置情報オブジェクトがないため処理を行わない
                            break;
                        }
                        int gCnt = 0; // 衛星数
                        // Passing null asks the manager for a new GpsStatus object rather than
                        // refilling an existing one.
                        GpsStatus status = mLocationManager.getGpsStatus(null);
                        Iterable<GpsSatellite> satellites = status.getSatellites();
                        ArrayList<Float> gSnrs = new ArrayList<>(); // SNR列
                        // Every satellite is counted, but only SNRs strictly between 0 and 100 are
                        // kept. For example, SNRs 0, 35.5, 100 and 22 give a count of 4 and a list
                        // of 35.5 and 22.
                        for (GpsSatellite satellite : satellites) {
                            //衛星数加算、SNRの設定
                            if (SATELLITE_SNR_LOWER_LIMIT < satellite.getSnr() && SATELLITE_SNR_UPPER_LIMIT > satellite.getSnr()) {
                                //範囲内のSNRのみリストに追加
                                gSnrs.add(satellite.getSnr());
                            }
                            gCnt++;
                        }
                        // The count is stored as a decimal string, e.g. "4".
                        mCooperationLocationEntity.setGCnt(String.valueOf(gCnt));
                        mCooperationLocationEntity.setGSnrs(getDescendingOrderSatelliteList(gSnrs));
                        // Delivery happens at most once per instance, because the finally block
                        // then unregisters this listener and nulls the listener field.
                        if (mCooperationListener != null) {
                            mCooperationListener.onCreateLocationData(mCooperationLocationEntity);
                        }
                    } catch (SecurityException e) {
                        //ログへの書き込みは行わない
                        //リスナーの登録解除とオブジェクトの掃除は後の処理でする
                    } catch (Exception e) {
                        // A SecurityException above is swallowed silently, while any other
                        // exception is passed to the error log task.
                        PPLoggerErrorLogTask.generateErrorLog(mContext,
                                PPLoggerExceptionFactory.generateException(e));
                    } finally {
                        // This runs after success, after an early break and after an exception, so
                        // the first satellite status event always ends the GPS request.
                        try {
                            if (mLocationManager != null) {
                                mLocationManager.removeGpsStatusListener(mGpsStatusListener);
                            }
                            removeLocationListener();
                        } catch (SecurityException e) {
                            //ログへの書き込みは行わない
                        } catch (Exception e) {
                            // mContext is still set at this point, because cleanUp runs only in
                            // the inner finally after logging.
                            PPLoggerErrorLogTask.generateErrorLog(mContext,
                                    PPLoggerExceptionFactory.generateException(e));
                        } finally {
                            //オブジェクトの掃除は必ず行う
                            cleanUp();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Location updates are requested only on the GPS branch, alongside the status listener. The
     * first fix simply unregisters this listener; the fix itself is not read.
     */
    public LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try {
                //位置情報の更新
                //ここで位置情報の更新リスナーを解除すれば、最初に取得した位置情報のみでGPSが停止される
                removeLocationListener();
            } catch (SecurityException e) {
                //ログへの書き込みは行わない
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(mContext,
                        PPLoggerExceptionFactory.generateException(e));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            //Required but never use
        }

        @Override
        public void onProviderEnabled(String provider) {
            //Required but never use
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //Required but never use
        }
    };

    /**
     *コンストラクタ
     *
     * @param context   コンテキスト
     * @param listener  外部情報連携リスナー
     */
    public PPLoggerCooperationLocationOperator(Context context, PPLoggerCooperationListener listener) {
        //引数をフィールドに保持
        mContext = context;
        // The manager is fetched once here. cleanUp nulls it, and prepareCooperationLocation
        // fetches it again if it is null.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mCooperationListener = listener;
        //処理終了フラグをfalseで初期化
        isProcessEnd = false;
    }


    /**
     * 処理の開始
     *
     *
     * @param location   取得済みのロケーションデータ、なければnull
     * @param locationKind ロケーション取得契機(LOCATION_KIND)
     * @return true リクエスト成功(非同期処理開始) false リクエスト失敗(コールバック発動しない)
     */
    public boolean startProcess(Location location, int locationKind) {
        //コンテキストがnullの場合は正常な処理を行うことはできないので、falseを返す
        if (mContext == null) {
            // A false result means startProcess started no asynchronous request.
            return false;
        }
        // A null location means the best last-known fix is looked up instead.
        if (location == null) {
            //渡された位置情報がnullの場合は、取得済みのロケーション情報を利用する。
            return prepareLastKnownLocation(locationKind);
        } else {
            //ロケーション結果が取得できた場合の処理
            return prepareCooperationLocation(location, locationKind);
        }
    }

    /**
     * リソースの開放
     * 特に問題がなく、処理が終了したときに呼ばれる
     */
    public void cleanUp() {
        //各プロパティに代入しているインスタンスをすべて開放し、nullを代入
        mContext = null;
        // Clearing these fields makes pending callbacks find null references and stop, and the
        // null mContext makes a later startProcess return false.
        mLocationManager = null;
        mCooperationLocationEntity = null;
        mCooperationListener = null;

        //処理終了フラグをtrueに設定
        isProcessEnd = true;
    }

    /**
     * 処理が終了しているかの判定<br>
     * true:処理が終了している<br>
     * false:処理中<br>
     *
     * @return true:処理が終了 false:処理中
     */
    public boolean isProcessEnd() {
        // Becomes true only once cleanUp has run; until then a request may still be waiting for a
        // GPS status event.
        return isProcessEnd;
    }

    /**
     * 位置情報更新リスナー削除<br>
     */
    public void removeLocationListener() {
        if (mLocationManager != null) {
            // Guarded because cleanUp may already have nulled the manager.
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * プロパティのセット<br>
     * @param location 取得ロケーション
     * @param locationKind ロケーション取得契機(LOCATION_KIND)
     */
    public void setCooperationLocationEntity(Location location, int locationKind) {
        // Any exception, such as a null location, is logged, and the entity may be left partly
        // filled.
        try {
            //必ず新規に生成する。
            mCooperationLocationEntity = new PPLoggerCooperationLocationEntity();
            //プロパティにセット
            mCooperationLocationEntity.setLon(String.valueOf(location.getLongitude()));

            mCooperationLocationEntity.setLat(String.valueOf(location.getLatitude()));

            mCooperationLocationEntity.setSpd(String.valueOf(location.getSpeed()));

            mCooperationLocationEntity.setHigh(String.valueOf(location.getAltitude()));

            mCooperationLocationEntity.setDirect(String.valueOf(location.getBearing()));

            mCooperationLocationEntity.setAccH(String.valueOf(location.getAccuracy()));

            mCooperationLocationEntity.setLocationType(locationKind);

            // GSet is 1 when the utility reports GPS enabled and 0 otherwise.
            mCooperationLocationEntity.setGSet(PPLoggerLocationUtil.isGpsEnabled(mContext) ? 1 : 0);

            // The fix time is formatted in the default time zone as 17 digits: year, month, day,
            // hour, minute, second and milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat(COOPERATION_DATE_FORMAT);
            String timeStr = sdf.format(location.getTime());
            mCooperationLocationEntity.setGTime(timeStr);
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext,
                    PPLoggerExceptionFactory.generateException(e));
        }
    }

    /**
     * SNRの降順リストを取得し、正常系の値を取得する
     * 異常系は 空文字として返却する
     *
     * @param locationList 値が正常系のSNR
     * @return String 単発:SNR値  複数:SNR/SNR・・・
     */
    private String getDescendingOrderSatelliteList(ArrayList<Float> locationList) {
        // A null or empty list yields the empty string, which also keeps the trailing-slash
        // deletion below from running on an empty builder.
        String result = "";
        if (locationList == null || locationList.size() == 0 ) {
            return result;
        }
        // Sorts the caller's list in place, from the highest SNR to the lowest.
        Collections.sort(locationList, new Comparator<Float>() {
            @Override
            public int compare(Float o1, Float o2) {
                //降順にするため引数の順序を逆にしている
                return Float.compare(o2, o1);
            }
        });
        StringBuilder descendingBuilder = new StringBuilder();
        int count = 0;
        for (Float descendingList : locationList) {
            // At most 20 values are written, so any weaker SNRs past that count are dropped.
            if (SATELLITE_SNR_MAX_LIST <= count) {
                break;
            }
            // Each value is followed by a slash, so a list of 22.0 and 35.5 builds "35.5/22.0/"
            // before the final slash is removed.
            descendingBuilder.append(descendingList).append("/");
            count++;
        }
        //文字列の最後に余分な"/"が存在するので削除
        descendingBuilder.deleteCharAt(descendingBuilder.length() - 1);
        // The list holds at least one value here, so the builder held at least one slash to
        // delete.
        result = descendingBuilder.toString();
        return result;
    }

    /**
     * 渡されたロケーション情報の解析・保持を行う
     * @param location 位置情報
     * @param locationKind ロケーション取得契機(LOCATION_KIND)
     * @return リクエスト成功(非同期処理開始)かどうか
     *          (true:成功 false:失敗)
     */
    private boolean prepareCooperationLocation(Location location, int locationKind) {
        //PPLoggerCooperationLocationEntityにセット
        setCooperationLocationEntity(location, locationKind);
        //外部からのnullセットに対処する
        if(mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        //正常系の位置情報が取れた場合の処理
        //プロバイダの取得
        String loggerProvider = location.getProvider();

        // On this GPS branch the result is delivered asynchronously once satellite status arrives;
        // other providers are delivered synchronously.
        if (LocationManager.GPS_PROVIDER.equals(loggerProvider)) {
            //プロバイダが GPSの場合
            //精度表明用フラグの設定
            mCooperationLocationEntity.setPrv(PPLoggerCooperationLocationEntity.PositioningMode.Gps.getMode());
            // True is returned both when the listener was registered and when registration failed
            // and the data was delivered at once without satellite fields.
            try {
                //GPSステータスリスナ登録
                //登録失敗時のFalseチェックは必須
                //登録失敗していた場合コールバックが発動しないので処理の終了処理を行う
                if (mLocationManager.addGpsStatusListener(mGpsStatusListener)) {
                    //位置情報
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                } else {
                    //GPSステータスリスナ登録失敗時
                    if (mCooperationListener != null) {
                        // When registration fails no status callback will come, so the entity is
                        // delivered here without satellite count or SNR.
                        mCooperationListener.onCreateLocationData(mCooperationLocationEntity);
                    }
                    //リソースの開放
                    cleanUp();
                }
                return true;
            } catch (SecurityException e) {
                //権限エラー時はログを出さずに失敗を返す
                return false;
            } catch (Exception e) {
                // After logging, control falls through to the final return false, with no delivery
                // and no cleanUp on this path.
                PPLoggerErrorLogTask.generateErrorLog(mContext,
                        PPLoggerExceptionFactory.generateException(e));
            }
        } else {
            //プロバイダが GPSでない場合
            //精度表明用フラグの設定
            mCooperationLocationEntity.setPrv(PPLoggerLocationUtil.judgeNetworkProvider(location.getExtras()));
            //外部提供用 Entity offer
            if (mCooperationListener != null) {
                // Prv is set from the location extras via the utility before this synchronous
                // delivery.
                mCooperationListener.onCreateLocationData(mCooperationLocationEntity);
            }
            //リソースの開放
            cleanUp();
            // Non-GPS fixes finish here, so the caller gets true after the callback has already
            // run.
            return true;
        }

        // Reached only when the GPS branch throws something other than a SecurityException.
        return false;
    }

    /**
     * 最後の取得位置情報の取得・保持を行う
     * @param locationKind     ロケーション取得契機(LOCATION_KIND)
     * @return  リクエスト成功(非同期処理開始)かどうか
     *                       (true:成功 false:失敗)
     */
    private boolean prepareLastKnownLocation(int locationKind) {
        if (mContext == null) {
            return false;
        }
        Location locationByGps = null;
        Location locationByNW = null;
        Location result = null;
        try {
            //位置情報の取得
            //ACCESS_FINE
            if (PPLoggerPermissionUtil.isPermissionEnable(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A GPS last-known fix is read only with fine permission.
                locationByGps = PPLoggerLocationUtil.getLastKnownLocation(mContext,
                        LocationManager.GPS_PROVIDER);

            }
            //ACCESS_FINE または ACCESS_COARSE
            if (PPLoggerPermissionUtil.isPermissionEnable(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    PPLoggerPermissionUtil.isPermissionEnable(mContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A network last-known fix needs either fine or coarse permission, so with only
                // coarse permission the GPS candidate stays null.
                locationByNW = PPLoggerLocationUtil.getLastKnownLocation(mContext,
                        LocationManager.NETWORK_PROVIDER);
            }

            //最終取得位置情報から正常系のオブジェクトを抽出し、登録
            result = PPLoggerLocationUtil.getBestLocation(locationByGps, locationByNW);

            // When neither provider gave a fix the listener gets onNoLocation with an unknown
            // provider, and false is returned.
            if (result == null) {
                //取得できる位置情報がなかった場合の処理
                mCooperationListener.onNoLocation(locationKind, "不明", "prepareLastKnownLocation: location is null.");
                return false;
            }
            //リクエスト終了
            return prepareCooperationLocation(result, locationKind);
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext,
                    PPLoggerExceptionFactory.generateException(e));
            // The provider defaults to "不明" and is replaced by the chosen fix's provider when one
            // was found before the exception.
            String provider = "不明";
            if (result != null) {
                provider = result.getProvider();
            }
            mCooperationListener.onNoLocation(locationKind, provider, e.getMessage());
        }
        // Reached only after an exception has been logged and reported through onNoLocation.
        return false;
    }

}
