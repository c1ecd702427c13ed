/*
 * Facade over the beacon SQLite store: each method builds a one-shot RetryTask from this package,
 * runs it through executeWithRetry, and narrows the untyped result with an instanceof check. A
 * result of the wrong type, null included, becomes null for the list and entity lookups and false
 * for the boolean operations. So a missing database helper and an empty result look the same to
 * callers. getPPiBeacon chains number parsing, a GetBeaconDataList lookup through INSTANCE, and
 * tag conversion by BeaconSessionHelper into one beacon object.
 */
package jp.evvetro.android.beacon.database;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.beacon.session.BeaconSessionHelper;
import jp.evvetro.android.entity.BeaconDetail;
import jp.evvetro.android.entity.GeoAreaEntity;
import jp.evvetro.android.util.Logger;

public final class BeaconDataBaseOperator {
    public static final BeaconDataBaseOperator INSTANCE = new BeaconDataBaseOperator();
    // Kotlin callers reach it as instance; the methods they call on the class itself are static.
    public static final BeaconDataBaseOperator instance = INSTANCE;

    /**
     * The private constructor keeps INSTANCE (and its alias instance) the only object of this
     * class.
     */
    private BeaconDataBaseOperator() {}

    public static List<BeaconDetail> getBeaconTags(Context context, String beaconTagId) {
        Object r = new GetBeaconTagDataList(context, beaconTagId).executeWithRetry();
        // The cast is unchecked: only List-ness is tested, not the element type.
        return (List<BeaconDetail>) (!(r instanceof List) ? null : r);
    }

    public static PPiBeacon getPPiBeacon(Context context, String beaconUUID, String major, String minor) {
        // major and minor must parse as ints, so "12" and "345" give 12 and 345. "abc" or null
        // makes valueOf throw NumberFormatException, which is logged as a warning and turned into
        // a null return.
        int largeMajor;
        int largeMinor;
        try {
            largeMajor = Integer.valueOf(major);
            largeMinor = Integer.valueOf(minor);
        } catch (Exception e) {
            Logger.ins.logWarning("[PPBeaconDataBaseOperator][getPPiBeaconWithTags]", e);
            return null;
        }
        // The UUID is checked after parsing, so an empty UUID with bad numbers still logs a
        // warning before returning null.
        if (TextUtils.isEmpty(beaconUUID)) {
            return null;
        }
        // A bare beacon with no URL or tags is built first to get its beacon ID for the tag
        // lookup. It is returned unchanged when no stored row matches.
        PPiBeacon tempPP = new PPAppleiBeacon(beaconUUID, largeMajor, largeMinor, null, null);
        // The original strings, not the parsed ints, are used to match the stored row.
        GeoAreaEntity beaconData = INSTANCE.getBeaconData(context, beaconUUID, major, minor, tempPP.getBeaconID());
        if (beaconData != null) {
            List<PPiBeaconTag> tags = BeaconSessionHelper.FACTORY.toBeaconTags(beaconData.getBeacons());
            tempPP = new PPAppleiBeacon(beaconUUID, largeMajor, largeMinor, beaconData.getUrl(), tags);
        }
        return tempPP;
    }

    public final GeoAreaEntity getBeaconData(Context context, String beaconUUID, String major, String minor,
            String beaconId) {
        Object r = new GetBeaconDataList(context, beaconUUID, major, minor, beaconId).executeWithRetry();
        return (GeoAreaEntity) (!(r instanceof GeoAreaEntity) ? null : r);
    }

    public final boolean isExistingBeaconDataTable(Context context) {
        Object r = new IsExistingBeaconDataTable(context).executeWithRetry();
        Boolean result = (Boolean) (!(r instanceof Boolean) ? null : r);
        // A null or non-Boolean result maps to false.
        return result != null ? result.booleanValue() : false;
    }

    public final boolean registerBeaconData(Context context, List<GeoAreaEntity> bdEntityList) {
        Object r = new RegisterBeaconData(context, bdEntityList).executeWithRetry();
        Boolean result = (Boolean) (!(r instanceof Boolean) ? null : r);
        return result != null ? result.booleanValue() : false;
    }

    public final boolean deleteAllBeaconData(Context context) {
        Object r = new DeleteAllBeaconData(context).executeWithRetry();
        Boolean result = (Boolean) (!(r instanceof Boolean) ? null : r);
        return result != null ? result.booleanValue() : false;
    }

    public final boolean deleteBeaconTagData(Context context, String beaconKind) {
        Object r = new DeleteBeaconTagData(context, beaconKind).executeWithRetry();
        Boolean result = (Boolean) (!(r instanceof Boolean) ? null : r);
        return result != null ? result.booleanValue() : false;
    }

    public static List<GeoAreaEntity> getAllBeaconData(Context context) {
        Object r = new GetAllBeaconData(context).executeWithRetry();
        return (List<GeoAreaEntity>) (!(r instanceof List) ? null : r);
    }
}
