package jp.evvetro.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.evvetro.android.SdkTestServer.await;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.appconfig.PPLogsSharedPreferences;
import jp.evvetro.android.beacon.database.ErrorLogDataBaseOperator;
import jp.evvetro.android.beacon.database.SendLogDataOperator;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.database2.ErrorLogDatabaseHelper;
import jp.evvetro.android.entity.TextEntity;
import jp.evvetro.android.error.exception.ExceptionConverter;
import standin.server.SdkServer;

/** Logs written by LogCreateHandler, stored, sent to the stand-in's log host and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogPipelineTest {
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
        PPSDKConfig.Companion.getInstance(context).setAuthKey("YOUR_PPSDK_APP_ID");
    }

    private int stored(String logType) {
        List<TextEntity> rows = SendLogDataOperator.instance.getByType(context, logType);
        return rows == null ? 0 : rows.size();
    }

    private static int received(String part) {
        int n = 0;
        for (String line : server.logLines()) {
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    private void arrive(String bssid) {
        LogCreateHandler.INSTANCE.createWifiArriveLog(context, bssid, "-60", "s1", "2024-05-01 10:00:00",
                "2024-05-01 10:05:00", "300");
    }

    @Test
    public void sendsAreThrottledPerLogTypeAndDeleteOnlyTheRowsSent() throws Exception {
        // The first log of a type opens its one-day window: stored, not sent.
        arrive("aa:00:00:00:00:01");
        LogCreateHandler.INSTANCE.createWifiDepartLog(context, "aa:00:00:00:00:01", "-80", "s1",
                "2024-05-01 10:00:00", "2024-05-01 10:05:00", "300");
        assertEquals(1, stored("arrive_wifi"));
        assertEquals(1, stored("depart_wifi"));

        // Once the window has passed, the next one sends every stored log of its type.
        long start = System.currentTimeMillis();
        PPLogsSharedPreferences.INSTANCE.setTimeForLogType(context, "arrive_wifi", start - 2 * 86400000L);
        arrive("aa:00:00:00:00:02");
        await(() -> stored("arrive_wifi") == 0);
        assertEquals(2, received("cp_bssid=aa%3A00%3A00%3A00%3A00%3A0"));
        assertEquals(1, stored("depart_wifi"));
        assertTrue(PPLogsSharedPreferences.INSTANCE.getTimeForLogType(context, "arrive_wifi") >= start);

        // The send opened a new window: the next log waits.
        arrive("aa:00:00:00:00:03");
        Thread.sleep(300);
        assertEquals(1, stored("arrive_wifi"));

        // A server that cannot be reached takes nothing, so nothing is deleted.
        SdkServer gone = SdkTestServer.start();
        gone.stop();
        LogSendNetworkManager.getInstance(context).requestLogSend("depart_wifi");
        Thread.sleep(300);
        System.setProperty("pp.server.base.url", server.baseUrl());
        assertEquals(1, stored("depart_wifi"));
    }

    @Test
    public void errorLogsAndAnImmediateClickReachTheServer() throws Exception {
        // The call form Java code uses for an error without extra text.
        LogCreateHandler.createErrorLog$default(context,
                ExceptionConverter.convert(new IllegalStateException("boom")), null, 4, null);
        await(() -> ErrorLogDataBaseOperator.instance.getErrorLogCount(context) == 1);
        // As the job service asks for the adjusted send.
        LogSendNetworkManager.requestLogSend$default(LogSendNetworkManager.Companion.obtain(context),
                "ppm2_error", 0L, null, 6, null);
        await(() -> ErrorLogDataBaseOperator.instance.getErrorLogCount(context) == 0);
        assertEquals(1, received("boom"));

        // A click log's send interval is 0: it goes at once, on its own.
        LogCreateHandler.INSTANCE.createClickLog(context, "7001");
        await(() -> received("cp_nid=7001") == 1);
        // Deleted once the server's answer is back.
        await(() -> SendLogDataOperator.instance.getByType(context, "CLICK") == null);
    }

    /** The same error is counted on its row, and at 10,000 rows the oldest goes before a new one. */
    @Test
    public void errorLogsAreCountedOnceAndCappedAtTenThousand() throws Exception {
        LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(new IllegalStateException("twice")));
        await(() -> ErrorLogDataBaseOperator.instance.getErrorLogCount(context) == 1);
        LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(new IllegalStateException("twice")));
        SQLiteDatabase db = ErrorLogDatabaseHelper.Companion.getHelper(context).getWritableDatabase();
        await(() -> DatabaseUtils.longForQuery(db, "SELECT _duplicate_log_count FROM error_log_data", null) == 1);
        assertEquals(1, ErrorLogDataBaseOperator.instance.getErrorLogCount(context));

        // 9,999 more rows copied from the first, each with its own message.
        StringBuilder columns = new StringBuilder();
        try (Cursor info = db.rawQuery("PRAGMA table_info(error_log_data)", null)) {
            while (info.moveToNext()) {
                String name = info.getString(1);
                if (!name.equals("_id") && !name.equals("_error_message")) {
                    columns.append(name).append(", ");
                }
            }
        }
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 9999) "
                + "INSERT INTO error_log_data (" + columns + "_error_message) SELECT " + columns
                + "'copy ' || i FROM error_log_data, n");
        assertEquals(10000, ErrorLogDataBaseOperator.instance.getErrorLogCount(context));

        LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(new IllegalStateException("newest")));
        await(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM error_log_data WHERE _error_message LIKE '%newest%'", null) == 1);
        assertEquals(10000, ErrorLogDataBaseOperator.instance.getErrorLogCount(context));
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM error_log_data WHERE _error_message LIKE '%twice%'", null));
    }
}
