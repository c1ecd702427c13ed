package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static jp.evvetro.android.SdkTestServer.await;
import static jp.evvetro.android.SdkTestServer.count;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import jp.evvetro.android.appconfig.AppConfigSharedPreferences;
import jp.evvetro.android.appconfig.BatchPrefs;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.beacon.database.GeoAreaDatabaseOperator;
import jp.evvetro.android.beacon.database.S3ListDataOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.notification.NotificationCreator;
import jp.evvetro.android.schedule.PPJobService;
import jp.evvetro.android.util.WakeLockUtils;
import standin.server.SdkServer;

/**
 * The SDK's jobs through PPSDKManager's public calls and the host's deliveries (jobs, alarms),
 * against the stand-in of its server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PPSDKManagerJobsTest.RecordingLocationServices.class,
        instrumentedPackages = "com.google.android.gms.location")
public class PPSDKManagerJobsTest {
    private static final String APP_KEY = "YOUR_PPSDK_APP_ID";
    private static final String TO_RECEIVER = " jp.evvetro.android.geoarea.receiver.PPGeoAreaReceiver";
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
        server.setAllStopped(false);
        RecordingLocationServices.calls.clear();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Play services' geofencing client is a host without its app here: its calls fail. This
     * records what the SDK asks of the real client, which still answers.
     */
    @Implements(LocationServices.class)
    public static class RecordingLocationServices {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            GeofencingClient real = reflector(Real.class).getGeofencingClient(context);
            return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                    new Class<?>[] {GeofencingClient.class}, (proxy, method, args) -> {
                        String call = method.getName();
                        for (Object arg : args == null ? new Object[0] : args) {
                            call += " " + (arg instanceof GeofencingRequest ? ((GeofencingRequest) arg).getGeofences().stream()
                                    .map(Geofence::getRequestId).collect(Collectors.toList()) : arg instanceof PendingIntent
                                    ? shadowOf((PendingIntent) arg).getSavedIntent().getComponent().getClassName() : arg);
                        }
                        calls.add(call);
                        return method.invoke(real, args);
                    });
        }

        @ForType(LocationServices.class)
        interface Real {
            @Static
            @Direct
            GeofencingClient getGeofencingClient(Context context);
        }
    }

    /** The app's listener: what reached it, in order (0 for success). */
    private static final class Listener implements PPSDKManagerListener {
        final List<Integer> results = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccessServiceStart() {
            results.add(0);
        }

        @Override
        public void onFailureServiceStart(int code) {
            results.add(code);
        }
    }

    private List<Integer> start(String appId) throws Exception {
        Listener listener = new Listener();
        PPSDKManager.serviceStartWithAppId(context, appId, listener);
        await(() -> !listener.results.isEmpty());
        return listener.results;
    }

    /** As ActivityCamera does, with FINE location granted and a last fix east of Tokyo Station. */
    private void startWithGeofences() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.84);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(here);
        assertEquals(List.of(0), start(APP_KEY));
        PPSDKManager.startGeofenceMonitoring(context);
        await(() -> PPSDKManager.isGeoAreaStarted(context));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private List<String> alarmActions() {
        return alarms().stream().map(a -> shadowOf(a.operation).getSavedIntent().getAction()).collect(Collectors.toList());
    }

    private List<Integer> jobIds() {
        return context.getSystemService(JobScheduler.class).getAllPendingJobs().stream().map(JobInfo::getId)
                .collect(Collectors.toList());
    }

    private int storedLogs() {
        List<?> rows = SendLogDataOperator.instance.getAll(context);
        return rows == null ? 0 : rows.size();
    }

    /** JobScheduler starts the pending job with its extras. */
    private void runJob(int id) {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        JobParameters params = new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false,
                null, null, null);
        assertTrue(Robolectric.setupService(PPJobService.class).onStartJob(params));
    }

    @Test
    public void serviceStartStoresCredentialsRegistersTheUserAndSchedulesTheBatches() throws Exception {
        assertEquals(List.of(0), start(APP_KEY));
        PPSDKConfig config = PPSDKConfig.Companion.getInstance(context);
        assertTrue(config.getAccessKeyId().startsWith("ASIA"));
        assertTrue(PPSDKManager.isServiceStarted(context));
        await(() -> server.registrations().containsKey(config.getUuid()));
        await(() -> jobIds().containsAll(List.of(3585, 3586)));
        await(() -> alarmActions().containsAll(List.of("jp.pp.android.schedulemanager.update.time",
                "jp.pp.android.schedulemanager.batch.job.check")));
    }

    @Test
    public void serviceStartFailuresReachTheListener() throws Exception {
        assertEquals(List.of(1001), start(""));
        assertEquals(List.of(1003), start("NOT_AN_APP"));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(List.of(1002), start(APP_KEY));
        assertFalse(PPSDKManager.isServiceStarted(context));
    }

    @Test
    public void geofenceMonitoringFetchesTheAreasAndAsksForThoseNearTheLastFix() throws Exception {
        startWithGeofences();
        assertEquals(6, S3ListDataOperator.getAll(context).size());
        List<Integer> areas = GeoAreaDatabaseOperator.INSTANCE.getGeoAreaIds(context);
        areas.sort(null);
        assertEquals(List.of(1001, 1002, 1003), areas);
        // Only Tokyo Station lies in the box around the fix; then the polygon triggers.
        await(() -> RecordingLocationServices.calls.contains("addGeofences [1002]" + TO_RECEIVER));
        assertTrue(RecordingLocationServices.calls.stream().anyMatch(c -> c.startsWith("addGeofences [PolyGeoArea_0")));
    }

    @Test
    public void batchJobsAndAlarmsDoTheirWork() throws Exception {
        startWithGeofences();
        // Hours later, in a new process: the credentials near their end, the S3 list and the
        // detection counts due.
        SdkTestServer.forgetSdkSingletons();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        PPSDKConfig.Companion.getInstance(context).setExpiration(utc.format(new Date(System.currentTimeMillis() + 3600000L)));
        BatchPrefs.INSTANCE.setS3ListRequestTime(context, 1L);
        AppConfigSharedPreferences.INSTANCE.incrementGeoareaDetectCount(context);
        AppConfigSharedPreferences.INSTANCE.setConfigLimitResetDateTime(context, 1L);
        int tokens = count(server, "POST /api/gettoken");
        int lists = count(server, "GET /?prefix");
        int stored = storedLogs();
        int sent = server.logLines().size();
        RecordingLocationServices.calls.clear();

        // The alarms the SDK set: the detection counts reset at their time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            alarm.operation.send();
        }
        await(() -> AppConfigSharedPreferences.INSTANCE.getGeoareaDetectCount(context) == 0);
        // The network batch: a new token, the S3 list, and the stored logs sent.
        runJob(3585);
        await(() -> count(server, "POST /api/gettoken") == tokens + 1 && count(server, "GET /?prefix") == lists + 1);
        await(() -> storedLogs() == 0);
        assertTrue(stored > 0 && server.logLines().size() - sent >= stored);
        // The other batch: the geofences asked for again.
        runJob(3586);
        await(() -> RecordingLocationServices.calls.contains("addGeofences [1002]" + TO_RECEIVER));
    }

    @Test
    public void stopsUndoWhatWasStarted() throws Exception {
        startWithGeofences();
        PPSDKManager.stopGeofenceMonitoring(context);
        await(() -> !PPSDKManager.isGeoAreaStarted(context));
        assertTrue(RecordingLocationServices.calls.contains("removeGeofences" + TO_RECEIVER));

        PPSDKManager.serviceStop(context);
        await(() -> !PPSDKManager.isServiceStarted(context) && jobIds().isEmpty());
        // The alarms still pending bring nothing back.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            alarm.operation.send();
        }
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ppsdk_main_thread")) {
                shadowOf(looper).idle();
            }
        }
        assertEquals(List.of(), jobIds());
    }

    @Test
    public void aWakeLockHeldAcrossServiceStopIsReleasedByItsOwner() throws Exception {
        assertEquals(List.of(0), start(APP_KEY));
        // A notification still being built when the service stops.
        PowerManager.WakeLock lock = WakeLockUtils.INSTANCE.acquire(context, NotificationCreator.class);
        PPSDKManager.serviceStop(context);
        await(() -> !PPSDKManager.isServiceStarted(context));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ppsdk_main_thread")) {
                shadowOf(looper).idle();
            }
        }
        WakeLockUtils.INSTANCE.release(NotificationCreator.class, lock);
        assertFalse(lock.isHeld());
    }

    @Test
    public void aRemoteAllStopStopsTheDetectionsUntilItIsLifted() throws Exception {
        startWithGeofences();
        server.setAllStopped(true);
        assertEquals(List.of(0), start(APP_KEY));
        await(() -> !PPSDKManager.isGeoAreaStarted(context) && !PPSDKManager.isServiceStarted(context));
        assertTrue(PermissionPrefs.INSTANCE.isRemoteStopPpsdk(context));
        assertTrue(RecordingLocationServices.calls.contains("removeGeofences" + TO_RECEIVER));

        server.setAllStopped(false);
        assertEquals(List.of(0), start(APP_KEY));
        await(() -> PPSDKManager.isServiceStarted(context) && PPSDKManager.isGeoAreaStarted(context));
        assertFalse(PermissionPrefs.INSTANCE.isRemoteStopPpsdk(context));
    }
}
