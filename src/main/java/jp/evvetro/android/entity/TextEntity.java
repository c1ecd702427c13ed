/*
 * Base for text log entries, implementing LogEntity: a body string, an int count and a category on
 * top of BaseEntity. Body and category start null and count at zero; their accessors are not
 * final, so a subclass can keep them elsewhere.
 */
package jp.evvetro.android.entity;

import jp.evvetro.android.data.entity.LogEntity;

public class TextEntity extends BaseEntity implements LogEntity {

    private static final long serialVersionUID = 7921968653979559199L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    // body
    private String body;
    // count
    private int count;

    private String category;

//</editor-fold>

//<editor-fold desc="getter/setter">

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Final, so subclasses share this one count; LogDataEntity exposes it again as the send fault
     * count.
     */
    public final void setCount(int count) {
        this.count = count;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }

//</editor-fold>

}
