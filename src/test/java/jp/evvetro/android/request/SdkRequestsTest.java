package jp.evvetro.android.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.evvetro.android.SdkTestServer.count;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.appconfig.AppConfigSharedPreferences;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator;
import jp.evvetro.android.beacon.database.BeaconDataBaseOperator2;
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import jp.evvetro.android.beacon.database.S3ListDataOperator;
import jp.evvetro.android.beacon.database.WifiDataOperator;
import jp.evvetro.android.ble.scan.ScanRecordUtilTest;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.endpoints.EndpointUrls;
import jp.evvetro.android.entity.ExtendedGeoEntity;
import jp.evvetro.android.entity.FileEntity;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.notification.frequency.FrequencyConfigController;
import standin.server.SdkServer;

/** Each request of the SDK against the stand-in server, as the SDK's jobs call them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkRequestsTest {
    private static final String APP_KEY = "YOUR_PPSDK_APP_ID";
    private static SdkServer server;
    private Context context;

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
        SdkTestServer.forgetSdkSingletons();
        context = RuntimeEnvironment.getApplication();
        PPSDKConfig config = PPSDKConfig.Companion.getInstance(context);
        config.setAuthKey(APP_KEY);
        // No credentials kept from an earlier test.
        config.setAccessKeyId(null);
        config.setSecretAccessKey(null);
        config.setSessionToken(null);
        config.setExpiration(null);
    }

    @Test
    public void credentialsListsAndFilesLandWhereTheSdkKeepsThem() throws Exception {
        PPSDKConfig config = PPSDKConfig.Companion.getInstance(context);
        config.setAuthKey("NOT_AN_APP");
        assertFalse(new AppAuthRequest(context).requestAndStore());
        config.setAuthKey(APP_KEY);
        assertTrue(new AppAuthRequest(context).requestAndStore());
        assertTrue(config.getAccessKeyId().startsWith("ASIA"));
        // More than a day left: the next start keeps them without asking.
        int tokenRequests = count(server, "POST /api/gettoken");
        assertTrue(new AppAuthRequest(context).requestAndStore());
        assertEquals(tokenRequests, count(server, "POST /api/gettoken"));

        // Two keys a page: the list is fetched in three signed pages.
        server.setMaxKeys(2);
        S3ListDataRequest list = new S3ListDataRequest(context);
        list.setS3ListUrl(EndpointUrls.INSTANCE.getS3ListUrl(APP_KEY, null));
        assertTrue(list.fetchS3List(true));
        server.setMaxKeys(1000);
        List<String> keys = new ArrayList<>();
        for (FileEntity file : S3ListDataOperator.getAll(context)) {
            keys.add(file.getKey());
        }
        Collections.sort(keys);
        String prefix = "manager_v2/app_key/" + APP_KEY + "/";
        assertEquals(Arrays.asList(prefix + "app_config.json.gz", prefix + "beacon/beacon_list.json.gz",
                prefix + "beacon/ppbeacon_list.json.gz", prefix + "geoarea/geoarea_list.json.gz",
                prefix + "notice/wifi_tag_id/301/notice_list.json.gz", prefix + "wifi/wifi_list.json.gz"), keys);

        assertTrue(new GeoAreaListRequest(context).fetchGeoAreas());
        List<Integer> areas = GeoAreaDatabaseOperator.INSTANCE.getGeoAreaIds(context);
        Collections.sort(areas);
        assertEquals(Arrays.asList(1001, 1002, 1003), areas);
        assertTrue(new WifiListRequest(context).startApiRequest());
        assertEquals(1, WifiDataOperator.INSTANCE.getWifiDataJoinWifiTagDataByBssidList(context,
                Collections.singletonList("00:11:22:33:44:55")).size());
        assertTrue(new BeaconListRequest2(context).fetchBeaconList());
        assertEquals(1, BeaconDataBaseOperator.getAllBeaconData(context).size());
        assertTrue(new BeaconListRequest(context).fetchBeaconList$strangecamera());
        assertEquals("A1B2C3D40102030405060708090A0B0C0D0E0F10", BeaconDataBaseOperator2.getBeaconData(context, "PP0000000001").getLabel());
        assertTrue(new AppConfigRequest(context).fetchAppConfig());
        assertEquals(3600 * 1000L, AppConfigSharedPreferences.getS3ListUpdateInterval(context));
        assertEquals(1, new InsidePushListRequest(context, "501").startApiRequest().getEntries().size());

        // A signature made with another secret is refused.
        config.setSecretAccessKey("not-the-issued-secret");
        assertFalse(new GeoAreaListRequest(context).fetchGeoAreas());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/geoarea/geoarea_list.json.gz") && r.endsWith(" 403")));
    }

    @Test
    public void aRefusedListingIsReportedAsAFailure() throws Exception {
        assertTrue(new AppAuthRequest(context).requestAndStore());
        PPSDKConfig.Companion.getInstance(context).setSecretAccessKey("not-the-issued-secret");
        S3ListDataRequest list = new S3ListDataRequest(context);
        list.setS3ListUrl(EndpointUrls.INSTANCE.getS3ListUrl(APP_KEY, null));
        assertFalse(list.fetchS3List(true));
    }

    @Test
    public void userInputUserInfoAndBeaconAuthAnswerFromWhatWasSent() throws Exception {
        assertTrue(new AppAuthRequest(context).requestAndStore());
        String uuid = PPSDKConfig.Companion.getInstance(context).getUuid();

        // Another app's key is refused, and nothing is kept.
        PPSDKConfig.Companion.getInstance(context).setAuthKey("NOT_AN_APP");
        assertNull(new UserInfoRequest(context).requestUserInfo());
        PPSDKConfig.Companion.getInstance(context).setAuthKey(APP_KEY);
        SettingsSharedPreferences.instance.setAppValue(context, "member-001");
        assertTrue(new UserInputRequest(context).register());
        assertEquals("member-001", server.registrations().get(uuid).get("member_id"));
        HashMap<String, String[]> info = new UserInfoRequest(context).requestUserInfo();
        assertArrayEquals(new String[] {"g-100", "g-200"}, info.get("member_group_id"));
        assertArrayEquals(new String[] {"11"}, info.get("home"));

        assertTrue(new BeaconListRequest(context).fetchBeaconList$strangecamera());
        byte[] packet = ScanRecordUtilTest.ppBeaconRecord("A1B2C3D40102030405060708090A0B0C0D0E0F10");
        ExtendedGeoEntity beacon = new BeaconAuthRequest(context).requestBeaconAuth(packet);
        assertEquals("PP0000000001", beacon.getUuid());
        assertNotEquals("2024-05-01 09:00:00", beacon.getRegion());
        assertEquals(beacon.getRegion(), BeaconDataBaseOperator2.getBeaconData(context, "PP0000000001").getRegion());
        packet[11] = 0x00;
        assertNull(new BeaconAuthRequest(context).requestBeaconAuth(packet));

        // Offline, the network manager answers status_code 10001: no registration took place.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(new UserInputRequest(context).register());
    }

    @Test
    public void aTagsNoticeListBecomesABatchAndItsFrequencyConfig() throws Exception {
        assertTrue(new AppAuthRequest(context).requestAndStore());
        NoticeListRequest request = new NoticeListRequest(context);
        request.setTagInfo(new PPWifiTag("301", "Cafe Wi-Fi"));
        List<NotificationData> notices = request.fetchNotifications().getNotifications();
        assertEquals(3, notices.size());
        assertNotNull(notices.get(0).getFrequencyConfig());
        assertEquals("7001", notices.get(1).getTag());
        assertEquals(NotificationData.DisplayMode.NOTIFICATION_BAR, notices.get(1).getDisplayMode());
        assertEquals("coupon=CAFE50", notices.get(2).getTicker());
        assertEquals(NotificationData.DisplayMode.APPDATA_ONLY, notices.get(2).getDisplayMode());
        assertEquals(5, FrequencyConfigController.INSTANCE.loadConfig(context).getMaxNoticeCountDaily());

        // A tag without notices: S3 answers 403 and the batch carries none.
        NoticeListRequest other = new NoticeListRequest(context);
        other.setTagInfo(new PPWifiTag("999", "Nowhere"));
        assertTrue(other.fetchNotifications().getNotifications().isEmpty());
    }
}
