package jp.evvetro.android.entity;

import java.io.Serializable;

/**
 * Base type for all entities here. Subclasses that declare their own serialVersionUID stay
 * compatible with stored objects only while that value is unchanged.
 */
public abstract class BaseEntity implements Serializable {

    /**
     * Changing this value makes earlier serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8941773703749238933L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    private int type;
    private int version;
    /**
     * Strings start empty, not null, but the setters store whatever they are given, null included.
     */
    private String name = "";
    private String title = "";
    private String description = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final int getType() {
        return this.type;
    }

    public final void setType(int i) {
        this.type = i;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final int getVersion() {
        return this.version;
    }

    public final void setVersion(int i) {
        this.version = i;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

//</editor-fold>

}
