package jp.evvetro.android.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.beacon.database.WifiDataOperator;
import jp.evvetro.android.entity.BeaconGroup;
import jp.evvetro.android.entity.BeaconItem;
import jp.evvetro.android.session.SessionManager;
import jp.evvetro.android.session.SessionType;
import jp.evvetro.android.session.VisitType;
import jp.evvetro.android.wifi.service.PPWifiScanService;

/**
 * Wi-Fi detection under the SDK's own code: the scan service, started with its alarm command as
 * WifiDetector starts it below Android 8.0, hands the listed networks among the Wi-Fi host's scan
 * results to WifiDataProcessor, which opens Wi-Fi and tag sessions (WIFI / WIFI_TAG broadcasts,
 * proximity log), and arms its next run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiJobsTest {

    @Test
    public void listedNetworksInTheScanResultsArriveThroughTheScanService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestServer.forgetSdkSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // The Wi-Fi list: wifi id w1 at one BSSID, tagged g1.
        BeaconGroup spot = new BeaconGroup();
        spot.setRegionId("w1");
        spot.setRegionName("cafe-ssid");
        spot.setZoneId("aa:bb:cc:dd:ee:01");
        spot.setZoneName("Cafe");
        BeaconItem tag = new BeaconItem();
        tag.setUuid("w1");
        tag.setMajor("g1");
        tag.setMinor("Cafes");
        spot.setBeacons(new ArrayList<>(Collections.singletonList(tag)));
        assertTrue(WifiDataOperator.registerWifiData(app, Collections.singletonList(spot)));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("cafe-ssid", "aa:bb:cc:dd:ee:01", "", -55, 2412),
                ShadowScanResult.newInstance("elsewhere", "aa:bb:cc:dd:ee:99", "", -70, 2412)));

        WifiDetector.getInstance().startDetection(app);
        Intent command = new Intent(app, PPWifiScanService.class).putExtra("command", "process_on_alarm_time_event");
        Robolectric.buildService(PPWifiScanService.class, command).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ppsdk_wifi_thread")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        PPWifiVisit arrive = null;
        PPWifiTagVisit tagArrive = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("jp.evvetro.android.WIFI".equals(intent.getAction()) && intent.hasExtra("ppsdk_action_wifi_arrive")) {
                arrive = (PPWifiVisit) intent.getSerializableExtra("ppsdk_action_wifi_arrive");
            }
            if ("jp.evvetro.android.WIFI_TAG".equals(intent.getAction()) && intent.hasExtra("ppsdk_action_wifi_tag_arrive")) {
                tagArrive = (PPWifiTagVisit) intent.getSerializableExtra("ppsdk_action_wifi_tag_arrive");
            }
        }
        assertNotNull(arrive);
        assertEquals("w1", arrive.getPpWifi().getWifiId());
        assertEquals(-55, arrive.getKind());
        assertEquals(PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_ARRIVE, arrive.getPPWifiVisitStatus());
        assertEquals("g1", tagArrive.getPpWifiTag().getTagId());
        assertFalse(SendLogDataOperator.instance.getByType(app, "arrive_wifi").isEmpty());

        // With a Wi-Fi session open the next run comes after the depart time (60 s by default).
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals("wifi_scan_alarm", shadowOf(next.operation).getSavedIntent().getAction());
        assertTrue(Math.abs(next.getTriggerAtMs() - System.currentTimeMillis() - 60_000) < 10_000);
    }

    @Test
    public void untaggedNetworkLookedUpByWifiIdCarriesNoTag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestServer.forgetSdkSingletons();
        BeaconGroup spot = new BeaconGroup();
        spot.setRegionId("w2");
        spot.setRegionName("plain-ssid");
        spot.setZoneId("aa:bb:cc:dd:ee:02");
        spot.setZoneName("Plain");
        spot.setBeacons(new ArrayList<>());
        assertTrue(WifiDataOperator.registerWifiData(app, Collections.singletonList(spot)));

        BeaconGroup found = WifiDataOperator.INSTANCE
                .getWifiDataJoinWifiTagDataByWifiIdList(app, Collections.singletonList("w2")).get("w2");
        assertEquals("Plain", found.getZoneName());
        assertEquals(0, found.getBeacons().size());
    }

    @Test
    public void aTagLeftByOneNetworkDepartsWithTheOtherAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestServer.forgetSdkSingletons();
        // Networks w1 and w2 share tag g1; then w1 is seen without it.
        SessionManager running = new SessionManager();
        running.updateSessionStatus(app, Arrays.asList(new SessionManager.SessionEntity(SessionType.WIFI, "w1", List.of("g1")),
                new SessionManager.SessionEntity(SessionType.WIFI, "w2", List.of("g1"))));
        running.updateSessionStatus(app, List.of(new SessionManager.SessionEntity(SessionType.WIFI, "w1", List.of())));

        // In a new process w2 departs, and the tag with it.
        List<SessionManager.SessionEvent> events = new SessionManager().departSessionList(app,
                List.of(new SessionManager.SessionEntity(SessionType.WIFI, "w2", null)));
        assertTrue(events.stream().anyMatch(e -> e.getSession().getTagged() && "g1".equals(e.getSession().getKey())
                && e.getAction() == VisitType.DEPART));
    }
}
