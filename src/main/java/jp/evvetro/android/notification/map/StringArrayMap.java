/*
 * HashMap from String keys to String[] values that also carries a condition string, which isAnd
 * tests against "AND". Each Map method taking Object is overridden to check the runtime type first
 * and then delegate to a String- or String[]-typed overload, which calls the HashMap
 * implementation. Keys or values of any other type give null, false or the default instead of
 * reaching the table.
 */
package jp.evvetro.android.notification.map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StringArrayMap extends HashMap<String, String[]> {
    private static final long serialVersionUID = -4063542677961169413L;
    public static final StringArrayMapCompanion Companion = new StringArrayMapCompanion(null);
    /**
     * Null until setCondition is called, and isAnd reads false while it stays null.
     */
    private String condition;

    public static final class StringArrayMapCompanion {
        private StringArrayMapCompanion() {
        }

        public StringArrayMapCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * The comparison is null-safe and case-sensitive, so "and" or a null condition both yield
     * false.
     */
    public final boolean isAnd() {
        return Intrinsics.areEqual(this.condition, "AND");
    }

    public boolean containsKey(String key) {
        return super.containsKey(key);
    }

    /**
     * Arrays do not override equals, so this matches only a stored array that is the very same
     * instance, not one with equal contents.
     */
    public boolean containsValue(String[] value) {
        return super.containsValue(value);
    }

    public Set<Map.Entry<String, String[]>> entries() {
        return super.entrySet();
    }

    public String[] get(String key) {
        return (String[]) super.get(key);
    }

    @Override
    public final String[] getOrDefault(Object key, String[] defaultValue) {
        if (key instanceof String) {
            return valueOrDefault((String) key, defaultValue);
        }
        return defaultValue;
    }

    public Set<String> keys() {
        return super.keySet();
    }

    public String[] remove(String key) {
        return (String[]) super.remove(key);
    }

    public boolean removeEntry(String key, String[] value) {
        return super.remove(key, value);
    }

    public int count() {
        return super.size();
    }

    public Collection<String[]> valueList() {
        return super.values();
    }

    /**
     * Returns defaultValue only when the key is absent; a key mapped to null yields null, as
     * HashMap.getOrDefault does.
     */
    public String[] valueOrDefault(String key, String[] defaultValue) {
        return (String[]) super.getOrDefault(key, defaultValue);
    }

    @Override
    public final boolean containsKey(Object key) {
        if (key instanceof String) {
            return containsKey((String) key);
        }
        return false;
    }

    @Override
    public final boolean containsValue(Object value) {
        if (value instanceof String[]) {
            return containsValue((String[]) value);
        }
        return false;
    }

    @Override
    public final Set<Map.Entry<String, String[]>> entrySet() {
        return entries();
    }

    /**
     * Reached when the caller's static key type is Object, for example through a Map reference;
     * the cast selects get(String), which goes to HashMap.get, so there is no recursion.
     */
    @Override
    public final String[] get(Object key) {
        if (key instanceof String) {
            return get((String) key);
        }
        return null;
    }

    @Override
    public final Set<String> keySet() {
        return keys();
    }

    @Override
    public final String[] remove(Object key) {
        if (key instanceof String) {
            return remove((String) key);
        }
        return null;
    }

    /**
     * Both the key and the value type must match before anything is removed, and the value array
     * is then compared by identity.
     */
    @Override
    public final boolean remove(Object key, Object value) {
        if ((key instanceof String) && (value instanceof String[])) {
            return removeEntry((String) key, (String[]) value);
        }
        return false;
    }

    @Override
    public final int size() {
        return count();
    }

    @Override
    public final Collection<String[]> values() {
        return valueList();
    }
}
