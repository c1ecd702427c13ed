/*
 * Stateless string helpers: SQL-style single-quote escaping, lenient double parsing, joining and
 * splitting that skip empty pieces, and conversion between flat String maps and JSONObject. Most
 * failures turn into fallbacks such as 0.0, null or skipped entries. The exception is jsonToMap,
 * which lets JSONException reach the caller.
 */
package jp.evvetro.android.util

import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.regex.Pattern

internal object StringUtils {
    @JvmField
    val instance: StringUtils = this


    /**
     * 指定の文字列内の指定文字列（シングルクオート）をエスケープ（'を２つ重ねて''）
     *
     * @param str 対象となる文字列
     * @return String エスケープされた文字列
     */
    fun escapeSingleQuote(str: String): String {
        val pattern = Pattern.compile("'")
        val matcher = pattern.matcher(str)
        // Every ' is doubled, so "it's" becomes "it''s".
        return matcher.replaceAll("''")
    }

    /**
     * 渡された文字列をDoubleに変換
     *
     * @param num Double形式の文字列
     * @return Double型の数値
     */
    fun parseDouble(num: String): Double {

        // Null or empty input and unparsable text both yield 0.0, so a caller cannot tell "0"
        // apart from bad input.
        if (TextUtils.isEmpty(num)) {
            return 0.0
        }

        val result: Double
        try {
            result = java.lang.Double.parseDouble(num)
        } catch (ex: NumberFormatException) {
            // Doubleへの変換に失敗した場合は、0を返す
            return 0.0
        }

        return result
    }

    /**
     * List要素を連結(空は除く)
     *
     * @param values 対象となるリスト要素
     * @param delimiter 連結文字列
     * @return String 連結文字列
     */
    fun joinNonEmpty(values: List<String>?, delimiter: String?): String? {

        // パラメータnullチェック
        if (values == null || values.isEmpty() || delimiter == null) {
            // A null or empty list, or a null delimiter, gives null. A list holding only empty
            // strings gives "" instead.
            return null
        }

        val connectStrings = StringBuilder("")
        for (value in values) {

            if (TextUtils.isEmpty(value)) {
                continue
            }

            // 2つ以上の場合、区切り文字を入れる
            if (!TextUtils.isEmpty(connectStrings.toString())) {
                connectStrings.append(delimiter)
            }

            connectStrings.append(value)
        }

        return connectStrings.toString()
    }

    /**
     * HashMapをJSON文字列に変換
     *
     * @param map JSON文字列に変換するHashMap
     */
    fun mapToJson(map: Map<String, String>): String {

        val json = JSONObject()

        for ((key, value) in map) {
            // Entries with an empty key or value are dropped and never appear in the JSON.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue
            }
            try {
                json.put(key, value)
            } catch (e: JSONException) {
                Logger.instance.logError("[PPStringUtil][createJson] : " + e.message, e)
            }
        }

        return json.toString()
    }

    /**
     * JSONObjectをHashMapに変換
     *
     * @param obj JSONObject
     */
    @Throws(JSONException::class)
    fun jsonToMap(obj: JSONObject): HashMap<String, String> {

        val result = HashMap<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = obj.get(key)
            // Nested arrays and objects are skipped. Other values, such as numbers and booleans,
            // are stored through getString in their string form.
            if (item is JSONArray || item is JSONObject) {
                continue
            }
            val value = obj.getString(key)
            result[key] = value
        }
        return result
    }

    /**
     * 文字列分割（末尾の空要素は除く）
     *
     * @param str 分割対象文字列
     * @param connectChar 連結文字
     * @return String[] 分割された文字列
     */
    fun splitNonEmpty(str: String?, connectChar: String): Array<String>? {

        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(connectChar)) {
            return null
        }

        // connectChar is compiled as a regex, so "." or "|" split by their regex meaning.
        // dropLastWhile removes only trailing empties: "a,,b,," with "," gives ["a","","b"], and
        // ",,," gives an empty array rather than null.
        val result = str!!.split(connectChar.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (str.isEmpty()) null else result
    }
}
