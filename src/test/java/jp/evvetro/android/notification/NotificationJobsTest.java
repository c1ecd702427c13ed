package jp.evvetro.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.dalvirio.surya.android.strangecamera.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import jp.evvetro.android.beacon.database.NotificationDataBaseOperator;
import jp.evvetro.android.beacon.database.WifiDataOperator;
import jp.evvetro.android.entity.BeaconGroup;
import jp.evvetro.android.entity.BeaconItem;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.controller.AppSettingsController;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.SdkTestServer;
import standin.server.SdkServer;

/**
 * The SDK's notification jobs from its public calls: a tag notification fetched from the
 * stand-in server and posted, the daily maximum holding back the next one, the tap on it and the
 * app's own click, the notice list relayed over FCM, a time notification pushed over FCM, and the
 * settings the app and the server set, and the notification asked for a Wi-Fi network's BSSID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationJobsTest {

    private static final String APP_KEY = "NOTICE_APP";
    private static final String NOTICES = "[{\"notice_id\":\"7001\",\"publish_start\":\"2020-01-01 00:00:00\","
            + "\"publish_end\":\"2099-12-31 23:59:59\",\"title\":\"Welcome\",\"message\":\"Half price\","
            + "\"url\":\"https://example.com/coffee\"}]";
    // One notice a day for the user, no interval, no quiet window.
    private static final String FREQUENCY = "{\"push_limit\":0,\"push_interval_time\":0,\"user_push_interval_time\":0,"
            + "\"max_notice_count\":1,\"ng_start_time\":\"00:00\",\"ng_end_time\":\"00:00\",\"repush_until_opened\":0}";

    private Application context;
    private SdkServer server;
    private final List<Integer> failures = new ArrayList<>();
    private final PPNotificationListener listener = new PPNotificationListener() {
        @Override
        public void didReceiveExtraDataNotifications(ArrayList<PPNotification> list) {
        }

        @Override
        public void onFailureNotice(int code) {
            failures.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The SDK's singletons keep the context of the test that created them.
        SdkTestServer.forgetSdkSingletons();
        File data = Files.createTempDirectory("sdk-server").toFile();
        write(new File(data, "api/apps.json"), "{\"" + APP_KEY + "\":{\"package\":\"" + context.getPackageName() + "\"}}");
        write(new File(data, "manager_v2/app_key/" + APP_KEY + "/notice/wifi_tag_id/301/notice_list.json"),
                "{\"status_code\":2000,\"app_frequency_config\":" + FREQUENCY + ",\"notices\":" + NOTICES + "}");
        server = SdkTestServer.start(data);
        // The state serviceStartWithAppId leaves behind.
        PPSDKConfig.Companion.getInstance(context).setAuthKey(APP_KEY);
        PermissionPrefs.INSTANCE.setServiceStartFlag(context, true);
    }

    @After
    public void tearDown() {
        SdkTestServer.stop(server);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25L);
        }
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification awaitNotification() throws InterruptedException {
        await(() -> !posted().isEmpty());
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    /** A log line is kept in the send-log table until it is sent, then it is on the server. */
    private boolean logged(String act, String noticeId) {
        List<String> lines = new ArrayList<>(server.logLines());
        for (TextEntity row : SendLogDataOperator.instance.getAll(context)) {
            lines.add(row.getBody());
        }
        for (String line : lines) {
            if (line.contains("cp_act=" + act + "&") && line.contains("cp_nid=" + noticeId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tagNotificationIsPostedWithTheNoticeTitleAndUrlAndItsImpressionLog() throws Exception {
        PPSDKManager.sendTagNotification(context, new PPWifiTag("301", "cafe"), listener);

        Notification notification = awaitNotification();
        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://example.com/coffee", tap.getStringExtra("notification_url"));
        await(() -> logged("IMP", "7001"));
        assertTrue(logged("IMP", "7001"));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void wifiNotificationForAListedBssidPostsItsTagsNotification() throws Exception {
        // The Wi-Fi list: one network at the BSSID, tagged 301.
        BeaconGroup spot = new BeaconGroup();
        spot.setRegionId("w1");
        spot.setZoneId("aa:bb:cc:dd:ee:01");
        BeaconItem tag = new BeaconItem();
        tag.setUuid("w1");
        tag.setMajor("301");
        tag.setMinor("cafe");
        spot.setBeacons(new ArrayList<>(List.of(tag)));
        assertTrue(WifiDataOperator.registerWifiData(context, List.of(spot)));
        PermissionPrefs.INSTANCE.enableWifiStart(context);
        List<Integer> wifiFailures = new ArrayList<>();
        PPSDKManagerListener wifiListener = new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
            }

            @Override
            public void onFailureServiceStart(int code) {
                wifiFailures.add(code);
            }
        };

        PPSDKManager.callNotificationForWifi(context, "aa:bb:cc:dd:ee", wifiListener);
        await(() -> !wifiFailures.isEmpty());
        assertEquals(List.of(1005), wifiFailures);

        PPSDKManager.callNotificationForWifi(context, "aa:bb:cc:dd:ee:01", wifiListener);
        assertEquals("Welcome", awaitNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(List.of(1005), wifiFailures);
    }

    @Test
    public void dailyMaximumHoldsBackTheNextNotification() throws Exception {
        PPWifiTag tag = new PPWifiTag("301", "cafe");
        PPSDKManager.sendTagNotification(context, tag, listener);
        awaitNotification();

        PPSDKManager.sendTagNotification(context, tag, listener);
        await(() -> !failures.isEmpty());
        assertEquals(List.of(1012), failures);
        assertEquals(1, posted().size());
    }

    @Test
    public void tapOpensTheUrlAndWritesTheClickLog() throws Exception {
        PPSDKManager.sendTagNotification(context, new PPWifiTag("301", "cafe"), listener);
        Intent tap = shadowOf(awaitNotification().contentIntent).getSavedIntent();

        Robolectric.buildService(PPNotificationService.class, tap).create().startCommand(0, 1);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/coffee"), opened.getData());
        await(() -> logged("CLICK", "7001"));
        assertTrue(logged("CLICK", "7001"));
        // Counted on the log thread after the click log is written.
        await(() -> NotificationDataBaseOperator.getNotification(context, "7001").getSequence() == 1);
        assertEquals(1, NotificationDataBaseOperator.getNotification(context, "7001").getSequence());
    }

    @Test
    public void restartWithoutAnIntentStopsWithAValidStartResult() {
        PPNotificationService service = Robolectric.buildService(PPNotificationService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appNotificationClickWritesTheAppClickLog() throws Exception {
        List<Integer> clickFailures = new ArrayList<>();
        PPSDKManager.didClickUserAppNotification(context, "7002", clickFailures::add);
        await(() -> logged("CLICK_APP", "7002"));
        assertTrue(logged("CLICK_APP", "7002"));
        assertTrue(clickFailures.isEmpty());
    }

    @Test
    public void noticeListRelayedOverFcmProducesTheNotification() throws Exception {
        // Play services' part: Firebase's components, which the library manifest would declare.
        FirebaseApp.clearInstancesForTest();
        ServiceInfo discovery = new ServiceInfo();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.packageName = context.getPackageName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[] {"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.iid.Registrar", "com.google.firebase.datatransport.TransportRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar, "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        // No network: the notice list is asked for over FCM.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        PPSDKManager.sendTagNotification(context, new PPWifiTag("301", "cafe"), listener);
        Intent upstream = null;
        for (int i = 0; i < 200 && upstream == null; i++) {
            for (Intent sent : shadowOf(context).getBroadcastIntents()) {
                if ("com.google.android.gcm.intent.SEND".equals(sent.getAction())) {
                    upstream = sent;
                }
            }
            Thread.sleep(25L);
        }
        assertNotNull(upstream);
        assertEquals("noticeList", upstream.getStringExtra("request_type"));
        assertEquals("301", upstream.getStringExtra("tag_id"));

        // The server's downstream reply to that message.
        HashMap<String, String> reply = new HashMap<>();
        reply.put("message_id", upstream.getStringExtra("google.message_id"));
        reply.put("request_type", "noticeList");
        reply.put("status_code", "2000");
        reply.put("app_frequency_config", FREQUENCY);
        reply.put("notices", NOTICES);
        PPSDKManager.onMessageReceived(context, new RemoteMessage.Builder("sdk@fcm.googleapis.com").setData(reply).build());

        assertEquals("Welcome", awaitNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void timeNotificationPushedOverFcmIsPosted() throws Exception {
        HashMap<String, String> push = new HashMap<>();
        push.put("pp2_asns_notice_id", "8001");
        push.put("title", "Lunch");
        push.put("message", "Open at noon");
        push.put("url", "https://example.com/lunch");
        PPSDKManager.onMessageReceived(context, new RemoteMessage.Builder("sdk@fcm.googleapis.com").setData(push).build());

        Notification notification = awaitNotification();
        assertEquals("Lunch", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("https://example.com/lunch", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notification_url"));
    }

    @Test
    public void settingsRoundTripAndAServerNullResetsTheValue() {
        PPSettingsManager.setNotificationChannelName(context, "Cafe news");
        assertEquals("Cafe news", PPSettingsManager.getNotificationChannelName(context));
        PPSettingsManager.setNotificationLargeIcon(context, R.drawable.ic_launcher);
        assertEquals(R.drawable.ic_launcher, SettingsSharedPreferences.getNotificationLargeIcon(context));
        PPSettingsManager.setUserDataWithKey(context, "age", "30");
        assertEquals("30", PPSettingsManager.getUserDataHash(context).get("age"));

        // The app config the server sends: a value, then "null" for the same key.
        HashMap<String, String> config = new HashMap<>();
        config.put("beacon_arrive_rssi_threshold", "-70");
        AppSettingsController.instance.setAppConfig(context, new AppConfig(config));
        assertEquals(-70, SettingsSharedPreferences.instance.getArriveRssiThreshold(context));
        config.put("beacon_arrive_rssi_threshold", "null");
        AppSettingsController.instance.setAppConfig(context, new AppConfig(config));
        assertEquals(1, SettingsSharedPreferences.instance.getArriveRssiThreshold(context));
    }
}
