/*
 * Mutable holder pairing a label with an array of values; both fields start null and the getters
 * return the stored references unchanged.
 */
package jp.evvetro.android.notification.data;

public final class NoticeHolder {
    private String label;
    private String[] values;

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String[] getValues() {
        return values;
    }

    public final void setValues(String[] values) {
        this.values = values;
    }
}
