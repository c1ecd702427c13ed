/*
 * Builds a directory path on external storage, reads a file back as a list of its non-empty lines,
 * and appends one line to a file after creating its directory. Read and append are static
 * synchronized, so they share the class lock and do not interleave; writeToFile does the raw write
 * and takes no lock itself. Paths are joined by plain string concatenation, so separators must
 * already be present where the parts meet.
 */
package jp.evvetro.android.logger.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイル関連 汎用ユーティリティクラス.<br>
 */
public class PPLoggerFileUtil {

	/**
	 * 外部ストレージパス取得.<br>
	 * <p>外部ストレージに対しPPの生成先ディレクトリのパスを取得する。
	 * 
	 * @param outerDirPath 外部ストレージ配下のディレクトリパス
	 * @return 外部ストレージパス<br>
	 */
	@SuppressLint("NewApi")
	public static String getExternalStorageFileDir(String outerDirPath) {

		String ret;
		// The result is null unless external storage is emulated; the caller's path is appended
		// directly to the storage root.
		if (Environment.isExternalStorageEmulated()) {
			ret = Environment.getExternalStorageDirectory().getPath() + outerDirPath;
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * 指定ファイル全データ取得. <br>
	 * <p>指定ファイルパスのデータを全て取得する。
	 * 
	 * @param outerFilePath 外部フォルダパス。
	 * @param fileName ファイル名
	 * @return データ群
	 * @throws IOException
	 */
	public static synchronized List<String> loadAllDataInFile(String outerFilePath, String fileName) throws IOException {

		List<String> ret;
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(outerFilePath)) {
			ret = null;
		} else {
			File file = new File(outerFilePath + fileName);
			// A missing path or a directory gives null, not an empty list, so callers can tell it
			// apart from a file with no lines.
			if ((!file.exists()) || !file.isFile()) {
				ret = null;
			} else {
				List<String> tmpDataList = new ArrayList<String>();
				FileInputStream fileStream = new FileInputStream(file);
				InputStreamReader streamReader = new InputStreamReader(fileStream);
				BufferedReader br = new BufferedReader(streamReader);
				String dataStr;
				try {
					while ((dataStr = br.readLine()) != null) {
						// Blank lines are dropped, so a file holding only empty lines returns an
						// empty list.
						if (!TextUtils.isEmpty(dataStr)) {
							tmpDataList.add(dataStr);
						}
					}
				} finally {
					br.close();
					streamReader.close();
					fileStream.close();
				}

				ret = tmpDataList;
			}
		}
		return ret;
	}

	/**
	 * 指定文字列をファイルに保存.<br>
	 * <p>指定文字列を指定パスのファイルに追記保存する。
	 * 
	 * @param outerFilePath 保存先フォルダパス
	 * @param fileName ファイル名
	 * @param saveStr 保存文字列。<br>
	 * 区切りとして改行コード「\n」を付加する。<br>
	 * @return 保存の結果 boolean<br>
	 * true 保存完了<br>
	 * false 保存失敗<br>
	 * @throws IOException
	 */
	public static synchronized boolean saveStringToFile(String outerFilePath, String fileName, String saveStr)
			throws IOException {

		boolean ret = true;
		// fileName is not checked here, so an empty name makes the target the directory path
		// itself.
		if (TextUtils.isEmpty(saveStr) || TextUtils.isEmpty(outerFilePath)) {
			ret = false;
		} else {
			File externalDir = new File(outerFilePath);

			if (!externalDir.exists()) {
				// false comes back only for empty input or a failed mkdirs; a failed write throws
				// IOException from writeToFile instead.
				if (!externalDir.mkdirs()) {
					ret = false;
				}
			}

			if (ret) {
				String writeStr = saveStr + "\n";
				PPLoggerFileUtil.writeToFile(outerFilePath + fileName, writeStr, true);
			}
		}
		return ret;
	}

	/**
	 * ファイルに書き込み.<br>
	 * <p>ファイル書き込み処理を行う。
	 * 
	 * @param filePath
	 * @param writeStr
	 * @param append true:追記 false:上書き。
	 * @throws IOException
	 */
	public static void writeToFile(String filePath, String writeStr, boolean append) throws IOException {

		FileOutputStream fos = new FileOutputStream(filePath, append);
		try {
			// getBytes uses the platform default charset, and close runs in finally even when
			// write or flush fails.
			fos.write(writeStr.getBytes());
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
