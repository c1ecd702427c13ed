package jp.evvetro.android.database.entity;

/**
 * A row of location_data as the location log reads it. {@code NoticeEntity}, which
 * LocationDataDao fills, is the class behind it: label holds the payload, summary the timezone and
 * type the row's _id.
 */
public interface PPLocationDataEntity {

    String getLabel();

    String getSummary();

    int getType();

    /** The row's _id, which LocationDataDao keeps in type. */
    default int getId() {
        return getType();
    }
}
