package jp.evvetro.android.entity;

/**
 * No serialVersionUID is declared, so one is computed from the class shape and changes with it.
 */
public final class FileEntity extends BaseEntity {

//<editor-fold desc="body">

    private String key = "";

    private String lastModified = "";

    /**
     * size and lastModified are stored as text and never parsed.
     */
    private String size = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void assignKey(String str) {
        // assignKey and setKey write the same field, and so do the other assign/set pairs.
        // Whichever call runs last wins.
        this.key = str;
    }

    public final void assignLastModified(String str) {
        this.lastModified = str;
    }

    public final void assignSize(String str) {
        this.size = str;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getLastModified() {
        return this.lastModified;
    }

    public final String getSize() {
        return this.size;
    }

    public final void setKey(String str) {
        this.key = str;
    }

    public final void setLastModified(String str) {
        this.lastModified = str;
    }

    public final void setSize(String str) {
        this.size = str;
    }

//</editor-fold>

}
