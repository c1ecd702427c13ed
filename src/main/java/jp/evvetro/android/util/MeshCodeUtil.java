/*
 * Converts a latitude and longitude into six nested grid codes, each one extending the previous
 * one. One StringBuilder is appended level by level, and each array slot takes a snapshot of it,
 * so meshCodes[n] always begins with meshCodes[n-1]. Each level takes the integer part of a scaled
 * coordinate as its digits and passes the fractional remainder on to be scaled for the next level.
 * A negative coordinate is made positive first and marked with an "S" or "W" prefix.
 */
package jp.evvetro.android.util;

import java.util.Locale;

public final class MeshCodeUtil {

    public static final MeshCodeUtil INSTANCE = new MeshCodeUtil();

    private MeshCodeUtil() {

    }

    /**
     * 緯度経度からメッシュコードを取得.
     *
     * @param latitude  緯度.
     * @param longitude 経度.
     * @return          1次から6次までのメッシュコード.
     */
    public static String[] toMeshCodes(double latitude, double longitude) {
        String[] meshCodes = new String[6];
        StringBuilder sb = new StringBuilder();

        // 南半球の場合は、"S"を付ける.
        if (latitude < 0) {
            sb.append("S");
            // From here on both coordinates are non-negative, so every (int) cast truncates toward
            // zero and acts as a floor.
            latitude *= -1;
        }
        // 西半球の場合は、"W"を付ける.
        if (longitude < 0) {
            sb.append("W");
            longitude *= -1;
        }

        // 1次メッシュ: 緯度は1.5倍の整数部、経度は100を引いた整数部
        double latTemp1 = latitude * 1.5f;
        double lonTemp1 = longitude;

        int latTemp1Int = (int) latTemp1;
        int lonTemp1Int;
        String code1;
        // latTemp1 reaches 100 only when latitude is at least about 66.67, and then three digits
        // appear inside brackets, as in "[100]".
        if (latTemp1 < 100) {
            code1 = String.format(Locale.US, "%1$02d", latTemp1Int);
        } else {
            // 100以上の場合は、"[]"で囲んで表記
            code1 = String.format(Locale.US, "[%1$02d]", latTemp1Int);
        }
        sb.append(code1);
        String lonCode1;
        // Longitude 139.7 becomes 39.7 and gives "39"; a longitude under 100 cannot have 100
        // subtracted without going negative, so its raw integer part is bracketed instead.
        if (lonTemp1 >= 100) {
            lonTemp1 -= 100;
            lonTemp1Int = (int) lonTemp1;
            lonCode1 = String.format(Locale.US, "%1$02d", lonTemp1Int);
        } else {
            // 経度100度未満の場合は、"[]"で囲んで表記
            lonTemp1Int = (int) lonTemp1;
            lonCode1 = String.format(Locale.US, "[%1$02d]", lonTemp1Int);
        }
        sb.append(lonCode1);
        meshCodes[0] = sb.toString();

        // 2次メッシュ: 1次メッシュの端数を8分割
        double latTemp1r = latTemp1 - latTemp1Int;
        double lonTemp1r = lonTemp1 - lonTemp1Int;
        double latTemp2 = latTemp1r * 8;
        double lonTemp2 = lonTemp1r * 8;

        int latTemp2Int = (int) latTemp2;
        int lonTemp2Int = (int) lonTemp2;
        sb.append(String.valueOf(latTemp2Int));
        sb.append(String.valueOf(lonTemp2Int));
        meshCodes[1] = sb.toString();

        // 3次メッシュ: 2次メッシュの端数を10分割
        double latTemp2r = latTemp2 - latTemp2Int;
        double lonTemp2r = lonTemp2 - lonTemp2Int;

        // Each remainder lies in [0, 1), so ten divisions yield single digits 0-9; floating-point
        // error in the remainder can move a value that sits exactly on a boundary.
        double latTemp3 = latTemp2r * 10;
        double lonTemp3 = lonTemp2r * 10;

        int latTemp3Int = (int) latTemp3;
        int lonTemp3Int = (int) lonTemp3;
        sb.append(String.valueOf(latTemp3Int));
        sb.append(String.valueOf(lonTemp3Int));
        meshCodes[2] = sb.toString();

        // 4次メッシュ: 3次メッシュの端数を2分割し、1-4の番号で表記
        double latTemp3r = latTemp3 - latTemp3Int;
        double lonTemp3r = lonTemp3 - lonTemp3Int;

        // The values are doubled in place, so the fractions taken at 129 come from these doubled
        // values and not from the original remainders.
        latTemp3r *= 2;
        lonTemp3r *= 2;

        int latTemp3rInt = (int) latTemp3r;
        int lonTemp3rInt = (int) lonTemp3r;
        // Each half index is 0 or 1, giving codes 1 to 4; for example, the upper latitude half (1)
        // and lower longitude half (0) give 1 + 0 + 2 = 3.
        int code4Int = 1 + lonTemp3rInt + latTemp3rInt * 2;
        sb.append(String.valueOf(code4Int));
        meshCodes[3] = sb.toString();

        // 5次メッシュ: 4次メッシュの端数を2分割し、1-4の番号で表記
        double latTemp4 = (latTemp3r - latTemp3rInt) * 2;
        double lonTemp4 = (lonTemp3r - lonTemp3rInt) * 2;

        int latTemp4rInt = (int) latTemp4;
        int lonTemp4rInt = (int) lonTemp4;
        // The same 1-4 numbering is applied to the next halving; the fifth and sixth levels each
        // add one more digit.
        int code5Int = 1 + lonTemp4rInt + latTemp4rInt * 2;
        sb.append(String.valueOf(code5Int));
        meshCodes[4] = sb.toString();

        // 6次メッシュ: 5次メッシュの端数を2分割し、1-4の番号で表記
        double latTemp4r = latTemp4 - latTemp4rInt;
        double lonTemp4r = lonTemp4 - lonTemp4rInt;

        latTemp4r *= 2;
        lonTemp4r *= 2;

        int latTemp5rInt = (int) latTemp4r;
        int lonTemp5rInt = (int) lonTemp4r;
        int code6Int = 1 + lonTemp5rInt + latTemp5rInt * 2;
        sb.append(String.valueOf(code6Int));
        meshCodes[5] = sb.toString();

        return meshCodes;
    }
}
