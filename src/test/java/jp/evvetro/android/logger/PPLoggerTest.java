package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import jp.evvetro.android.logger.database.ConfigStore;
import jp.evvetro.android.logger.database.LogDatabaseUtil;
import jp.evvetro.android.logger.location.LocationGpsOperator;
import jp.evvetro.android.logger.location.LocationRequestManager;
import jp.evvetro.android.logger.task.TaskUtil;

/**
 * The view logger from PPLogger.start(): its receiver schedules the jobs that run the due tasks,
 * a GPS fix becomes an area log, and the send task uploads and clears the sent rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PPLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Log rows of tn_logging whose query names the given type. */
    private List<String> logs(String type) {
        List<String> found = new ArrayList<>();
        for (Pair<Long, String> row : LogDatabaseUtil.INSTANCE.getLogsBefore(app, new Date(System.currentTimeMillis() + 60_000L))) {
            if (row.second.contains("type=" + type)) {
                found.add(row.second);
            }
        }
        return found;
    }

    private void setLastRun(String taskKey, long millis) {
        ConfigStore.INSTANCE.saveConfig(app, "do_task_time", taskKey,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis)));
    }

    /** start() sets the alarm; its broadcast reaches PPLoggerReceiver, which runs the due tasks and registers both task jobs. */
    @Test
    public void startAlarmReachesReceiverWhichSchedulesJobsAndRunsTasks() {
        // Sending is left for its own test: mark it as just done.
        setLastRun("send_log_task", System.currentTimeMillis());
        PPLogger.getLogger(app).start();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent action = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("jp.evvetro.android.logger.action.PP_LOGGER_ACTION", action.getAction());
        app.sendBroadcast(action);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(LocationRequestManager.Companion.getInstance(app).getHandler().getLooper()).idle();

        List<Integer> ids = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        assertTrue(ids.toString(), ids.contains(2432) && ids.contains(2433));
        List<String> userLogs = logs("vl_user");
        assertEquals(1, userLogs.size());
        assertTrue(userLogs.get(0), userLogs.get(0).startsWith("?logger="));
    }

    /** A task runs only once its interval (vl_user: 1440 minutes) has passed since its last run. */
    @Test
    public void taskRunsOnlyWhenDue() {
        // The first read of the config resets the data-source keys, their last-run times included.
        PPLoggerCfgManager.getInstance(app);
        long now = System.currentTimeMillis();
        setLastRun("vl_user", now - 60 * 60_000L);
        TaskUtil.instance.scheduleTaskJobs(app, false);
        assertEquals(0, logs("vl_user").size());

        setLastRun("vl_user", now - 1441 * 60_000L);
        TaskUtil.instance.scheduleTaskJobs(app, false);
        assertEquals(1, logs("vl_user").size());
    }

    private static Location fix(long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.681);
        location.setLongitude(139.767);
        location.setAccuracy(8f);
        location.setTime(time);
        return location;
    }

    /** The GPS session keeps a second fix close to the clock in tn_location; the vl_area task makes it an area log. */
    @Test
    public void acceptedGpsFixBecomesAreaLog() {
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        LocationGpsOperator operator = new LocationGpsOperator(app);
        assertTrue(operator.startProcess());
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.simulateLocation(fix(System.currentTimeMillis() - 60_000L));
        gps.simulateLocation(fix(System.currentTimeMillis() - 1_000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(operator.isCleanedUp());

        PPLoggerCfgManager.getInstance(app);
        TaskUtil.instance.scheduleTaskJobs(app, false);
        List<String> areaLogs = logs("vl_area");
        assertEquals(1, areaLogs.size());
        assertTrue(areaLogs.get(0), areaLogs.get(0).contains("mesh=5339"));
    }

    /** A GPS request that throws still finishes the operator, so the manager can start the next one. */
    @Test
    public void failedGpsRequestStillFinishesTheOperator() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        LocationGpsOperator operator = new LocationGpsOperator(app);
        boolean[] started = {true};
        // Without a looper on the calling thread the update request throws.
        Thread thread = new Thread(() -> started[0] = operator.startProcess());
        thread.start();
        thread.join();
        assertFalse(started[0]);
        assertTrue(operator.isCleanedUp());
    }

    /** send_log_task posts the rows, keeps them when the server refuses, and clears them once it accepts. */
    @Test
    public void sendTaskUploadsAndClearsSentRows() throws Exception {
        List<String> bodies = new ArrayList<>();
        int[] status = {500};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ppm2_log/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        String closed = System.getProperty("pp.server.base.url");
        try {
            System.setProperty("pp.server.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
            LogDatabaseUtil.INSTANCE.insertLog(app, "?logger=2.0&type=vl_user&a=1");
            LogDatabaseUtil.INSTANCE.insertLog(app, "?logger=2.0&type=vl_area&b=2");
            // Rows are read when created before the run's second.
            Thread.sleep(1100);
            TaskUtil.instance.scheduleTaskJobs(app, true);
            assertEquals(1, bodies.size());
            assertEquals(2, logs("vl_").size());

            status[0] = 200;
            TaskUtil.instance.scheduleTaskJobs(app, true);
            assertEquals("logger=2.0&type=vl_user&a=1\nlogger=2.0&type=vl_area&b=2\n", bodies.get(1));
            assertEquals(0, logs("vl_").size());
        } finally {
            System.setProperty("pp.server.base.url", closed);
            server.stop(0);
        }
    }
}
