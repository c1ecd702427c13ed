package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.evvetro.android.SdkTestServer.await;
import static jp.evvetro.android.SdkTestServer.count;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.appconfig.SharedPrefsHelper;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.ble.scan.ScanRecordUtilTest;
import standin.server.SdkServer;

/**
 * Beacon detection as the app starts it: PPSDKManager.startBeaconDetection after a service start
 * loads the iBeacon and PP-beacon lists from the stand-in server, the scan runs with their filters,
 * and Robolectric's scanner hands the scan callback the advertisements as the Bluetooth host does.
 * A listed iBeacon and a PP beacon authenticated by the server arrive (BEACON / BEACON_TAG
 * broadcasts, proximity log rows), are sighted, and depart once the depart time has passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconJobsTest {
    private static final String APP_KEY = "YOUR_PPSDK_APP_ID";
    /** beacon_list.json's beacon (tag 201) and ppbeacon_list.json's (tag 202, its key the service data it sends). */
    private static final String IBEACON_ID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D_100_1";
    private static final String PP_BEACON_ID = "PP0000000001";
    private static final String PP_KEY = "A1B2C3D40102030405060708090A0B0C0D0E0F10";
    private static final String BEACON = "jp.evvetro.android.BEACON";
    private static final String BEACON_TAG = "jp.evvetro.android.BEACON_TAG";
    private static SdkServer server;

    private Application app;
    private BluetoothLeScanner scanner;
    private ScanResult iBeacon;
    private ScanResult ppBeacon;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        SdkTestServer.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkTestServer.forgetSdkSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = adapter.getBluetoothLeScanner();
        // In the air when the scan starts.
        iBeacon = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(
                ScanRecordUtilTest.iBeaconRecord("b9407f30f5f8466eaff925556b57fe6d", 100, 1)), -60, 0L);
        ppBeacon = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), ScanRecord.parseFromBytes(
                ScanRecordUtilTest.ppBeaconRecord(PP_KEY)), -70, 0L);
        shadowOf(scanner).addScanResult(iBeacon);
        shadowOf(scanner).addScanResult(ppBeacon);
    }

    /** The visits broadcast under the action and extra, in order. */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> List<T> sent(String action, String key) {
        List<T> found = new ArrayList<>();
        // By index: the SDK's beacon thread may still be adding broadcasts while this reads them.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            if (intent != null && action.equals(intent.getAction()) && intent.hasExtra(key)) {
                found.add((T) intent.getSerializableExtra(key));
            }
        }
        return found;
    }

    private int rows(String type) {
        return SendLogDataOperator.instance.getByType(app, type).size();
    }

    private List<String> visited(String key) {
        List<String> ids = new ArrayList<>();
        for (PPiBeaconVisit visit : this.<PPiBeaconVisit>sent(BEACON, key)) {
            ids.add(visit.getPPiBeacon().getBeaconID());
        }
        return ids;
    }

    private PPiBeaconVisit visit(String key, String beaconId) {
        return this.<PPiBeaconVisit>sent(BEACON, key).stream().filter(v -> beaconId.equals(v.getPPiBeacon().getBeaconID()))
                .findFirst().get();
    }

    private List<String> tagsVisited(String key) {
        List<String> ids = new ArrayList<>();
        for (PPiBeaconTagVisit visit : this.<PPiBeaconTagVisit>sent(BEACON_TAG, key)) {
            ids.add(visit.getPPiBeaconTag().getTagId());
        }
        return ids;
    }

    /** As the app starts the SDK and then its beacon detection; a detection limit, if given, set in between. */
    private void startDetection(Integer limit) throws Exception {
        List<Integer> results = new ArrayList<>();
        PPSDKManager.serviceStartWithAppId(app, APP_KEY, new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                results.add(0);
            }

            @Override
            public void onFailureServiceStart(int code) {
                results.add(code);
            }
        });
        await(() -> !results.isEmpty());
        assertEquals(List.of(0), results);
        if (limit != null) {
            SharedPrefsHelper.INSTANCE.setInt(app, "pp_app_config", "beacon_detect_limit", limit);
            SharedPrefsHelper.INSTANCE.setBoolean(app, "pp_app_config", "pp_beacon_detect_limit_enable", true);
        }
        PPSDKManager.startBeaconDetection(app);
    }

    private ScanCallback scanCallback() {
        return shadowOf(scanner).getScanCallbacks().iterator().next();
    }

    @Test
    public void listedBeaconsArriveAreSightedAndDepartAfterTheDepartTime() throws Exception {
        int auths = count(server, "POST /api/ppbeaconauth");
        startDetection(null);
        await(() -> PPSDKManager.isBeaconStarted(app) && visited("ppsdk_action_beacon_arrive").size() == 2);
        // Both lists came from the stand-in through the SDK's own requests.
        assertTrue(count(server, "GET /manager_v2/app_key/" + APP_KEY + "/beacon/beacon_list.json.gz") > 0);
        assertTrue(count(server, "GET /manager_v2/app_key/" + APP_KEY + "/beacon/ppbeacon_list.json.gz") > 0);
        assertEquals(2, shadowOf(scanner).getActiveScans().get(0).scanFilters().size());
        assertTrue(visited("ppsdk_action_beacon_arrive").containsAll(List.of(IBEACON_ID, PP_BEACON_ID)));
        await(() -> tagsVisited("ppsdk_action_beacon_tag_arrive").containsAll(List.of("201", "202")));
        assertEquals(auths + 1, count(server, "POST /api/ppbeaconauth"));
        // A proximity log row for each beacon and each tag.
        await(() -> rows("arrive") == 4);
        PPiBeaconVisit arrive = visit("ppsdk_action_beacon_arrive", IBEACON_ID);
        assertEquals(-60, arrive.getRssi());

        // The same advertisements again, as the host reports every one it receives: the PP beacon's
        // key went to the server less than a minute ago, so no second request; then (the SDK's beacon
        // thread taking them in turn) the iBeacon is sighted.
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ppBeacon);
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon);
        await(() -> visited("ppsdk_action_beacon_visit").contains(IBEACON_ID)
                && tagsVisited("ppsdk_action_beacon_tag_visit").contains("201"));
        PPiBeaconVisit sighting = visit("ppsdk_action_beacon_visit", IBEACON_ID);
        assertEquals(PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING, sighting.getPPiBeaconVisitStatus());
        assertEquals(arrive.getBeaconSessionID(), sighting.getBeaconSessionID());
        assertEquals(auths + 1, count(server, "POST /api/ppbeaconauth"));
        assertTrue(visited("ppsdk_action_beacon_depart").isEmpty());

        // Two minutes without the beacons (the depart time is 60 s), then the depart alarm fires.
        File sessions = sessionFile("pp_session.txt");
        String past = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 120_000));
        List<String> aged = new ArrayList<>();
        for (String line : Files.readAllLines(sessions.toPath(), StandardCharsets.UTF_8)) {
            aged.add(new JSONObject(line).put("beacon_start_time", past).put("beacon_last_update_time", past).toString());
        }
        Files.write(sessions.toPath(), aged, StandardCharsets.UTF_8);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("beacon_depart_alarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        await(() -> visited("ppsdk_action_beacon_depart").containsAll(List.of(IBEACON_ID, PP_BEACON_ID))
                && tagsVisited("ppsdk_action_beacon_tag_depart").containsAll(List.of("201", "202")));
        PPiBeaconVisit depart = visit("ppsdk_action_beacon_depart", IBEACON_ID);
        assertEquals(arrive.getBeaconSessionID(), depart.getBeaconSessionID());
        assertTrue(depart.getDwellTime() >= 120);
        await(() -> rows("depart") == 4);
        assertEquals(0, sessions.length());

        PPSDKManager.stopBeaconDetection(app);
        await(() -> !PPSDKManager.isBeaconStarted(app) && shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void reachingTheDetectionLimitStopsBeaconDetection() throws Exception {
        startDetection(1);
        // The first arrival reaches the limit: detection stops and the open visits depart, so no
        // session is left to resume.
        await(() -> !visited("ppsdk_action_beacon_arrive").isEmpty() && !PPSDKManager.isBeaconStarted(app)
                && shadowOf(scanner).getActiveScans().isEmpty());
        await(() -> !visited("ppsdk_action_beacon_depart").isEmpty() && !tagsVisited("ppsdk_action_beacon_tag_depart").isEmpty());
        // The other advertisement, reported at the same start, was dropped at the limit.
        assertEquals(1, visited("ppsdk_action_beacon_arrive").size());
        assertEquals(0, sessionFile("pp_session.txt").length());
        assertEquals(0, sessionFile("pp_t_session.txt").length());
    }

    private File sessionFile(String name) {
        return new File(app.getApplicationInfo().dataDir + "/files/ppsdk2/session/" + name);
    }
}
