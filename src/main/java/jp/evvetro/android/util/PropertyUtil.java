/*
 * Reads and writes java.util.Properties as XML files under the app's internal files directory, and
 * wraps key lookups. Both file methods build the directory path by plain string concatenation of
 * getFilesDir() and dirName, so dirName must begin with a separator: "/conf" works, while "conf"
 * yields a sibling path such as ".../filesconf". Both file methods are synchronized on the one
 * shared instance, so a load and a store made through this class do not interleave.
 */
package jp.evvetro.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertyUtil {

    public static final PropertyUtil INSTANCE = new PropertyUtil();

    private PropertyUtil() {

    }

    /**
     * PropertyオブジェクトからKeyから値を取得.
     *
     * @param config 対象Propertyオブジェクト.
     * @param key    取得対象キー.
     * @return       キーに対する値(key指定したキーがなかった場合はnullを返却する）.
     */
    public String getPropertyValue(Properties config, String key) {
        // Returns null for an absent key; a present key whose value is not a String also yields
        // null from getProperty.
        return config.containsKey(key) ? config.getProperty(key) : null;
    }

    /**
     * Propertyオブジェクトにキーが存在するかチェック.
     *
     * @param config PropertyオブジェクトにKeyが存在するか判定.
     * @param key    確認対象キー.
     * @return       存在する場合はtrue.<br/>
     *               存在しない場合はfalse.
     */
    public boolean containsProperty(Properties config, String key) {
        return config.containsKey(key);
    }

    /**
     * Propertyオブジェクトを返却.<br/>
     * - Propertyオブジェクトがない場合はnullを返却する.
     *
     * @param fileName ファイル名.
     * @param dirName  フォルダ名.
     * @return         Propertyオブジェクト.
     */
    public synchronized Properties loadProperties(String fileName, String dirName, Context context) {
        Properties config = new Properties();
        try {
            String fileFullPath = context.getFilesDir().toString() + dirName;
            File cacheDir = new File(fileFullPath);
            // The directory is created even when loading, and the mkdirs result is not checked; a
            // failure surfaces later when the file is opened.
            cacheDir.mkdirs();

            File cacheFile = new File(cacheDir, fileName);
            // A missing file returns null rather than an empty Properties, so callers must check
            // for null.
            if (cacheFile.exists()) {
                InputStream input;
                input = new FileInputStream(cacheFile);
                // InvalidPropertiesFormatException is an IOException, so malformed XML also ends
                // in the catch below and returns null.
                config.loadFromXML(input);
            } else {
                Logger.INSTANCE.logDebug("PPPropertyUtil#getProperties File(" + cacheFile + ") is not exists.");
                return null;
            }
        } catch (IOException e) {
            Logger.INSTANCE.logException("getProperties", e);
            return null;
        }
        return config;
    }

    /**
     * Propertyオブジェクト保存処理.
     *
     * @param config    保存対象Proertyオブジェクト.
     * @param fileName  保存ファイル名.
     * @param dirName   ファイル格納親ディレクトリ名称.
     */
    public synchronized void storeProperties(Properties config, String fileName, String dirName, Context context) {
        String fileFullPath = context.getFilesDir().toString() + dirName;
        File cacheDir = new File(fileFullPath);
        cacheDir.mkdirs();
        File cacheFile = new File(cacheDir, fileName);

        FileOutputStream output = null;
        try {
            // FileOutputStream truncates any existing file. A failure is only logged, and the
            // caller gets no signal.
            output = new FileOutputStream(cacheFile);
            config.storeToXML(output, null);
        } catch (IOException e) {
            Logger.INSTANCE.logError("[PPPropertyUtil][storeXML] : " + e.getMessage(), e);
        } finally {
            try {
                if (null != output) {
                    // Closing in finally releases the stream even when storeToXML throws part-way.
                    output.close();
                }
            } catch (IOException e) {
                Logger.INSTANCE.logError("[PPPropertyUtil][storeXML] : " + e.getMessage(), e);
            }
        }
    }
}
