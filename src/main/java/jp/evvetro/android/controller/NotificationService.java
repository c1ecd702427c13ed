/*
 * Routes tag notifications to PPTagNotificationTask and reports failures to a listener. Tag
 * notices come from two sources. sendTagNotification stores a NotificationListenerSender in the
 * static sender field. sendWifiNotification validates a BSSID, looks up its Wi-Fi tag group
 * through WifiDataOperator and sends each beacon in that group as a PPWifiTag. Failure codes from
 * noticeWithTag, and the app-data notices in sendAppDataNotices, go only to that stored sender, so
 * they are dropped until sendTagNotification has run once. BSSID and lookup problems are reported
 * instead to a SDKManagerListenerSender built for each call.
 */
package jp.evvetro.android.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import common.util.text.log.LogHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.sender.NotificationListenerSender;
import jp.evvetro.android.sender.SDKManagerListenerSender;
import jp.evvetro.android.beacon.database.WifiDataOperator;
import jp.evvetro.android.entity.BeaconGroup;
import jp.evvetro.android.entity.BeaconItem;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.tasks.PPTagNotificationTask;
import jp.evvetro.android.util.Logger;

public final class NotificationService {

    public static final Companion Companion = new Companion(null);

    private static final NotificationService instance = new NotificationService();

    /**
     * Shared across all calls and replaced by each sendTagNotification call. It stays null until
     * then, which is why every use checks for null first.
     */
    private static NotificationListenerSender sender;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final NotificationService getInstance() {
            return NotificationService.getInstance();
        }
    }

    private NotificationService() {
    }

    public static final NotificationService getInstance() {
        return instance;
    }

    /** The tag task's name for getInstance. */
    public static NotificationService getListener() {
        return instance;
    }

    /**
     * Failure codes used here are 1001 for a missing context or tag, 1002 for
     * UnsupportedOperationException and 1004 for any other failure while noticing.
     */
    private final void notifyFailure(int failureCode) {
        if (sender != null) {
            NotificationListenerSender notificationListenerSender = sender;
            notificationListenerSender.notifyFailureNotice(failureCode);
        }
    }

    private final void noticeWifiTags(Context context, List<BeaconItem> beaconList) {
        for (BeaconItem beaconItem : beaconList) {
            noticeWithTag(context, new PPWifiTag(beaconItem.getMajor(), beaconItem.getMinor()), true);
        }
    }

    /**
     * A new task is created for each notice. UnsupportedOperationException maps to 1002. Argument
     * errors, index errors and any other exception map to 1004. Each case also writes an error log
     * built by ExceptionConverter, and no exception reaches the caller.
     */
    private final void noticeWithTag(Context context, PPTagInf tagInf, boolean isWifiTag) {
        try {
            new PPTagNotificationTask().noticeWithTag(context, tagInf, isWifiTag);
        } catch (UnsupportedOperationException e2) {
            notifyFailure(1002);
            LogCreateHandler.createErrorLog$default(context, ExceptionConverter.convert(e2), null, 4, null);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e3) {
            notifyFailure(1004);
            LogCreateHandler.createErrorLog$default(context, ExceptionConverter.convert(e3), null, 4, null);
        } catch (Exception e4) {
            notifyFailure(1004);
            LogCreateHandler.createErrorLog$default(context, ExceptionConverter.convert(e4), null, 4, null);
        }
    }

    private final void createSender(PPNotificationListener listener) {
        sender = new NotificationListenerSender(listener);
    }

    // Six hex pairs separated by ':', '|', '¥' or '-'
    private final boolean isValidBssid(String bssid) {
        // matches() requires the whole string to fit the pattern. For example, "aa:bb:cc:dd:ee:ff"
        // and the mixed form "aa-bb:cc|dd¥ee-ff" pass, while a seventh pair or a trailing space
        // fails.
        return Pattern.compile("([0-9a-fA-F]{2}[:|¥-]){5}[0-9a-fA-F]{2}").matcher(bssid).matches();
    }

    /** PPSDKController's name for sendWifiNotification. */
    public final void notifyForWifi(Context context, String bssid, PPSDKManagerListener listener) {
        sendWifiNotification(context, bssid, listener);
    }

    public final void sendWifiNotification(Context context, String bssid, PPSDKManagerListener listener) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(bssid, "bssid");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        SDKManagerListenerSender managerSender = new SDKManagerListenerSender(listener);
        // Empty and malformed BSSIDs both report 1005 to this call's listener, and a null lookup
        // result reports 1006.
        if (TextUtils.isEmpty(bssid)) {
            managerSender.notifyServiceStartFailure(1005);
            return;
        }
        boolean isValid = isValidBssid(bssid);
        if (!isValid) {
            managerSender.notifyServiceStartFailure(1005);
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(bssid);
        // The query list holds only this one BSSID. The result is null when the lookup fails.
        Map<String, BeaconGroup> wifiDataJoinWifiTagDataByBssidList = WifiDataOperator.INSTANCE.getWifiDataJoinWifiTagDataByBssidList(context, arrayList);
        if (wifiDataJoinWifiTagDataByBssidList == null) {
            managerSender.notifyServiceStartFailure(1006);
            return;
        }
        for (Map.Entry<String, BeaconGroup> entry : wifiDataJoinWifiTagDataByBssidList.entrySet()) {
            BeaconGroup value = entry.getValue();
            // Groups whose zone ID differs from the BSSID are skipped. A matching group with
            // beacons has each beacon noticed as a Wi-Fi tag. A matching group with a null beacon
            // list reports 1006 and ends the loop. If no group matches, nothing is noticed and no
            // failure is reported.
            if (!Intrinsics.areEqual(value.getZoneId(), bssid)) {
                continue;
            } else {
                if (value.getBeacons() != null) {
                    List<BeaconItem> beacons = value.getBeacons();
                    noticeWifiTags(context, beacons);
                    continue;
                }
                managerSender.notifyServiceStartFailure(1006);
                break;
            }
        }
    }

    public final void sendTagNotification(Context context, PPTagInf tagInf, PPNotificationListener notificationListener) {
        Intrinsics.checkParameterIsNotNull(notificationListener, "notificationListener");
        Logger logger = Logger.INSTANCE;
        StringBuilder builder = LogHelper.newBuilder("[PPNotificationController][sendTagNotificationControl] tagId: ");
        String tagId;
        // A null tagInf or a null tag ID is logged as an empty string, so the message ends in
        // "tagId: ".
        if (tagInf == null || (tagId = tagInf.getTagId()) == null) {
            tagId = "";
        }
        logger.logDebug(builder.append(tagId).toString());
        // The sender is replaced before the null checks, so the 1001 failure below reaches this
        // call's listener.
        createSender(notificationListener);
        if (context == null || tagInf == null) {
            notifyFailure(1001);
        } else {
            noticeWithTag(context, tagInf, false);
        }
    }

    public final void sendAppDataNotices(List<NotificationData> notificationList) {
        Intrinsics.checkParameterIsNotNull(notificationList, "notificationList");
        // Without a sender from an earlier sendTagNotification, the list is not delivered.
        if (sender != null) {
            NotificationListenerSender notificationListenerSender = sender;
            notificationListenerSender.sendAppDataNotices(notificationList);
        }
    }
}
