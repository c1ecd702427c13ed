package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SharedPrefsHelper;
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.ble.scan.ScanRecordUtilTest;
import jp.evvetro.android.entity.BeaconDetail;
import jp.evvetro.android.entity.GeoAreaEntity;

/**
 * Beacon detection under the SDK's own code: BeaconDetectTask starts the scan with the filters of
 * the beacon list, Robolectric's scanner hands the scan callback an iBeacon advertisement as the
 * Bluetooth host does, and the sessions give ARRIVE, SIGHTING and, once the depart time has passed,
 * DEPART for the beacon and its tag (BEACON / BEACON_TAG broadcasts, proximity log rows).
 * Held in src/test/pending until issue 4's classes (MainHandlerThreadTask, LogCreateHandler) let
 * the beacon chain compile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconJobsTest {

    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String BEACON_ID = UUID + "_1_2";

    private Application app;
    private BluetoothLeScanner scanner;
    private ScanResult advertisement;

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

        // The iBeacon list: UUID/1/2, named "entrance", with tag t1.
        GeoAreaEntity beacon = new GeoAreaEntity();
        beacon.setUuid(UUID);
        beacon.setCode(1);
        beacon.setPriority(2);
        beacon.setUrl("entrance");
        BeaconDetail tag = new BeaconDetail();
        tag.setUuid(BEACON_ID);
        tag.setMajor("t1");
        tag.setMinor("Shop");
        tag.setLabel("i");
        beacon.setBeacons(Collections.singletonList(tag));
        assertTrue(BeaconDataBaseOperator.INSTANCE.registerBeaconData(app, Collections.singletonList(beacon)));

        byte[] bytes = ScanRecordUtilTest.iBeaconRecord(UUID.replace("-", "").toLowerCase(Locale.ROOT), 1, 2);
        advertisement = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), -60, 0L);
        shadowOf(scanner).addScanResult(advertisement);
    }

    /** Delivers pending broadcasts, runs what the SDK posted to its beacon thread, then broadcasts again. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ppsdk_beacon_thread")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T extra(String action, String key) {
        T found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && intent.hasExtra(key)) {
                found = (T) intent.getSerializableExtra(key);
            }
        }
        return found;
    }

    private void startDetection() {
        assertTrue(BeaconDetectTask.INSTANCE.startBeaconDetect(app));
        // What BeaconService records after a successful start.
        PermissionPrefs.INSTANCE.enableBeaconStart(app);
        idle();
    }

    @Test
    public void advertisementArrivesIsSightedAndDepartsAfterTheDepartTime() throws Exception {
        startDetection();
        PPiBeaconVisit arrive = extra("jp.evvetro.android.BEACON", "ppsdk_action_beacon_arrive");
        assertNotNull(arrive);
        assertEquals(BEACON_ID, arrive.getPPiBeacon().getBeaconID());
        assertEquals(-60, arrive.getRssi());
        PPiBeaconTagVisit tagArrive = extra("jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_arrive");
        assertEquals("t1", tagArrive.getPPiBeaconTag().getTagId());
        assertFalse(SendLogDataOperator.instance.getByType(app, "arrive").isEmpty());

        // The same advertisement again, as the host reports every one it receives.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        idle();
        PPiBeaconVisit sighting = extra("jp.evvetro.android.BEACON", "ppsdk_action_beacon_visit");
        assertEquals(PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING, sighting.getPPiBeaconVisitStatus());
        assertEquals(arrive.getBeaconSessionID(), sighting.getBeaconSessionID());
        assertNotNull(extra("jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_visit"));
        assertTrue(extra("jp.evvetro.android.BEACON", "ppsdk_action_beacon_depart") == null);

        // Two minutes without the beacon (the depart time is 60 s), then the depart alarm fires.
        File sessions = sessionFile("pp_session.txt");
        String past = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 120_000));
        List<String> aged = new ArrayList<>();
        for (String line : Files.readAllLines(sessions.toPath(), StandardCharsets.UTF_8)) {
            aged.add(new JSONObject(line).put("beacon_start_time", past).put("beacon_last_update_time", past).toString());
        }
        Files.write(sessions.toPath(), aged, StandardCharsets.UTF_8);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm departAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("beacon_depart_alarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                departAlarm = alarm;
            }
        }
        alarms.fireAlarm(departAlarm);
        idle();

        PPiBeaconVisit depart = extra("jp.evvetro.android.BEACON", "ppsdk_action_beacon_depart");
        assertEquals(arrive.getBeaconSessionID(), depart.getBeaconSessionID());
        assertTrue(depart.getDwellTime() >= 120);
        PPiBeaconTagVisit tagDepart = extra("jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_depart");
        assertEquals(tagArrive.getBeaconTagSessionID(), tagDepart.getBeaconTagSessionID());
        assertFalse(SendLogDataOperator.instance.getByType(app, "depart").isEmpty());
        assertEquals(0, sessions.length());
    }

    @Test
    public void reachingTheDetectionLimitStopsBeaconDetection() {
        SharedPrefsHelper.INSTANCE.setInt(app, "pp_app_config", "beacon_detect_limit", 1);
        SharedPrefsHelper.INSTANCE.setBoolean(app, "pp_app_config", "pp_beacon_detect_limit_enable", true);
        startDetection();

        // The first arrival reaches the limit: detection stops and the open visits depart, so no
        // session is left to resume.
        assertNotNull(extra("jp.evvetro.android.BEACON", "ppsdk_action_beacon_arrive"));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        assertFalse(PermissionPrefs.INSTANCE.isBeaconStartFlag(app));
        assertNotNull(extra("jp.evvetro.android.BEACON", "ppsdk_action_beacon_depart"));
        assertNotNull(extra("jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_depart"));
        assertEquals(0, sessionFile("pp_session.txt").length());
        assertEquals(0, sessionFile("pp_t_session.txt").length());
    }

    private File sessionFile(String name) {
        return new File(app.getApplicationInfo().dataDir + "/files/ppsdk2/session/" + name);
    }
}
