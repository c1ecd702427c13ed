/*
 * Turns a byte array into a lowercase hex string, two digits per byte.
 */
package jp.evvetro.android.util;

import java.util.Locale;

/**
 * HexUtil.
 *
 */
public final class HexUtil {

    /**
     * instance
     */
    public static final HexUtil instance = new HexUtil();

    private HexUtil() {
    }

    /**
     * Function for converting byte array to HEX string
     *
     * @return hex string
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // toHexString sign-extends negative bytes, so -128 gives "ffffff80" and the last two
            // digits "80" are kept; 10 gives "a", padded to "0a". data must not be null.
            String hex = Integer.toHexString(b);
            if (hex.length() == 1) {
                sb.append("0");
            } else if (hex.length() == 8) {
                hex = hex.substring(6);
            }
            sb.append(hex);
        }
        String result = sb.toString();

        return result.toLowerCase(Locale.getDefault());
    }
}
