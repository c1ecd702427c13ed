/*
 * Abstract serializable base that gives each subclass a numeric type and version plus name, title
 * and description strings, with plain getters and setters that apply no checks. The three strings
 * start empty rather than null, and the two numbers start at zero.
 */
package jp.evvetro.android.entity;

import java.io.Serializable;

public abstract class BaseEntity implements Serializable {

    /**
     * Fixed serialization ID; changing it makes instances serialized under the old value fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 8941773703749238933L;

    /**
     * Holds no members; it is only a shared instance reachable as BaseEntity.Companion.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private int type;
    private int version;
    private String name = "";
    private String title = "";
    private String description = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getVersion() {
        return this.version;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

//</editor-fold>

}
