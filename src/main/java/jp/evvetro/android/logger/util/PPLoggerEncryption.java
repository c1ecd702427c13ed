package jp.evvetro.android.logger.util;

/**
 * 暗号化関連 ユーティリティクラス.<br>
 */
public class PPLoggerEncryption {

	// 暗号化処理 定数
	/** 暗号化処理 16進数 */
	public static final int HEX_DECIMAL = 0x0010;
	/** 暗号化処理 16進数最大値 */
	public static final int HEX_SINGLE_MAX = 0x000f;
	/** 暗号化処理 復号KEY */
	public static final int ENCRIPTION_KEY_NUM = 0x0007;

	/**
	 * 文字列暗号化.<br>
	 * <p>文字列をKEYを利用して暗号化する。
	 * 
	 * @param srcStr 暗号化文字列
	 * @return 暗号化された文字列
	 */
	public static String encryptionStr(String srcStr) {

		// Only the first hex digit changes: (digit + 7) & 0xf, e.g. "a" (10) gives 17 & 15 = 1, so
		// "abc" becomes "1bc". Output is lowercase, so "Abc" also becomes "1bc".
		String pre = Integer.toHexString(Integer.parseInt(srcStr.substring(0, 1), HEX_DECIMAL) + ENCRIPTION_KEY_NUM
				& HEX_SINGLE_MAX);
		String ret = pre + srcStr.substring(1);

		return ret;
	}

	/**
	 * 文字列復号. <br>
	 * <p>文字列をKEYを利用して復号する。
	 * 
	 * @param srcStr 復号文字列
	 * @return 復号された文字列
	 */
	public static String decryptionStr(String srcStr) {

		// Inverse of encryptionStr: (1 - 7) & 15 = 10 turns "1bc" back into "abc". Empty input or
		// a non-hex first char throws.
		String pre = Integer.toHexString(Integer.parseInt(srcStr.substring(0, 1), HEX_DECIMAL) - ENCRIPTION_KEY_NUM
				& HEX_SINGLE_MAX);
		String ret = pre + srcStr.substring(1);

		return ret;
	}
}
