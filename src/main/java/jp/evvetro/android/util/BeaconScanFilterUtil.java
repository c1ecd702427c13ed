/*
 * Builds Bluetooth LE scan filters: one matching a fixed service UUID and one matching
 * manufacturer data that carries a given UUID. The manufacturer filter converts the UUID to its 16
 * raw bytes and places them at offset 2 of a 23-byte pattern.
 */
package jp.evvetro.android.util;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Beacon Scan Filter Util
 *
 */
public final class BeaconScanFilterUtil {

    /**
     * instance
     */
    public static final BeaconScanFilterUtil instance = new BeaconScanFilterUtil();

    private BeaconScanFilterUtil() {

    }

    /**
     * The 16-bit service UUID 0x180F expanded onto the Bluetooth base UUID.
     */
    private static final ParcelUuid batteryServiceUuid =
            ParcelUuid.fromString("0000180F-0000-1000-8000-00805f9b34fb");


    /**
     * Drops the dashes and reads each pair of hex digits as one byte, giving 16 bytes; e.g. "a1"
     * gives (10<<4)+1 = 161, stored as byte -95.
     */
    private final byte[] uuidToBytes(UUID uuid){
        final String hexString = uuid.toString().replace("-","");
        final byte[] bytes = new byte[hexString.length()/2];
        for (int i=0;i<bytes.length;i++){
            bytes[i] = (byte)((Character.digit(hexString.charAt(i*2),16)<<4)+Character.digit(hexString.charAt(i*2+1),16));
        }
        return bytes;
    }

    /**
     * フィルタ設定のビルダーを作成
     *
     * @return builderでビルドされたフィルター設定
     */
    @TargetApi(21)
    public final ScanFilter createServiceFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(BeaconScanFilterUtil.batteryServiceUuid);

        return builder.build();
    }

    /**
     * フィルタ設定のビルダーを作成
     *
     * @param uuid フィルタ設定の条件のUUID
     * @return builderでビルドされたフィルター設定
     */
    @TargetApi(21)
    public final ScanFilter createManufacturerFilter(UUID uuid) {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        final byte[] manufacturerData = new byte[23];

        System.arraycopy(uuidToBytes(uuid), 0, manufacturerData, 2, 16);

        // only the 16 UUID bytes are compared
        final byte[] manufacturerMask = new byte[]{
                0,0,
                (byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
                (byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
                0,0,0,0,0
        };
        // Matches only advertisements under manufacturer id 0x4c; the data and mask arrays have
        // the same 23-byte length.
        builder.setManufacturerData(0x4c, manufacturerData, manufacturerMask);

        return builder.build();
    }

}
