package jp.evvetro.android.beacon.scan

/**
 * Bytes as upper-case hex digits, two per byte and no separators: the form of PP beacon keys
 * (ScanRecordUtil.getBeaconKey) and of the packets BeaconAuthRequest logs.
 */
object HexFormatter {
    fun format(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(String.format("%02X", b.toInt() and 0xff))
        }
        return sb.toString()
    }
}
