/*
 * Wraps Android SharedPreferences so that callers name a preference file and a key on each call,
 * and every file is opened with MODE_PRIVATE. Most setters and getters first reject an empty file
 * name or key. On that check the setters log and do nothing, and the getters return a fallback.
 * Writes go through Editor.apply(), so the in-memory value changes at once while the disk write
 * runs in the background and its result is not reported.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import jp.evvetro.android.util.Logger
import java.util.HashMap

object SharedPrefsHelper {
    /**
     * Exposes the object itself as a static field, so Java code can write
     * SharedPrefsHelper.instance instead of INSTANCE.
     */
    @JvmField
    val instance: SharedPrefsHelper = this

    fun setInt(context: Context, pref: String, key: String, value: Int) {
        // This check is shared by all setters: an empty file name or key turns the call into a
        // no-op apart from the debug log.
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(key, value)
        // apply() does not block, and getters called right after it in this process already see
        // the new value.
        editor.apply()
    }

    fun setLong(context: Context, pref: String, key: String, value: Long) {
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun setString(context: Context, pref : String, key: String, value: String?) {
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // A null value removes the key, per SharedPreferences.Editor.putString.
        editor.putString(key, value)
        editor.apply()
    }

    fun setBoolean(context : Context, pref : String, key : String, value : Boolean) {
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getInt2(context: Context, pref: String, key: String, default: Int): Int {
        // On a validation failure the caller's default is returned, the same result as for a
        // missing key.
        var ret = default
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return ret
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        ret = preferences.getInt(key, default)
        return ret
    }

    fun getLongOrDefault(context: Context, prefName : String, prefKey : String,
                         default : Long) : Long {
        var ret : Long = default
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
            Logger.logDebug("validation check error")
            // 検証エラー時は既定値ではなく0を返す
            return 0L
        }
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        ret = prefs.getLong(prefKey, default)
        return ret
    }

    fun clear(context: Context, pref: String) {
        // There is no name check here, and the whole named file is emptied.
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    fun getBoolean2(context: Context, pref: String, key: String): Boolean {
        var ret: Boolean
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            // A missing key and a validation failure both read as false. getBooleanOrDefault lets
            // the caller choose another fallback.
            return false
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        ret = preferences.getBoolean(key, false)
        return ret
    }

    fun getString2(context: Context, pref: String, key: String): String? {
        var ret: String? = null
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return ret
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        // Returns null when the key is missing or was removed by a null write. getString below is
        // an alias for this method.
        ret = preferences.getString(key, null)
        return ret
    }

    fun getString(context: Context, pref: String, key: String): String? = getString2(context, pref, key)

    fun getAllValues(context: Context, pref: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (TextUtils.isEmpty(pref)) {
            Logger.logDebug("validation check error")
            return map
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val allData = preferences.all
        for ((key, value) in allData) {
            val prefKey = key
            // The cast needs every value in the file to be a String. A file holding ints, booleans
            // or other types makes this line throw.
            val prefValue = value as String
            map[prefKey] = prefValue
        }
        return map
    }

    fun getBooleanOrDefault(context: Context, prefName: String, prefKey: String,
                            default: Boolean): Boolean {
        var ret = default
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
            // Unlike the other getters, an invalid name or key returns the default without
            // logging.
            return ret
        }
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        ret = prefs.getBoolean(prefKey, default)
        return ret
    }

    fun getLong2(context : Context, pref : String, key : String) : Long {
        // 0 is both the validation fallback and the missing-key value, so a stored 0 cannot be
        // told apart from absence.
        var ret : Long = 0
        if (TextUtils.isEmpty(pref) || TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return ret
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        ret = preferences.getLong(key, 0)
        return ret
    }

    fun getPreferences(context: Context, pref: String): SharedPreferences? {
        if (TextUtils.isEmpty(pref)) {
            Logger.logDebug("[getSharedPreferences] validation check error")
            // Null means the file name was empty, so callers must check the result before using
            // it.
            return null
        }
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE)
    }

    fun remove(context: Context, pref: String, key: String) {
        // Only the key is checked, and the file name is used as given.
        if (TextUtils.isEmpty(key)) {
            Logger.logDebug("validation check error")
            return
        }
        val preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }
}
