/*
 * Plain data holder for one settings list row: its type decides how SettingsAdapter draws it and
 * whether it can be clicked, and text fields left null are shown empty.
 */
package app.settings.list;

public class SettingItem {

    public enum ItemType {
        Section,
        Button,
        Label,
        Switch,
    }

    public ItemType type;

    /*
     * 一意な識別子
     */
    public int itemId = -1;

    /*
     * 一番左側のテキスト。
     */
    public String title = null;

    /*
     * タイトルの下部に display to detail として表示する。
     */
    public String summary = null;

    /*
     * 一番右側のテキスト。
     */
    public String detail = null;

    /**
     * The id keeps its default of -1 for rows that need no identifier.
     */
    public SettingItem(final ItemType type) {
        this.type = type;
    }

    public SettingItem(final ItemType type, final int itemId) {
        this.type = type;
        this.itemId = itemId;
    }

}
