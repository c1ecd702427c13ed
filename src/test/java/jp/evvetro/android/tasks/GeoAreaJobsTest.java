package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.evvetro.android.SdkTestServer.await;
import static jp.evvetro.android.SdkTestServer.count;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SharedPrefsHelper;
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.entity.BeaconSignal;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.entity.ZonePoint;
import jp.evvetro.android.geoarea.receiver.PPGeoAreaReceiver;
import standin.server.SdkServer;

/**
 * The geo-area jobs under the SDK's own code: the detection limit, the batch schedule, the polygon
 * judgement, a geofence ENTER then EXIT delivered to PPGeoAreaReceiver as Play services
 * delivers it (AT and LEFT sessions with dwell time, the GEOAREA broadcast, the AT and LEFT log
 * rows the log pipeline sends), and the server's inside push over FCM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoAreaJobsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkTestServer.forgetSdkSingletons();
    }

    @Test
    public void geoAreaLimitStopsAtTheConfiguredCountAndResetsWhenDue() {
        SharedPrefsHelper.INSTANCE.setInt(context, "pp_app_config", "geoarea_detect_limit", 2);
        SharedPrefsHelper.INSTANCE.setBoolean(context, "pp_app_config", "pp_geoarea_detect_limit_enable", true);
        DetectionCounter counter = DetectionCounter.getInstance(context);
        counter.countUp();
        assertFalse(counter.isGeoAreaLimitReached());
        counter.countUp();
        assertTrue(counter.isGeoAreaLimitReached());
        // The beacon count has no limit set.
        assertFalse(counter.isBeaconLimitReached());
        // A reset time in the past zeroes the counts on refresh; a future one keeps them.
        SharedPrefsHelper.INSTANCE.setLong(context, "pp_app_config", "pp_config_limit_reset_date_time", System.currentTimeMillis() + 60000L);
        counter.refresh();
        assertTrue(counter.isGeoAreaLimitReached());
        SharedPrefsHelper.INSTANCE.setLong(context, "pp_app_config", "pp_config_limit_reset_date_time", 1L);
        counter.refresh();
        assertFalse(counter.isGeoAreaLimitReached());
    }

    @Test
    public void aScheduledTaskIsDueOnceThenNotUntilItsInterval() {
        new File(context.getFilesDir(), "ppsdk2").mkdirs();
        PPTaskScheduler scheduler = PPTaskScheduler.Companion.getInstance(context);
        ThreeHourBatchTask task = new ThreeHourBatchTask();
        scheduler.scheduleWithFixedDelay(task, 0L, task.getIntervalMillis(context));
        List<String> keys = Collections.singletonList(task.getName());
        assertEquals(1, scheduler.executeJobList(keys, new java.util.Date()).size());
        assertEquals(0, scheduler.executeJobList(keys, new java.util.Date()).size());
        // Three hours on (less the five-minute grace) it is due again.
        assertEquals(1, scheduler.executeJobList(keys, new java.util.Date(System.currentTimeMillis() + task.getIntervalMillis(context) - 4 * 60000L)).size());
    }

    @Test
    public void polygonHoldsOnlyPointsInsideItsRing() {
        ZoneEntity square = new ZoneEntity();
        square.setPoints(Arrays.asList(point(35.0, 139.0), point(35.0, 139.1), point(35.1, 139.1), point(35.1, 139.0)));
        assertTrue(GeneralGeoAreaJudge.INSTANCE.contains(square, location(35.05, 139.05)));
        assertFalse(GeneralGeoAreaJudge.INSTANCE.contains(square, location(35.15, 139.05)));
        assertFalse(GeneralGeoAreaJudge.INSTANCE.contains(square, location(35.05, 138.95)));
    }

    @Test
    public void geofenceEnterThenExitGivesAtThenLeftWithDwell() throws Exception {
        ZoneEntity area = new ZoneEntity();
        area.setCode(101);
        area.setLabel("Station");
        area.setMinRssi(1);
        BeaconSignal tag = new BeaconSignal();
        tag.setRssi(101);
        tag.setUuid("t-101");
        tag.setMacAddress("Travel");
        ZonePoint centre = point(35.681236, 139.767125);
        centre.setPointId(101);
        centre.setSequence(200);
        area.setBeacons(Collections.singletonList(tag));
        area.setPoints(Collections.singletonList(centre));
        assertTrue(GeoAreaDatabaseOperator.INSTANCE.registerGeoAreaData(context, Collections.singletonList(area)));
        PermissionPrefs.INSTANCE.enableGeoareaStart(context);

        PPGeoAreaResult at = deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "ppsdk_action_geo_area_at");
        assertEquals(PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT, at.getStatus());
        assertEquals("101", at.getPpGeoArea().getGeoAreaID());
        assertEquals("t-101", at.getPpGeoArea().getTags().get(0).getTagId());
        assertEquals(0L, at.getDwellTime());

        Thread.sleep(1100L);
        PPGeoAreaResult left = deliver(Geofence.GEOFENCE_TRANSITION_EXIT, "ppsdk_action_geo_area_left");
        assertEquals(at.getGeoAreaSessionID(), left.getGeoAreaSessionID());
        assertTrue(left.getDwellTime() >= 1L);
        await(() -> SendLogDataOperator.instance.getByType(context, "left").size() == 1);
        assertEquals(1, SendLogDataOperator.instance.getByType(context, "at").size());
        assertEquals(1, SendLogDataOperator.instance.getByType(context, "left").size());
    }

    @Test
    public void insidePushOverFcmReportsInsideOnlyWhenTheDeviceIsInItsArea() throws Exception {
        SdkServer server = SdkTestServer.start();
        try {
            PPSDKConfig.Companion.getInstance(context).setAuthKey("YOUR_PPSDK_APP_ID");
            shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // Inside push 501 (stubs/server/data): area 1001, 150 m round Shibuya Station.
            assertTrue(insidePush(35.676, 139.701636).isEmpty());
            List<Intent> inside = insidePush(35.6585, 139.7017);
            assertEquals(1, inside.size());
            PPGeoAreaResult result = inside.get(0).getParcelableExtra("ppsdk_action_geo_area_inside");
            assertEquals("1001", result.getPpGeoArea().getGeoAreaID());
            assertEquals(1, SendLogDataOperator.instance.getByType(context, "inside").size());
            assertEquals(2, count(server, "GET /manager_v2_push/app_key/YOUR_PPSDK_APP_ID/inside_push/501/"));
        } finally {
            SdkTestServer.stop(server);
        }
    }

    /** The device's last fix, then the server's inside push 501 as FCM hands it to the app; the INSIDE broadcasts. */
    private List<Intent> insidePush(double lat, double lon) {
        Location fix = location(lat, lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf((Application) context).clearBroadcastIntents();
        PPSDKManager.onMessageReceived(context, new RemoteMessage.Builder("sdk@fcm.googleapis.com")
                .setData(Map.of("pp2_inside_push_id", "501")).build());
        List<Intent> inside = new ArrayList<>();
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
            if (sent.hasExtra("ppsdk_action_geo_area_inside")) {
                inside.add(sent);
            }
        }
        return inside;
    }

    /** Sends the broadcast Play services would send and waits for the SDK's GEOAREA broadcast. */
    private PPGeoAreaResult deliver(int transition, String resultKey) throws Exception {
        Geofence fence = new Geofence.Builder().setRequestId("101")
                .setCircularRegion(35.681236, 139.767125, 200f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        Intent intent = new Intent(context, PPGeoAreaReceiver.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location(35.681236, 139.767125));
        int before = org.robolectric.Shadows.shadowOf((Application) context).getBroadcastIntents().size();
        context.sendBroadcast(intent);
        for (int i = 0; i < 100; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            List<Intent> sent = org.robolectric.Shadows.shadowOf((Application) context).getBroadcastIntents();
            for (Intent broadcast : sent.subList(before, sent.size())) {
                if ("jp.evvetro.android.GEOAREA".equals(broadcast.getAction()) && broadcast.hasExtra(resultKey)) {
                    PPGeoAreaResult result = broadcast.getParcelableExtra(resultKey);
                    assertNotNull(result);
                    return result;
                }
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("no GEOAREA broadcast with " + resultKey);
    }

    private static ZonePoint point(double lat, double lon) {
        ZonePoint p = new ZonePoint();
        p.setLatitude(lat);
        p.setLongitude(lon);
        return p;
    }

    private static Location location(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }
}
