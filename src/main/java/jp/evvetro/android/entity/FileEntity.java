/*
 * Describes one stored file by key, last-modified time and size, all strings that start empty.
 * Each field has two setters, an assign form and a set form, that write the same field, so either
 * one may be used.
 */
package jp.evvetro.android.entity;

public final class FileEntity extends BaseEntity {

//<editor-fold desc="body">

    private String key = "";

    private String lastModified = "";

    /**
     * Size stays a string, so any numeric use needs parsing by the caller.
     */
    private String size = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void assignKey(String key) {
        this.key = key;
    }

    public final void assignLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public final void assignSize(String size) {
        this.size = size;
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

    public final void setKey(String key) {
        this.key = key;
    }

    public final void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public final void setSize(String size) {
        this.size = size;
    }

//</editor-fold>

}
