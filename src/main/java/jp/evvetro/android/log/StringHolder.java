/*
 * Mutable pair of two strings, both null until set, with no validation or shared state.
 */
package jp.evvetro.android.log;

public final class StringHolder {
    private String first;
    private String second;

    public final String getFirst() {
        return this.first;
    }

    public final void setFirst(String first) {
        this.first = first;
    }

    public final String getSecond() {
        return this.second;
    }

    public final void setSecond(String second) {
        this.second = second;
    }
}
