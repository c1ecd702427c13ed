package jp.evvetro.android.ble.scan

import android.content.Context
import java.util.Locale
import jp.evvetro.android.beacon.scan.HexFormatter
import jp.evvetro.android.entity.ExtendedGeoEntity

/**
 * Reads the advertisement bytes BeaconSessionTask2 receives from the scan callbacks.
 *
 * An iBeacon is a manufacturer-specific AD structure (type 0xFF) of Apple (company 0x004C, little
 * endian) with the iBeacon prefix 0x02 0x15, then the 16-byte proximity UUID, major and minor (big
 * endian) and the measured power.
 *
 * A PP beacon advertises, after the flags, the Battery Service UUID 0x180F and 20 bytes of
 * service data for it, at offsets 11 to 30 of the record (BeaconSessionTask2.isAppleiBeaconRecord
 * checks the header, BeaconAuthRequest sends those 20 bytes to the server).
 */
object ScanRecordUtil {
    private const val AD_TYPE_MANUFACTURER = 0xff
    private const val APPLE_COMPANY_ID = 0x004c
    private const val PP_DATA_OFFSET = 11
    private const val PP_DATA_LENGTH = 20

    /**
     * [UUID (upper case, with hyphens, as beacon_data stores it), major, minor] as decimal strings,
     * or an empty list when the record holds no iBeacon structure.
     */
    fun parseIBeaconValues(scanRecord: ByteArray): List<String> {
        var pos = 0
        while (pos < scanRecord.size) {
            val length = scanRecord[pos].toInt() and 0xff
            if (length == 0 || pos + length >= scanRecord.size) {
                break
            }
            val type = scanRecord[pos + 1].toInt() and 0xff
            val data = pos + 2
            // company id (2) + prefix (2) + UUID (16) + major (2) + minor (2) + power (1) = 25
            if (type == AD_TYPE_MANUFACTURER && length - 1 >= 25
                && (scanRecord[data].toInt() and 0xff) or ((scanRecord[data + 1].toInt() and 0xff) shl 8) == APPLE_COMPANY_ID
                && scanRecord[data + 2] == 0x02.toByte() && scanRecord[data + 3] == 0x15.toByte()
            ) {
                val hex = HexFormatter.format(scanRecord.copyOfRange(data + 4, data + 20))
                val uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) +
                        "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32)
                val major = readUInt16(scanRecord, data + 20)
                val minor = readUInt16(scanRecord, data + 22)
                return listOf(uuid.uppercase(Locale.ENGLISH), major.toString(), minor.toString())
            }
            pos += length + 1
        }
        return emptyList()
    }

    /**
     * The key a PP beacon is listed under (pp_beacon_data._beaconkey): its service data as it is
     * sent, in hex. A record cut short gives the bytes it has.
     */
    fun getBeaconKey(scanRecord: ByteArray): String {
        val end = minOf(scanRecord.size, PP_DATA_OFFSET + PP_DATA_LENGTH)
        if (end <= PP_DATA_OFFSET) {
            return ""
        }
        return HexFormatter.format(scanRecord.copyOfRange(PP_DATA_OFFSET, end))
    }

    /**
     * The service data of a PP beacon is encrypted with a key the SDK does not hold in its code;
     * no local decryption is done, so this gives null and the caller has the server authenticate
     * the packet (BeaconAuthRequest).
     */
    @Suppress("UNUSED_PARAMETER")
    fun decryptBeaconData(context: Context, scanRecord: ByteArray, ppBeacon: ExtendedGeoEntity): ByteArray? {
        return null
    }

    /** The battery level: the first byte of decrypted service data, unsigned (0 when empty). */
    fun getBattery(decrypted: ByteArray): Int {
        return if (decrypted.isEmpty()) 0 else decrypted[0].toInt() and 0xff
    }

    private fun readUInt16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
}
