package jp.evvetro.android;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import standin.server.SdkServer;

/**
 * The SDK tests' setup: the stand-in server on a free port with the SDK pointed at it, and the
 * SDK's static singletons forgotten and their threads stopped, since each Robolectric test has its
 * own application and files.
 */
public final class SdkTestServer {
    private SdkTestServer() {
    }

    /** The base URL every test starts with (the pom's closed local port). */
    private static final String CLOSED = System.getProperty("pp.server.base.url");

    public static SdkServer start() throws Exception {
        return start(new File("stubs/server/data"));
    }

    public static SdkServer start(File data) throws Exception {
        SdkServer server = SdkServer.start(data);
        System.setProperty("pp.server.base.url", server.baseUrl());
        return server;
    }

    public static void stop(SdkServer server) {
        System.setProperty("pp.server.base.url", CLOSED);
        server.stop();
    }

    /** Lets the main looper and the SDK's threads run until the condition holds, ten seconds at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** How many of the server's requests ("METHOD /path…") begin with the prefix. */
    public static int count(SdkServer server, String requestPrefix) {
        return (int) server.requests().stream().filter(r -> r.startsWith(requestPrefix)).count();
    }

    /**
     * The SDK's static fields that keep a thread, a context or a process's state ("class", fields...):
     * threads first, so that no work of an earlier test runs on in the next.
     */
    private static final String[][] SINGLETONS = {
        {"tasks.MainHandlerThreadTask", "mainThread", "beaconThread", "wifiThread", "notificationThread",
            "geoAreaThread", "logCreateThread", "appContext"},
        {"endpoints.PPNetworkManager", "executor", "instance"}, {"log.LogSendNetworkManager", "instance"},
        {"tasks.LogSender", "instance"},
        {"database2.BeaconDatabaseHelper", "instance"}, {"database2.BeaconDatabaseHelper2", "instance"},
        {"database2.ErrorLogDatabaseHelper", "instance"}, {"database2.GeoAreaDatabaseHelper", "instance"},
        {"database2.NotificationDatabaseHelper", "instance"}, {"database2.S3ListDatabaseHelper", "instance"},
        {"database2.SendLogDatabaseHelper", "instance"}, {"database2.SessionDatabaseHelper", "instance"},
        {"database2.WifiDatabaseHelper", "instance"},
        // The credentials of an earlier test's server.
        {"request.BaseRequest", "apiClient"}, {"config.PPSDKConfig", "instance"},
        {"schedule.PPScheduleManager", "instance"}, {"tasks.BatchTaskManager", "INSTANCE"},
        {"tasks.PPTaskScheduler", "instance"}, {"tasks.DetectionCounter", "counter"},
        {"manager.MeasurementManager", "instance"}, {"geoarea.GeofenceManager", "instance"},
        {"geoarea.LocationServicesManager", "instance"}, {"geoarea.InsidePushLocationManager", "instance"},
        {"tasks.GeoAreaTask", "lastLocation"}, {"tasks.FcmTaskManager", "instance"},
        {"notification.fcm.PPFirebaseAppManager", "instance"}, {"beacon.schedule.BeaconDetectAlarmManager", "instance"},
        {"beacon.scan.BeaconScanCallBack", "instance"}, {"tasks.BeaconSessionTask2", "detectedBeacons"},
        {"beacon.BeaconAuthRequestControl", "beaconKeyDates"},
        {"logger.PPLogger", "logger"},
    };

    /** As a new process would find them: the SDK's singletons gone, their threads stopped. */
    public static void forgetSdkSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Class<?> type = Class.forName("jp.evvetro.android." + singleton[0]);
            for (int i = 1; i < singleton.length; i++) {
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                release(field.get(null));
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                }
            }
        }
    }

    private static void release(Object value) throws Exception {
        if (value instanceof HandlerThread) {
            ((HandlerThread) value).quit();
            ((HandlerThread) value).join(10000);
        } else if (value instanceof ExecutorService) {
            ((ExecutorService) value).shutdownNow();
            ((ExecutorService) value).awaitTermination(10, TimeUnit.SECONDS);
        } else if (value instanceof SQLiteOpenHelper) {
            ((SQLiteOpenHelper) value).close();
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (value != null && value.getClass().getName().startsWith("jp.evvetro.android.")) {
            for (Field field : value.getClass().getDeclaredFields()) {
                if (ExecutorService.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    release(field.get(value));
                }
            }
        }
    }
}
