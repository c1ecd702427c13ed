/*
 * Holds a notice's label and summary and can be used wherever a PPLocationDataEntity is expected.
 */
package jp.evvetro.android.entity;

import jp.evvetro.android.database.entity.PPLocationDataEntity;

/**
 * extend BaseEntity
 */
public final class NoticeEntity extends BaseEntity implements PPLocationDataEntity {

//<editor-fold desc="body">

    private String label;
    /**
     * Unlike most entities here, neither string starts empty, so both getters can return null.
     */
    private String summary;

//</editor-fold>

//<editor-fold desc="getter/setter">

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSummary() {
        return this.summary;
    }

//</editor-fold>

}
